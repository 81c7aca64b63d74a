/*
 * Drives enrolment as a user would, through AndroidHost's launch, form typing and alerts, while
 * the company server stub decides each application. apply fills the apply screen once the MQTT
 * broker answers. enrol goes on through approval, a restart, the sign-in screen and the PIN
 * screen, and ends with another restart so the caller meets a fresh process with the token stored.
 * The tests check the screen each launch routes to, the registration code and token serial kept on
 * the phone, and the token stored under the PIN's hash.
 */
package com.ralmevel.tm_eip_app;

import static com.ralmevel.tm_eip_app.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralmevel.Global;
import com.ralmevel.otp.OTPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch and routing, apply, apply result, create token. */
@RunWith(RobolectricTestRunner.class)
public class EnrolTest extends AndroidHost {

    /**
     * Empty strings are typed as given, which is how the other tests reach the missing-password
     * alert.
     */
    static void fill(ProvisionFragment form, String id, String password, String mobile) {
        type(form, R.id.Enroll_uid_Edit, id);
        type(form, R.id.Enroll_pws_Edit, password);
        type(form, R.id.Enroll_phone_Edit, mobile);
        click(form, R.id.Next_Btn);
    }

    static void pins(CreatteTOKPinFragment form, String pin1, String pin2) {
        type(form, R.id.edtxt_pin1, pin1);
        type(form, R.id.edtxt_pin2, pin2);
        click(form, R.id.button);
    }

    static MainActivity apply(String id, String password, String mobile) {
        MainActivity main = launch();
        // connected() succeeds only once a subscription to TMOTP/PING goes through, so the form is
        // not sent before the broker link is up.
        waitUntil("broker", AndroidHost::connected);
        fill(shown(main, "EIPAPP001"), id, password, mobile);
        return main;
    }

    /** Applies, is approved and creates a token with the PIN: the user of the menu and login tests. */
    static void enrol(String id, String password, String mobile, String pin) throws Exception {
        apply(id, password, mobile);
        alert("已收到申請資料,請等候審核結果");
        server().approve(id);
        // The restart ends the process before the next launch, so that launch routes from what was
        // stored rather than from static state.
        restart();
        MainActivity main = launch();
        CreateTOKFragment signIn = shown(main, "EIPAPP002-1");
        type(signIn, R.id.edtxt_uid, id);
        type(signIn, R.id.edtxt_pws, password);
        click(signIn, R.id.button);
        pins(shown(main, "EIPAPP002-2"), pin, pin);
        alert("TOKEN 建立完成\n請重新啟動APP");
        restart();
    }

    @Test
    public void freshInstallOpensTheApplyScreen() {
        MainActivity main = launch();
        assertEquals("EIPAPP001", main.action);
        shown(main, "EIPAPP001");
    }

    @Test
    public void applySavesTheUserAndTheResultArrivesAfterARestart() throws Exception {
        apply("emp001", "Passw0rd!", "0912345678");
        close(alert("已收到申請資料,請等候審核結果"));
        String regCode = server().user("emp001").regCode;
        assertEquals(regCode, new com.ralmevel.util.UserDataUtil(app()).LoadConfig().getString("regCode"));
        restart();

        // The app is opened again before the company decides; the result still arrives.
        MainActivity main = launch();
        // Launched while the application is still pending, the app already routes to the sign-in
        // screen; the approval is then pushed while it runs.
        assertEquals("EIPAPP002-1", main.action);
        waitUntil("broker", AndroidHost::connected);
        server().approve("emp001");
        close(alert("您的申請已核准，請重新開啟APP建立Token"));
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applyResultInTheBackgroundIsANotification() throws Exception {
        apply("emp002", "Secret#22", "0922333444");
        alert("已收到申請資料,請等候審核結果");
        // The app is marked as in the background, and the approval is then looked for among the
        // posted notifications by its text.
        Global.isBackground = true;
        server().approve("emp002");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "您的申請已核准，請重新開啟APP建立Token".equals(String.valueOf(shadowOf(n).getContentText()))));
    }

    @Test
    public void createTokenStoresItUnderThePin() throws Exception {
        enrol("emp003", "Hello-333", "0933444555", "135790");
        MainActivity main = launch();
        assertEquals("EIPAPP003", main.action);
        assertEquals(server().user("emp003").tokenSN, Global.userJson.getString("tokSN"));
        // The token is looked up by the sha256 of the enrolment PIN, with an empty second
        // argument.
        assertNotNull(OTPManager.GetToken(new com.ralmevel.android.security.Cryptography().sha256("135790", "")));
    }
}
