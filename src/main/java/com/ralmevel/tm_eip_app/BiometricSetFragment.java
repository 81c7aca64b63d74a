/*
 * Shows a switch that starts on when the saved BioType is FID or TID, and turns each user toggle
 * into a SetBiometric call. Turning it on first checks the device's biometric status, then stores
 * BioType TID and the AES-encrypted Global.shaData as encPIN. Turning it off stores NONE and drops
 * encPIN. Both branches save the config through Global.userDataUtil and report the result in the
 * error text.
 */
package com.ralmevel.tm_eip_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.biometric.BiometricManager;

import com.ralmevel.Biometric.AndroidBioUtil;
import com.ralmevel.Global;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.util.JSONUtil;

import org.json.JSONException;

/**
 * Turns biometric sign-in on or off (BioType, encPIN).
 */
public class BiometricSetFragment extends BaseFragment {
    Switch bio_switch;
    /**
     * Kept in a field so it can be re-attached after the switch is reset in code.
     */
    final CompoundButton.OnCheckedChangeListener onSwitch = (button, checked) -> SetBiometric(checked);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_biometric_set, container, false);
        errormag_text = view.findViewById(R.id.errormag_text);
        errormag_text.setText("");

        String bioType = JSONUtil.getString(Global.userJson, "BioType", "NONE");
        bio_switch = view.findViewById(R.id.bio_switch);
        // Set before the listener is attached, so showing the saved state does not call
        // SetBiometric.
        bio_switch.setChecked(bioType.equals("FID") || bioType.equals("TID"));
        bio_switch.setOnCheckedChangeListener(onSwitch);

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).removeFragmentByTag(BiometricSetFragment.this, null);
            }
        });
        return view;
    }

    void SetBiometric(boolean on) {
        try {
            if (on) {
                int status = new AndroidBioUtil(getActivity()).checkBioStatus();
                // No enrolled biometrics and an unsupported device get different messages; either
                // way nothing is saved.
                if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                    errormag_text.setText(status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                            ? "尚未設定指紋或臉部辨識" : "您的行動裝置不支援指紋或臉部辨識功能");
                    // The listener is detached while the switch is turned back off. Otherwise the
                    // reset would call SetBiometric(false) and save BioType NONE over the current
                    // setting.
                    bio_switch.setOnCheckedChangeListener(null);
                    bio_switch.setChecked(false);
                    bio_switch.setOnCheckedChangeListener(onSwitch);
                    return;
                }
                // Uses the AES key and IV that SplashActivity derives from usId.
                String encPIN = new Cryptography().getAESEncodeValue(Global.shaData, true, Cryptography.AES_Key, Cryptography.AES_IV);
                Global.userJson.put("BioType", "TID");
                Global.userJson.put("encPIN", encPIN);
                errormag_text.setText("已啟用生物辨識登入");
            } else {
                Global.userJson.put("BioType", "NONE");
                Global.userJson.remove("encPIN");
                errormag_text.setText("已停用生物辨識登入");
            }
            // A JSONException from put skips this save, leaving the stored config untouched.
            Global.userDataUtil.SaveConfig(Global.userJson);
        } catch (JSONException e) {
            Global.logger.error("SetBiometric", e);
        }
    }
}
