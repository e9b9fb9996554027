/*
 * Shows the signed-in user's profile and lets them ask to move to another area. On creation a
 * background thread posts the saved phone and token to the fee-lookup endpoint. Its JSON reply
 * reaches the main thread through handler, which fills the name, phone, Alipay, area and approval
 * fields, turning the region id into a name through the local area table. Tapping the area row
 * opens a confirmation, then a grid of every row in that table. Confirming a Snackbar on a chosen
 * item looks up its id and posts it on a second thread, whose reply handler2 turns into a toast
 * before closing the grid dialog.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.CenterOnly_RecyclerViewAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.helper.AreaHelper;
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

public class PersonInformationActivity extends Activity implements View.OnClickListener {
    private ImageView iv_title_leftimg;
    private TextView tv_title_name;
    private TextView tv_name;
    private TextView tv_phonenum;
    private TextView tv_alipay;
    private TextView tv_area;
    private TextView tv_approve;
    private LinearLayout ll_change_area;
    private Handler handler;
    private Handler handler2;
    private ToastUtils toastUtils=new ToastUtils(this);
    /**
     * Opened in onCreate and read each time the area grid opens; the two lookup paths that run on
     * a reply or a Snackbar action build their own AreaHelper instead.
     */
    private AreaHelper areaHelper;
    private Cursor cursor2;
    /**
     * Rebuilt every time the grid opens; the item click and the Snackbar action read it by
     * position, so they see the list of the most recent grid.
     */
    private List<Map<String, Object>> info_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the framework rejects window feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_person_information);
        areaHelper = new AreaHelper(this);
        initView();
        // Runs after initView because it uses the looked-up views, and it also starts the profile
        // request.
        init();
    }

    private void initView(){
        iv_title_leftimg = (ImageView)findViewById(R.id.iv_title_leftimg);
        tv_title_name=(TextView)findViewById(R.id.tv_title_name);
        tv_name=(TextView)findViewById(R.id.tv_person_infomation_name);
        tv_phonenum=(TextView)findViewById(R.id.tv_person_infomation_phonenum);
        tv_alipay=(TextView)findViewById(R.id.tv_person_infomation_alipay);
        tv_approve=(TextView)findViewById(R.id.tv_person_infomation_approve);
        tv_area=(TextView)findViewById(R.id.tv_person_infomation_area);
        ll_change_area=(LinearLayout)findViewById(R.id.ll_personal_info_area);
    }


    private void init(){
        iv_title_leftimg.setVisibility(View.VISIBLE);
        tv_title_name.setText("个人信息");
        iv_title_leftimg.setOnClickListener(this);
        ll_change_area.setOnClickListener(this);

        // Created on the main thread, so handleMessage runs there and may touch the views; msg.obj
        // is the raw response text.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Only the first entry of feeinfolist is used; a reply without the array or
                    // with an empty one leaves every field as laid out.
                    JSONArray jsonArray=new JSONObject(msg.obj.toString()).optJSONArray("feeinfolist");
                    if (jsonArray==null||jsonArray.length()==0){
                        return;
                    }
                    tv_name.setText(jsonArray.optJSONObject(0).optString("realName"));
                    tv_phonenum.setText(jsonArray.optJSONObject(0).optString("phone"));
                    tv_alipay.setText(jsonArray.optJSONObject(0).optString("alipay"));
                    AreaHelper areaHelper=new AreaHelper(PersonInformationActivity.this);
                    SQLiteDatabase areaSQLdatabase=areaHelper.getReadableDatabase();
                    Cursor cu=areaSQLdatabase.query("area", null, null, null, null, null, null);
                    // Fallback name shown when no row's idstr equals feeRegion; the scan does not
                    // stop at a match, so if several rows share the id the last one wins.
                    String area="重庆";
                    while (cu.moveToNext()){
                        if (cu.getString(cu.getColumnIndex("idstr")).equals(jsonArray.optJSONObject(0).optString("feeRegion"))){
                            area=cu.getString(cu.getColumnIndex("name"));
                        }
                    }
                    cu.close();
                    areaSQLdatabase.close();
                    tv_area.setText(area);
                    // feeStatus "3", "2" and "1" map to unverified, under review and verified; any
                    // other value leaves the approval text unchanged.
                    if ("3".equals(jsonArray.optJSONObject(0).optString("feeStatus"))){
                        tv_approve.setText("未认证");
                    }else if ("2".equals(jsonArray.optJSONObject(0).optString("feeStatus"))){
                        tv_approve.setText("审核中");
                    }else if ("1".equals(jsonArray.optJSONObject(0).optString("feeStatus"))){
                        tv_approve.setText("已认证");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        getHttpPersonInfo();
    }

    /**
     * Runs the request off the main thread. With token T and phone P the body is
     * "token=T&phone=P&reqmode=self".
     */
    private void getHttpPersonInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone, token;
                phone = Constant.phone;
                token = Constant.token;
                HttpUrlConnectionUtils httpUrlConnectionUtils=new HttpUrlConnectionUtils(PersonInformationActivity.this);
                String write_byte="token="+token+"&phone="+phone+"&"+"reqmode=self";
                StringBuffer http=httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_FINDFEE,write_byte);
                final Message message=new Message();
                // A null result means the request failed: the failure goes to SendNetOffcastUtil
                // and no message is posted, so handler never runs and the fields keep their layout
                // values.
                if (http==null){
                    SendNetOffcastUtil.sendnetoffcast(PersonInformationActivity.this);
                }else {
                    message.obj=http.toString();
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_leftimg:
                // The title back arrow acts like the system back key.
                this.onBackPressed();
                break;
            case R.id.ll_personal_info_area:
                // Two steps: this confirmation, then the grid. The negative button only lets the
                // builder's default dismissal close the dialog.
                Dialog alertDialog = new AlertDialog.Builder(PersonInformationActivity.this)
                        .setTitle("是否申请更换片区？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                View areaView = LayoutInflater.from(PersonInformationActivity.this).inflate(R.layout.alertdialog_area, null);
                                RecyclerView recyclerView=(RecyclerView)areaView.findViewById(R.id.recyclerview_area);
                                // Three columns filled top to bottom.
                                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                                SQLiteDatabase db=areaHelper.getReadableDatabase();
                                cursor2=db.query("area", null, null, null, null, null, null);
                                // Each table row becomes a map with "id" taken from idstr and
                                // "name"; the adapter and the click handlers both index this list.
                                info_list = new ArrayList<>();
                                while (cursor2.moveToNext()){
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("id",cursor2.getString(cursor2.getColumnIndex("idstr")));
                                    map.put("name",cursor2.getString(cursor2.getColumnIndex("name")));
                                    info_list.add(map);
                                }
                                cursor2.close();
                                db.close();
                                final CenterOnly_RecyclerViewAdapter adapter = new CenterOnly_RecyclerViewAdapter(PersonInformationActivity.this,info_list);
                                recyclerView.setAdapter(adapter);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                adapter.setOnItemClickLitener(new CenterOnly_RecyclerViewAdapter.OnItemClickLitener() {
                                    @Override
                                    public void onItemClick(View view, final int position) {
                                        // The Snackbar's action button, not the tap itself, sends
                                        // the request, so the user confirms the chosen area first.
                                        Snackbar snackbar=Snackbar.make(view.getRootView(),"选择了"+info_list.get(position).get("name"), Snackbar.LENGTH_LONG)
                                                .setActionTextColor(getResources().getColor(R.color.white))
                                                .setAction("确定",new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        AreaHelper areaHelper=new AreaHelper(PersonInformationActivity.this);
                                                        SQLiteDatabase areaSQLdatabase=areaHelper.getReadableDatabase();
                                                        Cursor cu=areaSQLdatabase.query("area", null, null, null, null, null, null);
                                                        // Stays null when no row's name matches; string
                                                        // concatenation then sends "newarea=null". On
                                                        // duplicate names the last matching row's id is
                                                        // used.
                                                        String area=null;
                                                        while (cu.moveToNext()){
                                                            if (cu.getString(cu.getColumnIndex("name")).equals(info_list.get(position).get("name").toString())){
                                                                area=cu.getString(cu.getColumnIndex("idstr"));
                                                            }
                                                        }
                                                        cu.close();
                                                        areaSQLdatabase.close();
                                                        getNewareaHttp(area);
                                                    }
                                                });
                                        // Message text red, action text white.
                                        setSnackbarMessageTextColor(snackbar, getResources().getColor(R.color.red));
                                        snackbar.show();
                                    }
                                    @Override
                                    public void onItemLongClick(View view, int position) {
                                    }
                                });
                                // Shadows the confirmation dialog; handler2 below closes this grid
                                // dialog, not the confirmation.
                                final Dialog alertDialog=new AlertDialog.Builder(PersonInformationActivity.this)
                                        .setTitle("选择新片区")
                                        .setView(areaView)
                                        .create();
                                alertDialog.show();
                                // Reassigned each time a grid opens, on the main thread and before
                                // any item in it can be tapped, so a reply closes the most
                                // recently opened grid.
                                handler2=new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        try {
                                            // Status "0001" counts as success and anything else as
                                            // failure; both paths cancel the grid, but a non-JSON
                                            // reply throws first and leaves it open.
                                            if ("0001".equals(new JSONObject(msg.obj.toString()).optString("status"))){
                                                toastUtils.showShort("申请成功");
                                            }else {
                                                toastUtils.showShort("申请失败");
                                            }
                                            alertDialog.cancel();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                alertDialog.show();
                break;
        }
    }
    /**
     * With newarea "5" the body is "token=T&phone=P&newarea=5". A null response posts nothing, so
     * the grid stays open.
     */
    private void getNewareaHttp(final String newarea){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone, token;
                phone = Constant.phone;
                token = Constant.token;
                HttpUrlConnectionUtils httpUrlConnectionUtils=new HttpUrlConnectionUtils(PersonInformationActivity.this);
                String write_byte="token="+token+"&phone="+phone+"&"+"newarea="+newarea;
                StringBuffer http=httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_CHANGEAREA,write_byte);
                final Message message=new Message();
                if (http==null){
                    SendNetOffcastUtil.sendnetoffcast(PersonInformationActivity.this);
                }else {
                    message.obj=http.toString();
                    handler2.sendMessage(message);
                    // Logs the raw reply at error level after it has been posted.
                    Log.e("CHANGEAREA",http.toString());
                }
            }
        }).start();
    }
    /**
     * Finds the message TextView inside the Snackbar's view by the design library's snackbar_text
     * id and recolours it.
     */
    public static void setSnackbarMessageTextColor(Snackbar snackbar,int color){
        View view = snackbar.getView();
        ((TextView)view.findViewById(R.id.snackbar_text)).setTextColor(color);
    }
}
