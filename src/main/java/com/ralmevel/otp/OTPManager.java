/*
 * Generates OCRA one-time passwords and keeps one encrypted token record in shared preferences.
 * CreateToken wraps the serial and token data as JSON, encrypts it with a key derived from the
 * PIN, stores it and returns a 16-character fingerprint of the JSON. GetToken and ChangePIN load
 * and decrypt that record with a PIN passed by the caller. Every storage method locks the same
 * tokenIO monitor, and appContext must be set before SaveToken or LoadToken run, because both read
 * preferences through it.
 */
package com.ralmevel.otp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralmevel.Global;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.util.AndroidUtil;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPManager {
	/**
	 * If this is null, the preference calls throw; SaveToken and LoadToken catch that and print
	 * it, and LoadToken then returns null.
	 */
	public static Application appContext;
	public static boolean use_pin;
	/**
	 * A string literal, so all methods lock one shared interned object; the monitor is reentrant,
	 * which lets CreateToken call SaveToken while holding it.
	 */
	static String tokenIO = "tokenIO";
	
	public static String generateOTP(String pin, String challenge, String seed) {
		String crypto = "";
		// use_pin chooses the suite string and also, below, whether the PIN or null goes to the
		// generator.
		if (use_pin) crypto = "OCRA-1:HOTP-SHA256-8:QN08-SHA256"; else crypto = "OCRA-1:HOTP-SHA256-8:QN08";
		String OTP = "";
		Global.logger .debug(AndroidUtil.getMethodName()+" Challenge:"+challenge);
        if (use_pin) {
            OTP = OCRA.generateOCRA(crypto, seed, "", OCRA.qHex(challenge), pin,"","");
        } else {
            OTP = OCRA.generateOCRA(crypto, seed, "", OCRA.qHex(challenge),null,"","");
        }
        return OTP;
	}
	public static String CreateToken(String toksn, String tokenData, String pin) {
      synchronized(tokenIO) {
		Global.logger.debug("CreateToken toksn:"+toksn);
		String hashcode="";
		Cryptography sec = new Cryptography();
		try {
			JSONObject obj = new JSONObject();
			obj.put("tokenSN", toksn);
			obj.put("token", tokenData);
			String crcStr = obj.toString(); //產生hashcode時使用obj轉String
			String hashStr = sec.sha512(crcStr, "");
			// Keeps the last 16 characters of the sha512 result of the JSON text as the record's
			// fingerprint.
			hashcode = hashStr.substring(hashStr.length() - 16);
			Global.logger.debug("CreateToken hashcode:"+hashcode);
			// The 3DES key and IV come from the sha256 of the PIN, so reading the record back
			// needs key material from that same digest.
			String pinsha = sec.sha256(pin, "");//以PIN的sha256產生3DES金鑰
			String storeStr = sec.ParametersEncrypt(crcStr, false, Cryptography.get3DESKey(pinsha), Cryptography.get3DESIV(pinsha));
			Global.logger.debug("CreateToken storeStr:"+storeStr);
			SaveToken(storeStr);
		} catch (JSONException e) {
			//pass
		}
		// Stays empty if building the JSON failed, and in that case nothing is saved.
		return hashcode;
      }
	}
	public static String GetToken(String pin) throws Exception{
      synchronized(tokenIO) {
		Global.logger.debug(AndroidUtil.getMethodName());
		String hashcode="";
		String token="";
		Cryptography sec = new Cryptography();
    	try {    		
    		String tokenjson = LoadToken();
			Global.logger.debug("GetToken LoadToken :"+tokenjson);

			// A null or empty result is treated as a read failure just below.
			tokenjson = sec.ParametersDecrypt(tokenjson, true, Cryptography.get3DESKey(pin), Cryptography.get3DESIV(pin));
			if(tokenjson==null || tokenjson.length()==0) throw new Exception(AndroidUtil.getMethodName()+" 讀取失敗");
			JSONObject obj = new JSONObject(tokenjson);
			String tokenStr_enc = obj.getString("token");
			// The token field is itself AES-encrypted with fixed Cryptography keys, separate from
			// the PIN layer.
			token = sec.getAESDecodeValue(tokenStr_enc, true, Cryptography.AES_Key, Cryptography.AES_IV);
			if(token==null || token.length()==0) throw new Exception(AndroidUtil.getMethodName()+" 解密失敗");

            // Hashes the decrypted JSON text, the same input CreateToken hashed, so the
            // fingerprint matches whenever that text comes back unchanged.
            String hashStr = sec.sha512(tokenjson, "");
            hashcode = hashStr.substring(hashStr.length() - 16);
			Global.logger .debug("GetToken hashcode:"+hashcode);
    	} catch(JSONException e) {
			throw e;
		}    	
    	// The result is the 16-character fingerprint, a bar, then the decoded token.
    	return hashcode+"|"+token;
      }
	}
	public static void ChangePIN(String oldpin, String newpin) throws Exception {
      synchronized(tokenIO) {
		Global.logger.debug(AndroidUtil.getMethodName());
		String loadStr = LoadToken();
		Global.logger.debug("ChangePIN LoadToken:"+loadStr);
		
		Cryptography sec = new Cryptography();
		// Only the outer PIN layer is re-keyed; the JSON and its inner AES-encrypted token carry
		// over unchanged, so the fingerprint does not change.
		String cryptstr = sec.ParametersDecrypt(loadStr, true, Cryptography.get3DESKey(oldpin), Cryptography.get3DESIV(oldpin));
		if(cryptstr==null || cryptstr.length()==0) throw new Exception(AndroidUtil.getMethodName()+" 讀取失敗");
		String storeStr = sec.ParametersEncrypt(cryptstr, false, Cryptography.get3DESKey(newpin), Cryptography.get3DESIV(newpin));
		
		Global.logger .debug("ChangePIN SaveToken:"+storeStr);
		SaveToken(storeStr);
      }
	}
	public static void SaveToken(String tokenData) {
      synchronized(tokenIO) {
		Global.logger.debug(AndroidUtil.getMethodName());
		try {
			// OTPManager.class.getClass() is Class, so the preferences file is named "Class";
			// LoadToken uses the same expression, so both reach the same file.
			SharedPreferences prefs = appContext.getSharedPreferences(OTPManager.class.getClass().getSimpleName(), Context.MODE_PRIVATE);
			byte[] utf8bs = tokenData.getBytes("UTF-8");
			// Hex-encodes the UTF-8 bytes so the stored string is plain ASCII; LoadToken reverses
			// this.
			tokenData = new String(Hex.encodeHex(utf8bs));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("tmeToken", tokenData);
			// commit writes synchronously, before the lock is released.
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
      }
	}
	public static String LoadToken() {
      synchronized(tokenIO) {
		Global.logger.debug(AndroidUtil.getMethodName());
		String token = null;
		try {
			SharedPreferences prefs = appContext.getSharedPreferences(OTPManager.class.getClass().getSimpleName(), Context.MODE_PRIVATE);
			// A missing key yields an empty string, and LoadToken then returns null without
			// decoding.
			String stored = prefs.getString("tmeToken", "");
			if(stored.length()>0) {
				byte[] utf8bs = Hex.decodeHex( stored.toCharArray() );
				token = new String(utf8bs, "UTF-8");
			}
		} catch(Exception e) {
			// Bad hex or a missing context also end here and give null.
			e.printStackTrace();
		}
		return token;
      }
	}
}
