package com.ralmevel.tm_eip_app;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The fragments' base class: the view they inflate and the text that shows their errors.
 */
public class BaseFragment extends Fragment {
    protected View view;
    protected TextView errormag_text;
}
