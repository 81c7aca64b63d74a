/*
 * Lets a signed-in user replace the six-digit PIN of the local token. onCreateView wires three PIN
 * fields and a button to DoChangeTok, which checks the input on the UI thread and then starts
 * DoChangeTokTask. The task checks the lock state and hashes the old PIN with SHA-256. It compares
 * that hash with both the stored pin and the token hash, then asks the server to change the PIN.
 * On success it updates the token, Global.userJson and the saved config. The result returns as a
 * Message whose what code picks the text shown in errormag_text.
 */
package com.ralmevel.tm_eip_app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralmevel.Global;
import com.ralmevel.MockData;
import com.ralmevel.ResponsesData;
import com.ralmevel.TransRecord;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.otp.OTPManager;
import com.ralmevel.util.AndroidAlertEvent;
import com.ralmevel.util.AndroidUtil;
import com.ralmevel.util.AppUtil;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.UserDataUtil;
import com.ralmevel.util.Util;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePinFragment extends BaseFragment  {

    EditText oldpin_editview;
    EditText newpin_editview;
    EditText renewpin_editview;
    Button StartChangePin_bth;
    ImageButton btn_back;

    public ChangePinFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // view and errormag_text are inherited fields set here; DoChangeTok and the result
        // handlers read both, so they are usable only after this method has run.
        view = inflater.inflate(R.layout.fragment_change_pin, container, false);

        oldpin_editview = view.findViewById(R.id.oldpin_editview);
        newpin_editview = view.findViewById(R.id.newpin_editview);
        renewpin_editview = view.findViewById(R.id.renewpin_editview);

        StartChangePin_bth = view.findViewById(R.id.StartChangePin_bth);
        StartChangePin_bth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               DoChangeTok();
            }
        });
        btn_back = view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               MainActivity mainActivity =(MainActivity) getActivity();
               // The cast requires the host activity to be MainActivity.
               mainActivity.removeFragmentByTag(ChangePinFragment.this,null);
            }
        });

        errormag_text = view.findViewById(R.id.errormag_text);
        errormag_text.setText("");

        AndroidUtil.editTextCommonEvents(oldpin_editview);
        AndroidUtil.editTextCommonEvents(newpin_editview);
        AndroidUtil.editTextCommonEvents(renewpin_editview);
        // Chains the fields in entry order: old PIN, new PIN, confirmation, then the change
        // button.
        AndroidUtil.editorTextEnterEvent(oldpin_editview, newpin_editview);
        AndroidUtil.editorTextEnterEvent(newpin_editview, renewpin_editview);
        AndroidUtil.editorTextEnterEvent(renewpin_editview, StartChangePin_bth);

        return view;
    }

    void DoChangeTok() {
        errormag_text.setText("");
        // Hides the soft keyboard using the fragment root's window token before any validation
        // message is set.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        String nowpin;
        String newpin;
        String renewpin;
        String msg = "";

        nowpin = oldpin_editview.getText().toString();
        newpin = newpin_editview.getText().toString();
        renewpin = renewpin_editview.getText().toString();

        // The checks do not return early, so a later failure overwrites an earlier message. With
        // old PIN "1", new PIN "" and confirmation "", the empty-field message is set first. The
        // format check then replaces it, and the equality check passes, so the format message is
        // shown.
        if(nowpin.length()==0 || newpin.length() ==0 || renewpin.length() == 0)
            msg="不可有欄位空白";
        if(!newpin.matches("[0-9]{6}"))
            msg="PIN碼限制為6位數字";
        if (!newpin.equals(renewpin))
            msg = "您二次輸入的新PIN不一致!";

        // Any non-empty msg stops here, before the task starts, so invalid input never touches the
        // lock counter or the server.
        if (msg.length() > 0) {

            Global.logger.debug(AndroidUtil.getMethodName() + " msg : " + msg);

            errormag_text.setText(msg);
            return;
        }

        // The raw PINs are passed as-is; hashing happens in the background task.
        new DoChangeTokTask().execute(nowpin,newpin,renewpin);

    }

    /**
     * Maps the status code in a ResponsesData to a message. Codes other than 404, 204, 400 and 412
     * leave errormag_text blank, as DoChangeTok cleared it. For 412 the response body goes to
     * AppUtil.Code412Processes.
     */
    void HandleTokenOCRAResponseError(Message message) {
        ResponsesData responsesData = (ResponsesData) message.obj;
        switch (responsesData.responses_code) {
            case 404:
                errormag_text.setText("查無此帳號資料(非本系統用戶或撤銷或刪除)");
                break;

            case 204:
                errormag_text.setText("OTP驗證失敗");
                break;

            case 400:
                errormag_text.setText("輸入的帳號找不到TOKEN ID");
                break;

            case 412:
                AppUtil.Code412Processes(errormag_text, responsesData.responses_data);
                break;
        }

    }

    /**
     * Same mapping as the OCRA handler except that 204 means the old PIN was rejected. It is
     * chosen when arg1 is 2, which doInBackground sets for every non-200 change reply.
     */
    void HandleChangePinError(Message message) {
        ResponsesData responsesData = (ResponsesData) message.obj;
        switch (responsesData.responses_code) {
            case 404:
                errormag_text.setText("查無此帳號資料(非本系統用戶或撤銷或刪除)");
                break;

            case 204:
                errormag_text.setText("舊PIN碼有誤");
                break;

            case 400:
                errormag_text.setText("輸入的帳號找不到TOKEN ID");
                break;

            case 412:
                AppUtil.Code412Processes(errormag_text, responsesData.responses_data);
                break;
        }

    }

    /**
     * onPreExecute captures the activity and shows a progress dialog that onPostExecute hides,
     * whatever the outcome.
     */
    class DoChangeTokTask extends AsyncTask<String, Void, Message> {
        MainActivity mainActivity = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainActivity = (MainActivity) getActivity();
            mainActivity.CreatePdialogBar("執行中",false);
            mainActivity.ShowPdialogBar();
        }

        @Override
        protected Message doInBackground(String... param) {
            // The result codes are 0 for success and 2005 for a wrong PIN. 2009 means locked or
            // suspended, and these two carry a String in obj. 9000 is a server rejection with a
            // ResponsesData and arg1 2. 9001 is an exception carried in obj.
            Message message = new Message();
            String oldpw = param[0];
            String newpw = param[1];
            String renewpw = param[2];

            try {
                Cryptography cryptography = new Cryptography();

                String usId = Global.userJson.getString("usId");
                String tokSN = Global.userJson.getString("tokSN");

                // A result of 1 reports the locked message and 2 the suspended one. This runs
                // before hashing, so a locked token does not record another PIN failure.
                int isILock = AppUtil.isLocked(usId,tokSN);
                if(isILock==1) {
                    message.what = 2009;
                    message.obj = "PIN碼已鎖定";
                    return message;
                } else if(isILock==2) {
                    message.what = 2009;
                    message.obj = "PIN碼已暫禁";
                    return message;
                }

                // The empty second argument gives the same hashed form the success path stores as
                // "pin", so the two can be compared directly.
                oldpw = cryptography.sha256(oldpw,"");

                if(!oldpw.equals(Global.userJson.getString("pin"))) {
                    message.what = 2005;
                    message.obj = "PIN碼錯誤";
                    // The failure is recorded first, and the lock state is read again. That way
                    // the attempt that triggers a lock reports 2009 rather than 2005.
                    Util.DoPINError(usId,tokSN);
                    isILock = AppUtil.isLocked(usId,tokSN);
                    if(isILock==1) {
                        message.what = 2009;
                        message.obj = "PIN碼已鎖定";
                    } else if(isILock==2) {
                        message.what = 2009;
                        message.obj = "PIN碼已暫禁";
                    }
                    return message;

                }
                // 以舊PIN碼計算TOKEN HASH比較是否相同，相同便進行換PIN作業
                String token_id_login = OTPManager.GetToken(oldpw).split("\\|")[0];
                // Only the first '|'-separated field of GetToken's result is compared with the
                // stored hash. Both the stored pin and the token must agree with the old PIN.
                if(!token_id_login.equals(Global.userJson.getString("hash"))) {
                    message.what = 2005;
                    message.obj = "PIN碼錯誤";
                    Util.DoPINError(usId,tokSN);
                    isILock = AppUtil.isLocked(usId,tokSN);
                    if(isILock==1) {
                        message.what = 2009;
                        message.obj = "PIN碼已鎖定";
                    } else if(isILock==2) {
                        message.what = 2009;
                        message.obj = "PIN碼已暫禁";
                    }
                    return message;
                }

                // Both hashed values go to the server and, on success, to OTPManager.ChangePIN.
                newpw = cryptography.sha256(newpw,"");
                ResponsesData responsesData = Util.DoTokenChangePIN(usId, tokSN, oldpw, newpw);

                // When MockData.DoTokenChangePIN is set, its "Code" (default 200) and "d" fields
                // replace the server's reply.
                if(MockData.DoTokenChangePIN!=null) {
                    JSONObject responsesDataJ = JSONUtil.CreatJSONObject(MockData.DoTokenChangePIN);

                    responsesData.responses_code = JSONUtil.getInt(responsesDataJ,"Code",200);
                    responsesData.responses_data = JSONUtil.getString(responsesDataJ,"d",null);
                }

                // The token is changed first, then userJson's pin and encPIN, and the config is
                // saved last. If ChangePIN throws, userJson keeps the old pin and the result is
                // 9001.
                if (responsesData.responses_code == 200) {
                    Global.logger.debug("開始 ChangePIN");
                    OTPManager.ChangePIN(oldpw, newpw);
                    Global.logger.debug("結束 ChangePIN");
                    Global.logger.debug("更新 data");
                    Global.userJson.put("pin",newpw);
                    String bioType = JSONUtil.getString(Global.userJson, "BioType", "NONE");
                    // Only the FID and TID biometric types refresh encPIN, using the static
                    // AES_Key and AES_IV. Other types leave any existing encPIN as it is.
                    if(bioType.equals("FID") || bioType.equals("TID")) {
                        String encPwd = cryptography.getAESEncodeValue(newpw, true, Cryptography.AES_Key, Cryptography.AES_IV);
                        Global.userJson.put("encPIN",encPwd);
                    }

                    Global.logger.debug("儲存 data");
                    UserDataUtil userDataUtil = new UserDataUtil(getActivity());
                    userDataUtil.SaveConfig(Global.userJson);
                    Global.logger.debug("完成 ChangePIN");

                    message.what = 0;
                } else {
                    // arg1 2 routes the reply to HandleChangePinError in onPostExecute.
                    message.what = 9000;
                    message.arg1 = 2;
                    message.obj = responsesData;
                }

            } catch (JSONException e) {
                // JSONException and every other exception both become 9001, carrying the
                // exception, whose message onPostExecute displays.
                e.printStackTrace();
                message.what = 9001;
                message.obj = e;
            } catch (Exception ex) {
                ex.printStackTrace();
                message.what = 9001;
                message.obj = ex;
            }

            return message;
        }

        @Override
        protected void onPostExecute(Message message) {
            super.onPostExecute(message);

            mainActivity.HidePdialogBar();

            TransRecord transRecord = new TransRecord();
            // authtime is epoch milliseconds; the UTC zone does not change getTimeInMillis.
            transRecord.authtime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            // Every run of the task adds one TransRecord, successful or not; validation failures
            // in DoChangeTok add none.
            if(message.what==0) {
                transRecord.authResult = true;
                transRecord.authFunction="PIN";
                transRecord.AuthData="個人設定/變更PIN碼";
                transRecord.AuthResultDesc="設定成功";
                Global.addTransRecord(transRecord);

                errormag_text.setText("變更PIN成功");
                // Closing the alert returns the user to the main screen through backToMain.
                AndroidAlertEvent.normalAlert(getActivity(), "變更PIN成功", "關閉",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {

                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.backToMain();                   }
                });
            }

            else {
                transRecord.authResult = false;
                transRecord.authFunction="PIN";
                transRecord.AuthData="個人設定/變更PIN碼";
                transRecord.AuthResultDesc="設定失敗";
                Global.addTransRecord(transRecord);

                // 2005 and 2009 carry a String in obj, unlike 9000, which carries a ResponsesData.
                if(message.what==2005 || message.what==2009) {
                    String msg = (String) message.obj;
                    errormag_text.setText(msg);
                } else if(message.what==9000) {
                    if (message.arg1 == 1)
                        HandleTokenOCRAResponseError(message);
                    else if (message.arg1 == 2)
                        HandleChangePinError(message);
                } else if(message.what==9001) {
                    // Shows the exception's message, which may be null for some exceptions.
                    errormag_text.setText(((Exception) message.obj).getMessage());
                }
            }

        }

    }

}
