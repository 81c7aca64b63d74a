/*
 * Home screen: shows the user's usId, token serial and the app version, plus the environment name
 * from Global. On resume it restores the nav bar and container height through
 * MainActivity.ShowMenu unless EIP mode is on, then always clears EIP mode.
 */
package com.ralmevel.tm_eip_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmevel.Global;
import com.ralmevel.util.JSONUtil;

public class MainFragment extends BaseFragment {
    private TextView versionText;
    private TextView envText;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);

        String usId = JSONUtil.getString(Global.userJson,"usId","");
        String tokSn = JSONUtil.getString(Global.userJson,"tokSN","");

        versionText = view.findViewById(R.id.versionText);
        versionText.setText(String.format("%s (%s) Ver: %s", usId, tokSn, "1.3.4"));

        envText = view.findViewById(R.id.envText);
        envText.setText(Global.envName);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Global.isEipMode) {
            ((MainActivity) getActivity()).ShowMenu();
        }
        Global.isEipMode = false;
    }
}
