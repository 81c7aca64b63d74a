package com.ralmevel.tm_eip_app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralmevel.Global;

import companyserver.CompanyServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support and the base of the app's tests: the part Android itself plays under Robolectric
 * (HTTPS through Android's own URL handler, Paho's MqttService bound when the app binds it,
 * started services run), and the waits and clicks a person would make.
 */
public class AndroidHost {
    private static boolean httpsInstalled = false;
    private static final List<ServiceController<?>> services = new ArrayList<>();
    /** The MainActivity that the last launch opened, to pause, resume or recreate it. */
    static ActivityController<MainActivity> mainController;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static CompanyServer server() throws Exception {
        return CompanyServer.start(18443, MQTTConfig.host, "stubs/companyserver");
    }

    @Before
    public void startHost() throws Exception {
        setUp();
    }

    @After
    public void endHost() {
        tearDown();
    }

    public static void setUp() throws Exception {
        if (!httpsInstalled) {
            // Android's HttpsURLConnection (it speaks PATCH) and its host name check.
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler() : null);
            httpsInstalled = true;
        }
        HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
        try {
            server();
        } catch (java.net.BindException e) {
            // the README's stand-in already serves the port
        }
        resetProcess();
    }

    /** The app's process ends: its services stop and its static state is gone. */
    public static void restart() {
        tearDown();
        settle();
        resetProcess();
    }

    /** Lets the closing MQTT connection close before the next one opens. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void resetProcess() {
        // A new MQTT client id, so that what is left of the ended process's connection meets nothing of the new one.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
        ServiceController<MqttService> paho = Robolectric.buildService(MqttService.class).create();
        services.add(paho);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class), paho.get().onBind(new Intent()));
        Global.userJson = null;
        Global.userDataUtil = null;
        Global.myReceiver = null;
        Global.isBackground = true;
        Global.isEipMode = false;
        Global.eipWebView = null;
        Global.urlScheme = null;
        Global.pushBundle = null;
        Global.isReveivingMessage = false;
        Global.shaData = null;
        Global.corsAppMqttLoginData = null;
        Global.corsAppMqttLoginCB = null;
        Global.corsAppClearRetainTopic = null;
        Global.transRecords.clear();
    }

    public static void tearDown() {
        // Paho's clients of the ending process listen no more, also to what its threads still send.
        LocalBroadcastManager local = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (local != null) {
            synchronized (ReflectionHelpers.<Object>getField(local, "mReceivers")) {
                ReflectionHelpers.<Map<?, ?>>getField(local, "mReceivers").clear();
                ReflectionHelpers.<Map<?, ?>>getField(local, "mActions").clear();
                ReflectionHelpers.<List<?>>getField(local, "mPendingBroadcasts").clear();
            }
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        java.util.Collections.reverse(services);    // the app's service first, then Paho's
        for (ServiceController<?> service : services) {
            try {
                service.destroy();
            } catch (Exception e) {
                // already gone
            }
        }
        services.clear();
    }

    /** Runs the services the app started, as Android would. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MQTTService.class.getName())) {
                ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class, intent).create().startCommand(0, 1);
                services.add(service);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The alert on screen whose message passes the check, or null. */
    public static AlertDialog shownAlert(Predicate<String> message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.test(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The alert on screen that shows this message. */
    public static AlertDialog alert(String message) {
        waitUntil("alert " + message, () -> shownAlert(message::equals) != null);
        return shownAlert(message::equals);
    }

    public static void close(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(MainActivity main, String tag) {
        waitUntil("screen " + tag, () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && !f.isHidden();
        });
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** Launches the app as the launcher does and returns the MainActivity that SplashActivity opens. */
    public static MainActivity launch(Intent intent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        waitUntil("MainActivity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        splash.destroy();    // Android ends the finished start screen
        runStartedServices();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(next.getStringExtra("action"));
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        return mainController.get();
    }

    public static MainActivity launch() {
        return launch(new Intent(app(), SplashActivity.class));
    }

    public static boolean connected() {
        try {
            return MQTTService.addSubTopic("TMOTP/PING");
        } catch (Exception e) {
            return false;
        }
    }
}
