/*
 * Small helpers for activities and input fields: font scale, closing the app, the device's
 * ANDROID_ID, the caller's method name, and keyboard behaviour for EditText.
 */
package com.ralmevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AndroidUtil {

    // Keeps the font scale at 1 whatever the system setting.
    public static void adjustDisplayScale(Activity activity) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        // Changed only when it differs, e.g. a system scale of 1.3 is forced back to 1.
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    public static void FinishApp(Activity activity) {
        // A null activity is ignored.
        if (activity != null) {
            activity.finishAffinity();
        }
    }

    public static String getAndroid_ID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The name of the method that called this one.
    public static String getMethodName() {
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

    public static void editTextCommonEvents(final EditText editText) {
        // Setting this replaces any focus listener the field had; losing focus hides the soft
        // keyboard.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    // The keyboard's Enter or action key moves on: focus to the next field, or a click on the next button.
    public static void editorTextEnterEvent(EditText editText, final View next) {
        // Every editor action is consumed and moves on, whatever actionId it carries; next must
        // not be null.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (next instanceof EditText) {
                next.requestFocus();
            } else {
                next.performClick();
            }
            return true;
        });
    }
}
