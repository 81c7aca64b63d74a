/*
 * Wraps AndroidX biometric authentication. The constructor binds a main-thread executor and a
 * BiometricManager to the context. setEvent builds the BiometricPrompt, which forwards its three
 * callbacks to a CallbackClass, and setBioInfo builds the dialog's PromptInfo. Both must run
 * before authenticate, which reads the prompt and info they store. Any exception from authenticate
 * is printed and swallowed, including the NullPointerException thrown when setEvent was never
 * called.
 */
package com.ralmevel.Biometric;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class AndroidBioUtil {

    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private BiometricManager biometricManager;
    public AndroidBioUtil(Context _context) {
        // The main executor makes the CallbackClass methods run on the UI thread, so they can
        // touch views directly.
        this.executor = ContextCompat.getMainExecutor(_context);
        this.biometricManager = BiometricManager.from(_context);
    }


    /**
     * Returns the raw status code from BiometricManager.canAuthenticate(), for example
     * BIOMETRIC_SUCCESS when usable enrolled hardware exists. Callers compare the result against
     * the BiometricManager constants.
     */
    public int checkBioStatus(){
        // 用androidx版本
        return biometricManager.canAuthenticate();
    }

    public void setEvent(FragmentActivity _fragmentActivity, CallbackClass callbackClass){
        // 此 Library 只有 AndroidX FragmentActivity 或子類別
        biometricPrompt = new BiometricPrompt(_fragmentActivity, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // The library reports cancellation, the negative button and unrecoverable errors
                // here. fail() below is only for a single unrecognised attempt, during which the
                // prompt stays open.
                callbackClass.error();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                callbackClass.success();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                callbackClass.fail();
            }
        });

    }

    public void setBioInfo(FragmentActivity _fragmentActivity, boolean onApp){
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder().setTitle("認證").setSubtitle("使用生物辨識認證");

        // When onApp is true, the device PIN, pattern or password may stand in for biometrics. The
        // builder then must not also get a negative button, so the two setters are mutually
        // exclusive.
        if(onApp){
            builder.setDeviceCredentialAllowed(true);
        }else{
            builder.setNegativeButtonText("使用PIN碼");
        }

        promptInfo = builder.build();
    }
    public interface CallbackClass{
        void error();
        void success();
        void fail();
    }



    public void authenticate(){
        try {
            biometricPrompt.authenticate(promptInfo);
        }catch (Exception e){
        e.printStackTrace();
        }
    }


}
