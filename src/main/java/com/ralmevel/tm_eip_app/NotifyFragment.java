/*
 * Shows an incoming push login request and sends the user's answer back over MQTT. SetData must
 * supply the request JSON before the view is built; its "pushData", "Session", "transactionId",
 * "Challenge" and "close" keys drive the prompt, the reply topic and what happens after the
 * answer. Cancelling publishes a CANCEL reply at once. Accepting either runs a biometric check and
 * then VerifyBioTask, which computes an OTP from the stored PIN and publishes it, or hands the
 * request to VerifyFragment. The shared Global.corsAppClearRetainTopic and
 * Global.corsAppMqttLoginCB values decide how replies are published, and cancellation, biometric
 * errors and the finished task each add a TransRecord to Global.
 */
package com.ralmevel.tm_eip_app;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.biometric.BiometricManager;

import com.ralmevel.Biometric.AndroidBioUtil;
import com.ralmevel.Global;
import com.ralmevel.TransRecord;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.otp.OTPManager;
import com.ralmevel.util.AndroidAlertEvent;
import com.ralmevel.util.AndroidUtil;
import com.ralmevel.util.AppUtil;
import com.ralmevel.util.JSONUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyFragment extends BaseFragment {

    /**
     * Request JSON from SetData; VerifyBioTask also reads it, and the accept path may create it
     * and add "source" before passing it to VerifyFragment.
     */
    private JSONObject data = null;
    View view = null;
    TextView textView20 = null;

    Button cancel_btn = null;
    Button apply_btn = null;

    /**
     * Call this before onCreateView, because the prompt text is read from this object there.
     */
    public void SetData(JSONObject _data){
        data = _data;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_notify, container, false);

        textView20 = view.findViewById(R.id.textView20);
        // If "pushData" is missing, the default prompt text is shown.
        textView20.setText(JSONUtil.getString(data,"pushData","推播驗證"));

        cancel_btn = view.findViewById(R.id.cancel_button);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cancel_Verify();
            }
        });

        apply_btn = view.findViewById(R.id.apply_button);
        apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Apply_Verify();
            }
        });

        errormag_text = view.findViewById(R.id.errormag_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu hidden here comes back only through the dismissal callbacks that remove this
        // fragment.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.HideMenu();
    }

    /**
     * Sends a CANCEL reply and records a failed verification. The topic is built from usId and
     * tokSN in Global.userJson plus the request's Session, uppercased with Locale.ENGLISH so the
     * case mapping does not depend on the device locale; for example usId "ab1", tokSN "t2" and
     * Session "x" give "TMOTP/AUTH/AB1/T2/X".
     */
    void Cancel_Verify(){
        errormag_text.setText("");
        String usId = JSONUtil.getString(Global.userJson,"usId","");
        String tokSN = JSONUtil.getString(Global.userJson,"tokSN","");
        String transactionId = JSONUtil.getString(data,"transactionId","");
        String session = JSONUtil.getString(data,"Session","");
        String topic = String.format("TMOTP/AUTH/%s/%s/%s",
                usId.toUpperCase(Locale.ENGLISH),
                tokSN.toUpperCase(Locale.ENGLISH),
                session.toUpperCase(Locale.ENGLISH));

        JSONObject rJson = new JSONObject();
        // The payload is {"Response":"CANCEL","transactionId":...}, echoing the request's
        // transactionId.
        rJson = JSONUtil.setString(rJson,"Response","CANCEL");
        rJson = JSONUtil.setString(rJson,"transactionId",transactionId);

        //reset相關變數
        if (Global.corsAppClearRetainTopic != null) {
            String clearTopic = Global.corsAppClearRetainTopic;
            Global.logger.info("reset retained topic : "+clearTopic);
            System.out.println("reset retained topic : "+clearTopic);

            Global.corsAppClearRetainTopic = null;
            MQTTService.publish2(clearTopic, "");
        }

        // Whether a login callback is registered in Global decides between publish and publish2
        // for the reply.
        if(Global.corsAppMqttLoginCB == null) {
            MQTTService.publish(topic, rJson.toString());
        }
        else{
            MQTTService.publish2(topic, rJson.toString());
        }
        // Runs after the alert is dismissed. With "close" false or missing, the fragment is
        // removed, the menu is restored and the login callback is cleared; with "close" true the
        // whole app is finished.
        AndroidAlertEvent.CallbackClass cancel_callback = new AndroidAlertEvent.CallbackClass() {
            @Override
            public void run() {
                Global.logger.debug(AndroidUtil.getMethodName() + " 使用者取消登入");
                MainActivity mainActivity = (MainActivity) getActivity();
                if(JSONUtil.getBoolean(data,"close",false) == false){
                    mainActivity.removeFragmentByTag(NotifyFragment.this, null);
                    mainActivity.ShowMenu();
                    Global.corsAppMqttLoginCB = null;
                }
                else{
                    AndroidUtil.FinishApp(mainActivity);
                }
            }
        };
        AndroidAlertEvent.normalAlert(getActivity(), "已取消登入", cancel_callback);

        // Any BioType other than "NONE" labels the record as biometric; a missing key defaults to
        // "NONE" and so to PIN.
        String bioType = JSONUtil.getString(Global.userJson,"BioType","NONE");
        String authFunction = "PIN";
        if(bioType != null && !bioType.equals("NONE")) {
            authFunction = "生物辨識";
        }
        String AuthData = JSONUtil.getString(data,"pushData","推播驗證");
        TransRecord record = new TransRecord();
        record.authtime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        record.authResult = false;
        record.authFunction = authFunction;
        record.AuthData = AuthData;
        record.AuthResultDesc = "使用者取消驗證";
        // The record is added right after the alert is requested, not inside its callback.
        Global.addTransRecord(record);
    }


    /**
     * Starts the accept path. With biometrics configured on API 26 or later, a successful check
     * runs VerifyBioTask, while an error or a status other than BIOMETRIC_SUCCESS falls back to
     * VerifyFragment and records a failure. Without biometrics, VerifyFragment opens directly.
     */
    void Apply_Verify(){

        errormag_text.setText("");

        try {
            String bioType = JSONUtil.getString(Global.userJson, "BioType", "NONE");
            if(bioType != null && !bioType.equals("NONE")) {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    //需要指紋才啟動
                    AndroidBioUtil bioUtil = new AndroidBioUtil(getContext());

                    AndroidBioUtil.CallbackClass call_back = new AndroidBioUtil.CallbackClass() {
                        @Override
                        public void success() {
                            try {
                                // An AsyncTask instance can run only once, so each successful
                                // check creates a new task.
                                VerifyBioTask task = new VerifyBioTask();
                                task.execute();
                            }
                            catch(Exception e){

                            }
                        }

                        @Override
                        public void error() {
                            Global.logger.debug(" biometric error");
                            VerifyFragment verifyFragment = new VerifyFragment();

                            if(data == null) {
                                data = new JSONObject();
                            }
                            // The same data object is tagged with source PUSH before
                            // VerifyFragment receives it.
                            JSONUtil.setString(data, "source", "PUSH");
                            verifyFragment.setData(data);

                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.replaceFragment(verifyFragment, "EPIAPP005", false);


                            String authFunction = "生物識別";
                            String AuthData = JSONUtil.getString(data,"pushData","推播驗證");
                            String AuthResultDesc = "驗證失敗";
                            TransRecord record = new TransRecord();
                            record.authtime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                            record.authResult = false;
                            record.authFunction = authFunction;
                            record.AuthData = AuthData;
                            record.AuthResultDesc = AuthResultDesc;
                            Global.addTransRecord(record);
                        }

                        @Override
                        public void fail() {
                            Global.logger.debug(" biometric error");
                        }
                    };

                    bioUtil.setEvent(getActivity(), call_back);

                    int value = bioUtil.checkBioStatus();
                    if (value == BiometricManager.BIOMETRIC_SUCCESS) {
                        bioUtil.setBioInfo(getActivity(), false);
                        //指紋
                        bioUtil.authenticate();
                    } else {
                        // Calling error directly makes an unavailable or unenrolled sensor take
                        // the same fallback as a failed check.
                        call_back.error();
                    }
                }
            }
            else {
                VerifyFragment verifyFragment = new VerifyFragment();

                if(data == null) {
                    data = new JSONObject();
                }
                // data.put can throw JSONException; the catch below takes no further action.
                data.put("source","PUSH");
                verifyFragment.setData(data);

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.replaceFragment(verifyFragment, "EPIAPP005", false);
            }
        }catch(JSONException e){
        }
    }

    /**
     * Publishes an OTP reply off the main thread and reports the outcome to onPostExecute through
     * Message.what: 3000 when the reply was published, 2009 with a String when the PIN is locked
     * or suspended, and 9001 with the exception on any other failure.
     */
    class VerifyBioTask extends AsyncTask<String, Void, Message> {

        boolean authResult = false;
        String authFunction = "生物識別";
        /**
         * Read when the task is constructed, so it reflects data at that moment.
         */
        String AuthData = JSONUtil.getString(data,"pushData","推播驗證");
        String AuthResultDesc = "驗證失敗";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Message doInBackground(String... str) {
            Message msg = new Message();

            Cryptography cryp = new Cryptography();
            String encPIN = JSONUtil.getString(Global.userJson,"encPIN","");
            // The stored encrypted PIN is decrypted with Cryptography's AES key and IV; the result
            // feeds both GetToken and generateOTP.
            String pinValue = cryp.getAESDecodeValue(encPIN,true, Cryptography.AES_Key,Cryptography.AES_IV);


            try {
                String userId = Global.userJson.getString("usId");
                String tokenSN = Global.userJson.getString("tokSN");

                //先判斷上限
                int status = AppUtil.isLocked(userId, tokenSN);
                //判斷驗證次數

                if (status == 1) {
                    msg.what = 2009;
                    msg.obj = "PIN碼已鎖定";
                    return msg;
                } else if ( status == 2) {
                    msg.what = 2009;
                    msg.obj = "PIN碼已暫禁";
                    return msg;
                }

                // getString throws JSONException if Challenge or transactionId is absent, and the
                // catch turns that into 9001.
                String challenge = data.getString("Challenge");

                String transactionId = data.getString("transactionId");

                //不驗證pin值，直接驗證
                String tokenHash = Global.userJson.getString("hash");
                String getToken = OTPManager.GetToken(pinValue);
                // The split uses a literal pipe; without the backslashes, "|" in a regex matches
                // the empty string and would split between every character. For example "H|K"
                // gives ["H","K"], while a string with no pipe gives one element, so reading index
                // 1 throws and ends as 9001.
                String[] tokenAry = getToken.split("\\|");

                boolean equal_token = tokenAry[0].equals(tokenHash);

                // The OTP combines the decrypted PIN, the request's challenge and the second part
                // of the token.
                String OTP = OTPManager.generateOTP(pinValue, challenge, tokenAry[1]);

                String session = JSONUtil.getString(data,"Session","");
                String topic = String.format("TMOTP/AUTH/%s/%s/%s",
                        userId.toUpperCase(Locale.ENGLISH),
                        tokenSN.toUpperCase(Locale.ENGLISH),
                        session.toUpperCase(Locale.ENGLISH));

                // Same topic and reply shape as Cancel_Verify, with the OTP as Response.
                JSONObject rJson = new JSONObject();
                rJson = JSONUtil.setString(rJson,"Response",OTP);
                rJson = JSONUtil.setString(rJson,"transactionId",transactionId);

                //reset相關變數
                if (Global.corsAppClearRetainTopic != null) {
                    String clearTopic = Global.corsAppClearRetainTopic;
                    Global.logger.info("reset retained topic : "+clearTopic);
                    System.out.println("reset retained topic : "+clearTopic);


                    Global.corsAppClearRetainTopic = null;
                    MQTTService.publish2(clearTopic, "");
                }

                if(Global.corsAppMqttLoginCB == null) {
                    MQTTService.publish(topic, rJson.toString());
                }
                else
                {
                    MQTTService.publish2(topic, rJson.toString());
                }

                // 3000 only means the publish calls returned without an exception; no server
                // answer is awaited here.
                msg.what = 3000;
            } catch (Exception e) {
                Global.logger.error("Notify Error", e);
                msg.what = 9001;
                msg.obj = e;
            }

            return msg;
        }

        @Override
        protected void onPostExecute(Message message) {
            super.onPostExecute(message);

            TransRecord record = new TransRecord();
            record.authtime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

            AndroidAlertEvent.CallbackClass call_back = new AndroidAlertEvent.CallbackClass() {
                @Override
                public void run() {
                    // Same as the cancel dismissal, except that success also calls corsAppCallBack
                    // and "close" true finishes only the activity.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if(JSONUtil.getBoolean(data,"close",false) == false){
                        mainActivity.removeFragmentByTag(NotifyFragment.this, null);
                        mainActivity.ShowMenu();
                        mainActivity.corsAppCallBack();
                    }
                    else
                    {
                        mainActivity.finish();
                    }
                }
            };

            if (message.what == 3000) {
                authResult = true;
                AuthResultDesc = "驗證成功";
                AndroidAlertEvent.normalAlert(getActivity(), "成功", call_back);
            } else {
                String errormsg = "發生不預期的結果，請洽系統管理員";
                // Only the lock messages carry a String; the exception object of the 9001 case
                // gets the generic message instead.
                if (message.obj instanceof String) {
                    errormsg = (String) message.obj;
                }
                AuthResultDesc = errormsg;
                AndroidAlertEvent.normalAlert(getActivity(), errormsg, call_back);
            }

            // The record fields are filled after the branch, so the success and error paths share
            // one write.
            record.authResult = authResult;
            record.authFunction = authFunction;
            record.AuthData = AuthData;
            record.AuthResultDesc = AuthResultDesc;
            Global.addTransRecord(record);

        }
    }

}
