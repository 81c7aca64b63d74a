/*
 * Shows the time, method, data and result description of one TransRecord. setTransRecord keeps the
 * record in a field and in the fragment arguments under "record", so it can be recovered after the
 * system recreates the fragment. onCreateView binds the text views and the back button, and
 * onResume fills them in.
 */
package com.ralmevel.tm_eip_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralmevel.TransRecord;
import com.ralmevel.util.JavaDateUtil;

public class UseDatailFragment extends BaseFragment {

	ImageButton btn_back;
	
	TextView Authtime_tv;      //驗證時間
	TextView AuthFunction_tv; //驗證方式
	TextView AuthData_tv;     //驗證詳細情況
	TextView AuthResultDesc_tv;//驗證結果
	
	TransRecord transRecord =null ;
	
	
	/**
	 * Call this before the fragment is added, because setArguments fails once the fragment's state
	 * has been saved; without it, onResume finds no arguments after recreation.
	 */
	public void setTransRecord(TransRecord _transRecord){
		transRecord=_transRecord;
		Bundle args = new Bundle();
		args.putSerializable("record", _transRecord);//重建畫面時取回
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view =inflater.inflate(R.layout.fragment_use_datail, container,false);
		
		Authtime_tv   = view.findViewById(R.id.Authtime_tv);
		AuthFunction_tv =view.findViewById(R.id.AuthFunction_tv);
		AuthData_tv      =view.findViewById(R.id.AuthData_tv);
		AuthResultDesc_tv =view.findViewById(R.id.AuthResultDesc_tv);
		
		btn_back   = view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity activity= (MainActivity) getActivity();
				// Back only removes this fragment, unlike the QR screen, which also shows the
				// menu.
				activity.removeFragmentByTag(UseDatailFragment.this, null);
			}
		});
		
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The field is null after recreation, so the record is read back from arguments; if
		// neither was set, the dereferences below fail.
		if(transRecord==null) transRecord=(TransRecord) getArguments().getSerializable("record");
		
		// authtime is taken as epoch milliseconds and shown in the device time zone.
		String authtime = JavaDateUtil. long2DateStr(transRecord.authtime, "yyyy/MM/dd HH:mm:ss");
		Authtime_tv .setText(authtime);//驗證時間
		AuthFunction_tv.setText(transRecord.authFunction);
		AuthData_tv.setText(transRecord.AuthData);
		AuthResultDesc_tv.setText(transRecord.AuthResultDesc);
		
		
	}
	
	
}
