/*
 * Collects an account id, password and 10-digit mobile number and runs a background enrollment
 * request, then reacts to the server's response code. NextEvent checks the inputs in a fixed order
 * and starts DoEnrollTask only when every check passes, passing uid, password and phone in the
 * order doInBackground reads them back by index. doInBackground sets static key and IV fields on
 * Cryptography from the uid, submits the data and wraps the outcome in a Message. onPostExecute
 * hides the progress dialog that onPreExecute opened, then branches on Message.what and
 * responses_code. For codes 201 and 205 it stores usId, EnrollState and regCode in Global.userJson
 * and saves them, then closes the app, restarts it or moves to the PIN-creation screen.
 */
package com.ralmevel.tm_eip_app;

import android.content.Context;
import android.net.Uri;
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
import com.ralmevel.MockData;
import com.ralmevel.ResponsesData;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.util.AndroidAlertEvent;
import com.ralmevel.util.AndroidUtil;
import com.ralmevel.util.AppUtil;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.TokenUtil;
import com.ralmevel.util.UserDataUtil;
import com.ralmevel.util.Util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionFragment extends BaseFragment {

    View view;
    EditText Enroll_uid_Edit, Enroll_pws_Edit, Enroll_phone_Edit;
    Button Next_Btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_provision, container, false);

        Enroll_uid_Edit = view.findViewById(R.id.Enroll_uid_Edit);
        Enroll_pws_Edit = view.findViewById(R.id.Enroll_pws_Edit);
        Enroll_phone_Edit = view.findViewById(R.id.Enroll_phone_Edit);
        errormag_text = view.findViewById(R.id.errormag_text);
        errormag_text.setText("");

        Next_Btn = view.findViewById(R.id.Next_Btn);
        Next_Btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                NextEvent();
            }
        });
        //演示模式將值代入
        if (MockData.t_usId != null && MockData.t_usId.length() > 0) {
            Enroll_uid_Edit.setText(MockData.t_usId);  //人資編號
            Enroll_pws_Edit.setText(MockData.t_passwd); //登入密碼
            Enroll_phone_Edit.setText(MockData.t_mobile);   //行動電話
        }
        AndroidUtil.editTextCommonEvents(Enroll_uid_Edit);
        AndroidUtil.editTextCommonEvents(Enroll_pws_Edit);
        AndroidUtil.editTextCommonEvents(Enroll_phone_Edit);
        // Links each field to the next view in entry order: uid, then password, then phone, then
        // the Next button.
        AndroidUtil.editorTextEnterEvent(Enroll_uid_Edit,Enroll_pws_Edit);
        AndroidUtil.editorTextEnterEvent(Enroll_pws_Edit,Enroll_phone_Edit);
        AndroidUtil.editorTextEnterEvent(Enroll_phone_Edit,Next_Btn);
        return view;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).HideMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void NextEvent() {
        // Hides the keyboard before any alert or progress dialog appears; it uses the inflated
        // view's window token, so onCreateView must already have run.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        String uid = Enroll_uid_Edit.getText().toString();
        String password = Enroll_pws_Edit.getText().toString();
        String phone = Enroll_phone_Edit.getText().toString();

        // The checks run in order and only the first failure is reported; an empty uid or password
        // is caught here before the format rules are applied.
        if (uid.length() == 0 || password.length() == 0) {
            Global.logger.debug(AndroidUtil.getMethodName() + " 請輸入帳號或密碼");
            AndroidAlertEvent.normalAlert(getActivity(), "請輸入帳號或密碼");
        } else if (!uid.matches("[a-zA-Z0-9]{2,16}")) {
            AndroidAlertEvent.normalAlert(getActivity(), "帳號長度限制為2~16位英數字");
            Global.logger.debug(AndroidUtil.getMethodName() + " 帳號長度限制為2~16位英數字");
        } else if (!password.matches("[\\x20-\\x7F]{6,36}")) {
            Global.logger.debug(AndroidUtil.getMethodName() + "密碼長度限制6~36位非中文字元");
            AndroidAlertEvent.normalAlert(getActivity(), "密碼長度限制6~36位非中文字元");
        } else if (phone.length() != 10) {
            Global.logger.debug(AndroidUtil.getMethodName() + " 電話號碼長度限制為10碼 ");
            AndroidAlertEvent.normalAlert(getActivity(), "電話號碼長度限制為10碼");
        } else if (!phone.startsWith("09")) {
            Global.logger.debug(AndroidUtil.getMethodName() + " 電話號碼格式不符 ");
            AndroidAlertEvent.normalAlert(getActivity(), "電話號碼格式不符");
        } else {
            new DoEnrollTask().execute(uid, password, phone);
        }
    }

    /**
     * 申請本機認證碼的背景作業
     */
    class DoEnrollTask extends AsyncTask<String, Void, Message> {
        /**
         * Captured on the UI thread in onPreExecute and reused in onPostExecute to hide the dialog
         * and replace the fragment.
         */
        MainActivity mainActivity = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainActivity = (MainActivity) getActivity();
            mainActivity.CreatePdialogBar("執行中", false);
            mainActivity.ShowPdialogBar();
        }

        @Override
        protected Message doInBackground(String... params) {
            Message message = new Message();

            String uid = params[0];
            String password = params[1];
            String phone = params[2];

            try {
                Global.logger.debug(AndroidUtil.getMethodName() + "產生KEY IV");
                Cryptography cryptography = new Cryptography();
                // These are static fields, so every Cryptography user sees the keys derived from
                // the latest uid. They are assigned before the encrypt call below.
                Cryptography.AES_Key = Cryptography.getAESKey(uid);
                Cryptography.AES_IV = Cryptography.getAESIV(uid);
                Cryptography.DES_Key = Cryptography.get3DESKey(uid);
                Cryptography.DES_IV = Cryptography.get3DESIV(uid);
                Global.logger.debug(AndroidUtil.getMethodName() + "產生KEY 完成");
                String encPW = cryptography.ParametersEncrypt(password, false, null, null);
                // Logs only whether encryption returned null and masks the value itself.
                Global.logger.debug(AndroidUtil.getMethodName() + " encPW : " + (encPW == null ? null : "***"));

                //取得手機唯一碼
                String a_id = AndroidUtil.getAndroid_ID(getActivity());
                Global.logger.debug(AndroidUtil.getMethodName() + " a_id : " + a_id);

                //傳送資料及接收資料
                ResponsesData responsesData = Util.DoActivationSubmit(uid, password, phone, a_id);

                // what 0 means a response came back, whatever its code. Any exception in the
                // block, from the key setup, the Android id lookup or the submit call, becomes
                // what 9001 with the exception as obj.
                message.what = 0;
                message.obj = responsesData;
            } catch (Exception e) {
                message.what = 9001;
                message.obj = e;
            }
            return message;
        }

        @Override
        protected void onPostExecute(Message msg) {
            super.onPostExecute(msg);
            // The dialog is hidden first in every branch, so the alerts below are not covered by
            // it.
            mainActivity.HidePdialogBar();
            Global.logger.debug(AndroidUtil.getMethodName() + " msg.what : " + msg.what);

            try {
                if (msg.what == 0) {
                    //從網路取值後回來進行
                    ResponsesData responsesData = (ResponsesData) msg.obj;
                    // Response codes without a case end here without any message to the user.
                    switch (responsesData.responses_code) {
                        case 200:
                            AndroidAlertEvent.normalAlert(getActivity(), "不允許重複申請，請先註銷或等候審核結果");
                            break;
                        case 201:
                            Global.logger.debug(AndroidUtil.getMethodName()+" 申請資料送出成功");
                            UserDataUtil userDataUtil = new UserDataUtil(getActivity());
                            //組裝申請需要資料

                            try {
                                JSONObject responseJsonObject = new JSONObject(responsesData.responses_data);

                                // These values are read from the fields when the response arrives,
                                // not taken from the values that were submitted.
                                String str_usId = Enroll_uid_Edit.getText().toString();
                                String str_passwd = Enroll_pws_Edit.getText().toString();
                                String str_mobile = Enroll_phone_Edit.getText().toString();
                                String str_regCode = JSONUtil.getString(responseJsonObject, "code", "");

                                // Replaces Global.userJson with a new object, so it keeps only the
                                // three keys put below; the 205 branch reuses an existing object
                                // instead.
                                Global.userJson = new JSONObject();

                                Global.userJson.put("usId", str_usId);
                                Global.userJson.put("EnrollState", true);
                                Global.userJson.put("regCode", str_regCode);

                                Global.logger.debug(AndroidUtil.getMethodName()+" 紀錄申請資料");
                                userDataUtil.SaveConfig(Global.userJson);
                                Global.logger.debug(AndroidUtil.getMethodName()+" 紀錄申請資料完成");

                                // Passed to the alert below and ends the activity when it runs.
                                AndroidAlertEvent.CallbackClass closeAPP = new AndroidAlertEvent.CallbackClass() {
                                    @Override
                                    public void run() {
                                        Global.logger.debug(AndroidUtil.getMethodName()+" 關閉APP");
                                        getActivity().finish();
                                    }
                                };

                                AndroidAlertEvent.normalAlert(getActivity(), "已收到申請資料,請等候審核結果", closeAPP);
                                // The subscription is added straight after the alert is shown, not
                                // after the user closes it. The topic is built from the uid and
                                // the registration code.
                                MQTTService.addSubTopic(MQTTConfig.getApplyResultTOPIC(str_usId,str_regCode));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AndroidAlertEvent.normalAlert(getActivity(), "jsonEx:" + e.getMessage());
                            }

                            break;
                        case 202:
                            AndroidAlertEvent.normalAlert(getActivity(), "AD認證成功，但系統查無帳號(需請系統管理員於後台新增帳號)");
                            break;
                        case 205:
                            //直接將開通狀態移除關閉APP 請人員再次開啟APP
                            if (Global.userJson != null&&TokenUtil.CheckInternalTokenExist()) {
                                Global.DisableToken(getActivity(),false);
                                AndroidAlertEvent.CallbackClass closeAPP = new AndroidAlertEvent.CallbackClass() {
                                    @Override
                                    public void run() {
                                        AndroidUtil.FinishApp(getActivity());
                                    }
                                };
                                AndroidAlertEvent.normalAlert(getActivity(), "註銷的token已重新啟用\n確定後請重啟app", closeAPP);


                            } else {
                                // token 不存在 進行註冊
                                Global.logger.debug("恢復帳號中 沒有TOKEN 進入建立Token 設定PIN碼畫面");
                                // An existing userJson is kept, so keys from earlier runs stay
                                // alongside the three set below.
                                if(Global.userJson==null){
                                    Global.userJson=new JSONObject();
                                }
                                JSONObject responseDataJsonObject = new JSONObject();
                                try {
                                    String str_usId = Enroll_uid_Edit.getText().toString();
                                    responseDataJsonObject = new JSONObject(responsesData.responses_data);
                                    // Unlike the 201 branch, org.json's getString throws
                                    // JSONException when "code" is missing. Control then goes to
                                    // the catch, and nothing is saved or navigated.
                                    String str_regCode = responseDataJsonObject.getString("code");
                                    // The account id is added to the response object, which is
                                    // handed to the PIN fragment through its data field.
                                    responseDataJsonObject.put("ad_id",str_usId);


                                    Global.userJson.put("usId", str_usId);
                                    Global.userJson.put("EnrollState", true);
                                    Global.userJson.put("regCode", str_regCode);
                                    Global.userDataUtil.SaveConfig(Global.userJson);

                                    CreatteTOKPinFragment catteTOKPinFragment = new CreatteTOKPinFragment();
                                    catteTOKPinFragment.data = responseDataJsonObject;
                                    mainActivity.replaceFragment(catteTOKPinFragment, "EIPAPP002-2", false);
                                } catch (JSONException e) {
                                    AndroidAlertEvent.normalAlert(getActivity(), "jsonEx:" + e.getMessage());
                                }

                            }
                            break;
                        case 204:
                            AndroidAlertEvent.normalAlert(getActivity(), "帳號或密碼有誤");
                            break;
                        case 400:
                            AndroidAlertEvent.normalAlert(getActivity(), "本功能限在內網使用");
                            break;
                        case 412:
                            // A 412 response is shown by AppUtil, which gets the inline error
                            // TextView and the raw response data.
                            AppUtil.Code412Processes(errormag_text,responsesData.responses_data);
                            break;
                        case 503:
                            AndroidAlertEvent.normalAlert(getActivity(), "發生伺服器錯誤(DB)");
                            break;
                        case 500:
                            AndroidAlertEvent.normalAlert(getActivity(), "發生伺服器錯誤");
                            break;
                    }
                } else if (msg.what == 9000) {
                    ResponsesData responsesData = (ResponsesData) msg.obj;
                    switch (responsesData.responses_code) {
                        case 400:
                            AndroidAlertEvent.normalAlert(getActivity(), "本功能限在內網使用");
                            break;
                        case 204:
                            AndroidAlertEvent.normalAlert(getActivity(), "帳號或密碼有誤");
                            break;
                        case 404:
                            JSONObject responsesjson= JSONUtil.CreatJSONObject(responsesData.responses_data);
                            String errorMassage=JSONUtil.getString(responsesjson,"Message","");
                            AndroidAlertEvent.normalAlert(getActivity(), errorMassage);
                            break;
                        case 412:
                            AppUtil.Code412Processes(errormag_text,responsesData.responses_data);
                            break;
                    }
                } else if (msg.what == 9001) {
                    // The alert shows the exception's own message, which Java allows to be null.
                    AndroidAlertEvent.normalAlert(getActivity(), ((Exception) msg.obj).getMessage());
                }

            } catch (Exception e) {
                // Catches failures from any branch above, such as a failed cast of msg.obj or a
                // null response, and shows the class, message and full stack trace in an alert.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                AndroidAlertEvent.normalAlert(getActivity(), "發生錯誤 : "+e.getClass() + " | " + e.getMessage() +" | "+ sw.toString());
            }
        }
    }
}
