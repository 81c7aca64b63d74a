/*
 * Builds HTTPS endpoint URLs from the Global protocol, host, port and path fields, sends JSON
 * requests, and returns each reply's status code and body text in a ResponsesData. Each public
 * method assembles one endpoint's URL and, for POST and PATCH, a JSONObject body. Some of them
 * first pass PINs, passwords or the identity through Cryptography. Three private senders, one per
 * HTTP method, open the connection with Global's timeouts, write any body, read the status, then
 * read the success or error stream line by line. The senders are static synchronized and so share
 * the Util.class lock, which means only one request runs at a time across all callers.
 * DoGetTokenOCRAChallenge, DoPINError and DoUpdateDeviceInfo catch every Exception and return the
 * unfilled ResponsesData created at their start, and GetTokenState does the same for
 * JSONException; the other methods let failures reach the caller.
 */
package com.ralmevel.util;

import android.util.Base64;

import com.ralmevel.Global;
import com.ralmevel.ResponsesData;
import com.ralmevel.android.security.Cryptography;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every URL piece, timeout and the logger are read from Global static
 * fields at call time.
 */
public class Util {
	
	/**
	 * Posts jsonObj as a UTF-8 body to szURL and returns the status and body text; a null or empty
	 * jsonObj sends no body at all.
	 */
	private static synchronized ResponsesData HttpsSendRequest_POST(String szURL, String jsonObj, List<String> Headers) throws Exception 
	{
		
		 String res = "";
		
		 Global.logger.debug(AndroidUtil.getMethodName() + " szURL : " + szURL);
		 // The logged length counts UTF-16 chars, not bytes sent: "é" counts 1 but is written as 2
		 // UTF-8 bytes.
		 if(jsonObj != null) Global.logger.debug(AndroidUtil.getMethodName() + " postData length : " + jsonObj.length());
         
		 URL url = new URL(szURL);
         HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
         // HttpURLConnection takes both values in milliseconds, and a zero means waiting without
         // limit.
         urlConnection.setConnectTimeout(Global.timeoutConnection);
         urlConnection.setReadTimeout(Global.timeoutSocket);
 		 urlConnection.setRequestMethod("POST");
         urlConnection.setRequestProperty("User-Agent", "Android");

         urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
 		 
         if(jsonObj != null && jsonObj.length() > 0)
         {
        	 // setDoOutput has to come before getOutputStream, which otherwise throws
        	 // ProtocolException.
        	 urlConnection.setDoOutput(true);
        	 DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
        
        	 try
        	 {
        	
        		 // The bytes are encoded as UTF-8 to match the charset declared in Content-Type.
        		 wr.write(jsonObj.getBytes("UTF-8"));
        		 wr.flush();
        	 }
        	 catch (Exception e)
        	 {
        		 throw e;
 		
        	 }
        	 finally
        	 {
        		 // Closing in finally releases the stream even when the write throws, and that
        		 // exception still propagates.
        		 wr.close();
        	 }
         }
        
         // getResponseCode completes the exchange after the body is written and blocks for up to
         // the read timeout.
         int responseCode = urlConnection.getResponseCode();
         ResponsesData responsesData = new ResponsesData();
         responsesData.responses_code = responseCode;
		
         //read the result from the server
		InputStream istream = null;
		BufferedReader reader = null;
		try 
		{
			try{
				// When getInputStream reports an error status by throwing FileNotFoundException,
				// the error body is read instead; any other IOException from it propagates.
				istream = urlConnection.getInputStream();
			}
			catch(FileNotFoundException fe){
				istream = urlConnection.getErrorStream();
			}
			// getErrorStream can return null when the server sent no body, and res then stays "".
			if (istream != null)
			{
				reader = new BufferedReader(new InputStreamReader(istream));
			
				StringBuffer sbuffer = new StringBuffer();
			
				String line = "";
			
				// readLine drops line terminators, so a reply of "a\nb" is stored as "ab"; the
				// reply is decoded with the platform default charset.
				while ((line = reader.readLine()) != null)
				{
					sbuffer.append(line);
				}
				res = sbuffer.toString();
			}
			
		}
		catch (Exception ex) 
		{
			throw ex;
		}
		finally
		{
			// Closing the reader also closes istream; when istream was null there is nothing to
			// close.
			if (reader != null) reader.close();
		}
        responsesData.responses_data = res;
        
        Global.logger.debug(AndroidUtil.getMethodName() + " responsesData.responses_code : " + responsesData.responses_code);
        // The full reply body is written to the debug log.
        Global.logger.debug(AndroidUtil.getMethodName() + " responsesData.responses_data : " + responsesData.responses_data);
        
        return responsesData;
	}
	
	/**
	 * Follows the same steps as HttpsSendRequest_POST but with method PATCH; DoPINError passes a
	 * null body, so no output stream is opened.
	 */
	private static synchronized ResponsesData HttpsSendRequest_PATCH(String szURL, String jsonObj, List<String> Headers) throws Exception 
	{
		
		 String res = "";
		
		 Global.logger.debug(AndroidUtil.getMethodName() + " szURL : " + szURL);
		 if(jsonObj != null) Global.logger.debug(AndroidUtil.getMethodName() + " postData length : " + jsonObj.length());
         
		 URL url = new URL(szURL);
         HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
         urlConnection.setConnectTimeout(Global.timeoutConnection);
         urlConnection.setReadTimeout(Global.timeoutSocket);
 		 urlConnection.setRequestMethod("PATCH");
         urlConnection.setRequestProperty("User-Agent", "Android");
         
         urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
 		 
        
         if(jsonObj != null && jsonObj.length() > 0)
         {
        	 urlConnection.setDoOutput(true);
        	 DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
        	 try
             {
            	
            	 wr.write(jsonObj.getBytes("UTF-8"));
            	 wr.flush();
             }
             catch (Exception e)
             {
     			 throw e;
     		
             }
             finally
             {
            	 wr.close();
             }
         }
         
         int responseCode = urlConnection.getResponseCode();
         ResponsesData responsesData = new ResponsesData();
         responsesData.responses_code = responseCode;
		
         // The code is logged before the body is read, so it still appears in the log when the
         // read fails.
         Global.logger.debug(AndroidUtil.getMethodName() + " responsesData.responses_code : " + responsesData.responses_code);
         
         //read the result from the server
		InputStream istream = null;
		BufferedReader reader = null;
		try 
		{
			try{
				istream = urlConnection.getInputStream();
			}
			catch(FileNotFoundException fe){
				istream = urlConnection.getErrorStream();
			}
			if (istream != null)
			{
			
				reader = new BufferedReader(new InputStreamReader(istream));
			
				StringBuffer sbuffer = new StringBuffer();
			
				String line = "";
			
				while ((line = reader.readLine()) != null) 
				{
					sbuffer.append(line);
				}
			
				res = sbuffer.toString();
			}
			
		}
		catch (Exception ex) 
		{
			throw ex;
		}
		finally
		{
			if (reader != null) reader.close();
		}
        responsesData.responses_data = res;  
          
        Global.logger.debug(AndroidUtil.getMethodName() + " responsesData.responses_data : " + responsesData.responses_data);
        
        return responsesData;
	}
	
	/**
	 * Sends no body; the status alone decides which stream is read.
	 */
	private static synchronized ResponsesData HttpsSendRequest_GET(String szURL, List<String> Headers) throws Exception 
	{
		 String res = "";
		
		 Global.logger.debug(AndroidUtil.getMethodName() + " szURL : " + szURL);
         
		 URL url = new URL(szURL);
         HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
         urlConnection.setConnectTimeout(Global.timeoutConnection);
         urlConnection.setReadTimeout(Global.timeoutSocket);
 		 urlConnection.setRequestMethod("GET");
         urlConnection.setRequestProperty("User-Agent", "Android");
         urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        
         int responseCode = urlConnection.getResponseCode();
         ResponsesData responsesData = new ResponsesData();
         responsesData.responses_code = responseCode;
		 
         Global.logger.debug(AndroidUtil.getMethodName() + " responsesData.responses_code : " + responsesData.responses_code);
         
         //read the result from the server
		InputStream istream = null;
		BufferedReader reader = null;
		try 
		{
			// getErrorStream returns null unless the server reported an error with a body, so for
			// a 204 the input stream is read, while for a 404 with a body the error stream is
			// used.
			if(responseCode != HttpsURLConnection.HTTP_OK)
			{
				istream = urlConnection.getErrorStream();
				if (istream == null)
				{
					// For an error status without a body, getInputStream can throw here, and that
					// exception reaches the caller.
					istream = urlConnection.getInputStream();
				}
			}
			else
			{
				istream = urlConnection.getInputStream();
			}
			
			if (istream != null)
			{
			
				reader = new BufferedReader(new InputStreamReader(istream));
			
				StringBuffer sbuffer = new StringBuffer();
			
				String line = "";
			
				while ((line = reader.readLine()) != null) 
				{
					sbuffer.append(line);
				}
			
				res = sbuffer.toString();
			}
			
		}
		catch (Exception ex) 
		{
			throw ex;
		}
		finally
		{
			if (reader != null) reader.close();
		}
        responsesData.responses_data = res;  
        Global.logger.debug(AndroidUtil.getMethodName() + " responsesData.responses_data : " + responsesData.responses_data);
        
		return responsesData;
		
	}
	
	public static ResponsesData DoGETActivation(String acc_id) throws Exception {
		
		String geturl = "";
		ResponsesData responsesData = new ResponsesData();
		
		try
		{
			geturl = String.format("%s%s%s/%s/%s/%s?Platform=Android", Global.protocol, Global.szHost, Global.port, Global.path, "Activation", acc_id);
			responsesData = HttpsSendRequest_GET(geturl, null);
		}
		catch(Exception ex)
		{
			throw ex;
		}

		return responsesData;

	}
	
	
	/**
	 * Any exception, including a null identity or a failed request, reaches the caller.
	 */
	public static ResponsesData DoActivationSubmit(String id, String pw, String mobile, String identity) throws Exception {
		String posturl = "";
		ResponsesData responsesData = new ResponsesData();
		
		try
		{
			// No account id goes into this URL; the account is named by id in the body.
			posturl = String.format("%s%s%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "Activation/submit");

			Cryptography crypto = new Cryptography();
			// pw uses ParametersEncrypt with false, like the PIN in DoTokenGenerate, while
			// DoTokenChangePIN passes true.
			String encodedPW = crypto.ParametersEncrypt(pw, false, null, null);
			// Lowercasing with Locale.ENGLISH gives the same input on every device; under a
			// Turkish locale "ID" would become "ıd" and hash differently.
			String hashIdentity = crypto.sha256(identity.toLowerCase(Locale.ENGLISH), "");
			// The one hash feeds both the AES value and the MAC. An explicit key and IV are passed
			// here, where DoTokenGenerate passes null.
			String AES_IdentityHash = crypto.getAESEncodeValue(hashIdentity,true, Cryptography.AES_Key, Cryptography.AES_IV);
			String MAC = crypto.MAC(hashIdentity);
			// Only the last 8 characters of the MAC are sent; for a 64-character MAC that is
			// characters 56 to 63. A MAC shorter than 8 characters throws.
			String hashIdentityMAC = MAC.substring(MAC.length() - 8);		
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("pw", encodedPW);
			obj.put("mobile", mobile);
			obj.put("platform", "Android");
			obj.put("deviceType", "Phone");
			// DoUpdateDeviceInfo sends the same version literal, so both must change together.
			obj.put("appVersion", "1.3.4");
			obj.put("identity", AES_IdentityHash);
			obj.put("identityMac", hashIdentityMAC);
			
			responsesData = HttpsSendRequest_POST(posturl, obj.toString(), null);

		}
		catch (Exception ex)
		{
			throw ex;
		}
		
		return responsesData;
	}
	
	public static ResponsesData DoTokenGenerate(String acc_id, String identity, String code, String pin, boolean DoReProvision) throws Exception {
		String posturl = "";
		 
		Cryptography crypto = new Cryptography();

		String plainData = "";
		ResponsesData responsesData = new ResponsesData();
		
		try
		{
			posturl = String.format("%s%s%s/%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "Token/Generate", acc_id);
 
			// identity is replaced by its hash, normalized the same way as in DoActivationSubmit.
			identity = crypto.sha256(identity.toLowerCase(Locale.ENGLISH), "");
			String AES_IdentityHash = crypto.getAESEncodeValue(identity, true, null, null);
			pin = crypto.ParametersEncrypt(pin, false, null, null);
			
			// With code "123456" this gives "Android^<identity value>^123456^<pin value>". The
			// whole string, encoded parts included, is lowercased before both the encryption and
			// the MAC, so the server must fold case the same way to match.
			plainData = String.format("%s^%s^%s^%s", "Android", AES_IdentityHash, code, pin);
			String encData = crypto.ParametersEncrypt(plainData.toLowerCase(Locale.ENGLISH), false, null, null);
			
			// the MAC is taken over the plain data, not the encrypted one
			String MAC = crypto.MAC(crypto.sha256(plainData.toLowerCase(Locale.ENGLISH), ""));
			// As in DoActivationSubmit, only the final 8 MAC characters are sent.
			String hashPlainDataMAC = MAC.substring(MAC.length() - 8);
			JSONObject obj = new JSONObject();
			obj.put("data", encData);
			obj.put("mac", hashPlainDataMAC);
			
			// On re-provisioning the code also travels in clear beside the encrypted data.
			if(DoReProvision)
			{
				obj.put("code", code);
			}

			responsesData = HttpsSendRequest_POST(posturl, obj.toString(), null);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		
		return responsesData;
	}
	
	/**
	 * Only JSONException is caught here; network and URL errors reach the caller.
	 */
	public static ResponsesData GetTokenState(String acc_id, String tok_sn) throws Exception
	{
		ResponsesData responsesData = new ResponsesData();
		try
		{
			String part = "P3Rva2VuU049";
			// The constant is decoded with Base64 on every call and turned into text with the
			// platform default charset.
			byte[] data = Base64.decode(part.getBytes(), Base64.DEFAULT);
			part = new String(data);
			// The decoded part sits directly between acc_id and tok_sn, with no separator from the
			// format string.
			String geturl = String.format("%s%s%s/%s/%s/%s%s%s", Global.protocol, Global.szHost, Global.port, Global.path, "Token/State", acc_id, part, tok_sn);
			// A JSONException from the send is dropped, and the unfilled ResponsesData from the
			// top is returned.
			responsesData = HttpsSendRequest_GET(geturl, null);
		}
		catch(JSONException ex)
		{
		}
		
		return responsesData;
	}
	
	public static ResponsesData DoTokenChangePIN(String usId, String tokId, String oldpin, String newpin) throws Exception
	{
		ResponsesData responsesData = new ResponsesData();
		
		try
		{
			Cryptography crypto = new Cryptography();
			String posturl = String.format("%s%s%s/%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "Token/ChangePIN", usId);

			// Both PINs pass through ParametersEncrypt with true, unlike the false used for the
			// activation password and the generation PIN.
			oldpin = crypto.ParametersEncrypt(oldpin, true, null, null);			
			newpin = crypto.ParametersEncrypt(newpin, true, null, null);	

			JSONObject obj = new JSONObject();
			obj.put("tokenSN", tokId);
			obj.put("encOldPin", oldpin);
			obj.put("encNewPin", newpin);

			// Sent as PATCH with tokenSN in the body, while the user id is in the URL.
			responsesData = HttpsSendRequest_PATCH(posturl, obj.toString(), null);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return responsesData;
	}
	
	public static ResponsesData DoGetTokenOCRAChallenge(String acc_id, String tok_SN) throws Exception
	{
		ResponsesData responsesData = new ResponsesData();
		try
		{
			String part = "P3Rva2VuU049";
			byte[] data = Base64.decode(part.getBytes(), Base64.DEFAULT);
			part = new String(data);

			// Built the same way as the GetTokenState URL, with the decoded part between acc_id
			// and tok_SN.
			String geturl = String.format("%s%s%s/%s/%s/%s%s%s", Global.protocol, Global.szHost, Global.port, Global.path, "Token/OCRA/Challenge", acc_id, part, tok_SN);
			responsesData = HttpsSendRequest_GET(geturl, null);
		}
		catch(JSONException ex)
		{
		}
		catch(Exception ex)
		{
			// Every Exception, including a failed request, is only printed, so callers receive the
			// unfilled ResponsesData and never get a throw from this method.
			ex.printStackTrace();
		}
		
		return responsesData;
	}
	
	public static ResponsesData DoTokenOCRAResponse(String acc_id, String tok_SN, String otp, String trans_id) throws Exception
	{
		String posturl = "";
		ResponsesData responsesData = new ResponsesData();
		
		try
		{
			posturl = String.format("%s%s%s/%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "Token/OCRA/Response", acc_id);

			JSONObject obj = new JSONObject();
			obj.put("serial", tok_SN);
			// otp and trans_id go into the body as given; this method does not encrypt them.
			obj.put("pass", otp);
			obj.put("transaction_id", trans_id);

			responsesData = HttpsSendRequest_POST(posturl, obj.toString(), null);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return responsesData;
	}
	
	public static ResponsesData DoAuthenticate(String uid, String pws) throws Exception
	{
		String posturl = "";
		ResponsesData responsesData = new ResponsesData();
		
		try
		{
			posturl = String.format("%s%s%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "User/Authenticate");

			JSONObject obj = new JSONObject();
			obj.put("id", uid);
			// pws is sent unchanged, so any encoding has to happen in the caller.
			obj.put("pw", pws);

			responsesData = HttpsSendRequest_POST(posturl, obj.toString(), null);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return responsesData;
		
	}
	
	public static ResponsesData GetUserStatus(String acc_id) throws Exception
	{
		ResponsesData responsesData = new ResponsesData();
		try
		{
			// acc_id becomes the last path segment without URL-encoding.
			String geturl = String.format("%s%s%s/%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "User/Status", acc_id);
			responsesData = HttpsSendRequest_GET(geturl, null);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return responsesData;
	}
	
	public static ResponsesData DoCheckAppVersion() throws Exception
	{
		ResponsesData responsesData = new ResponsesData();
		try
		{
			// Takes no input; the platform is fixed in the path.
			String geturl = String.format("%s%s%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "Common/LastAPPVersion/android");
			responsesData = HttpsSendRequest_GET(geturl, null);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return responsesData;
	}
	
	
	public static ResponsesData DoPINError(String ac_id, String tokSN) throws Exception
	{
		ResponsesData responsesData = new ResponsesData();
		try
		{
			String part = "P3Rva2VuU049";
			byte[] data = Base64.decode(part.getBytes(), Base64.DEFAULT);
			part = new String(data);

			String posturl = String.format("%s%s%s/%s/%s/%s%s%s", Global.protocol, Global.szHost, Global.port, Global.path, "Token/PINError", ac_id, part, tokSN);
			// The null body means no body is written, though Content-Type is still set.
			responsesData = HttpsSendRequest_PATCH(posturl, null, null);
		}
		catch(Exception ex)
		{
			// Only the message is logged and the unfilled ResponsesData is returned; getMessage
			// can be null.
			Global.logger.debug(ex.getMessage());
		}
		
		return responsesData;
	}	

	public static ResponsesData DoUpdateDeviceInfo(String pushId, String id) throws Exception
	{
		ResponsesData responsesData = new ResponsesData();
		
		try
		{

			String posturl = String.format("%s%s%s/%s/%s", Global.protocol, Global.szHost, Global.port, Global.path, "Common/updateDeviceInfo");
			JSONObject obj = new JSONObject();
			obj.put("pushId", pushId);
			obj.put("id", id);
			obj.put("appVersion", "1.3.4");
			obj.put("platform", "Android");
			
			responsesData = HttpsSendRequest_POST(posturl, obj.toString(), null);
			
		}
		catch(Exception ex)
		{
			// As in DoPINError, failures are logged and never reach the caller.
			Global.logger.debug(ex.getMessage());
		}
		
		return responsesData;
	}	
}
