/*
 * Hex-in, hex-out cryptography helpers: DES and Triple-DES CBC, AES-CBC, HMAC-SHA1 and HMAC-SHA256
 * keyed by AES_Key, SHA-2 hex digests, a DESede ECB decryption keyed by DES_Key, and static
 * functions that derive keys and IVs by hashing a code string. Keys and IVs are hex strings. A
 * null key or IV argument falls back to the public static DES_Key/DES_IV or AES_Key/AES_IV, so
 * callers must set these first. Results are uppercase hex, and most methods signal failure by
 * returning "" rather than throwing. When Global.E2EE is false, the AES pair passes its input
 * through unchanged.
 */
package com.ralmevel.android.security;

import com.ralmevel.Global;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {
    private static final String className = "Cryptography";
    private static final int ALG_DES = 1;
    private static final int MODE_CBC = 1;
    private static final int MODE_ECB = 2;

    private static final int ALG_AES = 3;
    /**
     * These are shared mutable defaults, so every instance reads whatever value was assigned last.
     */
    public static String DES_Key = "";
    public static String DES_IV = "";
    public static String AES_Key = "";
    public static String AES_IV = "";
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    public Cryptography() {
    }

    //DES組解密
    public String ParametersDecrypt(String encryptSt, boolean isHexMode, String useKey, String useIV) {
        // Decrypts hex ciphertext with the DES family in CBC mode with PKCS5 padding and returns
        // UTF-8 text, or "" on any failure.
        String decryptSt = "";
        try {

            String Key = "";
            String IV = "";
            if (useKey == null) {
                Key = DES_Key;
            } else {
                Key = useKey;
            }
            if (useIV == null) {
                IV = DES_IV;
            } else {
                IV = useIV;
            }
            byte[] sourceByte = null;
            if (isHexMode) {
                sourceByte = this.hexStringToByteArray(encryptSt);
            } else {
                sourceByte = encryptSt.getBytes("UTF-8");
            }

            //解密
            encryptSt = this.DoCipher(ALG_DES, MODE_CBC, Cipher.DECRYPT_MODE, hexStringToByteArray(Key), hexStringToByteArray(encryptSt), hexStringToByteArray(IV), "PKCS5Padding");

            // DoCipher returns hex, which is decoded back to bytes here and read as UTF-8 text.
            decryptSt = this.HexStringToUTF8String(encryptSt);

        } catch (Exception e) {
            decryptSt = "";
        }
        return decryptSt;
    }


    //DES組加密
    public String ParametersEncrypt(String decryptSt, boolean isHexMode, String useKey, String useIV) {
        // isHexMode says whether the plaintext is hex to decode or text to encode as UTF-8. The
        // output is uppercase hex ciphertext, or "" on failure.
        String encryptSt = "";
        try {
            String Key = "";
            String IV = "";
            if (useKey == null) {
                Key = DES_Key;
            } else {
                Key = useKey;
            }
            if (useIV == null) {
                IV = DES_IV;
            } else {
                IV = useIV;
            }
            byte[] sourceByte = null;
            if (isHexMode) {
                sourceByte = this.hexStringToByteArray(decryptSt);
            } else {
                sourceByte = decryptSt.getBytes("UTF-8");
            }
            //加密
            encryptSt = this.DoCipher(ALG_DES, MODE_CBC, Cipher.ENCRYPT_MODE, hexStringToByteArray(Key), sourceByte, hexStringToByteArray(IV), "PKCS5Padding");
        } catch (Exception e) {
            encryptSt = "";
        }
        return encryptSt;
    }

    /**
     * The key comes from the static AES_Key, not from a parameter. The result is 40 hex
     * characters, because HMAC-SHA1 produces 20 bytes. The SHA-256 variant below returns 64.
     */
    public String calculateHMAC_SHA1(String data) throws SignatureException {
        String result = "";
        try {
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(this.hexStringToByteArray(AES_Key), HMAC_SHA1_ALGORITHM);
            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            result = this.byteArrayToHexString(rawHmac);
        } catch (Exception e) {
            throw new SignatureException(e);
        }
        return result;
    }

    public String calculateHMAC_SHA256(String data) throws SignatureException {
        String result = "";
        try {
            // get an hmac_sha256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(this.hexStringToByteArray(AES_Key), HMAC_SHA256_ALGORITHM);
            // get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            result = this.byteArrayToHexString(rawHmac);
        } catch (Exception e) {
            throw new SignatureException(e);
        }
        return result;
    }

    //加解密內容
    private String DoCipher(int AlgID, int Mode, int ecnryptOrDecnryptSelect, byte[] Key, byte[] source, byte[] IV, String padding) {
        // Picks the JCA algorithm from AlgID and the key length: an 8-byte DES key gives "DES",
        // and any other length gives "DESede" once checkDESKey has widened 16-byte keys. The
        // transform always names CBC, and Mode only decides whether init receives the IV. Any
        // failure, including an unsupported id or mode, returns "".
        byte[] DESKey = null;
        try {
            String Algorithm = "";
            if (Mode == MODE_CBC || Mode == MODE_ECB) {
                if (AlgID == ALG_DES) {
                    DESKey = this.checkDESKey(Key);
                    if (DESKey.length == 8) {
                        Algorithm = "DES";
                    } else {
                        Algorithm = "DESede";
                    }
                } else if (AlgID == ALG_AES) {
                    Algorithm = "AES";
                } else {
                    throw new Exception("not supported algorithm!");
                }
                SecretKeySpec skeySpec = new SecretKeySpec(DESKey, Algorithm);
                String cipherXForm = Algorithm + "/CBC/" + padding;
                Cipher cipher = Cipher.getInstance(cipherXForm);
                IvParameterSpec ivClass = new IvParameterSpec(IV, 0, IV.length);

                if (Mode == MODE_CBC) {
                    cipher.init(ecnryptOrDecnryptSelect, skeySpec, ivClass);
                } else {
                    cipher.init(ecnryptOrDecnryptSelect, skeySpec);
                }
                byte[] afterCipher = cipher.doFinal(source);
                return this.byteArrayToHexString(afterCipher);
            } else {
                throw new Exception("Unknown cipher mode");
            }
        } catch (Exception e) {
            return "";
        }
    }

    //  ＊　　Key值若是16Byte改成24Byte
    private static byte[] checkDESKey(byte[] Key) {
        // Expands a two-key Triple-DES key K1K2 (16 bytes) into K1K2K1 (24 bytes) by copying bytes
        // 0–7 again into positions 16–23. Keys of any other length pass through unchanged.
        byte[] DESKey = null;
        if (Key.length == 16) {
            DESKey = new byte[24];
            System.arraycopy(Key, 0, DESKey, 0, 8);
            System.arraycopy(Key, 8, DESKey, 8, 8);
            System.arraycopy(Key, 0, DESKey, 16, 8);
        } else {
            DESKey = Key;
        }
        return DESKey;
    }

    /**
     * A null string is treated as empty, and spaces are removed first. Each pair of hex digits
     * becomes one byte, so "0A FF" gives {10, -1}. An odd length drops the final digit, and a
     * non-hex pair throws NumberFormatException.
     */
    public byte[] hexStringToByteArray(String sHexString) {
        byte[] bArray = null;
        if (sHexString == null) {
            sHexString = "";
        }
        sHexString = sHexString.replaceAll(" ", "");
        int iLen = sHexString.length();
        bArray = new byte[iLen / 2];
        for (int i = 0; i < bArray.length; i++) {
            bArray[i] = (byte) Integer.parseInt(sHexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bArray;
    }

    //byte 轉hex 字串
    public String byteArrayToHexString(byte[] bArray) {
        if (bArray == null || bArray.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < bArray.length; i++) {
            // The shift runs before the mask, and the byte is sign-extended. For 0xAB (-85), the
            // shift by 4 gives -6, and & 0xf turns that into 0xA, so the output is "AB".
            sb.append("" + "0123456789ABCDEF".charAt(0xf & bArray[i] >> 4) + "0123456789ABCDEF".charAt(bArray[i] & 0xf));
        }
        return sb.toString();
    }




    /**
     * A null or empty input yields "".
     */
    private String HexStringToUTF8String(String source) {
        String decryptSt = "";
        if (source != null) {
            try {
                if (source.length() > 0) {
                    //轉回byte
                    byte[] toByteArray = this.hexStringToByteArray(source);

                    decryptSt = new String(toByteArray, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {

            }
        }

        return decryptSt;
    }


    /**
     * An empty input returns errorMsg instead of a hash. getBytes() uses the default charset, and
     * the result is 64 hex characters. sha384 and sha512 give 96 and 128 characters.
     */
    public String sha256(String originData, String errorMsg){
        String strData = errorMsg;

        try {
            if(originData.length() != 0)
            {
                // sha256 加密
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                strData = this.byteArrayToHexString(messageDigest.digest(originData.getBytes()));
            }
        } catch (NoSuchAlgorithmException e) {

        }
        return strData;
    }

    public String sha384(String originData, String errorMsg){
        String strData = errorMsg;

        try {
            if(originData.length() != 0)
            {
                // sha384 加密
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-384");
                strData = this.byteArrayToHexString(messageDigest.digest(originData.getBytes()));
            }
        } catch (NoSuchAlgorithmException e) {

        }
        return strData;
    }


    public String sha512(String originData, String errorMsg){
        String strData = errorMsg;

        try {
            if(originData.length() != 0)
            {
                // sha512 加密
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
                strData = this.byteArrayToHexString(messageDigest.digest(originData.getBytes()));
            }
        } catch (NoSuchAlgorithmException e) {

        }
        return strData;
    }


    //AES組加密
    public String getAESEncodeValue(String sourceText ,boolean isHexMode, String useKey, String useIV) {
        // With E2EE off, the plaintext comes back as-is, so the output alone does not show whether
        // encryption took place.
        String encryptSt = sourceText;
        if(!Global.E2EE) return encryptSt;
        String secureK ="";
        String _IV="";
        if(useKey == null){
            secureK = AES_Key;
        }else{
            secureK =  useKey;
        }
        if(useIV == null){
            _IV = AES_IV;
        }else{
            _IV = useIV;
        }
        byte[] ivBytes = this.hexStringToByteArray(_IV);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeyspec= new SecretKeySpec(hexStringToByteArray(secureK), "AES");

            IvParameterSpec ivClass = new IvParameterSpec(ivBytes, 0, ivBytes.length);
            cipher.init(Cipher.ENCRYPT_MODE, skeyspec, ivClass);
            // The key must decode to 16, 24 or 32 bytes and the IV to 16 bytes. Otherwise init
            // throws and "" is returned.
            byte[] encrypted=cipher.doFinal(isHexMode ? hexStringToByteArray(sourceText) : sourceText.getBytes("UTF-8"));
            encryptSt = byteArrayToHexString(encrypted);
        } catch (Exception e) {
            return "";
        }

        return encryptSt;
    }


    //AES解密
    public String getAESDecodeValue(String encryptSt, boolean isHexMode, String useKey, String useIV){
        // This mirrors getAESEncodeValue, but the decrypted bytes are returned as hex rather than
        // as text. A failure prints the stack trace and returns "".
        String originalString = encryptSt;
        if(!Global.E2EE) return originalString;
        String secureK ="";
        String _IV="";
        if(useKey == null){
            secureK = AES_Key;
        }else{
            secureK =  useKey;
        }
        if(useIV == null){
            _IV = AES_IV;
        }else{
            _IV = useIV;
        }
        byte[] ivBytes = this.hexStringToByteArray(_IV);
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(hexStringToByteArray(secureK), "AES");

            IvParameterSpec ivClass = new IvParameterSpec(ivBytes, 0, ivBytes.length);
            cipher.init(Cipher.DECRYPT_MODE, key, ivClass);
            // With isHexMode false, the ciphertext is taken as the UTF-8 bytes of the string
            // itself.
            byte[] original = cipher.doFinal(isHexMode ? hexStringToByteArray(encryptSt) : encryptSt.getBytes("UTF-8"));

            originalString = byteArrayToHexString(original);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            originalString = "";
        }
        return originalString;
    }


    //以 DES_Key 做 DESede ECB 解密運算
    public String MAC(String encryptSt) {
        // NoPadding means the decoded input must be a whole number of 8-byte blocks, or doFinal
        // throws and "" is returned.
        final String algorithm  = Algorithm + "/ECB/NoPadding";

        String newSt = "";
        try {
            final Cipher cipher = Cipher.getInstance(algorithm);
            byte[] myKeys = hexStringToByteArray(DES_Key);

            final SecretKeySpec key = new SecretKeySpec(myKeys, Algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] original = cipher.doFinal(hexStringToByteArray(encryptSt));
            newSt = byteArrayToHexString(original);
            return newSt;
        } catch (Exception e) {
            return "";
        }

    }




    private static final String Algorithm = "DESede"; //加密的方法 可以为：DES,DESede,Blowfish
    /**
     * Upper-casing with an English locale makes the result independent of input case and device
     * locale. The key is the first 64 of the 96 SHA-384 hex characters, that is 32 bytes. An empty
     * code makes sha384 return "", and substring then throws.
     */
    public static String getAESKey(String IEKMacCode){
        String keyStr = IEKMacCode.toUpperCase(Locale.ENGLISH);
        String strData = new Cryptography().sha384(keyStr,"");
        return strData.substring(0, 64);
    }

    public static String getAESIV(String IEKMacCode){
        String keyStr = IEKMacCode.toUpperCase(Locale.ENGLISH);
        String strData = new Cryptography().sha384(keyStr,"");
        // The IV is the last 32 hex characters (16 bytes), positions 64–95, so it does not overlap
        // the key from getAESKey.
        return strData.substring(strData.length()-32, strData.length());
    }


    public static String get3DESKey(String IEKMacCode){
        String keyStr = IEKMacCode.toUpperCase(Locale.ENGLISH);
        String strData = new Cryptography().sha256(keyStr,"");
        // The key is the first 48 of the 64 SHA-256 hex characters, which gives a 24-byte
        // Triple-DES key.
        return strData.substring(0, 48);
    }

    public static String get3DESIV(String IEKMacCode){
        String keyStr = IEKMacCode.toUpperCase(Locale.ENGLISH);
        String strData = new Cryptography().sha256(keyStr,"");
        // The last 16 hex characters (8 bytes) are positions 48–63, so the IV does not overlap the
        // get3DESKey result.
        return strData.substring(strData.length()-16, strData.length());
    }




}
