/*
 * Computes an OCRA response. The suite string is split on colons into its version, crypto function
 * and DataInput parts. The crypto function gives the HMAC hash and the digit count, and each
 * DataInput item adds one fixed-length field to the message. The message is the suite's ASCII
 * bytes, a zero byte, then the fields in the order the suite lists them. The HMAC over that
 * message with the hex key is cut down by dynamic truncation to the requested digits. Any failure,
 * from a short suite to bad hex, comes out as an IllegalArgumentException naming the suite.
 */
package com.ralmevel.otp;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * OCRA (RFC 6287): the OATH challenge-response algorithm. All inputs are hex strings; the parts
 * that the suite's DataInput does not name are left out.
 */
public class OCRA {

    public static String generateOCRA(String ocraSuite, String key, String counter, String question,
                                      String password, String sessionInformation, String timeStamp) {
        try {
            String[] parts = ocraSuite.split(":");
            // For "OCRA-1:HOTP-SHA256-8:QN08", this gives hash SHA256 and 8 digits, and parts[2]
            // holds the single item QN08.
            String[] cryptoFunction = parts[1].split("-");          // HOTP-SHA256-8
            String hash = cryptoFunction[1].toUpperCase(Locale.ENGLISH);
            int digits = Integer.parseInt(cryptoFunction[2]);

            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(ocraSuite.getBytes(StandardCharsets.US_ASCII));
            // The zero byte separates the suite from the data inputs.
            message.write(0);
            for (String input : parts[2].split("-")) {
                String item = input.toUpperCase(Locale.ENGLISH);
                if (item.startsWith("C")) {
                    // Counter field: 8 bytes, hex left-padded with zeros.
                    message.write(leftPad(counter, 8));
                } else if (item.startsWith("Q")) {
                    // The challenge is right-padded to 128 bytes, so its hex digits stay at the
                    // front of the field.
                    message.write(rightPad(question, 128));
                } else if (item.startsWith("P")) {
                    // For PSHA1 the substring is SHA1, so the password hash field is 20 bytes; an
                    // unknown hash name throws.
                    message.write(leftPad(password, hashLength(item.substring(1))));
                } else if (item.startsWith("S")) {
                    // S064 parses as 64, and a bare S also defaults to 64 bytes.
                    int length = item.length() > 1 ? Integer.parseInt(item.substring(1)) : 64;
                    message.write(leftPad(sessionInformation, length));
                } else if (item.startsWith("T")) {
                    message.write(leftPad(timeStamp, 8));
                }
            }

            Mac mac = Mac.getInstance("Hmac" + hash);
            mac.init(new SecretKeySpec(Hex.decodeHex(key), "RAW"));
            byte[] h = mac.doFinal(message.toByteArray());

            // Dynamic truncation: the low four bits of the last byte pick where four bytes are
            // read. E.g. a last byte of 0x5A gives offset 10 and bytes 10 to 13. The top bit is
            // masked so the value is non-negative.
            int offset = h[h.length - 1] & 0x0f;
            int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            // The value is reduced to the requested digit count and zero-padded, e.g. 1234567 with
            // 8 digits becomes 01234567.
            String otp = Integer.toString(binary % (int) Math.pow(10, digits));
            while (otp.length() < digits) {
                otp = "0" + otp;
            }
            return otp;
        } catch (Exception e) {
            throw new IllegalArgumentException("OCRA: " + ocraSuite, e);
        }
    }

    // The hex form of a numeric challenge, as the QNxx suites take it.
    public static String qHex(String numericChallenge) {
        // Reads the challenge as decimal and gives upper-case hex with no padding, e.g. 12345678
        // becomes BC614E; a non-number throws NumberFormatException.
        return new BigInteger(numericChallenge, 10).toString(16).toUpperCase(Locale.ENGLISH);
    }

    private static int hashLength(String hash) {
        switch (hash) {
            case "SHA1": return 20;
            case "SHA256": return 32;
            case "SHA512": return 64;
            default: throw new IllegalArgumentException("hash: " + hash);
        }
    }

    /**
     * Prepends zeros up to the byte count. Longer input is decoded at its own length, and an
     * odd-length result fails to decode.
     */
    private static byte[] leftPad(String hex, int bytes) throws DecoderException {
        StringBuilder sb = new StringBuilder(hex == null ? "" : hex);
        while (sb.length() < bytes * 2) {
            sb.insert(0, '0');
        }
        return Hex.decodeHex(sb.toString());
    }

    /**
     * Appends zeros instead, keeping the given digits leftmost.
     */
    private static byte[] rightPad(String hex, int bytes) throws DecoderException {
        StringBuilder sb = new StringBuilder(hex == null ? "" : hex);
        while (sb.length() < bytes * 2) {
            sb.append('0');
        }
        return Hex.decodeHex(sb.toString());
    }
}
