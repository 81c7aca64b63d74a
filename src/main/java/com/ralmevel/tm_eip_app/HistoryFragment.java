/*
 * Lists the shared usage history, newest first, as date, function and success or failure. It
 * copies Global.transRecords under the list's lock and builds both the rows and the click handler
 * from that copy. A tapped position therefore maps to the record shown there even if new records
 * arrive. A tap opens UseDatailFragment for that record; the back button removes this fragment and
 * shows the menu again.
 */
package com.ralmevel.tm_eip_app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralmevel.Global;
import com.ralmevel.TransRecord;
import com.ralmevel.util.JavaDateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The usage history: the records Global.addTransRecord collected, newest first.
 */
public class HistoryFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_history, container, false);

        final List<TransRecord> records;
        // The same lock addTransRecord takes, so the copy never sees a half-done insert.
        synchronized (Global.transRecords) {
            records = new ArrayList<>(Global.transRecords);
        }
        List<String> rows = new ArrayList<>();
        for (TransRecord record : records) {
            // authtime is shown as a 24-hour timestamp; 成功 means success, 失敗 failure.
            rows.add(String.format("%s  %s  %s",
                    JavaDateUtil.long2DateStr(record.authtime, "yyyy/MM/dd HH:mm:ss"),
                    record.authFunction, record.authResult ? "成功" : "失敗"));
        }
        ListView list = view.findViewById(R.id.history_list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                UseDatailFragment detail = new UseDatailFragment();
                detail.setTransRecord(records.get(position));
                ((MainActivity) getActivity()).replaceFragment(detail, "EIPAPP006-1", true);
            }
        });

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.removeFragmentByTag(HistoryFragment.this, null);
                mainActivity.ShowMenu();
            }
        });
        return view;
    }
}
