/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is saved as the push id. On
 * each incoming message, the data payload's alert-id, dept-id, title and body are stored through
 * UserDataUtil.savePushMessage and copied onto an Intent for SplashActivity. The "FirebaseService"
 * extra is "gotoIVS" when alert-id is present and "showMessage" otherwise. In EIP mode with a live
 * Global.eipWebView, the payload goes to an EipFragment dialog instead. Otherwise the intent is
 * started, and outside EIP mode this happens only while Global.isReveivingMessage is false.
 */
package com.ralmevel.tm_eip_app;

import android.content.Intent;
import android.util.Log;

import com.ralmevel.Global;
import com.ralmevel.util.UserDataUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;

public class TMEipFirebaseService extends FirebaseMessagingService {

    private String tag = "TMEipFirebaseService";
	
    @Override
    public void onNewToken(String token) {
        Log.d(tag, String.format("NEW_TOKEN '%s'", token));
        (Global.userDataUtil != null ? Global.userDataUtil : new UserDataUtil(getApplicationContext())).savePushId(token);
    }
	
    @Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		try{
			Log.d(tag, "onMessageReceived start");
			String title = null;
			String body = null;
			String channelId = null;
			String messageId = null;
			
			// The notification block exists only for notification messages; for data-only messages
			// these fields stay null and are only logged.
			if (remoteMessage.getNotification() != null) {
				title = remoteMessage.getNotification().getTitle();
				body = remoteMessage.getNotification().getBody();
				channelId = remoteMessage.getNotification().getChannelId();
				messageId = remoteMessage.getMessageId();
			}
	    	Map<String, String> notifyData = remoteMessage.getData();
			Log.d(tag, String.format("title: %s, body: %s, channelId: %s, messageId: %s, data: %s", title, body, channelId, messageId, notifyData));
			UserDataUtil userDataUtil = new UserDataUtil(getApplicationContext());
			String pushId = userDataUtil.getPushId();
			Log.d(tag, String.format("pushId: %s",pushId));
	    	
    		Intent intent = new Intent(this,SplashActivity.class);
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
            // closes activities above an existing SplashActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	
    		String alert_id = notifyData.get("alert-id");
    		String dept_id = notifyData.get("dept-id");
    		// title and body are overwritten with the data payload's values, which may be null if
    		// those keys are absent, and these are what get saved and put on the intent.
    		title = notifyData.get("title");
    		body = notifyData.get("body");
	        JSONArray msgAry = userDataUtil.savePushMessage(alert_id, dept_id, title, body);
	        Global.logger.debug(String.format("msgAry: %s", msgAry));
	        if ( alert_id != null ) {
	        	intent.putExtra("FirebaseService", "gotoIVS");
	        	intent.putExtra("alert-id", alert_id);
	        	intent.putExtra("dept-id", dept_id);
	        } else {
	        	intent.putExtra("FirebaseService", "showMessage");
	        }
	        intent.putExtra("title",  title);
	        intent.putExtra("body",  body);
	        if ( Global.isEipMode ) {
                Log.d(tag, "app is activity (TMEipFirebaseService EIP Mode)");
                try {
                    EipFragment eipWebView = Global.eipWebView;
                    if ( eipWebView != null ) {
                    	EipFragment.eGATEsIVS_pushNotificationDialog(eipWebView, notifyData);
                    } else {
	                    startActivity(intent);
                    }
                } catch (Exception er) {
                	startActivity(intent);
            	}
	        } else {
                Log.d(tag, "app is activity (TMEipFirebaseService)");
                // This method only ever sets the flag, so while it stays true later messages are
                // saved but start no activity.
                if(!Global.isReveivingMessage){
                	Global.isReveivingMessage=true;
		        	startActivity(intent);
                }
	        }
	} catch (Exception e) {
		// An exception anywhere aborts handling after logging, so the message may be neither saved
		// nor shown.
		Log.e(tag, "onMessageReceived", e);
	}
	}
		
	/**
	 * Returns false both when Global.userJson is null and when it has no entries.
	 */
	private boolean isRegistry(){
	    // 依據Global.userJson判斷是否資料已註冊
		if(!(Global.userJson!=null && Global.userJson.length()>0))
		{
			return false;
		}
	   	return true;
	}

}
