/*
 * Reports whether a token is present by requiring both a non-empty tokSN string in Global.userJson
 * and a non-empty seed returned by OTPManager.LoadToken.
 */
package com.ralmevel.util;

import com.ralmevel.Global;
import com.ralmevel.MockData;
import com.ralmevel.otp.OTPManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenUtil {

    public static int tokenRevokeSate = 0;


    public static boolean CheckInternalTokenExist() {
        String seedStr = null;
        if (MockData.userData != null) {
        	JSONObject json =JSONUtil.CreatJSONObject(MockData.userData);
            JSONUtil.getString(json, "tokSN", "");
        }
        try {
        // A missing tokSN key throws JSONException, which is swallowed here, so seedStr stays null
        // and the method returns false.
        seedStr = Global.userJson.getString("tokSN");
        }catch (JSONException e) {
		}

        String otpSeed = OTPManager.LoadToken();

        boolean tokenExist=false;
        if(seedStr!=null&&seedStr.length()>0&&otpSeed!=null&&otpSeed.length()>0) {
        	tokenExist=true;
        }
        return tokenExist;
    }
}
