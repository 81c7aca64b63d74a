package com.ralmevel.tm_eip_app;

import static com.ralmevel.tm_eip_app.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.widget.ListView;
import android.widget.Switch;

import androidx.biometric.BiometricPrompt;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralmevel.Global;
import com.ralmevel.TransRecord;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.util.UserDataUtil;

import companyserver.CompanyServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;

/** The main menu, personal verification, change PIN, biometric setting, usage history. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AndroidHost {

    /** An enrolled user's app, on its main menu. */
    static MainActivity menu(String id, String password, String mobile, String pin) throws Exception {
        EnrolTest.enrol(id, password, mobile, pin);
        MainActivity main = launch();
        shown(main, "EIPAPP003");
        return main;
    }

    static String sha(String pin) {
        return new Cryptography().sha256(pin, "");
    }

    /** Opens the PIN check from a menu button and enters the PIN. */
    static VerifyFragment verify(MainActivity main, int button, String pin) {
        main.findViewById(button).performClick();
        VerifyFragment verify = shown(main, "EIPAPP005-1");
        type(verify, R.id.editText, pin);
        click(verify, R.id.apply_button);
        return verify;
    }

    /** Opens the personal settings through the PIN check. */
    static PersonSetFragment personSet(MainActivity main, String pin) {
        verify(main, R.id.set_btn, pin);
        return shown(main, "EIPAPP004");
    }

    /** Turns biometric sign-in on in the settings, the phone having a sensor. */
    static BiometricSetFragment biometricOn(MainActivity main, String pin) {
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        click(personSet(main, pin), R.id.Biometric_Set_btn);
        BiometricSetFragment bio = shown(main, "EIPAPP004-2");
        ((Switch) bio.getView().findViewById(R.id.bio_switch)).setChecked(true);
        return bio;
    }

    @Test
    public void mainMenuShowsUserTokenVersionAndOpensItsScreens() throws Exception {
        MainActivity main = menu("emp004", "Welcome44", "0944555666", "246810");
        MainFragment menu = shown(main, "EIPAPP003");
        String tokSN = server().user("emp004").tokenSN;
        assertEquals("emp004 (" + tokSN + ") Ver: 1.3.4", text(menu, R.id.versionText));
        assertEquals(Global.envName, text(menu, R.id.envText));

        // Back from the background: the menu is not added again.
        mainController.pause().stop().restart().resume();
        idle();
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).count());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int[] buttons = {R.id.set_btn, R.id.record_btn, R.id.qr_btn, R.id.eip_btn};
        String[] screens = {"EIPAPP005-1", "EIPAPP006", "EIPAPP010", "EIPAPP005-1"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            shown(main, screens[i]);
            main.backToMain();
            idle();
        }
    }

    @Test
    public void personalVerificationOpensSettingsAndReportsAWrongPin() throws Exception {
        MainActivity main = menu("emp005", "Start5555", "0955666777", "112233");
        VerifyFragment verify = verify(main, R.id.set_btn, "999999");
        waitUntil("PIN error", () -> "PIN碼錯誤".equals(text(verify, R.id.errormag_text)));
        assertEquals(1, server().user("emp005").pinErrors);

        type(verify, R.id.editText, "112233");
        click(verify, R.id.apply_button);
        shown(main, "EIPAPP004");
        assertEquals(sha("112233"), Global.shaData);
    }

    @Test
    public void changePinReencryptsTheTokenAndSavesTheUser() throws Exception {
        MainActivity main = menu("emp006", "Sixth6666", "0966777888", "111111");
        PersonSetFragment settings = personSet(main, "111111");
        click(settings, R.id.ChangePin_btn);
        ChangePinFragment change = shown(main, "EIPAPP004-1");
        type(change, R.id.oldpin_editview, "111111");
        type(change, R.id.newpin_editview, "222222");
        type(change, R.id.renewpin_editview, "222222");
        click(change, R.id.StartChangePin_bth);
        alert("變更PIN成功");

        assertEquals(sha("222222"), new UserDataUtil(app()).LoadConfig().getString("pin"));
        assertEquals(sha("222222"), server().user("emp006").pinHash);
        assertTrue(com.ralmevel.otp.OTPManager.GetToken(sha("222222")).startsWith(Global.userJson.getString("hash")));
        assertEquals("設定成功", Global.transRecords.get(0).AuthResultDesc);
    }

    @Test
    public void biometricSettingSavesTypeAndEncryptedPin() throws Exception {
        MainActivity main = menu("emp007", "Passw0rd07", "0912345607", "314159");
        BiometricSetFragment bio = biometricOn(main, "314159");

        JSONObject saved = new UserDataUtil(app()).LoadConfig();
        assertEquals("TID", saved.getString("BioType"));
        assertEquals(sha("314159"), new Cryptography().getAESDecodeValue(saved.getString("encPIN"), true, Cryptography.AES_Key, Cryptography.AES_IV));

        ((Switch) bio.getView().findViewById(R.id.bio_switch)).setChecked(false);
        assertEquals("NONE", new UserDataUtil(app()).LoadConfig().getString("BioType"));
    }

    @Test
    public void historyListsTheRecordsAndShowsOne() throws Exception {
        MainActivity main = menu("emp008", "Passw0rd08", "0912345608", "777777");
        TransRecord record = new TransRecord();
        record.authtime = 1700000000000L;
        record.authResult = true;
        record.authFunction = "PIN";
        record.AuthData = "EIP登入";
        record.AuthResultDesc = "驗證成功";
        Global.addTransRecord(record);

        main.findViewById(R.id.record_btn).performClick();
        HistoryFragment history = shown(main, "EIPAPP006");
        ListView list = history.getView().findViewById(R.id.history_list);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        UseDatailFragment detail = shown(main, "EIPAPP006-1");
        assertEquals("EIP登入", text(detail, R.id.AuthData_tv));
        assertEquals("驗證成功", text(detail, R.id.AuthResultDesc_tv));

        // Turned or otherwise recreated by Android, the screen shows the same record.
        main = mainController.recreate().get();
        idle();
        detail = (UseDatailFragment) main.getSupportFragmentManager().findFragmentByTag("EIPAPP006-1");
        assertEquals("EIP登入", text(detail, R.id.AuthData_tv));
    }

    /** The person's finger on the sensor: the prompt's caller hears of success. */
    static void fingerprint(MainActivity main) throws Exception {
        @SuppressWarnings("unchecked")
        Class<ViewModel> model = (Class<ViewModel>) Class.forName("androidx.biometric.BiometricViewModel");
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.callInstanceMethod(new ViewModelProvider(main).get(model), "getClientCallback");
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, null), ReflectionHelpers.ClassParameter.from(int.class, 2)));
        idle();
    }

    @Test
    public void biometricSignInOpensSettingsAndApprovesAPush() throws Exception {
        MainActivity main = menu("emp023", "Passw0rd23", "0912345623", "232323");
        biometricOn(main, "232323");
        main.backToMain();
        idle();

        main.findViewById(R.id.set_btn).performClick();
        shown(main, "EIPAPP005-1");
        fingerprint(main);
        shown(main, "EIPAPP004");

        waitUntil("broker", AndroidHost::connected);
        CompanyServer.Login login = server().newLogin("emp023", "EIP登入");
        server().publishLogin(login, false);
        click(shown(main, "EIPAPP005"), R.id.apply_button);
        fingerprint(main);
        LoginTest.waitForOutcome(login, "APPROVED");
        assertEquals("生物識別", Global.transRecords.get(0).authFunction);

        // With no finger enrolled any more, the approval asks for the PIN.
        close(alert("成功"));
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        login = server().newLogin("emp023", "EIP登入");
        server().publishLogin(login, false);
        click(shown(main, "EIPAPP005"), R.id.apply_button);
        shown(main, "EPIAPP005");
    }
}
