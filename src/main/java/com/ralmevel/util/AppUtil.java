/*
 * Small helpers for server responses: one shows the "reason" field of a 412 response body in a
 * TextView, and one maps a token-state query to a lock status code.
 */
package com.ralmevel.util;

import android.widget.TextView;

import com.ralmevel.Global;

import org.json.JSONObject;

public class AppUtil {
	
	/**
	 * Missing, null or unparsable data yields an empty reason, because JSONUtil.getString returns
	 * its default on any failure.
	 */
	public static void Code412Processes(TextView tv_desc,String dataJason) {
		JSONObject responses_dataOBJ = JSONUtil.CreatJSONObject(dataJason);
		String reason = JSONUtil.getString(responses_dataOBJ, "reason", "");
		tv_desc.setText(reason);
	}
	
	/**
	 * Returns 1 when locked, 2 when suspended but not locked, and 0 otherwise, including any
	 * failed call, parse error or missing "locked" key, since that exception is caught before
	 * "suspended" is read.
	 */
	public static int isLocked(String gateway, String token) {
		try {
			Global.logger.debug("isLocked - ad_id: "+gateway+" ,tokSN:"+token);
			JSONObject responses_dataOBJ = JSONUtil.CreatJSONObject(Util.GetTokenState(gateway, token).responses_data);//判斷狀態
			boolean locked = responses_dataOBJ.getBoolean("locked");
			Global.logger.debug("locked: "+locked);
			if(locked){
				return 1;
			}
			boolean suspended = responses_dataOBJ.getBoolean("suspended");
			if ( suspended ) {
				return 2;
			}
		} catch (Exception e) {
			Global.logger.error("isLocked", e);
		}
		return 0;
	}
}
