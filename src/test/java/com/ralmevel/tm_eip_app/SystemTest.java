package com.ralmevel.tm_eip_app;

import static com.ralmevel.tm_eip_app.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ralmevel.util.UserDataUtil;

import companyserver.CompanyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Firebase push, device info, start on boot, and SplashActivity's routing. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest extends AndroidHost {

    @Test
    public void firebasePushIsSavedAndShownByTheApp() throws Exception {
        EnrolTest.enrol("emp013", "Passw0rd13", "0912345613", "131313");
        TMEipFirebaseService fcm = Robolectric.buildService(TMEipFirebaseService.class).create().get();
        fcm.onNewToken("push-13");
        assertEquals("push-13", new UserDataUtil(app()).getPushId());

        fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "系統通知").addData("body", "明日停機").build());
        assertEquals(1, new UserDataUtil(app()).getPushMessage().length());
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals("showMessage", opened.getStringExtra("FirebaseService"));
        launch(opened);
        alert("明日停機");

        // A message with an alert id offers its page in the portal, behind the PIN check.
        restart();
        fcm = Robolectric.buildService(TMEipFirebaseService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("alert-id", "A7").addData("dept-id", "D1")
                .addData("title", "公告").addData("body", "請查看公告").build());
        opened = shadowOf(app()).getNextStartedActivity();
        assertEquals("gotoIVS", opened.getStringExtra("FirebaseService"));
        MainActivity main = launch(opened);
        AlertDialog dialog = alert("請查看公告");
        assertEquals("查看", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        close(dialog);
        shown(main, "EIPAPP005-1");
    }

    @Test
    public void deviceInfoGoesOutWithThePushIdAlsoWhenItArrivesLater() throws Exception {
        EnrolTest.enrol("emp014", "Passw0rd14", "0912345614", "141414");
        CompanyServer.User user = server().user("emp014");
        launch();
        Robolectric.buildService(TMEipFirebaseService.class).create().get().onNewToken("push-14");
        waitUntil("device info", () -> "push-14".equals(user.pushId));

        user.pushId = null;
        restart();
        launch();
        waitUntil("device info at start", () -> "push-14".equals(user.pushId));
    }

    @Test
    public void bootStartsTheMqttService() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MQTTService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pushesComeOnceAfterASecondStartAndAgainWhenTheServiceIsCreatedAgain() throws Exception {
        MainActivity main = MenuTest.menu("emp024", "Passw0rd24", "0912345624", "242424");
        waitUntil("broker", AndroidHost::connected);
        // A second start command: each push still comes once.
        MQTTService service = ReflectionHelpers.getStaticField(MQTTService.class, "instance");
        service.onStartCommand(new Intent(app(), MQTTService.class), 0, 2);
        waitUntil("broker", AndroidHost::connected);
        server().publishLogin(server().newLogin("emp024", "EIP登入"), false);
        shown(main, "EIPAPP005");
        Thread.sleep(1000);
        idle();
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NotifyFragment).count());
        main.backToMain();
        idle();

        // Android ends the service and starts it again in the same process: pushes still reach the screen.
        service.onDestroy();
        settle();
        Robolectric.buildService(MQTTService.class).create().startCommand(0, 3);
        waitUntil("broker", AndroidHost::connected);
        server().publishLogin(server().newLogin("emp024", "EIP登入"), false);
        shown(main, "EIPAPP005");
    }

    @Test
    public void splashRoutesEachUserState() throws Exception {
        EnrolTest.enrol("emp015", "Passw0rd15", "0912345615", "151515");
        assertEquals("EIPAPP003", launch().action);

        String[][] states = {{"suspended", "EIPAPP008"}, {"tokenSuspended", "EIPAPP009-1"}, {"locked", "EIPAPP009"}};
        for (String[] state : states) {
            restart();
            server().setState("emp015", false, state[0].equals("suspended"), state[0].equals("tokenSuspended"));
            server().user("emp015").pinErrors = state[0].equals("locked") ? 5 : 0;
            assertEquals(state[0], state[1], launch().action);
        }
        server().setState("emp015", false, false, false);
        server().user("emp015").pinErrors = 0;

        restart();
        server().setAppVersion("2.0.0", "請更新至新版");
        MainActivity main = launch();
        server().setAppVersion("1.3.4", "");
        assertEquals("Y", main.getIntent().getStringExtra("closeApp"));
        alert("請更新至新版");

        restart();
        server().setState("emp015", true, false, false);
        assertEquals("EIPAPP007", launch().action);
        assertEquals("1", new UserDataUtil(app()).LoadConfig().getString("tokenStatus"));

        // A revoked token sends the user to apply again.
        restart();
        Robolectric.buildActivity(SplashActivity.class).setup();
        close(alert("您的Token已被註銷，請重新申請"));
        assertEquals("EIPAPP001", shadowOf(app()).getNextStartedActivity().getStringExtra("action"));
    }
}
