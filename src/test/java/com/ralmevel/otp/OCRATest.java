/*
 * Checks OCRA.generateOCRA against fixed expected responses for three suite strings. It feeds hex
 * seeds, numeric questions turned to hex by OCRA.qHex, an optional PIN hash and a counter, and
 * passes the unused inputs as empty strings.
 */
package com.ralmevel.otp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** RFC 6287, appendix C: the published test vectors for the suites OTPManager uses. */
public class OCRATest {
    static final String SEED = "3132333435363738393031323334353637383930";
    static final String SEED32 = "3132333435363738393031323334353637383930313233343536373839303132";
    static final String PIN_1234_SHA1 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

    @Test
    public void oneWayChallengeResponseHotpSha1() {
        String[] expected = {"237653", "243178", "653583", "740991", "608993", "388898", "816933", "224598", "750600", "294470"};
        for (int i = 0; i < 10; i++) {
            // The question is the digit i written eight times, so i = 3 gives "33333333", the
            // eight numeric digits QN08 takes. q is also the assertion message, so a failure names
            // its question.
            String q = String.valueOf(i).repeat(8);
            assertEquals(q, expected[i], OCRA.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", SEED, "", OCRA.qHex(q), "", "", ""));
        }
    }

    @Test
    public void oneWayChallengeResponseHotpSha256WithPin() {
        String[] expected = {"83238735", "01501458", "17957585", "86776967", "86807031"};
        for (int i = 0; i < 5; i++) {
            String q = String.valueOf(i).repeat(8);
            assertEquals(q, expected[i], OCRA.generateOCRA("OCRA-1:HOTP-SHA256-8:QN08-PSHA1", SEED32, "", OCRA.qHex(q), PIN_1234_SHA1, "", ""));
        }
    }

    @Test
    public void counterBasedHotpSha256WithPin() {
        // The seed, question and PIN are the same in both calls and only the counter changes, from
        // 0 to 9, so the two different expected values show that the counter enters the result.
        assertEquals("65347737", OCRA.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", SEED32, "0", OCRA.qHex("12345678"), PIN_1234_SHA1, "", ""));
        assertEquals("08522129", OCRA.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", SEED32, "9", OCRA.qHex("12345678"), PIN_1234_SHA1, "", ""));
    }
}
