/*
 * Static helpers that each build an AlertDialog with a single positive button and show it
 * immediately, so the context must be one that can display a dialog, normally an Activity. Most
 * buttons only dismiss the dialog. The normalAlert overloads funnel into the five-argument form,
 * the CallbackClass variant runs caller code on close, and toFragmentAlert navigates when the
 * dialog is closed.
 */
package com.ralmevel.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ralmevel.tm_eip_app.MainActivity;
import com.ralmevel.tm_eip_app.SplashActivity;

public class AndroidAlertEvent {
	/**
	 * The empty listener still dismisses the dialog, since AlertDialog buttons dismiss by default.
	 */
	public static void NetErrorEvent(Context context ){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("網路錯誤").setMessage("請檢察網路或重試一次");
		dialog.setPositiveButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});  
		dialog.create().show();
	}
	
	public static void NoSelectEvent(Context context ){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("錯誤").setMessage("請選擇公司");
		dialog.setPositiveButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});  
		dialog.create().show();
	}
	
	/**
	 * Like the one-argument form but appends errorObj in parentheses; for example, "timeout" gives
	 * a message ending in "(timeout)", and null prints as "(null)".
	 */
	public static void NetErrorEvent(Context context ,String errorObj){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("網路錯誤").setMessage("請檢察網路或重試一次("+errorObj+")");
		dialog.setPositiveButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});  
		dialog.create().show();
	}
	
	public static void loginAlertEvent(Context context ,String errorObj){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("登入").setMessage("請先登入");
		dialog.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});  
		dialog.create().show();
	}
	
	/**
	 * errorObj becomes the message, with a fixed close label and a no-op listener.
	 */
	public static void normalAlert(Context context ,String errorObj){
		normalAlert(context,errorObj, "關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
	
	/**
	 * Passes an empty title, so no visible title text is shown.
	 */
	public static void normalAlert(Context context ,String message,String closetitle,DialogInterface.OnClickListener onClickListener){
		normalAlert(context, "", message, closetitle, onClickListener );
	}
	
	public static void normalAlert(Context context ,String title,String message,String closetitle,DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title).setMessage(message);
		dialog.setPositiveButton(closetitle, onClickListener);  
		dialog.create().show();
	}
	
	/**
	 * Single-method callback used to run caller code when a dialog's close button is pressed.
	 */
	public static  interface CallbackClass {  
			public void run ();    
	}  
	
	public static void normalAlert(final Context context,String message , final CallbackClass sClass){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("").setMessage(message);
		dialog.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null sClass is only noticed here, when the button is pressed, not when the
				// dialog is built.
				sClass.run();
			}
		});  
		dialog.create().show();
	}
	
	/**
	 * Behaviour depends on the activity's type: from SplashActivity it opens MainActivity with
	 * action "EIPAPP001" and finishes the splash, ignoring the fragment arguments; from
	 * MainActivity it replaces the current fragment; for any other activity the button only
	 * dismisses.
	 */
	public static void toFragmentAlert(final Context context,final Activity activity,String message ,final
			 Fragment fragment,final String tag,final boolean addtobackstack){
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("").setMessage(message);
		dialog.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(activity instanceof SplashActivity ){
					Intent intent =new Intent(activity,MainActivity.class);
					Bundle bundle1 = new Bundle();
					bundle1.putString("action","EIPAPP001");
					intent.putExtras(bundle1);
					activity.startActivity(intent);
					activity.finish();
				}else if(activity instanceof MainActivity ){
					((MainActivity) context).replaceFragment(fragment, tag, addtobackstack);
				}
			}
		});  
		dialog.create().show();
	}
}
