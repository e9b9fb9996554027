/*
 * Shows ongoing orders in a pull-down-only list fetched in one request with page=0. The request's
 * reqmode is "now" or "now_limit", chosen from Constant.ongoing_order_way, and its area is the
 * intent's "area" extra or "all". init builds the handler and starts the first load. Each load
 * runs gethttpinfo on a background thread, which posts the response text to handler. handler
 * replaces info_list with the parsed rows and sets a new Center_Ongoing_ListAdapter. Pull-down
 * runs FinishDownRefresh, which repeats the same request and ends the refresh indicator after a
 * fixed 2000 ms.
 */
package com.drareren.net.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drareren.net.R;
import com.drareren.net.adapter.Center_Ongoing_ListAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Center_OngoingFragment extends Fragment {
    private PullToRefreshListView lv_center_ongoing;
    private ToastUtils toastUtils;
    private Dialog_wait dialog_wait;
    private Handler handler;
    /**
     * Replaced whole by handler on each response. FinishDownRefresh reads it to decide whether to
     * notify the adapter.
     */
    private List<Map<String,Object>> info_list;
    private Center_Ongoing_ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_center_ongoing,container,false);
        lv_center_ongoing = (PullToRefreshListView) v.findViewById(R.id.listview_center_ongoing);
        initListview();
        // init runs after initListview, so the refresh listener and empty view are set before the
        // first request starts.
        init();
        return v;
    }
    private void init(){
        // getActivity() is only there once the fragment is attached, so not in a field initialiser.
        toastUtils = new ToastUtils(getActivity());
        info_list = new ArrayList<Map<String,Object>>();
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A fresh list is made per response, so each load shows only that response's rows.
                // info_list stays empty until the first response is handled.
                info_list = new ArrayList<Map<String,Object>>();
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // Only status "0001" builds the adapter and cancels the dialog. Any other
                    // status shows a toast and leaves the list with an empty info_list.
                    if("0001".equals(jsonObject.optString("status"))){
                        JSONArray jsonArray = jsonObject.optJSONArray("listorder");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            map.put("fromPlace",object.optString("fromPlace"));
                            map.put("toPlace",object.optString("toPlace"));
                            map.put("distance",object.optInt("distance"));
                            map.put("genTime",object.optLong("genTime"));
                            map.put("title",object.optString("title"));
                            map.put("remark",object.optString("remark"));
                            map.put("id",object.optString("id"));
                            // Besides the fields the finished list uses, rows carry both phones,
                            // getordertime, limitTime ("" when absent) and touser.
                            map.put("phone",object.optString("phone"));
                            map.put("tophone",object.optString("tophone"));
                            map.put("getordertime",object.optString("getordertime"));
                            // The value's type is Long when limitTime is present and String
                            // otherwise, so whatever reads "limitTime" must handle both. For
                            // example, {"limitTime":1500} stores 1500L.
                            map.put("limitTime",object.has("limitTime") ? object.optLong("limitTime") : "");
                            map.put("touser",object.optString("touser"));
                            info_list.add(map);
                        }
                        // A new adapter is set on each successful response, so a reload shows only
                        // the rows from that response.
                        adapter = new Center_Ongoing_ListAdapter(getActivity(),info_list);
                        lv_center_ongoing.setAdapter(adapter);
                        dialog_wait.cancel();
                    }else{
                        toastUtils.showShort("未认证状态下暂不能查看订单");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Intent intent = getActivity().getIntent();
        // When Constant.ongoing_order_way == "all" holds, reqmode is "now"; otherwise it is
        // "now_limit". Each branch then picks the area from the intent extra, or "all" when it is
        // absent.
        if(Constant.ongoing_order_way == "all"){
            if(intent.getStringExtra("area") == null){
                getInfo("all","now");
            }else {
                getInfo(intent.getStringExtra("area"),"now");
            }
        }else{
            if(intent.getStringExtra("area") == null){
                getInfo("all","now_limit");
            }else {
                getInfo(intent.getStringExtra("area"),"now_limit");
            }
        }
    }
    private void initListview(){
        // Only pull-down is enabled, which fits requests that always send page=0 and so have no
        // next page to load.
        lv_center_ongoing.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lv_center_ongoing.getLoadingLayoutProxy(true, false).setPullLabel("用力，用力拉");
        lv_center_ongoing.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新中，容我缓缓。。。");
        lv_center_ongoing.getLoadingLayoutProxy(true, false).setReleaseLabel("拉到极限了");
        lv_center_ongoing.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.bg_listview_empty, null));
        lv_center_ongoing.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                lv_center_ongoing.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("上次刷新时间：" + label);
                new FinishDownRefresh().execute();
            }
        });


    }
    /**
     * dialog_wait is assigned here, so the worker thread's cancel on a null result refers to this
     * call's dialog.
     */
    private void getInfo(String info_area,String info_type){
        dialog_wait = new Dialog_wait(getActivity(), R.style.dialog_change);
        dialog_wait.setContentView(R.layout.dialog_progress_wait);
        dialog_wait.show();
        if(dialog_wait.isShowing()){
            dialog_wait.cancel();
        }
        gethttpinfo(info_area,info_type);
    }
    private void gethttpinfo(final String info_area, final String info_type){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str s = new Url_Str();
                // For example, area "all" with info_type "now" gives
                // "...&reqmode=now&area=all&page=0".
                String write_byte = "token=" + token + "&phone=" + phone + "&reqmode=" + info_type + "&area=" + info_area + "&page=0";
                HttpUrlConnectionUtils h = new HttpUrlConnectionUtils(getActivity());
                StringBuffer httpResult = h.httpconnection(s.API_URL_LISTORDER, write_byte);
                Message message = new Message();
                // A null result sends the network-off broadcast and posts no message, so handler
                // does not run and the current rows stay.
                if(httpResult == null){
                    SendNetOffcastUtil.sendnetoffcast(getActivity());
                    dialog_wait.cancel();
                }else{
                    message.obj = httpResult.toString();
                    handler.sendMessage(message);
                    Log.e("ongoing", httpResult.toString());
                }
            }
        }).start();
    }
    private class FinishDownRefresh extends  AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Intent it = getActivity().getIntent();
                // The mode and area are read again on every pull, so a change to
                // Constant.ongoing_order_way or the intent takes effect on the next refresh.
                if(Constant.ongoing_order_way == "all"){
                    if(it.getStringExtra("area") == null){
                        gethttpinfo("all","now");
                    }else {
                        gethttpinfo(it.getStringExtra("area"),"now");
                    }
                }else{
                    if(it.getStringExtra("area") == null){
                        gethttpinfo("all","now_limit");
                    }else {
                        gethttpinfo(it.getStringExtra("area"),"now_limit");
                    }
                }
                // gethttpinfo returns at once, so this sleep alone sets when onPostExecute runs;
                // it does not wait for the response.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // adapter exists only after a "0001" response, and the check skips the notify while
            // info_list is empty.
            if(!info_list.isEmpty()){
                adapter.notifyDataSetChanged();
            }
            lv_center_ongoing.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
}
