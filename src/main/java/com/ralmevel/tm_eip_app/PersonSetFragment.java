/*
 * Settings screen whose three image buttons route to other fragments through MainActivity. Change
 * PIN opens ChangePinFragment under tag "EIPAPP004-1", and biometric setup opens
 * BiometricSetFragment under "EIPAPP004-2"; both pass true as replaceFragment's third argument.
 * The back button removes this fragment, passing VerifyFragment's class name to
 * removeFragmentByTag, and then shows the main menu again. Each handler casts getActivity() to
 * MainActivity, so the fragment must be hosted by that activity.
 */
package com.ralmevel.tm_eip_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class PersonSetFragment extends BaseFragment {
    ImageButton ChangePin_btn;
    ImageButton Biometric_Set_btn;
    ImageButton btn_back;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_person_set, container, false);


        ChangePin_btn = view.findViewById(R.id.ChangePin_btn);
        ChangePin_btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                ChangePin();
            }
        });

        Biometric_Set_btn = view.findViewById(R.id.Biometric_Set_btn);
        Biometric_Set_btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SetBiometric();
            }
        });

        btn_back = view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.removeFragmentByTag(PersonSetFragment.this, VerifyFragment.class.getName());
                mainActivity.ShowMenu();
            }
        });

        return view;
    }

    /**
     * Each click builds a new ChangePinFragment; no instance is kept between opens.
     */
    void ChangePin(){

        ChangePinFragment changePinFragment = new ChangePinFragment();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.replaceFragment(changePinFragment, "EIPAPP004-1", true);
    }

    /**
     * Like ChangePin, each click builds a new BiometricSetFragment and pushes it under its own
     * tag.
     */
    void SetBiometric(){
        BiometricSetFragment biometricSetFragment = new BiometricSetFragment();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.replaceFragment(biometricSetFragment, "EIPAPP004-2", true);
    }
}
