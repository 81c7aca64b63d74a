/*
 * Collects a six-character PIN typed twice, asks the server to generate a token, and stores the
 * result locally. NextEvent hides the keyboard, validates both fields and starts DoCreatTokTask
 * with the PIN. The task shows a progress dialog, calls Util.DoTokenGenerate off the UI thread,
 * and returns a Message whose what code (0, 9000 or 9001) picks the branch in onPostExecute. The
 * data field must be set before the button is pressed, because the task reads ad_id, pws and code
 * from it.
 */
package com.ralmevel.tm_eip_app;

import android.app.Service;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralmevel.Global;
import com.ralmevel.ResponsesData;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.otp.OTPManager;
import com.ralmevel.util.AndroidAlertEvent;
import com.ralmevel.util.AndroidUtil;
import com.ralmevel.util.AppUtil;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.UserDataUtil;
import com.ralmevel.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatteTOKPinFragment extends BaseFragment
{
	/**
	 * Supplied by the caller; missing keys read as empty strings through JSONUtil.getString.
	 */
	public JSONObject data = null;
	EditText edtxt_pin1;
	EditText edtxt_pin2;
	Button button;
	View view;

	/**
	 * Hides the activity menu each time this screen becomes visible again.
	 */
	public void onResume()
	{
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		activity.HideMenu();
	}
	
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		view = inflater.inflate( R.layout.fragment_creatte_tokpin, container, false );
		
		edtxt_pin1 = view.findViewById( R.id.edtxt_pin1 );
		edtxt_pin2 = view.findViewById( R.id.edtxt_pin2 );
		
		button = view.findViewById( R.id.button );
		button.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				NextEvent();
			}
		} );
		
		errormag_text = view.findViewById( R.id.errormag_text );
		errormag_text.setText( "" );
		
		AndroidUtil.editTextCommonEvents( edtxt_pin1 );
		AndroidUtil.editTextCommonEvents( edtxt_pin2 );
		
		AndroidUtil.editorTextEnterEvent( edtxt_pin1, edtxt_pin2 );
		AndroidUtil.editorTextEnterEvent( edtxt_pin2, button );
		
		return view;
	}
	
	private void NextEvent()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
		// The keyboard is dismissed first so it does not cover the alerts or the progress dialog.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// Only the first field's length is tested, and it counts characters, not digits; the
		// second field is checked only by equality, so "123456" then "12345" fails at the match
		// step.
		String pin1 = edtxt_pin1.getText().toString();
		String pin2 = edtxt_pin2.getText().toString();
		
		//---------------------------------------
		//	長度偵測
		//---------------------------------------
		if(pin1.length()==0)
		{
			Global.logger.debug(AndroidUtil.getMethodName() + "請輸入PIN密碼");
			AndroidAlertEvent.normalAlert(getActivity(), "請輸入PIN密碼");
			return;
		}
		else if(pin1.length()!=6)
		{
			Global.logger.debug(AndroidUtil.getMethodName() + "PIN碼限制為6位數字");
			AndroidAlertEvent.normalAlert(getActivity(), "PIN碼限制為6位數字");
			return;
		}
		
		//---------------------------------------
		//	二次是否一致
		//---------------------------------------
		if(! pin1.equals(pin2) )
		{
			Global.logger.debug(AndroidUtil.getMethodName() + "您二次輸入的PIN不一致");
			AndroidAlertEvent.normalAlert(getActivity(), "您二次輸入的PIN不一致");
			return;
		}
		
		// The validated PIN reaches the task as args[0].
		new DoCreatTokTask().execute( pin1 );
	}
	
	class DoCreatTokTask extends AsyncTask<String,Void,Message>
	{
		/**
		 * Captured on the UI thread in onPreExecute so onPostExecute hides the same dialog it
		 * showed.
		 */
		MainActivity mainActivity = null;
		
		protected void onPreExecute() 
		{
			super.onPreExecute();
			mainActivity = (MainActivity)getActivity();
			mainActivity.CreatePdialogBar("執行中", false);
			mainActivity.ShowPdialogBar();
		}
		
		protected Message doInBackground( String ... args )
		{
			Message msg = new Message();
			
			String ad_id, pwd;
			ad_id = JSONUtil.getString( data, "ad_id", "" );
			pwd = JSONUtil.getString( data, "pws", "" );
			String pin = args[0];
			
			try
			{
				// 如果有 code 表示是初次註冊
				boolean isFirst = false;
				// A non-empty code marks a first registration; only then are the AES and 3DES keys
				// and IVs derived from ad_id into the static Cryptography fields, before the token
				// request.
				String register_code = JSONUtil.getString( data, "code", "" );  //只有註冊時才有值
				
				
				if( ! register_code.equals("") )
				{
					isFirst = true;

					// AES Key
					Cryptography.AES_Key = Cryptography.getAESKey( ad_id );
					Global.logger.debug("getAESKey");
					
					Cryptography.AES_IV = Cryptography.getAESIV( ad_id );
					Global.logger.debug("getAESIV");
					
					// 3DES Key
					Cryptography.DES_Key = Cryptography.get3DESKey( ad_id );
					Global.logger.debug("get3DESKey");
					
					Cryptography.DES_IV = Cryptography.get3DESIV( ad_id );
					Global.logger.debug("get3DESIV");
				}
				
				//  取得Android id
				String android_id = AndroidUtil.getAndroid_ID( getActivity() );
				Global.logger.debug( AndroidUtil.getMethodName() + "Android id:" + android_id );
				
				// On later runs the registration code comes from the stored regCode instead of
				// data.
				if( ! isFirst )  register_code = JSONUtil.getString( Global.userJson, "regCode", "" );
				
				Global.logger.debug( AndroidUtil.getMethodName() + " regCode: ***" );
				
				ResponsesData responses_data = Util.DoTokenGenerate( ad_id, android_id, register_code, pin, isFirst );
				
				// Only status 201 counts as success; every other status, including 200, goes to
				// the 9000 branch with the response kept for its code.
				if( responses_data.responses_code == 201 )
				{
					msg.what = 0;
					msg.obj = responses_data;
				}
				else { msg.what = 9000; msg.obj = responses_data; }
			}
			catch( Exception e )
			{
				msg.what = 9001;
				// The exception travels in msg.obj so its message can be shown on the UI thread.
				msg.obj = e;
			}
			return msg;
		}
		
		
		protected void onPostExecute( final Message msg )
		{
			super.onPostExecute(msg);
			mainActivity.HidePdialogBar();
			// Null in the 9001 branch, where msg.obj holds an Exception instead.
			final ResponsesData responses_data = msg.obj instanceof ResponsesData ? (ResponsesData)msg.obj : null;
			
			if( msg.what == 0 )
			{
				Cryptography cryptography = new Cryptography();
				JSONObject data;
				try
				{
					
					data = new JSONObject( responses_data.responses_data );
					String tokenSN = data.getString( "tokenSN" );
					String token = data.getString( "token" );
					Global.logger.debug("開始CreateToken");
					// The PIN is read again from the field rather than from the task argument.
					String pin = edtxt_pin1.getText().toString();
					String hash = OTPManager.CreateToken( tokenSN, token, pin );
					Global.logger.debug("結束CreateToken");
					
					//-------------------------------------------
					//	userJson 更新 ( tokSN, pin, hash )
					//-------------------------------------------
					Global.logger.debug("更新userJson");
					
					Global.userJson.put( "tokSN", tokenSN );
					// Only a SHA-256 digest of the PIN is kept in userJson, never the PIN itself.
					Global.userJson.put( "pin", cryptography.sha256(pin,"") );
					Global.userJson.put( "hash", hash );
					Global.userJson.put( "tokenStatus", "0" );
					
					Global.logger.debug("更新userJson 完成");
					
					Global.logger.debug("儲存userJson");
					
					UserDataUtil UserData = new UserDataUtil( getActivity() );
					// Saved after all four puts so the persisted config carries the new token
					// state.
					UserData.SaveConfig(Global.userJson);
					
					Global.logger.debug("儲存userJson 完成");
					
					//新增MQTT推播主題
					MQTTService.addSubTopic(MQTTConfig.getPushTOPIC(Global.userJson.getString( "usId" ),tokenSN));
				}
				catch( JSONException e1 ) {}

				// Runs when the alert is dismissed and finishes the app, which is why the message
				// asks for a restart.
				AndroidAlertEvent.CallbackClass callback = new AndroidAlertEvent.CallbackClass()
				{
					public void run()
					{
						AndroidUtil.FinishApp( getActivity() );
					}
				};
				
				AndroidAlertEvent.normalAlert( getActivity(), "TOKEN 建立完成\n請重新啟動APP", callback );
			}
			else if( msg.what == 9000 )
			{
				// Codes not listed here, for example 401, fall through the switch and show
				// nothing; 500 and 503 use the inline error text instead of a dialog.
				switch (responses_data.responses_code)
				{
					case 200: 
						AndroidAlertEvent.normalAlert(getActivity(), "Token已存在，若要重建Token請先註銷");
						break;
					case 202: 
						AndroidAlertEvent.normalAlert(getActivity(), "開通碼不正確");
						break;
					case 204: 
						AndroidAlertEvent.normalAlert(getActivity(), "查無開通資料");
						break;
					case 400: 
						AndroidAlertEvent.normalAlert(getActivity(), "本功能限在內網使用");
						break;
					case 404: 
						AndroidAlertEvent.normalAlert(getActivity(), "查無帳號資料(非本系統用戶或撤銷或刪除)");
						break;
					case 412: 
						// A 412 response hands its raw body to AppUtil, which fills the error
						// text.
						AppUtil.Code412Processes( errormag_text, responses_data.responses_data );
						break;
					case 500: 
						errormag_text.setText("發生伺服器錯誤");
						break;
					case 503: 
						errormag_text.setText("發生伺服器錯誤(DB)");
						break;
				}
			}
			else if( msg.what == 9001 )
			{
				// Failures thrown in doInBackground surface only as their message in the error
				// text.
				errormag_text.setText( ((Exception)msg.obj).getMessage() );
			}
		}
	}
}
