/*
 * Walks each form through its input checks and through the server answers it must show, using the
 * flows from EnrolTest and MenuTest to reach each screen. offline runs one step with Global.port
 * pointed where nothing listens and waits for the failure to show, so each screen's network-error
 * path is tested without stopping the server stub. Between steps, state is set directly on the
 * stub's user records (PIN hash, error count, registration code, state flags) to bring out each
 * answer.
 */
package com.ralmevel.tm_eip_app;

import static com.ralmevel.tm_eip_app.AndroidHost.*;
import static com.ralmevel.tm_eip_app.EnrolTest.fill;
import static com.ralmevel.tm_eip_app.EnrolTest.pins;
import static com.ralmevel.tm_eip_app.MenuTest.sha;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.ralmevel.Global;
import com.ralmevel.otp.OTPManager;
import com.ralmevel.util.UserDataUtil;

import companyserver.CompanyServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each form's input check and the server answers each screen handles. */
@RunWith(RobolectricTestRunner.class)
public class FormTest extends AndroidHost {

    /** Takes the step with the company's server out of reach and waits until the failure shows. */
    static void offline(Runnable step, BooleanSupplier failureShown) {
        // The port is restored in finally, so even a timed-out wait, which fails with an error,
        // leaves later steps and tests able to reach the server.
        String port = Global.port;
        Global.port = ":1";    // nothing listens there
        try {
            step.run();
            waitUntil("the failure", failureShown);
        } finally {
            Global.port = port;
        }
    }

    /**
     * A connection failure is recognised by an alert whose message mentions localhost.
     */
    static boolean failureAlert() {
        return shownAlert(message -> message.contains("localhost")) != null;
    }

    @Test
    public void applyFormChecksItsFieldsAndShowsEachAnswer() throws Exception {
        MainActivity main = launch();
        waitUntil("broker", AndroidHost::connected);
        ProvisionFragment form = shown(main, "EIPAPP001");
        // An empty password gives the account-or-password alert.
        fill(form, "emp016", "", "0912345616");
        close(alert("請輸入帳號或密碼"));
        offline(() -> fill(form, "emp016", "Passw0rd16", "0912345616"), FormTest::failureAlert);
        fill(form, "emp016", "Wrong-pass", "0912345616");
        close(alert("帳號或密碼有誤"));
        fill(form, "guest9", "Guest9999", "0999888777");
        close(alert("AD認證成功，但系統查無帳號(需請系統管理員於後台新增帳號)"));
        fill(form, "emp016", "Passw0rd16", "0900000000");
        // The mobile-number mismatch is shown in the form's error text, not as an alert, so the
        // wait reads that text.
        waitUntil("412 reason", () -> "行動電話與人資資料不符".equals(text(form, R.id.errormag_text)));
        fill(form, "emp016", "Passw0rd16", "0912345616");
        alert("已收到申請資料,請等候審核結果");
        // Sending the same application a second time is refused as a duplicate.
        fill(form, "emp016", "Passw0rd16", "0912345616");
        alert("不允許重複申請，請先註銷或等候審核結果");

        // 205 on a phone without the token: the app goes on to set a PIN and gets a new token.
        server().approve("emp016");
        server().setState("emp016", true, false, false);
        // Clearing the stored config and restarting leaves the phone without the token, so the
        // apply screen opens again.
        new UserDataUtil(app()).ClearConfig();
        restart();
        main = launch();
        ProvisionFragment again = shown(main, "EIPAPP001");
        fill(again, "emp016", "Passw0rd16", "0912345616");
        // After this answer the app goes straight to the PIN screen, with no sign-in screen
        // between.
        pins(shown(main, "EIPAPP002-2"), "161616", "161616");
        alert("TOKEN 建立完成\n請重新啟動APP");
        assertEquals(server().user("emp016").tokenSN, new UserDataUtil(app()).LoadConfig().getString("tokSN"));
        // The new token is stored under the new PIN's hash and begins with the user's hash from
        // Global.userJson.
        assertTrue(OTPManager.GetToken(sha("161616")).startsWith(Global.userJson.getString("hash")));
    }

    @Test
    public void applyingAgainAfterRevocationEnablesTheLocalToken() throws Exception {
        EnrolTest.enrol("emp017", "Passw0rd17", "0912345617", "171717");
        server().setState("emp017", true, false, false);
        assertEquals("EIPAPP007", launch().action);
        restart();
        // SplashActivity is built by hand instead of through launch, because the revocation alert
        // has to be closed before the MainActivity intent is taken.
        Robolectric.buildActivity(SplashActivity.class).setup();
        close(alert("您的Token已被註銷，請重新申請"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        fill(shown(main, "EIPAPP001"), "emp017", "Passw0rd17", "0912345617");
        alert("註銷的token已重新啟用\n確定後請重啟app");
        // Re-enabling sets the local tokenStatus to "0" and clears the revoked flag on the server.
        assertEquals("0", new UserDataUtil(app()).LoadConfig().getString("tokenStatus"));
        assertFalse(server().user("emp017").revoked);
    }

    @Test
    public void tokenFormsCheckTheirFieldsAndShowEachAnswer() throws Exception {
        EnrolTest.apply("emp018", "Passw0rd18", "0912345618");
        alert("已收到申請資料,請等候審核結果");
        server().approve("emp018");
        restart();
        MainActivity main = launch();
        CreateTOKFragment signIn = shown(main, "EIPAPP002-1");
        type(signIn, R.id.edtxt_uid, "emp018");
        // The password field is left empty for the first click.
        click(signIn, R.id.button);
        close(alert("請輸入帳號或密碼"));
        type(signIn, R.id.edtxt_pws, "Wrong-pass");
        click(signIn, R.id.button);
        close(alert("您輸入的帳號密碼有誤!"));
        type(signIn, R.id.edtxt_pws, "Passw0rd18");
        offline(() -> click(signIn, R.id.button), FormTest::failureAlert);
        // A failed sign-in does not open the PIN screen; the same click with the server reachable
        // then does.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EIPAPP002-2"));
        click(signIn, R.id.button);

        CreatteTOKPinFragment pinForm = shown(main, "EIPAPP002-2");
        // Five matching digits still fail the six-digit rule.
        pins(pinForm, "12345", "12345");
        close(alert("PIN碼限制為6位數字"));
        pins(pinForm, "181818", "181819");
        close(alert("您二次輸入的PIN不一致"));
        // On the PIN screen a network failure shows in the error text rather than in an alert.
        offline(() -> pins(pinForm, "181818", "181818"), () -> text(pinForm, R.id.errormag_text).contains("localhost"));
        server().user("emp018").regCode = "000000";    // a code the app does not hold
        pins(pinForm, "181818", "181818");
        alert("開通碼不正確");
        // The wrong code leaves the server without a token serial for the user.
        assertNull(server().user("emp018").tokenSN);
    }

    @Test
    public void changePinChecksTheFormAndShowsTheServersAnswer() throws Exception {
        MainActivity main = MenuTest.menu("emp019", "Passw0rd19", "0912345619", "191919");
        click(MenuTest.personSet(main, "191919"), R.id.ChangePin_btn);
        ChangePinFragment change = shown(main, "EIPAPP004-1");
        // Each row holds the old PIN, the new PIN and the repeated new PIN. The rows are answered
        // in turn by new entries that differ, a wrong old PIN, and the server holding another PIN
        // hash, which is set just before the third row.
        String[][] tries = {{"191919", "222222", "222223"}, {"999999", "222222", "222222"}, {"191919", "222222", "222222"}};
        String[] answers = {"您二次輸入的新PIN不一致!", "PIN碼錯誤", "舊PIN碼有誤"};
        for (int i = 0; i < tries.length; i++) {
            if (i == 2) {
                server().user("emp019").pinHash = sha("000000");    // the server holds another PIN
            }
            type(change, R.id.oldpin_editview, tries[i][0]);
            type(change, R.id.newpin_editview, tries[i][1]);
            type(change, R.id.renewpin_editview, tries[i][2]);
            click(change, R.id.StartChangePin_bth);
            String answer = answers[i];
            waitUntil(answer, () -> answer.equals(text(change, R.id.errormag_text)));
        }
        // Only one of the three tries counted as a PIN error on the server.
        assertEquals(1, server().user("emp019").pinErrors);
        type(change, R.id.oldpin_editview, "191919");
        // With the server out of reach, the change is recorded as failed, and both the stored PIN
        // hash and the token stay under the old PIN.
        offline(() -> click(change, R.id.StartChangePin_bth), () -> text(change, R.id.errormag_text).contains("localhost"));
        assertEquals("設定失敗", Global.transRecords.get(0).AuthResultDesc);
        assertEquals(sha("191919"), new UserDataUtil(app()).LoadConfig().getString("pin"));
        assertTrue(OTPManager.GetToken(sha("191919")).startsWith(Global.userJson.getString("hash")));
    }

    @Test
    public void verificationChecksThePinAndShowsTheTokenLocks() throws Exception {
        MainActivity main = MenuTest.menu("emp020", "Passw0rd20", "0912345620", "202002");
        VerifyFragment verify = MenuTest.verify(main, R.id.set_btn, "2020");
        assertEquals("PIN碼限制為6位數字", text(verify, R.id.errormag_text));

        // The count is one error short of the limit, so the wrong PIN locks the token; the right
        // PIN then still gets the locked answer.
        server().user("emp020").pinErrors = CompanyServer.MAX_PIN_ERRORS - 1;
        type(verify, R.id.editText, "999999");
        click(verify, R.id.apply_button);
        waitUntil("locked", () -> "PIN碼已鎖定".equals(text(verify, R.id.errormag_text)));
        type(verify, R.id.editText, "202002");
        click(verify, R.id.apply_button);
        waitUntil("still locked", () -> "PIN碼已鎖定".equals(text(verify, R.id.errormag_text)));

        server().user("emp020").pinErrors = 0;
        // With errors reset and the stub's state flags changed, the answer is the suspended one
        // and the menu screen stays closed.
        server().setState("emp020", false, false, true);
        click(verify, R.id.apply_button);
        waitUntil("suspended", () -> "PIN碼已暫禁".equals(text(verify, R.id.errormag_text)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EIPAPP004"));
    }
}
