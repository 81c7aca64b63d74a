/*
 * Exercises each way a login request reaches the enrolled app: a QR code read from the camera, an
 * MQTT push published by the server stub, the portal web view with Firebase pushes, and TMAUTH
 * links from other apps. Each test builds a user with MenuTest.menu or EnrolTest.enrol and asks
 * the stub for a new login. It gets the login to the app, then approves it through approve or
 * cancels it on NotifyFragment. The result is read back from the stub's Login outcome, from the
 * app's transaction records and, for links, from the callback activity the app starts.
 */
package com.ralmevel.tm_eip_app;

import static com.ralmevel.tm_eip_app.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralmevel.Global;

import companyserver.CompanyServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** QR-code, push, portal and cross-app logins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AndroidHost {

    /** Approves the login shown on NotifyFragment with the PIN, as a push login does. */
    static void approve(MainActivity main, String pin) {
        // NotifyFragment shows the request, and its apply button leads to the VerifyFragment where
        // the PIN is typed; the success alert is closed at the end.
        NotifyFragment notify = shown(main, "EIPAPP005");
        click(notify, R.id.apply_button);
        VerifyFragment verify = shown(main, "EPIAPP005");
        type(verify, R.id.editText, pin);
        click(verify, R.id.apply_button);
        close(alert("成功"));
    }

    static void waitForOutcome(CompanyServer.Login login, String outcome) {
        // Polls the stub's Login object until its outcome field equals the expected word, failing
        // after AndroidHost's 20 second limit.
        waitUntil("login " + outcome, () -> outcome.equals(login.outcome));
    }

    /** A camera preview frame (Y800, 400 x 400) that shows the QR code of the text. */
    static byte[] frame(String text) throws Exception {
        // Each module becomes one luminance byte, dark 0 and light 255, in row-major order, so
        // pixel x 3, y 2 lands at 2 * 400 + 3 = 803. The size must match the 400 x 400 preview set
        // on the camera below.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[400 * 400];
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                frame[y * 400 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void qrCodeLoginIsDecodedAndApproved() throws Exception {
        MainActivity main = MenuTest.menu("emp009", "Passw0rd09", "0912345609", "123456");
        waitUntil("broker", AndroidHost::connected);
        CompanyServer.Login login = server().newLogin("emp009", "QR登入");
        // Camera permission is granted before the QR button is tapped.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.qr_btn).performClick();
        QRCodeFragment qr = shown(main, "EIPAPP010");

        // The fragment's camera is read from its private mCamera field so that preview frames can
        // be fed to it.
        Camera camera = ReflectionHelpers.getField(qr, "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(400, 400);
        camera.setParameters(parameters);
        // Another party's code does not decrypt: the camera goes on scanning.
        shadowOf(camera).invokePreviewCallback(frame("https://example.com/not-a-login"));
        idle();
        // The foreign code opens no request screen and leaves the preview running.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EIPAPP005"));
        assertTrue(shadowOf(camera).isPreviewing());
        // The stub's QR text for this login is read by the app and opens the request with its
        // description.
        shadowOf(camera).invokePreviewCallback(frame(server().qrText(login)));

        NotifyFragment notify = shown(main, "EIPAPP005");
        assertEquals("QR登入", text(notify, R.id.textView20));
        approve(main, "123456");
        waitForOutcome(login, "APPROVED");
    }

    @Test
    public void pushLoginIsApprovedWithThePinAndRecorded() throws Exception {
        MainActivity main = MenuTest.menu("emp010", "Passw0rd10", "0912345610", "654321");
        waitUntil("broker", AndroidHost::connected);
        CompanyServer.Login login = server().newLogin("emp010", "EIP登入");
        server().publishLogin(login, false);
        approve(main, "654321");
        waitForOutcome(login, "APPROVED");
        // The approval is the first transaction record, and no retained topic is left to clear.
        assertEquals("驗證成功", Global.transRecords.get(0).AuthResultDesc);
        assertNull(Global.corsAppClearRetainTopic);
    }

    @Test
    public void portalOpensWithTheChallengeAndTakesFirebasePushes() throws Exception {
        MainActivity main = MenuTest.menu("emp011", "Passw0rd11", "0912345611", "202020");
        MenuTest.verify(main, R.id.eip_btn, "202020");
        EipFragment eip = shown(main, "EIP");
        // The portal page is loaded with an eight-character challenge and a transaction id as
        // query parameters. The fragment is registered as Global.eipWebView.
        Uri url = Uri.parse(shadowOf(eip.webView).getLastLoadedUrl());
        assertTrue(url.toString().startsWith(Global.eipUrl));
        assertEquals(8, url.getQueryParameter("challenge").length());
        assertNotNull(url.getQueryParameter("transactionId"));
        assertSame(eip, Global.eipWebView);

        // A Firebase data message handed to the service turns into a script, evaluated in the
        // portal's web view, that opens its notification dialog with the message body.
        TMEipFirebaseService fcm = Robolectric.buildService(TMEipFirebaseService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("alert-id", "A1").addData("dept-id", "D1")
                .addData("title", "公告").addData("body", "請查看").build());
        idle();
        String script = shadowOf(eip.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("eGATEsIVS_pushNotificationDialog(") && script.contains("請查看"));
    }

    @Test
    public void crossAppLinksOpenTheLoginAndCallTheCallerBack() throws Exception {
        EnrolTest.enrol("emp012", "Passw0rd12", "0912345612", "909090");
        String tokSN = server().user("emp012").tokenSN;

        // TMAUTH://AUTH?PAYLOAD=...: the login comes in the link.
        CompanyServer.Login payloadLogin = server().newLogin("emp012", "APP登入");
        // The request JSON is encoded as Base64 without line breaks and then URL-encoded, since
        // Base64 may contain +, / and =.
        String payload = Base64.encodeToString(CompanyServer.requestJson(payloadLogin, "").getBytes("UTF-8"), Base64.NO_WRAP);
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("TMAUTH://AUTH?PAYLOAD=" + URLEncoder.encode(payload, "UTF-8"))));
        NotifyFragment notify = shown(main, "EIPAPP005");
        assertEquals("APP登入", text(notify, R.id.textView20));
        // The process is ended between the two links so the second launch starts with no state
        // from the first.
        restart();

        // TMAUTH://MqttLogin?CallBack=...: the login comes by MQTT; after approval the caller's link opens.
        String callBack = "TMASMGR://TMOTP/AUTH/emp012/" + tokSN + "/S1?userId=emp012";
        main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("TMAUTH://MqttLogin?CallBack=" + URLEncoder.encode(callBack, "UTF-8"))));
        waitUntil("broker", AndroidHost::connected);
        CompanyServer.Login login = server().newLogin("emp012", "APP登入");
        server().publishLogin(login, true);
        approve(main, "909090");
        waitForOutcome(login, "APPROVED");
        // The started view intent carries the callback with its scheme in lower case, and the wait
        // accepts only that exact string.
        waitUntil("callback", () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction())
                    && ("tmasmgr://TMOTP/AUTH/emp012/" + tokSN + "/S1?userId=emp012").equals(next.getDataString());
        });
    }

    @Test
    public void aMatchingPrefixIsRemovedAndACancelClearsTheRetainedRequest() throws Exception {
        MainActivity main = MenuTest.menu("emp021", "Passw0rd21", "0912345621", "212121");
        waitUntil("broker", AndroidHost::connected);
        CompanyServer.Login login = server().newLogin("emp021", "EIP登入");
        server().publishLogin(login, true);    // ${usId#tokSN} prefix, no linking app waits: it comes after 1 s
        NotifyFragment notify = shown(main, "EIPAPP005");
        assertEquals("EIP登入", text(notify, R.id.textView20));
        // Cancelling shows an alert, marks the login cancelled on the stub and records the user's
        // cancellation.
        click(notify, R.id.cancel_button);
        close(alert("已取消登入"));
        waitForOutcome(login, "CANCELLED");
        assertEquals("使用者取消驗證", Global.transRecords.get(0).AuthResultDesc);

        List<String> retained = new ArrayList<>();
        // A separate client with its own id subscribes to the user's push topic. A retained
        // request would be delivered at once, so an empty list after one second shows the cancel
        // cleared it.
        MqttClient probe = new MqttClient(MQTTConfig.host, "probe" + System.nanoTime(), new MemoryPersistence());
        probe.connect();
        probe.subscribe(MQTTConfig.getPushTOPIC("emp021", Global.userJson.getString("tokSN")), (topic, message) -> retained.add(message.toString()));
        Thread.sleep(1000);
        probe.disconnect();
        assertEquals(new ArrayList<String>(), retained);
    }

    @Test
    public void aLinkForAnotherUserIsRefusedAndHandedBack() throws Exception {
        EnrolTest.enrol("emp022", "Passw0rd22", "0912345622", "222222");
        // The link names emp999 while emp022 is enrolled, so the app refuses it, tells the user
        // which account to use, opens the callback and shows no request screen.
        String callBack = "TMASMGR://TMOTP/AUTH/emp999/TM00000999/S1?userId=emp999";
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("TMAUTH://MqttLogin?CallBack=" + URLEncoder.encode(callBack, "UTF-8"))));
        close(alert("請使用 emp999 的桃苗EIP登入"));
        waitUntil("callback", () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && "tmasmgr://TMOTP/AUTH/emp999/TM00000999/S1?userId=emp999".equals(next.getDataString());
        });
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EIPAPP005"));

        // Links without their parameter, or with a payload that is not base64, open the menu.
        for (String link : new String[] {"TMAUTH://AUTH", "TMAUTH://AUTH?PAYLOAD=A", "TMAUTH://MqttLogin"}) {
            restart();
            shown(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))), "EIPAPP003");
        }
    }
}
