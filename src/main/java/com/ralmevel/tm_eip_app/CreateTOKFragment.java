/*
 * Handles the first step of creating a token: it takes an account id and password, checks their
 * format and authenticates against the server in the background. DoCreatTokTask first derives
 * Cryptography's static AES and 3DES keys and IVs from the account id. It then encrypts the
 * password and calls Util.DoAuthenticate. On success it opens CreatteTOKPinFragment with a JSON
 * holding the id and the plain password. On failure it shows an alert chosen by the server status
 * code.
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
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.Util;

import org.json.JSONObject;

public class CreateTOKFragment extends BaseFragment  {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    View view;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public CreateTOKFragment() {
        // Required empty public constructor
    }
    EditText edtxt_uid;
    EditText edtxt_pws;
    Button button;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CreateTOKFragment.
     */
    public static CreateTOKFragment newInstance(String param1, String param2) {
        // The arguments are stored in a Bundle so they survive fragment recreation; onCreate reads
        // them back.
        CreateTOKFragment fragment = new CreateTOKFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_create_tok, container, false);

        edtxt_uid = view.findViewById(R.id.edtxt_uid);
        edtxt_pws = view.findViewById(R.id.edtxt_pws);

        button = view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NextEvent();
            }
        });

        // Pre-fills both fields from MockData when t_usId is non-empty.
        if(MockData.t_usId!=null && MockData.t_usId.length()>0) {
            edtxt_uid.setText(MockData.t_usId);
            edtxt_pws.setText(MockData.t_passwd);
        }

        AndroidUtil.editTextCommonEvents(edtxt_uid);
        AndroidUtil.editTextCommonEvents(edtxt_pws);
        AndroidUtil.editorTextEnterEvent(edtxt_uid, edtxt_pws);
        AndroidUtil.editorTextEnterEvent(edtxt_pws, button);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity menu each time this screen resumes, not only on first display.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.HideMenu();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }




    private void NextEvent() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

       
        String usid;
        String passwd;
        usid = edtxt_uid.getText().toString();
        passwd = edtxt_pws.getText().toString();

        // The checks run in order and each returns, so only the first failure is alerted.
        if(usid.length()==0 || passwd.length() ==0)
        {
            Global.logger.debug(AndroidUtil.getMethodName()+" 請輸入帳號或密碼");
            AndroidAlertEvent.normalAlert(getActivity(),"請輸入帳號或密碼");
            return;
        }

        // "ab12" passes; "a" fails as too short, and "user_1" fails because of the underscore.
        if(!usid.matches("[a-zA-Z0-9]{2,16}")) {
            AndroidAlertEvent.normalAlert(getActivity(),"帳號長度限制為2~16位英數字");
            Global.logger.debug(AndroidUtil.getMethodName()+" 帳號長度限制為2~16位英數字");
            return;
        }
        // Accepts 6 to 36 characters in the range 0x20 to 0x7F, so Chinese characters fail. For
        // example, "pass word" passes, because a space is 0x20.
        if(!passwd.matches("[\\x20-\\x7F]{6,36}")) {
            Global.logger.debug(AndroidUtil.getMethodName()+" 密碼長度限制為6~36位非中文字元 ");
            AndroidAlertEvent.normalAlert(getActivity(),"密碼長度限制為6~36位非中文字元");
            return;
        }
        new DoCreatTokTask().execute(usid,passwd);
    }

    class DoCreatTokTask extends AsyncTask<String, Void, Message> {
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
            // Stack frame 1 is the caller of doInBackground, so the log names that caller's file.
            Global.logger.debug(new Throwable().getStackTrace()[1].getFileName() + "CreateTOKFragment DoCreatTokTask doInBackground ");
            Message message = new Message();
            String usid;
            String pwd;

            usid = param[0];
            pwd = param[1];

            try {
                Cryptography cryptography = new Cryptography();
                // These are static fields, so they stay in effect for later Cryptography users.
                // They must be set before ParametersEncrypt runs.
                Cryptography.AES_Key = Cryptography.getAESKey(usid);
                Global.logger.debug("CreateTOKFragment getAESKey");
                Cryptography.AES_IV = Cryptography.getAESIV(usid);
                Global.logger.debug("CreateTOKFragment getAESIV");
                Cryptography.DES_Key = Cryptography.get3DESKey(usid);
                Global.logger.debug("CreateTOKFragment get3DESKey");
                Cryptography.DES_IV = Cryptography.get3DESIV(usid);
                Global.logger.debug("CreateTOKFragment get3DESIV");

                // The password goes to DoAuthenticate only in this encrypted form.
                String pw_Enc =cryptography.ParametersEncrypt(pwd, false, null,null);
                Global.logger.debug("ParametersEncrypt pw_Enc");

                ResponsesData responsesData =  Util.DoAuthenticate(usid,pw_Enc);

                if (responsesData.responses_code == 200) {
                    message.what = 0;
                    // On success the id is stored under "ad_id" and the unencrypted password under
                    // "pws" for the PIN-setting screen.
                    JSONObject j = JSONUtil.CreatJSONObject(null);
                    JSONUtil.setString(j,"ad_id",usid);
                    JSONUtil.setString(j, "pws", pwd);
                    message.obj = j;
                } else {
                    message.what = 9000;
                    message.obj = responsesData;
                }

            } catch (Exception e) {
                // Any exception, including one from key derivation or the network call, becomes
                // 9001.
                message.what = 9001;
                message.obj = e;
            }

            return message;
        }

        @Override
        protected void onPostExecute(Message message) {
            super.onPostExecute(message);

            mainActivity.HidePdialogBar();

            if(message.what==0) {
                Global.logger.debug("進入建立Token 設定PIN碼畫面");

                JSONObject loginJson = (JSONObject)message.obj;
                // The login JSON is handed over by setting the new fragment's data field directly
                // rather than through arguments.
                CreatteTOKPinFragment myFragment = new CreatteTOKPinFragment();
                myFragment.data= loginJson;
                mainActivity.replaceFragment(myFragment, "EIPAPP002-2",false);
            }
            else  if(message.what==9000) {
                Global.logger.debug("CreateTOKFragment AUTHENTICATE_FAIL");
                ResponsesData responsesData = (ResponsesData) message.obj;
                Global.logger.debug("CreateTOKFragment responsesData:" + responsesData.responses_code);

                // Codes other than 204, 400 and 412 show no alert; the progress dialog is already
                // hidden.
                switch (responsesData.responses_code) {
                    case 204:
                        AndroidAlertEvent.normalAlert(getActivity(),"您輸入的帳號密碼有誤!");
                        return;

                    case 400:
                        AndroidAlertEvent.normalAlert(getActivity(),"本功能限在內網使用");
                        return;

                    case 412:
                        // The 412 body is parsed as JSON and its "reason" shown; a missing reason
                        // gives an empty alert.
                        JSONObject preconditionJ = JSONUtil.CreatJSONObject(responsesData.responses_data);
                        String reason = JSONUtil.getString(preconditionJ,"reason","");
                        AndroidAlertEvent.normalAlert(getActivity(),reason);

                        return;
                }
            }
            else if(message.what==9001) {
                // Shows the exception's message, which may be null for some exceptions.
                AndroidAlertEvent.normalAlert(getActivity(), ((Exception) message.obj).getMessage());
            }

        }
    }
}
