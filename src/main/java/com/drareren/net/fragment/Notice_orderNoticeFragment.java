/*
 * Collects pushed messages into an in-memory list shown by a ListView. A receiver, registered for
 * the notice action for the fragment's lifetime, appends each message whose intent carries the
 * extra named by extraKey. Subclasses override that name to keep a different kind of push.
 */
package com.drareren.net.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.drareren.net.R;
import com.drareren.net.base.Constant;

import java.util.ArrayList;

/**
 * 订单通知：推送到本机别名的消息
 */
public class Notice_orderNoticeFragment extends Fragment {
    private ArrayList<String> msgs = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    /**
     * The receiver runs on the main thread, so it may update the adapter directly. The adapter is
     * created before registration, so it is never null here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("msg");
            // Only the presence of the extra is checked, not its value, and a broadcast without
            // it, or without msg, is ignored.
            if (intent.getStringExtra(extraKey()) != null && msg != null) {
                msgs.add(msg);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /** 推送广播中区分消息种类的extra */
    protected String extraKey() {
        return "alias";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, msgs);
        // The receiver is registered here and removed in onDestroy rather than tied to the view,
        // so messages keep arriving while the view is destroyed and rebuilt.
        getActivity().registerReceiver(receiver, new IntentFilter(Constant.MESSAGE_RECEIVED_ACTION_NOTICE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        ListView listView = new ListView(getActivity());
        // The empty view shares the frame with the list, so setEmptyView can swap between the two.
        // Inflating against the frame gives it frame layout params.
        View empty = inflater.inflate(R.layout.bg_listview_empty, frame, false);
        frame.addView(listView);
        frame.addView(empty);
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        return frame;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }
}
