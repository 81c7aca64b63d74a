/*
 * Holds process-wide static state that the screens and services read and write directly. It covers
 * server and portal settings, the loaded user config, flags for the active screen or mode, pending
 * push and deep-link data, and the usage history. SplashActivity fills userDataUtil and userJson
 * at launch. Later writers change userJson in place and persist it with SaveConfig. addTransRecord
 * and InitLog take locks; the other plain fields are read and written without any.
 */
package com.ralmevel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ralmevel.tm_eip_app.EipFragment;
import com.ralmevel.tm_eip_app.MQTTService;
import com.ralmevel.tm_eip_app.MyReceiver;
import com.ralmevel.util.UserDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared state and settings.
 */
public class Global {
    public static Logger logger = Logger.getLogger(Global.class);
    private static boolean logConfigured = false;

    // The company's API; these settings point at this machine (the server stand-in under stubs/).
    public static String protocol = "https://";
    /**
     * eipUrl is built from protocol, szHost and port when the class loads, so changing them
     * afterwards leaves eipUrl as it was.
     */
    public static String szHost = "localhost";
    public static String port = ":18443";
    public static String path = "api";
    public static int timeoutConnection = 10000;
    public static int timeoutSocket = 20000;
    public static String envName = "本機測試環境";
    public static boolean E2EE = true;
    // The company portal that EipFragment opens, on the same host.
    public static String eipUrl = protocol + szHost + port + "/eip/index.html";

    /**
     * Null until SplashActivity loads the saved config, and LoadConfig itself gives null when
     * nothing has been saved, so userJson may stay null.
     */
    public static UserDataUtil userDataUtil = null;
    public static JSONObject userJson = null;

    public static boolean isBackground = true;
    /**
     * Set by EipFragment.onResume, which also stores itself in eipWebView so pushes can reach the
     * open portal page.
     */
    public static boolean isEipMode = false;
    public static EipFragment eipWebView = null;
    /**
     * Set by SplashActivity only when the launch intent's scheme is TMAUTH, in any letter case.
     */
    public static Uri urlScheme = null;
    public static Bundle pushBundle = null;
    public static boolean isReveivingMessage = false;
    /**
     * The value BiometricSetFragment AES-encrypts into encPIN when biometric sign-in is turned on.
     */
    public static String shaData = null;
    public static String InitMTQQ = "";
    public static MyReceiver myReceiver = null;

    public static final Object corsAppObj = new Object();
    public static String corsAppMqttLoginData = null;
    public static String corsAppMqttLoginCB = null;
    public static String corsAppClearRetainTopic = null;
    public static AtomicBoolean corsMainActivityOn = new AtomicBoolean(false);
    /**
     * SplashActivity sets corsSplashOn in onCreate and clears it in onDestroy.
     */
    public static AtomicBoolean corsSplashOn = new AtomicBoolean(false);

    // The usage history, newest first.
    public static final List<TransRecord> transRecords = new ArrayList<>();

    /**
     * The root log configuration runs once per process, but every call still swaps the shared
     * logger for one named after cls. Later messages are therefore tagged with the last caller's
     * class.
     */
    public static synchronized void InitLog(Context context, Class<?> cls) {
        if (!logConfigured) {
            BasicConfigurator.configure();
            logConfigured = true;
        }
        logger = Logger.getLogger(cls);
    }

    /**
     * Inserting at index 0 keeps the list newest first. The lock on the list itself is the one
     * HistoryFragment takes while copying it.
     */
    public static void addTransRecord(TransRecord record) {
        synchronized (transRecords) {
            transRecords.add(0, record);
        }
    }

    public static void InitMQTT(Context context) {
        Intent intent = new Intent(context, MQTTService.class);
        // From API 26 (O) a service started from the background must be started as a foreground
        // service; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static Uri normalizeUrlScheme(String url) {
        return Uri.parse(url).normalizeScheme();
    }

    /**
     * Records tokenStatus "1" (disabled) or "0"; SplashActivity treats "1" as a cancelled token
     * and shows the re-apply alert. Does nothing while no config is loaded.
     */
    public static void DisableToken(Context context, boolean disable) {
        if (userJson == null) {
            return;
        }
        try {
            userJson.put("tokenStatus", disable ? "1" : "0");
        } catch (JSONException e) {
            logger.error("DisableToken", e);
        }
        // Saved even if the put failed, writing the unchanged config back.
        new UserDataUtil(context).SaveConfig(userJson);
    }
}
