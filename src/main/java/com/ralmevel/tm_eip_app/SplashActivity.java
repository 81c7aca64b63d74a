/*
 * Runs at launch. It loads the saved user config into Global, derives the per-user cipher keys
 * from usId, starts the MQTT service and keeps a TMAUTH deep link, then decides which action
 * MainActivity opens with. With no usId it opens EIPAPP001, and a token marked disabled gets an
 * alert instead. With no internal token it opens EIPAPP002-1. Otherwise a worker thread asks the
 * server for the user's state and the current version, then opens MainActivity from the UI thread.
 * Each path that reaches openMain finishes this activity.
 */
package com.ralmevel.tm_eip_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralmevel.Global;
import com.ralmevel.ResponsesData;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.otp.OTPManager;
import com.ralmevel.util.AndroidAlertEvent;
import com.ralmevel.util.AppUtil;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.TokenUtil;
import com.ralmevel.util.UserDataUtil;
import com.ralmevel.util.Util;

import org.json.JSONObject;

/**
 * The launcher: sets the app up, then opens MainActivity with the action the user's state asks for.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy, so it is true only while the launcher exists.
        Global.corsSplashOn.set(true);
        Global.InitLog(this, SplashActivity.class);
        Global.logger.debug("SplashActivity onCreate");

        Global.userDataUtil = new UserDataUtil(getApplicationContext());
        Global.userJson = Global.userDataUtil.LoadConfig();
        OTPManager.appContext = getApplication();

        String usId = JSONUtil.getString(Global.userJson, "usId", "");
        // Keys are set only once a user is saved; the no-user path opens EIPAPP001 without them.
        if (usId.length() > 0) {
            Cryptography.AES_Key = Cryptography.getAESKey(usId);
            Cryptography.AES_IV = Cryptography.getAESIV(usId);
            Cryptography.DES_Key = Cryptography.get3DESKey(usId);
            Cryptography.DES_IV = Cryptography.get3DESIV(usId);
        }
        // Started on every launch, before the user's state is known.
        Global.InitMQTT(this);

        Uri uri = getIntent().getData();
        if (uri != null && "TMAUTH".equalsIgnoreCase(uri.getScheme())) {
            Global.urlScheme = uri;
        }

        if (usId.length() == 0) {
            openMain("EIPAPP001", new Bundle());
        } else if ("1".equals(JSONUtil.getString(Global.userJson, "tokenStatus", "0"))) {
            // This path does not call openMain.
            AndroidAlertEvent.toFragmentAlert(this, this, "您的Token已被註銷，請重新申請", null, null, false);
        } else if (!TokenUtil.CheckInternalTokenExist()) {
            openMain("EIPAPP002-1", new Bundle());
        } else {
            // The server calls happen here, off the main thread.
            new Thread(new Runnable() {
                public void run() {
                    final Bundle extras = new Bundle();
                    final String action = checkUserState(usId, extras);
                    // Starting the activity goes back to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openMain(action, extras);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Global.corsSplashOn.set(false);
    }

    // Asks the server for the user's and the token's state and for the current app version.
    private String checkUserState(String usId, Bundle extras) {
        // EIPAPP003 is the result when the user is in good standing, and also when any step throws
        // before a later action is set.
        String action = "EIPAPP003";
        try {
            JSONObject status = JSONUtil.CreatJSONObject(Util.GetUserStatus(usId).responses_data);
            if (JSONUtil.getBoolean(status, "revoked", false)) {
                // Marking the token disabled means the next launch stops at the alert before
                // contacting the server.
                Global.DisableToken(this, true);
                action = "EIPAPP007";
            } else if (JSONUtil.getBoolean(status, "suspended", false)) {
                action = "EIPAPP008";
            } else {
                // A lock state of 1 maps to EIPAPP009 and 2 to EIPAPP009-1; any other value keeps
                // EIPAPP003.
                int locked = AppUtil.isLocked(usId, JSONUtil.getString(Global.userJson, "tokSN", ""));
                if (locked == 1) {
                    action = "EIPAPP009";
                } else if (locked == 2) {
                    action = "EIPAPP009-1";
                }
            }

            // Checked whatever the user's state, unless an earlier step threw.
            ResponsesData versionData = Util.DoCheckAppVersion();
            JSONObject version = JSONUtil.CreatJSONObject(versionData.responses_data);
            String message = JSONUtil.getString(version, "message", "");
            String lastVersion = JSONUtil.getString(version, "version", "");
            if (message.length() > 0) {
                extras.putString("systemMessage", message);
            }
            // Any non-empty server version other than 1.3.4 sets closeApp: 1.3.5 does, and so does
            // an older 1.3.3. An empty version sets nothing.
            if (lastVersion.length() > 0 && !"1.3.4".equals(lastVersion)) {
                extras.putString("closeApp", "Y");
            }
        } catch (Exception e) {
            Global.logger.error("SplashActivity checkUserState", e);
        }
        return action;
    }

    private void openMain(String action, Bundle extras) {
        Intent intent = new Intent(this, MainActivity.class);
        // The launch intent's extras go in first, so the extras and action written after them win
        // on a shared key.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.putExtras(extras);
        intent.putExtra("action", action);
        startActivity(intent);
        // finish removes the splash so back does not return to it.
        finish();
    }
}
