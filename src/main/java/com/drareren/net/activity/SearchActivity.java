/*
 * Lets the user type a keyword, sends it to a fuzzy-search endpoint on a background thread, and
 * lists the mixed user and order hits; tapping a row fetches that item's detail and opens a detail
 * screen. Each request runs on a new Thread and builds a form-style body from Constant.phone and
 * Constant.token. It passes the response string to a Handler created on the main thread, which
 * parses the JSON and updates views or starts activities. The search handler rebuilds info_list,
 * and the row click listener reads it by position. Detail handlers are created just before their
 * request thread starts, because the thread posts to whatever handler2 or handler3 holds at that
 * moment.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.Center_Search_ListAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener {
    private ImageView iv_title_leftimg, iv_title_rightimg_one, iv_title_rightimg_two;
    private TextView tv_title_features;
    private AutoCompleteTextView et_title_search;
    private ListView listview_search;
    /**
     * handler receives search responses, handler2 order-detail responses and handler3 user-detail
     * responses; the last two are replaced on every row tap.
     */
    private Handler handler, handler2, handler3;
    /**
     * A new dialog is created on each search; either the search handler cancels it, or the worker
     * thread does when no response came back.
     */
    private Dialog_wait dialog_wait;
    /**
     * One map per search hit, always holding "keyname" plus either user or order fields; rebuilt
     * on each successful search and indexed by ListView position.
     */
    private List<Map<String, Object>> info_list;
    private Center_Search_ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // initView must run first because init dereferences every view it looks up.
        initView();
        init();
    }

    /**
     * 初始化ID
     */
    private void initView() {
        iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
        et_title_search = (AutoCompleteTextView) findViewById(R.id.autocomplete_et_title_search);
        tv_title_features = (TextView) findViewById(R.id.tv_title_right_features);
        iv_title_rightimg_one = (ImageView) findViewById(R.id.iv_title_rightimg_one);
        iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
        listview_search = (ListView) findViewById(R.id.listview_center_search);
    }

    /**
     * 功能模块
     */
    private void init() {
        iv_title_leftimg.setVisibility(View.VISIBLE);
        tv_title_features.setVisibility(View.VISIBLE);
        tv_title_features.setText("确定");
        iv_title_rightimg_one.setVisibility(View.GONE);
        iv_title_rightimg_two.setVisibility(View.GONE);

        iv_title_leftimg.setOnClickListener(this);
        tv_title_features.setOnClickListener(this);
        // The listener below reacts only to IME_ACTION_NEXT or an Enter key event, and then only
        // hides the keyboard; a search starts only from the confirm text in the title bar.
        et_title_search.setImeOptions(EditorInfo.IME_ACTION_DONE);

        et_title_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action; false leaves it to the view's default
                // handling.
                boolean handled = false;
                switch (v.getId()) {
                    case R.id.autocomplete_et_title_search:
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            handled = true;
                        }
                        break;
                }
                return handled;
            }
        });

        // Created on the main thread in onCreate, so handleMessage runs there and may touch the
        // ListView.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is cancelled before parsing, so it closes even if the JSON is
                // malformed.
                dialog_wait.cancel();
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // Only status "0001" rebuilds the list; any other status leaves the previous
                    // list and adapter as they were.
                    if ("0001".equals(jsonObject.optString("status"))) {
                        info_list = new ArrayList<Map<String, Object>>();
                        JSONArray jsonArray = jsonObject.optJSONArray("searchresule");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject new_jsonObject = jsonArray.optJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            // For example, an element {"keyname":"user","user_phone":"P",...}
                            // yields a map with four keys. An element with any other keyname still
                            // adds an empty map, which keeps list positions aligned with the
                            // array.
                            if ("user".equals(new_jsonObject.optString("keyname"))) {
                                map.put("user_phone", new_jsonObject.optString("user_phone"));
                                map.put("keyname", new_jsonObject.optString("keyname"));
                                map.put("user_name", new_jsonObject.optString("user_name"));
                                map.put("user_aliasname", new_jsonObject.optString("user_aliasname"));
                            } else if ("order".equals(new_jsonObject.optString("keyname"))) {
                                map.put("order_id", new_jsonObject.optString("order_id"));
                                map.put("order_name", new_jsonObject.optString("order_name"));
                                map.put("order_fromplace", new_jsonObject.optString("order_fromplace"));
                                map.put("keyname", new_jsonObject.optString("keyname"));
                                map.put("order_toplace", new_jsonObject.optString("order_toplace"));
                            }
                            info_list.add(map);
                        }
                        // A fresh adapter replaces the previous results entirely instead of
                        // appending to them.
                        adapter = new Center_Search_ListAdapter(info_list, SearchActivity.this);
                        listview_search.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        listview_search.setEmptyView(LayoutInflater.from(SearchActivity.this).
                inflate(R.layout.bg_listview_empty, null));
        listview_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes info_list directly, because the adapter was built from that
                // same list.
                if ("user".equals(info_list.get(position).get("keyname"))) {
                    // Rebuilt per tap before getuserdetail starts, so the worker thread posts this
                    // tap's response to this handler.
                    handler3 = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                Intent it = new Intent(SearchActivity.this, UserDetailActivity.class);
                                // getJSONArray and getJSONObject throw JSONException when
                                // "feeinfolist" is missing or empty; the catch below then swallows
                                // it and no screen opens.
                                JSONObject jsonObject = new JSONObject(msg.obj.toString()).getJSONArray("feeinfolist").
                                        getJSONObject(0);
                                it.putExtra("realName", jsonObject.optString("realName"));
                                it.putExtra("phone", jsonObject.optString("phone"));
                                it.putExtra("feeStatus", jsonObject.optString("feeStatus"));
                                it.putExtra("feeRegion", jsonObject.optString("feeRegion"));
                                startActivity(it);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The hit's user_phone is sent as the reqmode value of the user-detail
                    // request.
                    getuserdetail(info_list.get(position).get("user_phone").toString());
                } else if ("order".equals(info_list.get(position).get("keyname"))) {
                    handler2 = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                Intent it = new Intent(SearchActivity.this, OrderDetailActivity.class);
                                // Only the first element of "listorder" is forwarded; each field
                                // becomes an Intent extra under the key written here.
                                JSONObject object = new JSONObject(msg.obj.toString()).getJSONArray("listorder").
                                        getJSONObject(0);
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
                                // optDouble yields NaN for a missing coordinate. Extra names such
                                // as "toPlacLongitude" must match exactly what OrderDetailActivity
                                // reads.
                                it.putExtra("toPlaceLatitude", object.optDouble("toPlaceLatitude"));
                                it.putExtra("fromPlaceLongitude", object.optDouble("fromPlaceLongitude"));
                                it.putExtra("toPlacLongitude", object.optDouble("toPlacLongitude"));
                                it.putExtra("fromPlaceLatitude", object.optDouble("fromPlaceLatitude"));
                                it.putExtra("touser", object.optString("touser"));
                                startActivity(it);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Starts the request only after handler2 is assigned, because the thread sends
                    // to handler2 directly.
                    getorderdetail(info_list.get(position).get("order_id").toString());
                }
            }
        });
    }

    /**
     * 请求服务器查看用户详情信息
     *
     * @param userphone -- 电话号码
     */
    private void getuserdetail(final String userphone) {

        // Network I/O runs on a worker thread, since Android rejects it on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                new Url_Str();
                // With token T, phone P and a hit phone U, the body is
                // "token=T&phone=P&reqmode=U".
                String write_byte = "token=" + token + "&phone=" + phone + "&reqmode=" + userphone;
                HttpUrlConnectionUtils httpUrlConnectionUtils = new HttpUrlConnectionUtils(SearchActivity.this);
                StringBuffer sb = httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_FINDFEE, write_byte);
                Message message = new Message();
                // A null buffer means the connection produced no response; the offline broadcast
                // is sent, and no message is posted, so handler3 never runs.
                if (sb == null) {
                    SendNetOffcastUtil.sendnetoffcast(SearchActivity.this);
                } else {
                    message.obj = sb.toString();
                    handler3.sendMessage(message);
                    Log.e("USERDETAILS", sb.toString());
                }
            }
        }).start();
    }

    /**
     * 向服务器请求查看订单的详细信息
     *
     * @param orderId -- 订单ID
     */
    private void getorderdetail(final String orderId) {

        // Same pattern as getuserdetail, but posts to handler2 and sends the order id instead of a
        // phone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                new Url_Str();
                // With token T, phone P and order 7, the body is "token=T&phone=P&orderId=7".
                String write_byte = "token=" + token + "&phone=" + phone + "&orderId=" + orderId;
                HttpUrlConnectionUtils httpUrlConnectionUtils = new HttpUrlConnectionUtils(SearchActivity.this);
                StringBuffer sb = httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_INFOORDER, write_byte);
                Message message = new Message();
                if (sb == null) {
                    SendNetOffcastUtil.sendnetoffcast(SearchActivity.this);
                } else {
                    message.obj = sb.toString();
                    handler2.sendMessage(message);
                    Log.e("GETORDERDETAIL", sb.toString());
                }
            }
        }).start();
    }

    /**
     * 请求后台，进行模糊查询
     *
     * @param searchkey --- 关键字
     */
    private void gethttpinfo(final String searchkey) {
        // The dialog is shown on the main thread before the worker starts, so it is visible for
        // the whole request.
        dialog_wait = new Dialog_wait(this, R.style.dialog_change);
        dialog_wait.setContentView(R.layout.dialog_progress_wait);
        dialog_wait.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                new Url_Str();
                // reqmode is fixed at 1 and the keyword is appended as typed; for the keyword
                // "abc" the body is "token=T&phone=P&reqmode=1&searchkey=abc".
                String url = "token=" + token + "&phone=" + phone + "&reqmode=1&searchkey=" + searchkey;
                HttpUrlConnectionUtils httpUrlConnectionUtils = new HttpUrlConnectionUtils(SearchActivity.this);
                StringBuffer sb = httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_SEARCHSIMPLE, url);
                Message mge = new Message();
                if (sb == null) {
                    SendNetOffcastUtil.sendnetoffcast(SearchActivity.this);
                    // On failure, handler never receives a message, so this branch must close the
                    // dialog itself.
                    dialog_wait.cancel();
                } else {
                    mge.obj = sb.toString();
                    handler.sendMessage(mge);
                    Log.e("search", sb.toString());
                }
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // Handles the back arrow and the "确定" text; other views are not registered with this
        // listener.
        switch (v.getId()) {
            case R.id.iv_title_leftimg: //回退
                onBackPressed();
                break;
            case R.id.tv_title_right_features: //确定-- 进行模糊查询
                String searchkey = et_title_search.getText().toString();
                // TextUtils.isEmpty is true only for null or zero length, so a keyword of spaces
                // still triggers a search.
                if (TextUtils.isEmpty(searchkey)) {
                    new ToastUtils(SearchActivity.this);
                    ToastUtils.showShort("输入结果为空");
                } else {
                    gethttpinfo(searchkey);
                }
                break;
        }
    }
}
