/*
 * Shows finished orders in a pull-to-refresh list loaded page by page from the list-order
 * endpoint, and opens a detail screen for a tapped row. onCreateView sets up the list first. It
 * then calls init, which builds the main-thread handler, requests page 1 for the intent's "area"
 * extra (or "all") and attaches the refresh and click listeners. Each request runs on a background
 * thread that posts the raw response text to handler, which parses it into info_list and rebuilds
 * the adapter. Pull-down resets info_list and info_page, while pull-up advances info_page so new
 * rows are appended. A tap fetches one order through getDetail and handler2 and starts
 * OrderDetailActivity with its fields.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drareren.net.R;
import com.drareren.net.activity.OrderDetailActivity;
import com.drareren.net.adapter.Center_Finished_ListAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.IsFastClickUtils;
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

public class Center_FinishedFragment extends Fragment {
    private PullToRefreshListView lv_center_finished;
    private ToastUtils toastUtils;
    private Dialog_wait dialog_wait;
    /**
     * Rows for the adapter, one map per order. handler appends to it, and FinishDownRefresh
     * replaces it with an empty list.
     */
    private List<Map<String, Object>> info_list;
    /**
     * Receives list responses from gethttpinfo's worker thread, so parsing and view updates run on
     * the main thread.
     */
    private Handler handler;
    private Center_Finished_ListAdapter adapter;
    /**
     * Last page requested. It starts at 1, pull-up advances it and pull-down sets it back to 1.
     */
    private int info_page = 1;
    /**
     * Replaced on each accepted tap just before getDetail runs, so the detail thread posts to the
     * handler built for that tap's order.
     */
    private Handler handler2;
    /**
     * Adapter index and pixel offset of the top visible row at the last scroll stop. handler uses
     * them to restore the position after it replaces the adapter.
     */
    private int mFirstItem = 0;
    private int mFirstItemTop = 0;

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
        View v = inflater.inflate(R.layout.fragment_center_finished, container, false);
        lv_center_finished = (PullToRefreshListView) v.findViewById(R.id.listview_center_finished);
        // The list is configured before init starts the first request, so its empty view and
        // scroll listener exist when the first response arrives.
        initListview();
        init();
        return v;
    }

    private void init() {
        // getActivity() is only there once the fragment is attached, so not in a field initialiser.
        toastUtils = new ToastUtils(getActivity());
        info_list = new ArrayList<>();
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    // msg.obj is the response text set by gethttpinfo. A parse failure goes to the
                    // catch, which still cancels the wait dialog.
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // Only status "0001" yields rows. Any other status cancels the dialog and
                    // shows a toast, leaving info_list unchanged.
                    if("0001".equals(jsonObject.optString("status"))){
                        JSONArray jsonArray = jsonObject.optJSONArray("listorder");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            map.put("fromPlace",object.optString("fromPlace"));
                            map.put("toPlace",object.optString("toPlace"));
                            // optInt and optLong give 0 for a missing distance or genTime, so
                            // every row has numeric values for these keys.
                            map.put("distance",object.optInt("distance"));
                            map.put("genTime",object.optLong("genTime"));
                            map.put("title",object.optString("title"));
                            map.put("remark",object.optString("remark"));
                            map.put("id",object.optString("id"));
                            // Rows are appended, so after pull-ups the list holds every page
                            // loaded so far. For example, two pages of 10 orders give 20 rows.
                            info_list.add(map);
                        }
                        // A new adapter is set on every response, which moves the list back to its
                        // top. The setSelectionFromTop call below undoes that.
                        adapter = new Center_Finished_ListAdapter(getActivity(),info_list);
                        lv_center_finished.setAdapter(adapter);
                        dialog_wait.cancel();
                        // This restores the row that was at the top when scrolling last stopped.
                        // Before any scroll both values are 0, so the first load starts at the
                        // top.
                        lv_center_finished.getRefreshableView().setSelectionFromTop(mFirstItem,mFirstItemTop);
                    }else{
                        dialog_wait.cancel();
                        toastUtils.showShort("未认证状态下暂不能查看订单");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog_wait.cancel();
                }
            }
        };
        // The host activity's "area" extra selects the area, and "all" is used when it is absent.
        // The first load always asks for page 1.
        Intent it = getActivity().getIntent();
        if(it.getStringExtra("area") == null){
            getInfo("all",1);
        }else{
            getInfo(it.getStringExtra("area"),1);
        }
        lv_center_finished.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                lv_center_finished.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("上次刷新时间："+label);
                        // The reload runs in FinishDownRefresh, whose onPostExecute ends the
                        // refresh animation.
                        new FinishDownRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new FinishUpRefresh().execute();
            }
        });
        //添加onItemClick监听
        lv_center_finished.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isFastClick filters rapid repeat taps, so a burst of taps does not start several
                // detail requests.
                if(!IsFastClickUtils.isFastClick()) {
                    // The pull-to-refresh list adds a header view to its ListView at position 0,
                    // so adapter row i arrives here as position i + 1.
                    String orderId = info_list.get(position - 1).get("id").toString();
                    handler2 = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                Intent it = new Intent(getActivity(), OrderDetailActivity.class);
                                JSONObject jsonobject = new JSONObject(msg.obj.toString());
                                // A status other than "0001" shows the server's message and opens
                                // nothing.
                                if (!"0001".equals(jsonobject.optString("status"))) {
                                    toastUtils.showShort(jsonobject.optString("message"));
                                    return;
                                }
                                JSONArray jsonarray = jsonobject.optJSONArray("listorder");
                                // The loop body runs once, so only the first order in listorder is
                                // used.
                                for (int i = 0; i < 1; i++) {
                                    JSONObject object = jsonarray.optJSONObject(i);
                                    it.putExtra("id", object.optString("id"));
                                    it.putExtra("status", object.optString("status"));
                                    it.putExtra("title", object.optString("title"));
                                    it.putExtra("remark", object.optString("remark"));
                                    it.putExtra("tophone", object.optString("tophone"));
                                    it.putExtra("toPlace", object.optString("toPlace"));
                                    it.putExtra("delivery", object.optString("delivery"));
                                    it.putExtra("phone", object.optString("phone"));
                                    it.putExtra("fromPlace", object.optString("fromPlace"));
                                    it.putExtra("order_area", object.optString("order_area"));
                                    it.putExtra("fee_advance", object.optString("fee_advance"));
                                    // The coordinates use optDouble, which yields NaN for a
                                    // missing key. The extra keys are kept exactly as written
                                    // because the detail screen reads them by these names.
                                    it.putExtra("toPlaceLatitude", object.optDouble("toPlaceLatitude"));
                                    it.putExtra("fromPlaceLongitude", object.optDouble("fromPlaceLongitude"));
                                    it.putExtra("toPlacLongitude", object.optDouble("toPlacLongitude"));
                                    it.putExtra("fromPlaceLatitude", object.optDouble("fromPlaceLatitude"));
                                    it.putExtra("touser", object.optString("touser"));
                                    startActivity(it);
                                    // Called right after startActivity so the zoom animations
                                    // apply to this transition.
                                    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    getDetail(orderId);
                }
            }
        });
    }
    private void initListview(){//下拉刷新样式
        // BOTH enables pull-down and pull-up, which map to onPullDownToRefresh (reload from page
        // 1) and onPullUpToRefresh (next page) in init.
        lv_center_finished.setMode(PullToRefreshBase.Mode.BOTH);
        lv_center_finished.getLoadingLayoutProxy(true, false).setPullLabel("用力，用力拉");
        lv_center_finished.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新中，容我缓缓。。。");
        lv_center_finished.getLoadingLayoutProxy(true, false).setReleaseLabel("拉到极限了");
        lv_center_finished.getLoadingLayoutProxy(false, true).setPullLabel("使劲往上提");
        lv_center_finished.getLoadingLayoutProxy(false, true).setReleaseLabel("提不动了");
        lv_center_finished.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中，容我缓缓。。。");
        // The list shows this view whenever its adapter has no rows.
        lv_center_finished.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.bg_listview_empty,null));
        lv_center_finished.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is read only once scrolling stops, so positions passed during a
                // fling are not saved.
                if (scrollState == SCROLL_STATE_IDLE) {
                    mFirstItem = view.getFirstVisiblePosition();
                    View first = view.getChildAt(0);
                    // getChildAt(0) is the topmost visible row view. Its top is 0 or negative when
                    // the row is partly scrolled off, and setSelectionFromTop reproduces that
                    // offset.
                    mFirstItemTop = first.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }
    /**
     * Shows the wait dialog, then starts the request. The dialog is cancelled by the handler on any
     * response or by the worker on a null response.
     */
    private void getInfo(String info_area,int info_page){
        // A new dialog is created on each call and stored in dialog_wait, so the handler and the
        // worker thread cancel the latest one.
        dialog_wait = new Dialog_wait(getActivity(), R.style.dialog_change);
        dialog_wait.setContentView(R.layout.dialog_progress_wait);
        dialog_wait.show();
        gethttpinfo(info_area, info_page);
    }
    private void gethttpinfo(final String info_area,final int info_page){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str s = new Url_Str();
                // A form-encoded body built from Constant's token and phone plus reqmode=finish.
                // For example, area "all" and page 2 give "...&reqmode=finish&area=all&page=2".
                String write_byte = "token=" + token + "&phone=" + phone + "&reqmode=finish&area=" + info_area + "&page=" + info_page;
                HttpUrlConnectionUtils h = new HttpUrlConnectionUtils(getActivity());
                StringBuffer httpResult = h.httpconnection(s.API_URL_LISTORDER,write_byte);
                Message message = new Message();
                // A null result sends the network-off broadcast and posts no message, so handler
                // does not run and info_list stays as it was.
                if(httpResult == null){
                    SendNetOffcastUtil.sendnetoffcast(getActivity());
                    dialog_wait.cancel();
                }else{
                    message.obj = httpResult.toString();
                    handler.sendMessage(message);
                    Log.e("finished",httpResult.toString());
                }
            }
        }).start();

    }
    /**
     * Works like gethttpinfo but sends orderId to the order-info endpoint and posts to handler2,
     * which the tap set just before calling it.
     */
    private void getDetail(final String orderId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str s = new Url_Str();
                String write_byte = "token=" + token + "&phone=" + phone + "&orderId=" + orderId;
                HttpUrlConnectionUtils h = new HttpUrlConnectionUtils(getActivity());
                StringBuffer httpResult = h.httpconnection(s.API_URL_INFOORDER, write_byte);
                Message message = new Message();
                if(httpResult == null){
                    SendNetOffcastUtil.sendnetoffcast(getActivity());
                }else{
                    message.obj = httpResult.toString();
                    handler2.sendMessage(message);
                    Log.e("GETDETAIL",httpResult.toString());
                }
            }
        }).start();
    }

    /**
     * Loads the next page for pull-up. gethttpinfo returns at once, so the 2000 ms sleep alone
     * sets when onPostExecute runs; it does not wait for the response.
     */
    private class FinishUpRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The page is advanced before the request. For example, after the first load
                // info_page goes from 1 to 2.
                info_page++;
                Intent it = getActivity().getIntent();
                if(it.getStringExtra("area") == null){
                    gethttpinfo("all",info_page);
                }else{
                    gethttpinfo(it.getStringExtra("area"),info_page);
                }
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // adapter is created only by handler after a "0001" response, so it can be null while
            // info_list is empty. The check skips the notify in that case.
            if(!info_list.isEmpty()){
                adapter.notifyDataSetChanged();
            }
            // Hides the pull-up loading layout whether or not rows arrived during the sleep.
            lv_center_finished.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
    private class FinishDownRefresh extends  AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Intent it = getActivity().getIntent();
                // Pull-down starts a new list from page 1.
                info_list = new ArrayList<>();
                // After this reset, the next pull-up asks for page 2.
                info_page = 1;
                if(it.getStringExtra("area") == null){
                    gethttpinfo("all",1);
                }else{
                    gethttpinfo(it.getStringExtra("area"),1);
                }
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // info_list was just replaced with an empty list, so the notify runs only if handler
            // added rows during the 2000 ms sleep.
            if(!info_list.isEmpty()){
                adapter.notifyDataSetChanged();
            }
            lv_center_finished.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

}
