/*
 * Supplies Base64-coded IVs for DES or AES, a SHA-1 MessageDigest, and fixed strings used as names
 * for stored PIN and session-token values.
 */
package com.ralmevel.android;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.IvParameterSpec;

public class SecureData {

    private static final int ALG_DES = 1;
    private static final int ALG_AES = 3;
    private static String iv8 = "AAAAAAAAAAA=";
    private static String iv16 = "AAAAAAAAAAAAAAAAAAAAAA==";


    public  IvParameterSpec getIv(int ALG_REFIG, String ivPrm){
        byte[] iv = null;
        String ivDes = iv8, ivAes = iv16;
        // A non-empty ivPrm replaces the default for the chosen algorithm. For an ALG_REFIG other
        // than ALG_DES or ALG_AES, iv stays null and iv.length throws a NullPointerException.
        if(!"".equals(ivPrm)){
            if(ALG_REFIG == ALG_DES){
                ivDes = ivPrm;
            }else if(ALG_REFIG == ALG_AES){
                ivAes = ivPrm;
            }
        }

        if(ALG_REFIG == ALG_DES){
             iv = Base64.decode(ivDes, Base64.DEFAULT);
        }else if(ALG_REFIG == ALG_AES){
             iv = Base64.decode(ivAes, Base64.DEFAULT);
        }

        // The cipher that uses this IV expects 8 decoded bytes for DES and 16 for AES.
        return new IvParameterSpec(iv, 0, iv.length);
    }

    public  MessageDigest getMDigset() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1");

    }

    static public String getEmp(){
        return "";
    }

    //暫定...可以放在這
    static public String getPpiinn(){
        // Returns a fixed key name, not a PIN value. getK_Ppiinn and getSessTK below work the same
        // way.
        return "PIN";
    }
    static public String getK_Ppiinn(){
        return "KEY_PIN";
    }

    //sessionToken key
    static public String getSessTK(){
        return "sessiontoken";
    }
}
