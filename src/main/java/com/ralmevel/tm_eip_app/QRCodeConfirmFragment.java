/*
 * Shows transaction content passed in the fragment arguments as HTML, with a PIN field and an OK
 * button. onCreateView reads the "doCrossGenTOP" flag and the "TransData" text from the arguments,
 * turns "(BR)" markers into HTML line breaks and renders the result as scrollable text.
 * updateTexts is called on creation, on resume and on configuration change, but its body is empty.
 * The OK handler only hides the keyboard.
 */
package com.ralmevel.tm_eip_app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmevel.Global;
import com.ralmevel.util.AndroidUtil;

public class QRCodeConfirmFragment extends BaseFragment {

    View view;

    TextView tv_content = null;
    TextView tv_pin_trans = null;
    EditText edtxt_pin = null;
    Button btn_ok = null;

    private ProgressDialog pdialog = null;
    private String originalContent = null;
    private boolean doCrossGenOTP = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_qrcode_confirm, container, false);
        Global.logger.debug(AndroidUtil.getMethodName() + " QRCodeConfirmFragment.onCreateView");

        try {
            //get UI resource
            tv_content = view.findViewById(R.id.tv_content);
            tv_pin_trans = view.findViewById(R.id.tv_pin_trans);
            edtxt_pin = view.findViewById(R.id.edtxt_pin);
            btn_ok = view.findViewById(R.id.btn_ok);

            //OK
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickOK(v);
                }
            });

            //get passed parameter
            Bundle bundle = getArguments();

            if (bundle != null) {
                // The sender must use this exact key; Bundle.getBoolean returns false when the key
                // is absent.
                doCrossGenOTP = bundle.getBoolean("doCrossGenTOP");
                originalContent = bundle.getString("TransData");

                //null protect, and parse the (BR) to <BR>
                if (originalContent != null && !originalContent.isEmpty()) {
                    // For example, "Amount(BR)100" becomes "Amount<BR>100", which Html.fromHtml
                    // shows on two lines.
                    String parseStr = originalContent.replace("(BR)", "<BR>");
                    tv_content.setText(Html.fromHtml(parseStr));
                    // Lets long content scroll inside the TextView itself.
                    tv_content.setMovementMethod(new ScrollingMovementMethod());
                }
            }

            updateTexts();
        } catch (Exception ex) {
            Global.logger.debug(AndroidUtil.getMethodName(), ex);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTexts();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calls updateTexts before the superclass handler, which differs from onResume's order.
        updateTexts();
        super.onConfigurationChanged(newConfig);
    }

    public void onClickOK(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    private void updateTexts() {

    }


    /**
     * Wraps its result in a Message like DoEnrollTask does. Because onPostExecute dismisses
     * pdialog, pdialog must be assigned before the task completes.
     */
    private class DoActionTask extends AsyncTask<String, Void, Message> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Message doInBackground(String... params) {
            Message message = new Message();

            return message;
        }

        @Override
        protected void onPostExecute(Message message) {
            pdialog.dismiss();
        }
    }
}
