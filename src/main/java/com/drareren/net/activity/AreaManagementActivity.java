/*
 * Shows a list of fee records fetched from the server, filtered by a request mode chosen from a
 * popup menu. gethttpall shows a wait dialog and posts token, phone and reqmode from a background
 * thread. It then hands the reply string to whatever Handler sits in the handler field at that
 * moment. That Handler runs on the main thread: it parses the feeinfolist array into info_list,
 * sets a new adapter and cancels the dialog. init makes the first request with mode all, and each
 * popup choice installs its own Handler before its request, so handler must be assigned before
 * gethttpall is called.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.Area_Management_ListAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.ListViewAnimation;
import com.drareren.net.base.Popupwindow_AreaManagement;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 片区管理
 *
 */
public class AreaManagementActivity extends Activity implements View.OnClickListener{
    private ImageView iv_title_leftimg, iv_title_rightimg_two;
    private TextView tv_title_name;
    private Popupwindow_AreaManagement pop_areamanagement;
    private ListView lv_area_management;
    private Area_Management_ListAdapter adapter;
    /**
     * Replaced on every gethttpall call, so the handlers and the network-failure path cancel the
     * dialog of the latest request.
     */
    private Dialog_wait dialog_wait;
    /**
     * Reassigned before each request, and the worker thread reads it only when it sends, so a
     * reply is delivered to the most recently installed handler.
     */
    private Handler handler;

    /**
     * Shared row list for the adapter: each row maps realName, phone, orderNum and newarea to
     * Strings and feeRegion to a Long. The same list object is passed to every new adapter, and
     * the popup handlers clear it before refilling.
     */
    private List<Map<String, Object>> info_list = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_management);
        // initView must run before init, because init sets visibility, text and listeners on the
        // views that initView looks up.
        initView();
        init();
    }

    private void initView() {
        iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
        lv_area_management= (ListView) findViewById(R.id.listview_area_management);
    }

    private void init() {
        iv_title_leftimg.setVisibility(View.VISIBLE);
        iv_title_rightimg_two.setVisibility(View.VISIBLE);
        tv_title_name.setText("片区申请");
        iv_title_leftimg.setOnClickListener(this);
        iv_title_rightimg_two.setOnClickListener(this);
        // Created without a Looper argument while on the main thread, so handleMessage runs on the
        // UI thread and may touch the ListView even though the reply comes from a worker thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // optJSONArray gives null when feeinfolist is missing or not an array; the
                    // loop condition then skips parsing and an empty list is shown. A reply that
                    // is not a JSON object throws JSONException instead.
                    JSONArray jsonArray = new JSONObject(msg.obj.toString()).optJSONArray("feeinfolist");
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Missing fields become "" through optString, and a missing feeRegion
                        // becomes 0 through optLong. Example:
                        // {"feeinfolist":[{"realName":"a","feeRegion":3}]} yields one row with
                        // realName "a", phone "", orderNum "", feeRegion 3 and newarea "".
                        map.put("realName",object.optString("realName"));
                        map.put("phone",object.optString("phone"));
                        map.put("orderNum",object.optString("orderNum"));
                        map.put("feeRegion",object.optLong("feeRegion"));
                        map.put("newarea",object.optString("newarea"));
                        // This first handler appends without clearing; info_list starts empty, so
                        // after the first load it holds only this reply.
                        info_list.add(map);
                    }
                    // A fresh adapter is built for each reply with the flag false, the same as the
                    // all and subordinate choices; only the area-application choice passes true.
                    adapter = new Area_Management_ListAdapter(info_list, AreaManagementActivity.this,false);
                    lv_area_management.setAdapter(adapter);
                    // The layout animation applies to the rows laid out for the adapter just set.
                    lv_area_management.setLayoutAnimation(ListViewAnimation.getListAnim());//加载动画
                    // The dialog is closed after the parse, and also when a JSONException ends it.
                    dialog_wait.cancel();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog_wait.cancel();
                }
            }
        };
        // The first load asks for every record with reqmode all and is parsed by the handler
        // installed just above.
        gethttpall("all");

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            //返回按钮
            case R.id.iv_title_leftimg:
                onBackPressed();
                break;
            //右上角按钮
            case R.id.iv_title_rightimg_two:
                // A new popup is built on every tap and kept in pop_areamanagement so that
                // itemsOnClick can dismiss it.
                pop_areamanagement=new Popupwindow_AreaManagement(AreaManagementActivity.this,
                        itemsOnClick);
                // Shown below the right title icon, shifted 1 pixel left and 10 pixels down.
                pop_areamanagement.showAsDropDown(iv_title_rightimg_two,-1,10);
                break;
            default:
                break;
        }
    }

    /**
     * Each choice replaces handler and then starts a request with its own reqmode, so the reply is
     * parsed by the handler that belongs to the latest pick.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Dismissed before the switch, so the popup closes for any picked view, including ids
            // that fall to default.
            pop_areamanagement.dismiss();
            switch (v.getId())
            {
                //全部
                case R.id.tv_area_management_popwindow_all:
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                JSONArray jsonArray = new JSONObject(msg.obj.toString()).optJSONArray("feeinfolist");
                                // Clearing before the loop makes each choice replace the previous
                                // rows instead of adding to them.
                                info_list.clear();
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("realName",object.optString("realName"));
                                    map.put("phone",object.optString("phone"));
                                    map.put("orderNum",object.optString("orderNum"));
                                    map.put("feeRegion",object.optLong("feeRegion"));
                                    map.put("newarea",object.optString("newarea"));
                                    info_list.add(map);
                                }
                                adapter = new Area_Management_ListAdapter(info_list, AreaManagementActivity.this,false);
                                lv_area_management.setAdapter(adapter);
                                lv_area_management.setLayoutAnimation(ListViewAnimation.getListAnim());//加载动画
                                dialog_wait.cancel();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialog_wait.cancel();
                            }
                        }
                    };
                    // Same mode as the initial load in init.
                    gethttpall("all");
                    break;
                //下属申请
                case R.id.tv_area_management_popwindow_subordinate:
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                JSONArray jsonArray = new JSONObject(msg.obj.toString()).optJSONArray("feeinfolist");
                                info_list.clear();
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("realName",object.optString("realName"));
                                    map.put("phone",object.optString("phone"));
                                    map.put("orderNum",object.optString("orderNum"));
                                    map.put("feeRegion",object.optLong("feeRegion"));
                                    map.put("newarea",object.optString("newarea"));
                                    info_list.add(map);
                                }
                                adapter = new Area_Management_ListAdapter(info_list, AreaManagementActivity.this,false);
                                lv_area_management.setAdapter(adapter);
                                lv_area_management.setLayoutAnimation(ListViewAnimation.getListAnim());//加载动画
                                dialog_wait.cancel();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialog_wait.cancel();
                            }
                        }
                    };
                    // reqmode manage is sent for the subordinate-applications choice.
                    gethttpall("manage");
                    break;
                //片区申请
                case R.id.tv_area_management_popwindow_areaapplication:
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                JSONArray jsonArray = new JSONObject(msg.obj.toString()).optJSONArray("feeinfolist");
                                info_list.clear();
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("realName",object.optString("realName"));
                                    map.put("phone",object.optString("phone"));
                                    map.put("orderNum",object.optString("orderNum"));
                                    map.put("feeRegion",object.optLong("feeRegion"));
                                    map.put("newarea",object.optString("newarea"));
                                    info_list.add(map);
                                }
                                // Only this choice builds the adapter with true.
                                adapter = new Area_Management_ListAdapter(info_list, AreaManagementActivity.this,true);
                                lv_area_management.setAdapter(adapter);
                                lv_area_management.setLayoutAnimation(ListViewAnimation.getListAnim());//加载动画
                                dialog_wait.cancel();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialog_wait.cancel();
                            }
                        }
                    };
                    // reqmode apply is sent for the area-application choice.
                    gethttpall("apply");
                    break;
                default:
                    break;
            }
        };
    };


    private void gethttpall(final String reqmode){
        // A new dialog is made on each call and stored in dialog_wait, which is the one the
        // handlers and the failure path cancel.
        dialog_wait = new Dialog_wait(this, R.style.dialog_change);
        //设置布局
        dialog_wait.setContentView(R.layout.dialog_progress_wait);
        //指定对话框弹出
        dialog_wait.show();
        // Network I/O runs on a plain worker thread, and results return to the UI thread only
        // through handler.sendMessage.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str url_str=new Url_Str();
                // Form-style body. For example, reqmode all gives
                // token=<token>&phone=<phone>&reqmode=all, with the values read from Constant when
                // the thread runs.
                String write_byte="token="+token+"&phone="+phone+"&reqmode="+reqmode;
                StringBuffer stringBuffer= new HttpUrlConnectionUtils(AreaManagementActivity.this).httpconnection(url_str.API_URL_FINDFEE, write_byte);
                Message message=new Message();
                // A null buffer is treated as a network failure: an offline notice goes out
                // through SendNetOffcastUtil and the dialog is cancelled. No message reaches the
                // handler, so the list keeps its previous rows.
                if(stringBuffer==null){
                    SendNetOffcastUtil.sendnetoffcast(AreaManagementActivity.this);
                    dialog_wait.cancel();
                }else{
                    // The reply travels as a String in message.obj, which handleMessage turns back
                    // into JSON through toString.
                    message.obj=stringBuffer.toString();
                    handler.sendMessage(message);
                    Log.e("AREA_ALL",stringBuffer.toString());
                }
            }
        }).start();
    }

}
