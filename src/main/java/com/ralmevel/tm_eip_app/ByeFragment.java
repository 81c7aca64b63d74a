/*
 * Shows a final message and a button that closes the app. The message is param2 when given. An
 * empty one is replaced by a text chosen from the code in param1, the same EIPAPP007 to
 * EIPAPP009-1 codes SplashActivity produces, and any other code leaves the text blank.
 */
package com.ralmevel.tm_eip_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmevel.util.AndroidUtil;

/**
 * The notice that ends the app: the account is revoked or suspended, or the PIN is locked or suspended.
 */
public class ByeFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The only place the arguments onCreateView reads are set; a fragment made with the bare
     * constructor has none.
     */
    public static ByeFragment newInstance(String param1, String param2) {
        ByeFragment fragment = new ByeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bye, container, false);
        // A missing or null argument falls back to an empty string.
        String code = getArguments().getString(ARG_PARAM1, "");
        String message = getArguments().getString(ARG_PARAM2, "");
        if (message.length() == 0) {
            switch (code) {
                case "EIPAPP007": message = "您的帳號已被撤銷，請洽系統管理員"; break;
                case "EIPAPP008": message = "您的帳號已被暫停使用，請洽系統管理員"; break;
                case "EIPAPP009": message = "PIN碼已鎖定"; break;
                case "EIPAPP009-1": message = "PIN碼已暫禁"; break;
            }
        }
        ((TextView) view.findViewById(R.id.bye_text)).setText(message);
        Button button = view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and those below it in the task, so no screen
                // is left to return to.
                AndroidUtil.FinishApp(getActivity());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // The menu is hidden each time the notice returns to the foreground.
        super.onResume();
        ((MainActivity) getActivity()).HideMenu();
    }
}
