/*
 * Confirms the user's identity with either a biometric prompt or a typed six-digit PIN, then
 * proves it by turning a challenge into a one-time password (OTP) with the user's token. The
 * `source` key of `data` picks the mode. In PUSH mode the OTP, or a CANCEL reply, is published
 * over MQTT to answer a pushed login request. In every other mode a challenge is fetched from the
 * server, the OTP is sent back, and success leads to the screen named by `forward`. Each
 * background task shows a progress dialog and returns a `Message` whose `what` code
 * `onPostExecute` turns into navigation or an error. `setData` must be called before the view is
 * created, because `onCreateView` reads `data` to choose the mode.
 */
package com.ralmevel.tm_eip_app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.biometric.BiometricManager;

import com.ralmevel.Biometric.AndroidBioUtil;
import com.ralmevel.Global;
import com.ralmevel.ResponsesData;
import com.ralmevel.TransRecord;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.otp.OTPManager;
import com.ralmevel.util.AndroidAlertEvent;
import com.ralmevel.util.AndroidUtil;
import com.ralmevel.util.AppUtil;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.Util;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task results share one set of codes: 0 (personal success) or 3000 (push success), 2005
 * (wrong PIN), 2009 (account locked or suspended), 20000 (challenge request failed), 20001 (OTP
 * response rejected) and 9001 (exception, carried in `obj`).
 */
public class VerifyFragment extends BaseFragment {
    /**
     * Request payload for this screen. It is read for `source`, `pushData`, `transactionId`,
     * `Challenge`, `Session` and `close`, so keys missing in PUSH mode make the JSON lookups
     * throw.
     */
    JSONObject data=null;

    public void setData(JSONObject _data){
        data=_data;
    }

    /**
     * Only "toPersonSet" and "toEIP", compared case-insensitively, trigger navigation after a
     * successful personal verification. Any other value leaves the screen where it is.
     */
    private String forward = "toPersonSet";
    private View view = null;

    public void setForward(String forward) {
        this.forward = forward;
    }

    TextView textView19 = null;
    EditText editText = null;
    Button cancel_button = null;
    Button apply_button = null;
    TextView errormag_text = null;

    /**
     * Non-null only when the stored biometric type is FID or TID and the device runs API 26 or
     * later. `onResume` uses that null check to decide whether to start the prompt.
     */
    AndroidBioUtil androidBioUtil = null;
    ImageButton btn_back=null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_verify, container, false);
        cancel_button = view.findViewById(R.id.cancel_button);
        apply_button = view.findViewById(R.id.apply_button);
        editText = view.findViewById(R.id.editText);
        errormag_text = view.findViewById(R.id.errormag_text);
        textView19= view.findViewById(R.id.textView19);

        AndroidUtil.editTextCommonEvents(editText);
        AndroidUtil.editorTextEnterEvent(editText, apply_button);

        // Falls back to "NONE" when `BioType` is absent, which sends the user to the PIN path.
        String bioType = JSONUtil.getString(Global.userJson,"BioType","NONE");
        // A push request always uses the PIN, even when biometrics are enrolled.
        if((JSONUtil.getString(data,"source","").equals("PUSH"))){
            SetPinVerify();
        }else{

            if(bioType.equals("FID") || bioType.equals("TID")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    androidBioUtil = new AndroidBioUtil(getActivity());
                    AndroidBioUtil.CallbackClass cb = new AndroidBioUtil.CallbackClass() {
                        @Override
                        public void success() {
                            try {
                                new VerifyFragment.PersonalBioVerifyTask().execute();
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void error() {
                            Global.logger.debug(" biometric error");
                            cancel_button.setVisibility(View.VISIBLE);
                            apply_button.setVisibility(View.VISIBLE);
                            editText.setVisibility(View.VISIBLE);
                            textView19.setVisibility(View.VISIBLE);

                            SetPinVerify();
                        }

                        @Override
                        public void fail() {
                            Global.logger.debug(" biometric fail");
                        }
                    };

                    // The callback and the prompt info are set here, and the status is checked
                    // afterwards. The prompt itself starts later, in `onResume`.
                    androidBioUtil.setEvent(getActivity(), cb);
                    androidBioUtil.setBioInfo(getActivity(), false);

                    int statNum = androidBioUtil.checkBioStatus();
                    // When biometrics are usable, the PIN controls are hidden and left without
                    // listeners, so the prompt is the only way forward until `error()` runs.
                    // Otherwise an error text is shown and the PIN is used.
                    if (statNum == BiometricManager.BIOMETRIC_SUCCESS) {
                        errormag_text.setText("");
                        cancel_button.setVisibility(View.GONE);
                        apply_button.setVisibility(View.GONE);
                        editText.setVisibility(View.GONE);
                        textView19.setVisibility(View.GONE);
                    } else {
                        errormag_text.setText("生物識別功能沒有正常啟用");
                        SetPinVerify();
                    }
                }else{
                    errormag_text.setText("您的行動裝置不支援指紋或臉部辨識功能");
                    SetPinVerify();

                }

            }else{
                SetPinVerify();
            }
        }
        // This click handler is also reused by `CancelEvnet`, through `performClick`, for non-push
        // cancels.
        btn_back=view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.removeFragmentByTag(VerifyFragment.this, null);
                mainActivity.ShowMenu();
                // Clears the global receiving flag when the user leaves this screen.
                Global.isReveivingMessage=false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the biometric prompt appears again when the user comes back to
        // this fragment.
        if (androidBioUtil != null)
            androidBioUtil.authenticate();

        // The back button is hidden in PUSH mode, so a push request can only end through apply or
        // cancel.
        if((JSONUtil.getString(data,"source","").equals("PUSH"))){
            btn_back.setVisibility(View.INVISIBLE);
        }else{
            btn_back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only attaches the click listeners and never changes visibility. Callers that hid the PIN
     * widgets must show them first, as `error()` does.
     */
    void SetPinVerify() {
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelEvnet();
            }
        });
        apply_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyPinEvent();
            }
        });
    }

    /**
     * Outside PUSH mode, cancelling is the same as pressing back. In PUSH mode it publishes a
     * CANCEL reply, shows an alert and logs a failed PIN record.
     */
    void CancelEvnet(){
        Global.logger.debug(AndroidUtil.getMethodName());

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        errormag_text.setText("");

        TransRecord transRecord = new TransRecord();
        // The timestamp is taken before any publishing, as UTC epoch milliseconds.
        transRecord.authtime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

        if( !JSONUtil.getString(data,"source","").equals("PUSH")){
            btn_back.performClick();
        }else{
            // The record's `AuthData` is the pushed description, with a fixed default text when
            // `pushData` is absent.
            String pushData=JSONUtil.getString(data,"pushData","推播驗證");
            try{
                String usId = Global.userJson.getString("usId");
                String tokSN = Global.userJson.getString("tokSN");
                String transactionId = data.getString("transactionId");
                // The reply topic is built from the user id, the token serial and the request's
                // `Session` value, which defaults to empty.
                String responseTOPIC = MQTTConfig.getResponseTOPIC(usId, tokSN,
                        JSONUtil.getString(data, "Session", ""));
                JSONObject jsonTransactionId = new JSONObject();
                jsonTransactionId.put("Response", "CANCEL");
                jsonTransactionId.put("transactionId", transactionId);

                // The retained topic is cleared at most once. The global is set to null before an
                // empty payload is published to it, so later replies skip this step.
                if (Global.corsAppClearRetainTopic!=null){
                    String retainedtopic=Global.corsAppClearRetainTopic;
                    Global.logger.info("reset retained topic : "+retainedtopic);
                    System.out.println("reset retained topic : "+retainedtopic);
                    Global.corsAppClearRetainTopic=null;

                    MQTTService.publish2(retainedtopic,"");
                }

                // A pending `corsAppMqttLoginCB` switches publishing to `publish2`. Without it,
                // plain `publish` is used.
                if(Global.corsAppMqttLoginCB==null){
                    MQTTService.publish(responseTOPIC, jsonTransactionId.toString());
                }
                else{
                    MQTTService.publish2(responseTOPIC, jsonTransactionId.toString());
                }
                // Runs through the alert: when `close` is true in `data` the app is finished;
                // otherwise the screen returns to the menu and the pending login callback is
                // cleared.
                AndroidAlertEvent.CallbackClass cb=new AndroidAlertEvent.CallbackClass(){
                    public void run() {
                        MainActivity mainActivity = (MainActivity) getActivity();

                        if(JSONUtil.getBoolean(data,"close",false)){
                            AndroidUtil.FinishApp(mainActivity);
                        }
                        else{
                            mainActivity.removeFragmentByTag(VerifyFragment.this, null);
                            mainActivity.ShowMenu();
                            Global.corsAppMqttLoginCB=null;
                        }
                    }
                };

                AndroidAlertEvent.normalAlert(getActivity(), "已取消登入", cb);
                // The record is added only after the publishes and the alert succeed. A
                // `JSONException` earlier, such as a missing `transactionId`, leaves no record and
                // no alert.
                transRecord.authResult = false;
                transRecord.authFunction = "PIN";
                transRecord.AuthData = pushData;
                transRecord.AuthResultDesc = "取消驗證";
                Global.addTransRecord(transRecord);
            }
            catch (JSONException ex) {
            }
        }
    }

    /**
     * Answers a push request using the challenge carried in `data` instead of fetching one from
     * the server. Its `execute` argument is the typed PIN.
     */
    class PushVerifyTask extends AsyncTask<String, Void, Message> {
        MainActivity mainActivity=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The activity is captured on the UI thread, so `onPostExecute` hides the same
            // progress dialog this method shows.
            mainActivity = (MainActivity) getActivity();
            mainActivity.CreatePdialogBar("執行中", false);
            mainActivity.ShowPdialogBar();
        }

        @Override
        protected Message doInBackground(String... params) {
            Cryptography cipher = new Cryptography();
            // Only this SHA-256 hash of the PIN is used from here on. It unlocks the stored token
            // and feeds OTP generation.
            String shaData = cipher.sha256(params[0], "");

            Message message = new Message();


            try {
                String usId = Global.userJson.getString("usId");
                String tokSN = Global.userJson.getString("tokSN");
                // The lock status is checked before any attempt. Status 1 and status 2 both return
                // code 2009, each with its own message.
                int accountStatus = AppUtil.isLocked(usId, tokSN);

                if (accountStatus == 1) {
                    message.what = 2009;
                    message.obj = "PIN碼已鎖定";
                    return message;
                }

                if (accountStatus == 2) {
                    message.what = 2009;
                    message.obj = "PIN碼已暫禁";
                    return message;
                }

                // The push payload uses a capital-C `Challenge` key, unlike the server response
                // read in the personal tasks.
                String challenge = data.getString("Challenge");
                String transactionId = data.getString("transactionId");

                String tokenStr = "";

                try {
                    // If the hash cannot unlock the token, the PIN is treated as wrong: the error
                    // is reported through `DoPINError` and the lock status is checked again.
                    tokenStr = OTPManager.GetToken(shaData);
                } catch (Exception ex) {
                    DoPINError(usId, tokSN);

                    message.what = 2005;
                    message.obj = "PIN碼錯誤";

                    // Rechecking after the report means an attempt that causes a lock shows the
                    // lock message (2009) instead of the plain wrong-PIN one (2005).
                    accountStatus = AppUtil.isLocked(usId, tokSN);

                    if (accountStatus == 1) {
                        message.what = 2009;
                        message.obj = "PIN碼已鎖定";
                    } else if (accountStatus == 2) {
                        message.what = 2009;
                        message.obj = "PIN碼已暫禁";
                    }

                    return message;
                }

                // The token is a pipe-separated string. For example, "H|S" gives ["H","S"], where
                // "H" is compared with the stored hash and "S" goes to OTP generation. A string
                // with no pipe makes index 1 throw, and the catch below reports 9001.
                String[] arrTokenStr = tokenStr.split("\\|");

                // On a hash mismatch this path reports the error and returns 2005 without checking
                // the lock status again.
                if (!arrTokenStr[0].equals(Global.userJson.getString("hash"))) {
                    DoPINError(usId, tokSN);
                    message.what = 2005;
                    message.obj = "PIN碼錯誤";
                    return message;
                }

                String otp = OTPManager.generateOTP(shaData, challenge, arrTokenStr[1]);
                String sessionStr = JSONUtil.getString(data, "Session", "");
                // The segments are upper-cased with `Locale.ENGLISH`, so the topic does not depend
                // on the device locale. For example, usId "ab", tokSN "t1" and Session "s" give
                // TMOTP/AUTH/AB/T1/S.
                String topic = String.format("TMOTP/AUTH/%s/%s/%s",
                        usId.toUpperCase(Locale.ENGLISH),
                        tokSN.toUpperCase(Locale.ENGLISH),
                        sessionStr.toUpperCase(Locale.ENGLISH));

                // The payload is {"Response": otp, "transactionId": id}, which has the same shape
                // as the CANCEL reply with the OTP in place of CANCEL.
                JSONObject jsonObject = JSONUtil.setString(new JSONObject(), "Response", otp);

                jsonObject = JSONUtil.setString(jsonObject, "transactionId", transactionId);

                if (Global.corsAppClearRetainTopic!=null){
                    String retainedtopic=Global.corsAppClearRetainTopic;
                    Global.logger.info("reset retained topic : "+retainedtopic);
                    System.out.println("reset retained topic : "+retainedtopic);
                    Global.corsAppClearRetainTopic=null;

                    MQTTService.publish2(retainedtopic,"");
                }

                if(Global.corsAppMqttLoginCB==null){
                    MQTTService.publish(topic, jsonObject.toString());
                }
                else{
                    MQTTService.publish2(topic, jsonObject.toString());
                }



                // 3000 marks success here, and `onPostExecute` matches on it. The personal tasks
                // use 0 instead.
                message.what = 3000;

            } catch (JSONException e) {
                // Both catch blocks put the exception into `obj`, so the `else` branch of
                // `onPostExecute` can show its message.
                message.what = 9001;
                message.obj = e;
            }catch (Exception e) {
                message.what = 9001;
                message.obj = e;
            }
            return message;
        }

        @Override
        protected void onPostExecute(final Message result) {
            super.onPostExecute(result);

            // Whatever the outcome, a PIN transaction record is added afterwards. `authResult` is
            // true only for code 3000.
            mainActivity.HidePdialogBar();
            boolean pass = false;
            String authResultDesc = null;
            String pushData = JSONUtil.getString(data,"pushData","推播驗證");
            if (result.what == 3000) {
                pass = true;
                authResultDesc = "驗證成功";
                // After the success alert, the app either finishes (when `close` is set) or
                // returns to the menu and notifies the activity through `corsAppCallBack`.
                AndroidAlertEvent.CallbackClass cb= new AndroidAlertEvent.CallbackClass() {
                    @Override
                    public void run() {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if(JSONUtil.getBoolean(data,"close",false)){
                            AndroidUtil.FinishApp(mainActivity);
                        }
                        else{
                            mainActivity.removeFragmentByTag(VerifyFragment.this, null);
                            mainActivity.ShowMenu();
                            mainActivity.corsAppCallBack();
                        }
                    }
                };
                AndroidAlertEvent.normalAlert(getActivity(), "成功",cb);
            } else if (result.what == 20000) {
                authResultDesc = "驗證失敗";
                GetTokenOcraChallengeErrHandle((ResponsesData) result.obj);

            } else if (result.what == 20001) {
                authResultDesc = "驗證失敗";
                DoTokenOcraResponseErrHandle((ResponsesData) result.obj);

            } else if (result.what == 2005 || result.what == 2009) {
                // For codes 2005 and 2009, `obj` holds the message text, so the same text is shown
                // and stored in the record.
                authResultDesc = (String) result.obj;
                errormag_text.setText(authResultDesc);
            } else {
                // Every other code is expected to carry an Exception, whose message is shown and
                // recorded.
                Exception ex = (Exception) result.obj;
                authResultDesc = ex.getMessage();
                errormag_text.setText(authResultDesc);
            }

            TransRecord transRecord = new TransRecord();
            transRecord.authtime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            transRecord.authResult = pass;
            transRecord.authFunction = "PIN";
            transRecord.AuthData = pushData;
            transRecord.AuthResultDesc = authResultDesc;
            Global.addTransRecord(transRecord);
        }
    }

    /**
     * Hides the keyboard, validates the PIN, then starts the task that matches the mode.
     */
    void VerifyPinEvent() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        Global.logger.debug(AndroidUtil.getMethodName());
        errormag_text.setText("");
        String pin = editText.getText().toString();
        String msg = "";

        // `String.matches` must match the whole string, so only exactly six ASCII digits pass.
        // "123456" is accepted, while "12345" and "12a456" show the limit message.
        if (!pin.matches("[0-9]{6}"))
            msg = "PIN碼限制為6位數字";

        if (!msg.equals("")) {
            Global.logger.debug(msg + " pin:" + pin);
            errormag_text.setText(msg);
            return;
        }
        // PUSH mode answers the pushed challenge. Every other mode runs the server challenge round
        // trip.
        if(JSONUtil.getString(data,"source","").equals("PUSH")){
            new VerifyFragment.PushVerifyTask().execute(pin);
        }else{
            new VerifyFragment.PersonalVerifyTask().execute(pin);
        }

    }

    void VerifyBioEvent() throws Exception {
        Cryptography cipher = new Cryptography();
        String shaData = cipher.getAESDecodeValue(JSONUtil.getString(Global.userJson,"encPIN",""), true, Cryptography.AES_Key, Cryptography.AES_IV);

        Message message = new Message();
        try {

            //DoGetTokenOCRAChallenge
            ResponsesData response = Util.DoGetTokenOCRAChallenge("", "");

            if (response.responses_code == 200) {

                JSONObject jsonObject = new JSONObject(response.responses_data);
                String transactionId = jsonObject.getString("transactionId");
                String challenge = jsonObject.getString("challenge");

                //decodeToken
                String tokenStr = OTPManager.GetToken(shaData);
                String[] arrTokenStr = tokenStr.split("\\|");

                //驗證hash
                if (!arrTokenStr[0].equals(Global.userJson.getString("hash"))) {
                    message.what = 2005;
                    message.obj = "PIN碼錯誤";
                    return;
                }

                //Gen OTP
                String otp = OTPManager.generateOTP(shaData, challenge, arrTokenStr[1]);

                response = Util.DoTokenOCRAResponse("", "", otp, transactionId);

                if (response.responses_code == 200) {
                    Global.shaData = shaData;
                    message.what = 0;
                } else {
                    message.what = 20001;
                    message.obj = response;
                }
            } else {
                message.what = 20000;
                message.obj = response;
            }


        } catch (JSONException e) {

        }
    }

    /**
     * Reports a failed PIN attempt to the server. Any exception is swallowed and null is returned,
     * and the callers here ignore the result anyway.
     */
    ResponsesData DoPINError(String compID, String tokenSN) {
        ResponsesData result = null;
        try {
            result = Util.DoPINError(compID, tokenSN);
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Maps status codes from the challenge request. 204, 404 and 400 show alerts; 500, 502 and 503
     * show inline text; 412 is passed to `AppUtil`; any other code shows nothing.
     */
    void GetTokenOcraChallengeErrHandle(ResponsesData response) {
        switch (response.responses_code) {
            case 204:
                AndroidAlertEvent.normalAlert(getActivity(), "輸入的帳號找不到指定的Token識別碼");
                break;
            case 404:
                AndroidAlertEvent.normalAlert(getActivity(), "查無帳號資料(非本系統用戶或撤銷或刪除)");
                break;
            case 412:
                AppUtil.Code412Processes(errormag_text, response.responses_data);
                break;
            case 500:
                errormag_text.setText("發生伺服器錯誤");
                break;
            case 502:
                errormag_text.setText("發生伺服器錯誤(privacyIDEA)");
                break;
            case 503:
                errormag_text.setText("發生伺服器錯誤(DB)");
                break;
            case 400:
                AndroidAlertEvent.normalAlert(getActivity(), "本功能限在內網使用");
                break;
        }
    }

    /**
     * Same mapping as for the challenge request, for the OTP response call, with an extra alert
     * for 202.
     */
    void DoTokenOcraResponseErrHandle(ResponsesData response) {

        switch (response.responses_code) {
            case 204:
                AndroidAlertEvent.normalAlert(getActivity(), "OTP驗證失敗");
                break;
            case 202:
                AndroidAlertEvent.normalAlert(getActivity(), "使用者拒絕本次請求");
                break;
            case 404:
                AndroidAlertEvent.normalAlert(getActivity(), "查無帳號資料(非本系統用戶或撤銷或刪除)");
                break;
            case 412:
                AppUtil.Code412Processes(errormag_text, response.responses_data);
                break;
            case 500:
                errormag_text.setText("發生伺服器錯誤");
                break;
            case 502:
                errormag_text.setText("發生伺服器錯誤(privacyIDEA)");
                break;
            case 503:
                errormag_text.setText("發生伺服器錯誤(DB)");
                break;
            case 400:
                AndroidAlertEvent.normalAlert(getActivity(), "本功能限在內網使用");
                break;
        }
    }

    /**
     * Personal PIN check. It fetches a challenge and transaction id from the server, builds the
     * OTP from the PIN hash and the token, and posts it back.
     */
    class PersonalVerifyTask extends AsyncTask<String, Void, Message> {
        /**
         * Written in `doInBackground` and read in `onPostExecute` for the EIP hand-off.
         * `AsyncTask` makes these writes visible to the UI thread.
         */
        private String transactionId;
        private String challenge;
        MainActivity mainActivity=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mainActivity = (MainActivity) getActivity();
            mainActivity.CreatePdialogBar("執行中", false);
            mainActivity.ShowPdialogBar();
        }

        @Override
        protected Message doInBackground(String... params) {
            Cryptography cipher = new Cryptography();
            String shaData = cipher.sha256(params[0], "");
            Message message = new Message();


            try {
                String usId = Global.userJson.getString("usId");
                String tokSN = Global.userJson.getString("tokSN");
                int accountStatus = AppUtil.isLocked(usId, tokSN);

                if (accountStatus == 1) {
                    message.what = 2009;
                    message.obj = "PIN碼已鎖定";
                    return message;
                }

                if (accountStatus == 2) {
                    message.what = 2009;
                    message.obj = "PIN碼已暫禁";
                    return message;
                }


                //DoGetTokenOCRAChallenge
                ResponsesData response = Util.DoGetTokenOCRAChallenge(usId, tokSN);
                // Any status other than 200 returns code 20000 with the response attached, so the
                // UI can map it.
                if (response.responses_code == 200) {

                    JSONObject jsonObject = new JSONObject(response.responses_data);
                    transactionId = jsonObject.getString("transactionId");
                    challenge = jsonObject.getString("challenge");

                    //decodeToken
                    String tokenStr = "";

                    try {
                        tokenStr = OTPManager.GetToken(shaData);
                    } catch (Exception ex) {
                        DoPINError(usId, tokSN);
                        message.what = 2005;
                        message.obj = "PIN碼錯誤";

                        accountStatus = AppUtil.isLocked(usId, tokSN);
                        if (accountStatus == 1) {
                            message.what = 2009;
                            message.obj = "PIN碼已鎖定";
                        } else if (accountStatus == 2) {
                            message.what = 2009;
                            message.obj = "PIN碼已暫禁";
                        }

                        return message;
                    }


                    String[] arrTokenStr = tokenStr.split("\\|");

                    //驗證hash
                    if (!arrTokenStr[0].equals(Global.userJson.getString("hash"))) {
                        DoPINError(usId, tokSN);
                        message.what = 2005;
                        message.obj = "PIN碼錯誤";

                        accountStatus = AppUtil.isLocked(usId, tokSN);
                        if (accountStatus == 1) {
                            message.what = 2009;
                            message.obj = "PIN碼已鎖定";
                        }

                        if (accountStatus == 2) {
                            message.what = 2009;
                            message.obj = "PIN碼已暫禁";
                        }
                        return message;
                    }

                    //Gen OTP
                    String otp = OTPManager.generateOTP(shaData, challenge, arrTokenStr[1]);
                    response = Util.DoTokenOCRAResponse(usId, tokSN, otp, transactionId);

                    if (response.responses_code == 200) {
                        // The PIN hash is kept globally only after the server accepts the OTP.
                        Global.shaData = shaData;
                        message.what = 0;
                    } else {
                        message.what = 20001;
                        message.obj = response;
                    }
                } else {
                    message.what = 20000;
                    message.obj = response;
                }
            } catch (Exception e) {
                message.what = 9001;
                message.obj = e;
            }
            return message;
        }

        @Override
        protected void onPostExecute(final Message result) {
            super.onPostExecute(result);

            mainActivity.HidePdialogBar();

            // On success, `forward` decides the next step. "toEIP" removes this screen and passes
            // the challenge and transaction id to the activity.
            if (result.what == 0) {

                if ("toPersonSet".equalsIgnoreCase(forward)) {
                    ((MainActivity) getActivity()).PersonSetEvent();
                } else if ("toEIP".equalsIgnoreCase(forward)) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.removeFragmentByTag(VerifyFragment.this, null);
                    mainActivity.EIP(challenge, transactionId);
                }

            } else if (result.what == 20000) {
                GetTokenOcraChallengeErrHandle((ResponsesData) result.obj);
            } else if (result.what == 20001) {
                DoTokenOcraResponseErrHandle((ResponsesData) result.obj);
            } else if (result.what == 2005 || result.what == 2009) {
                // For codes 2005 and 2009, `obj` is the message string. The `else` branch assumes
                // an Exception in `obj`.
                errormag_text.setText((String) result.obj);
            } else {
                Exception ex = (Exception) result.obj;
                errormag_text.setText(ex.getMessage());
            }
        }
    }

    /**
     * Same server round trip as `PersonalVerifyTask`, but the PIN hash comes from decrypting
     * `encPIN` stored in the user JSON. Failures are never reported through `DoPINError`.
     */
    class PersonalBioVerifyTask extends AsyncTask<String, Void, Message> {
        private String transactionId;
        private String challenge;
        MainActivity mainActivity=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mainActivity = (MainActivity) getActivity();
            mainActivity.CreatePdialogBar("執行中", false);
            mainActivity.ShowPdialogBar();
        }

        @Override
        protected Message doInBackground(String... params) {
            Cryptography cipher = new Cryptography();
            // Runs before the try block. The decrypted value replaces the hash a typed PIN would
            // produce.
            String shaData = cipher.getAESDecodeValue(JSONUtil.getString(Global.userJson,"encPIN",""), true,Cryptography.AES_Key, Cryptography.AES_IV);

            Message message = new Message();
            try {
                String usId = Global.userJson.getString("usId");
                String tokSN = Global.userJson.getString("tokSN");
                int accountStatus = AppUtil.isLocked(usId, tokSN);

                if (accountStatus == 1) {
                    message.what = 2009;
                    message.obj = "PIN碼已鎖定";
                    return message;
                }

                if (accountStatus == 2) {
                    message.what = 2009;
                    message.obj = "PIN碼已暫禁";
                    return message;
                }


                //DoGetTokenOCRAChallenge
                ResponsesData response = Util.DoGetTokenOCRAChallenge(usId, tokSN);
                if (response.responses_code == 200) {
                    JSONObject jsonObject = new JSONObject(response.responses_data);
                    transactionId = jsonObject.getString("transactionId");
                    challenge = jsonObject.getString("challenge");

                    //decodeToken
                    String tokenStr = OTPManager.GetToken(shaData);
                    // If `GetToken` throws on this path, the catch blocks below turn it into code
                    // 9001 instead of a wrong-PIN result.
                    String[] arrTokenStr = tokenStr.split("\\|");

                    //驗證hash
                    if (!arrTokenStr[0].equals(Global.userJson.getString("hash"))) {
                        // A hash mismatch returns 2005 without reporting the error or checking the
                        // lock status again.
                        message.what = 2005;
                        message.obj = "PIN碼錯誤";
                        return message;
                    }

                    //Gen OTP
                    String otp = OTPManager.generateOTP(shaData, challenge, arrTokenStr[1]);
                    response = Util.DoTokenOCRAResponse(usId, tokSN, otp, transactionId);

                    if (response.responses_code == 200) {
                        Global.shaData = shaData;
                        message.what = 0;
                    } else {
                        message.what = 20001;
                        message.obj = response;
                    }
                } else {
                    message.what = 20000;
                    message.obj = response;
                }

            } catch (JSONException e) {
                message.what = 9001;
                message.obj = e;
            }
            catch (Exception e) {
                message.what = 9001;
                message.obj = e;
            }
            return message;
        }

        @Override
        protected void onPostExecute(final Message result) {
            super.onPostExecute(result);

            // Handles results the same way as `PersonalVerifyTask`, using the `forward` field for
            // navigation.
            mainActivity.HidePdialogBar();

            if (result.what == 0) {

                if ("toPersonSet".equalsIgnoreCase(forward)) {
                    ((MainActivity) getActivity()).PersonSetEvent();
                } else if ("toEIP".equalsIgnoreCase(forward)) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.removeFragmentByTag(VerifyFragment.this, null);
                    mainActivity.EIP(challenge, transactionId);
                }

            } else if (result.what == 20000) {
                GetTokenOcraChallengeErrHandle((ResponsesData) result.obj);
            } else if (result.what == 20001) {
                DoTokenOcraResponseErrHandle((ResponsesData) result.obj);
            } else if (result.what == 2005 || result.what == 2009) {
                errormag_text.setText((String) result.obj);
            } else {
                Exception ex = (Exception) result.obj;
                errormag_text.setText(ex.getMessage());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
