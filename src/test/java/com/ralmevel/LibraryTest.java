/*
 * Checks the helpers the app depends on, under Robolectric so Android classes such as
 * SharedPreferences work. It covers the per-user key derivation and the 3DES, MAC and AES routines
 * of Cryptography, and the PIN-protected token store of OTPManager. It also covers the hex-encoded
 * config and push storage of UserDataUtil, and the JSON, date, reflection and file helpers.
 * Several tests set static fields, such as Cryptography's keys, OTPManager.appContext and
 * JavaDateUtil's start time. The date test also changes the default time zone and restores it in
 * finally.
 */
package com.ralmevel;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralmevel.android.FileUitls;
import com.ralmevel.android.Reflector;
import com.ralmevel.android.SecureData;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.otp.OTPManager;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.JavaDateUtil;
import com.ralmevel.util.UserDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

/** The library helpers, and the storage and cryptography rules the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Instance used for the non-static cipher and hash calls.
     */
    private final Cryptography crypto = new Cryptography();

    /**
     * Upper-case hex of the UTF-8 digest, the form the derived keys are compared against.
     */
    private static String digest(String algorithm, String text) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)), false);
    }

    @Test
    public void cryptographyDerivesTheUsersKeysAndRoundTrips() throws Exception {
        // Keys come from the upper-cased user id: 3DES from SHA-256, AES from SHA-384.
        String s256 = digest("SHA-256", "EMP001"), s384 = digest("SHA-384", "EMP001");
        // SHA-256 gives 64 hex digits: the first 48 are a 24-byte 3DES key and the last 16 an
        // 8-byte IV. Ids in any letter case all match the digest of EMP001.
        assertEquals(s256.substring(0, 48), Cryptography.get3DESKey("emp001"));
        assertEquals(s256.substring(48), Cryptography.get3DESIV("Emp001"));
        // SHA-384 gives 96 hex digits: 64 for a 32-byte AES key and 32 for a 16-byte IV.
        assertEquals(s384.substring(0, 64), Cryptography.getAESKey("emp001"));
        assertEquals(s384.substring(64), Cryptography.getAESIV("EMP001"));
        // An empty input returns the second argument unchanged.
        assertEquals("none", crypto.sha256("", "none"));

        // 3DES/CBC/PKCS5 as the JCE computes it; a 16-byte key is used as K1 K2 K1.
        String key = Cryptography.get3DESKey("emp001"), iv = Cryptography.get3DESIV("emp001");
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decodeHex(key), "DESede"), new IvParameterSpec(Hex.decodeHex(iv)));
        // Non-ASCII text checks that encryption works on the UTF-8 bytes, with the result in
        // upper-case hex.
        String encrypted = crypto.ParametersEncrypt("密碼 Passw0rd", false, key, iv);
        assertEquals(Hex.encodeHexString(des.doFinal("密碼 Passw0rd".getBytes(StandardCharsets.UTF_8)), false), encrypted);
        assertEquals("密碼 Passw0rd", crypto.ParametersDecrypt(encrypted, true, key, iv));
        // Another user's key does not recover the text.
        assertNotEquals("密碼 Passw0rd", crypto.ParametersDecrypt(encrypted, true, Cryptography.get3DESKey("emp002"), iv));
        String k1k2 = key.substring(0, 32);
        // K1K2 plus K1 again, 24 bytes in all, encrypts the same as the 16-byte K1K2.
        assertEquals(crypto.ParametersEncrypt("abc", false, k1k2 + key.substring(0, 16), iv), crypto.ParametersEncrypt("abc", false, k1k2, iv));

        // MAC decrypts one block with DES_Key (3DES/ECB).
        Cryptography.DES_Key = key;
        Cipher ecb = Cipher.getInstance("DESede/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decodeHex(key), "DESede"));
        // The block is encrypted here with ECB, and MAC gives back the plain block; lower-case hex
        // input is accepted.
        assertEquals("0011223344556677", crypto.MAC(Hex.encodeHexString(ecb.doFinal(Hex.decodeHex("0011223344556677")))));

        // AES/CBC round trip of hex data, answered in upper-case hex.
        String aesKey = Cryptography.getAESKey("emp001"), aesIv = Cryptography.getAESIV("emp001");
        String aes = crypto.getAESEncodeValue("00ff10ab", true, aesKey, aesIv);
        // Four bytes pad to one 16-byte block, hence 32 hex digits.
        assertEquals(32, aes.length());
        assertEquals("00FF10AB", crypto.getAESDecodeValue(aes, true, aesKey, aesIv));
        // A two-byte key yields an empty string rather than an exception.
        assertEquals("", crypto.getAESEncodeValue("00ff10ab", true, "0011", aesIv));    // a key of the wrong length
    }

    @Test
    public void otpManagerKeepsTheTokenUnderThePin() throws Exception {
        // OTPManager gets its context and the static AES key and IV before any call.
        OTPManager.appContext = RuntimeEnvironment.getApplication();
        Cryptography.AES_Key = Cryptography.getAESKey("emp900");
        Cryptography.AES_IV = Cryptography.getAESIV("emp900");
        String seed = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";
        // The seed goes in AES-encrypted, with 123456 as the PIN.
        String hash = OTPManager.CreateToken("TM00000900", crypto.getAESEncodeValue(seed, true, null, null), "123456");
        // CreateToken returns a 16-character hash that GetToken later gives back before a | and
        // the seed.
        assertEquals(16, hash.length());
        // GetToken takes the SHA-256 of the PIN, not the PIN itself; a wrong one throws.
        assertEquals(hash + "|" + seed, OTPManager.GetToken(crypto.sha256("123456", "")));
        assertThrows(Exception.class, () -> OTPManager.GetToken(crypto.sha256("654321", "")));

        // After ChangePIN only the new PIN opens the token.
        OTPManager.ChangePIN(crypto.sha256("123456", ""), crypto.sha256("654321", ""));
        assertEquals(hash + "|" + seed, OTPManager.GetToken(crypto.sha256("654321", "")));
        assertThrows(Exception.class, () -> OTPManager.GetToken(crypto.sha256("123456", "")));

        // A wrong old PIN changes nothing.
        assertThrows(Exception.class, () -> OTPManager.ChangePIN(crypto.sha256("111111", ""), crypto.sha256("222222", "")));
        assertEquals(hash + "|" + seed, OTPManager.GetToken(crypto.sha256("654321", "")));
    }

    @Test
    public void userDataIsStoredAsHexAndKeepsTwentyMessages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UserDataUtil data = new UserDataUtil(app);
        // LoadConfig gives null while nothing is stored.
        assertNull(data.LoadConfig());
        data.SaveConfig(new JSONObject().put("usId", "桃園"));
        String stored = app.getSharedPreferences("UserDataUtil", Context.MODE_PRIVATE).getString("Data", "");
        // The JSON text is stored as lower-case hex of its UTF-8 bytes under key Data in the
        // UserDataUtil preferences.
        assertEquals(Hex.encodeHexString("{\"usId\":\"桃園\"}".getBytes(StandardCharsets.UTF_8)), stored);
        assertEquals("桃園", data.LoadConfig().getString("usId"));

        int[] calls = {0};
        // A one-time callback fires on the first savePushId only, and the last id saved is kept.
        data.registrySavePushIdCallbackOneTime(() -> calls[0]++);
        data.savePushId("push-1");
        data.savePushId("push-2");
        assertEquals(1, calls[0]);
        assertEquals("push-2", data.getPushId());

        // 21 messages leave the 20 newest, oldest first: A1 is dropped, A2 is at index 0 and A21
        // at 19.
        for (int i = 1; i <= 21; i++) {
            data.savePushMessage("A" + i, "D", "title", "body");
        }
        assertEquals(20, data.getPushMessage().length());
        assertEquals("A2", data.getPushMessage().getJSONObject(0).getString("alert-id"));
        assertEquals("A21", data.getPushMessage().getJSONObject(19).getString("alert-id"));

        // A nested object is readable both as a JSONObject and, through the map view, as a Map.
        data.saveMobileEipData(new JSONObject().put("callbackMobileEipMessage", new JSONObject().put("id", 7)));
        assertEquals(7, data.callbackMobileEipMessage().getInt("id"));
        assertEquals(7, ((java.util.Map<?, ?>) data.getMobileEipDataMap().get("callbackMobileEipMessage")).get("id"));

        // ClearConfig empties the config, the push id and the mobile EIP data.
        data.ClearConfig();
        assertNull(data.LoadConfig());
        assertEquals("", data.getPushId());
        assertEquals(0, data.getMobileEipData().length());
    }

    @Test
    public void helpersWorkAsWritten() throws Exception {
        JSONObject json = new JSONObject("{\"a\":\"x\",\"n\":null,\"i\":\"12\"}");
        // A JSON null counts as absent and gives the default.
        assertEquals("x", JSONUtil.getString(json, "a", "d"));
        assertEquals("d", JSONUtil.getString(json, "n", "d"));
        assertEquals("d", JSONUtil.getString(json, "missing", "d"));
        // Numeric strings parse; a non-number gives the default.
        assertEquals(12, JSONUtil.getInt(json, "i", 0));
        assertEquals(5, JSONUtil.getInt(json, "a", 5));
        // Bad JSON gives null, while null input gives an empty object.
        assertNull(JSONUtil.CreatJSONObject("not json"));
        assertEquals(0, JSONUtil.CreatJSONObject(null).length());

        assertEquals("1970-01-01T00:00:00.000Z", JavaDateUtil.longToUTC(0L));
        // 1 asks for the month's last day and 0 for the first; 2024 is a leap year, so February
        // ends on the 29th.
        assertEquals("2024-02-29", JavaDateUtil.getFirstLastDate("2024-02-10", 1));
        assertEquals("2024-02-01", JavaDateUtil.getFirstLastDate("2024-02-10", 0));
        assertNull(JavaDateUtil.StringToDate("today", "yyyy-MM-dd"));

        // Log times keep to the wall clock long after the start; GetNowData's hours run to 23.
        ReflectionHelpers.setStaticField(JavaDateUtil.class, "startNanoseconds", System.nanoTime() - 3_600_000_000_000L);
        long logged = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(JavaDateUtil.getLogTime("yyyyMMddHHmmssSSSSSS").substring(0, 17)).getTime();
        assertTrue(Math.abs(logged - System.currentTimeMillis()) < 5000);
        TimeZone zone = TimeZone.getDefault();
        // Picks an offset that makes the local hour 15. At 20 UTC it is -5. At 0 UTC it would be
        // 15, beyond the +14 limit used here, so 24 is taken off, giving -9.
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));    // afternoon here
        try {
            // Characters 8 and 9 of GetNowData must read 15, not 03, so a 12-hour format would
            // fail.
            assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), JavaDateUtil.GetNowData().substring(8, 10));
        } finally {
            TimeZone.setDefault(zone);
        }

        // The Reflector chains are expected to give abc, the Integer 42, and, for a null passed to
        // String.valueOf(Object), the text null; an unknown class name throws RuntimeException.
        Reflector builder = Reflector.of(StringBuilder.class).c().t(String.class).n("ab");
        builder.m("append").t(String.class).i("c");
        assertEquals("abc", builder.m("toString").i());
        assertEquals(Integer.valueOf(42), Reflector.of("java.lang.Integer").m("parseInt").t(String.class).si("42"));
        assertEquals("null", Reflector.of(String.class).m("valueOf").t(Object.class).si(Reflector.NullArg.of()));
        assertThrows(RuntimeException.class, () -> Reflector.of("no.such.Class"));

        File dir = Files.createTempDirectory("files").toFile();
        FileUitls files = new FileUitls();
        // Written, then read back both ways as the same UTF-8 text.
        files.writeFileContent(dir, "a.txt", "桃苗".getBytes(StandardCharsets.UTF_8));
        assertEquals("桃苗", new String(files.readFileContent(new File(dir, "a.txt").getPath()), StandardCharsets.UTF_8));
        assertEquals("桃苗", new String(files.readFileBinary(new File(dir, "a.txt")), StandardCharsets.UTF_8));
        // Reading a missing file gives null; writing under a directory that does not exist throws
        // IOException.
        assertNull(files.readFileContent(new File(dir, "none").getPath()));
        assertThrows(IOException.class, () -> files.writeFileContent(new File(dir, "none"), "a.txt", new byte[1]));

        // The IV length follows the first argument: 8 bytes for 1, 16 for 3.
        assertArrayEquals(new byte[8], new SecureData().getIv(1, "").getIV());
        assertArrayEquals(new byte[16], new SecureData().getIv(3, "").getIV());
    }
}
