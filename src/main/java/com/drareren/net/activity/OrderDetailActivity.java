/*
 * Shows one order passed in through Intent extras and lets the user take it, mark it delivered or
 * return it. onCreate binds the views, then init URL-decodes the text extras, fills the fields,
 * looks up an area name in the local area table, and sets up the buttons from the status extra,
 * tagging the main button with 0 or 1. onClick reads that tag and the order id from the same
 * Intent, asks for confirmation in a dialog, then starts one of three background requests and goes
 * straight back to MainActivity. Each request thread posts token, phone and order id from Constant
 * through HttpUrlConnectionUtils.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.helper.AreaHelper;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Every field is filled once by initView and read later by init and onClick; the Intent is the
 * only source of order data, and nothing is held between calls except these view references.
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {
    private ImageView iv_title_leftimg;
    private TextView tv_title_name;
    private ImageView iv_title_rightimg_two;
    private TextView tv_order_title;
    private TextView tv_order_id;
    private TextView tv_adress;
    private TextView tv_name;
    private TextView tv_fee_phone;
    private TextView tv_fee_area;
    private TextView tv_shipment;
    private TextView tv_require_advance;
    private TextView tv_remark;
    private TextView tv_status;
    private TextView tv_business_name;
    private TextView tv_business_phone;
    private TextView tv_map;
    private TextView btn_mainfeatures;
    private TextView btn_cancel;
    /**
     * Built with this at field-initialisation time, before onCreate runs; it is only used inside
     * dialog callbacks, long after the activity is set up.
     */
    private ToastUtils toastUtils=new ToastUtils(this);
    private LinearLayout ll_mainfeatures;
    private LinearLayout ll_cancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // initView must run first because init dereferences every field it assigns.
        initView();
        init();
    }

    /***********
     * 初始化
     */
    private void initView() {
        // findViewById returns null for an id missing from activity_order_detail, so a renamed
        // layout id would make init throw on first use of that field.
        iv_title_leftimg = (ImageView)findViewById(R.id.iv_title_leftimg);
        tv_title_name = (TextView)findViewById(R.id.tv_title_name);
        iv_title_rightimg_two = (ImageView)findViewById(R.id.iv_title_rightimg_two);
        tv_order_title = (TextView)findViewById(R.id.tv_order_detail_title);
        tv_order_id = (TextView)findViewById(R.id.tv_order_detail_orderid);
        tv_adress = (TextView)findViewById(R.id.tv_order_detail_adress);
        tv_name = (TextView)findViewById(R.id.tv_order_detail_name);
        tv_fee_phone=(TextView)findViewById(R.id.tv_order_detail_feephone);
        tv_fee_area = (TextView)findViewById(R.id.tv_order_detail_feearea);
        tv_shipment = (TextView)findViewById(R.id.tv_order_detail_shipment);
        tv_require_advance = (TextView)findViewById(R.id.tv_order_detail_requere_advance);
        tv_remark = (TextView)findViewById(R.id.tv_order_detail_remark);
        tv_status = (TextView)findViewById(R.id.tv_order_detail_status);
        tv_business_name=(TextView)findViewById(R.id.tv_order_detail_business_name);
        tv_business_phone = (TextView)findViewById(R.id.tv_order_detail_business_phone);
        tv_map = (TextView)findViewById(R.id.tv_order_detail_map);
        btn_mainfeatures=(TextView)findViewById(R.id.btn_order_detail_mainfeatures);
        btn_cancel=(TextView)findViewById(R.id.btn_order_detail_cancelorder);
        ll_mainfeatures=(LinearLayout)findViewById(R.id.ll_order_detail_btn_mainfeatures);
        ll_cancel = (LinearLayout)findViewById(R.id.ll_order_detail_btn_cancel);
    }

    /*********
     * 初始化
     */
    private void init() {
        // Both title images are made visible here and routed to onClick, which handles the left
        // one as back; no case matches the right image's id, so clicks on it do nothing.
        iv_title_leftimg.setVisibility(View.VISIBLE);
        iv_title_rightimg_two.setVisibility(View.VISIBLE);
        tv_title_name.setText("详情");
        iv_title_leftimg.setOnClickListener(this);
        iv_title_rightimg_two.setOnClickListener(this);
        tv_map.setOnClickListener(this);
        // The numbered text extras are decoded before any view is touched, so a failing decode
        // leaves every field empty.
        Intent it = getIntent();
        if (it != null) {
            try {
                // These five extras arrive URL-encoded and are decoded as UTF-8; for example
                // "a+b%21" becomes "a b!", since URLDecoder turns plus signs into spaces.
                String strUTF8_departure=URLDecoder.decode(it.getStringExtra("fromPlace"),"UTF-8");
                String  strUTF8_destination= URLDecoder.decode(it.getStringExtra("toPlace"),"UTF-8");
                String  strUTF8_require=URLDecoder.decode(it.getStringExtra("remark"),"UTF-8");
                String  strUTF8_merchandise=URLDecoder.decode(it.getStringExtra("title"),"UTF-8");
                String  strUTF8_name=URLDecoder.decode(it.getStringExtra("touser"),"UTF-8");
                tv_order_title.setText(strUTF8_merchandise);
                tv_name.setText(strUTF8_name);
                // The id, phone and money extras are shown as received, without decoding.
                tv_order_id.setText(it.getStringExtra("id"));
                // Status "0" (open) and "1" (in progress) show the main button and give it a tag
                // that onClick uses to pick the action; "3" only sets the text, and any other
                // value sets no status text and wires no buttons.
                if ("0".equals(it.getStringExtra("status"))) {
                    tv_status.setText("可接单");
                    ll_mainfeatures.setVisibility(View.VISIBLE);
                    btn_mainfeatures.setText(R.string.get_orders);
                    btn_mainfeatures.setOnClickListener(this);
                    // setTag(0) autoboxes through Integer.valueOf, which matters for the identity
                    // comparison in onClick.
                    btn_mainfeatures.setTag(0);
                } else if ("1".equals(it.getStringExtra("status"))) {
                    tv_status.setText("进行中");
                    ll_mainfeatures.setVisibility(View.VISIBLE);
                    // Only in-progress orders get the cancel row and a click listener on
                    // btn_cancel.
                    ll_cancel.setVisibility(View.VISIBLE);
                    btn_cancel.setText(R.string.cancel_order);
                    btn_mainfeatures.setText(R.string.arrived);
                    btn_mainfeatures.setOnClickListener(this);
                    btn_mainfeatures.setTag(1);
                    btn_cancel.setOnClickListener(this);
                } else if ("3".equals(it.getStringExtra("status"))) {
                    tv_status.setText("已完成");
                }
                tv_adress.setText(strUTF8_destination);
                tv_fee_phone.setText(it.getStringExtra("tophone"));
                // String concatenation turns a missing extra into "null元" rather than throwing.
                tv_shipment.setText(it.getStringExtra("delivery")+"元");
                tv_remark.setText(strUTF8_require);
                tv_business_name.setText(strUTF8_departure);
                tv_business_phone.setText(it.getStringExtra("phone"));
                tv_require_advance.setText(it.getStringExtra("fee_advance")+"元");
                // Look up the area name for the order's area id; falls back to the default
                AreaHelper areaHelper=new AreaHelper(OrderDetailActivity.this);
                SQLiteDatabase areaSQLdatabase = areaHelper.getReadableDatabase();
                Cursor cu = areaSQLdatabase.query("area", null, null, null, null, null, null);
                // Shown when no row's idstr equals the order_area extra.
                String area="重庆";
                while(cu.moveToNext())
                {
                    // Every row is checked, so if several rows share an idstr the last one wins.
                    if(cu.getString(cu.getColumnIndex("idstr")).equals(it.getStringExtra("order_area"))) {
                        area=cu.getString(cu.getColumnIndex("name"));
                    }
                }
                // Cursor is closed before its database, and both before the text is set, so no
                // handle outlives this method.
                cu.close();
                areaSQLdatabase.close();
                tv_fee_area.setText(area);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The Intent is read again on every click; orderId is final so the dialog listeners below
        // can capture it.
        final Intent it = getIntent();
        final String orderId =it.getStringExtra("id");
        switch (v.getId()) {
            case R.id.iv_title_leftimg:
                onBackPressed();
                break;
            case R.id.tv_order_detail_map:
                // Coordinates are forwarded under the same keys they arrived with, defaulting to 0
                // when an extra is missing.
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("toPlaceLatitude", it.getDoubleExtra("toPlaceLatitude", 0));
                intent.putExtra("fromPlaceLongitude", it.getDoubleExtra("fromPlaceLongitude", 0));
                intent.putExtra("toPlacLongitude", it.getDoubleExtra("toPlacLongitude", 0));
                intent.putExtra("fromPlaceLatitude", it.getDoubleExtra("fromPlaceLatitude", 0));
                startActivity(intent);
                break;
            case R.id.btn_order_detail_mainfeatures:
                 // This compares Integer references, not values; it matches because setTag(0) and
                 // Integer.valueOf(0) both return the cached Integer instance for small values.
                 if(v.getTag()==Integer.valueOf(0)){
                    Dialog alertDialog = new AlertDialog.Builder(this).
                            setTitle("确定接单？").
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // getOrder only starts a thread and returns, so the toast and
                                    // navigation below happen without waiting for the server's
                                    // answer.
                                    getOrder(orderId);
                                    toastUtils.showShort("接单成功");
                                    Intent it = new Intent(OrderDetailActivity.this, MainActivity.class);
                                    // With CLEAR_TOP, if MainActivity is already in the task,
                                    // every activity above it, this one included, is finished.
                                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(it);

                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                // Leaving the body empty just lets the dialog dismiss itself, with
                                // no request sent.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    alertDialog.show();
                }else if(v.getTag()==Integer.valueOf(1)){
                    Dialog alertDialog = new AlertDialog.Builder(this).
                            setTitle("确定已送到？").
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same flow as taking an order, but the request goes to the
                                    // finish-order URL.
                                    getArrived(orderId);
                                    toastUtils.showShort("成功送到");
                                    Intent it = new Intent(OrderDetailActivity.this, MainActivity.class);
                                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(it);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    alertDialog.show();
                }
                break;
            case R.id.btn_order_detail_cancelorder:
                // Reached only for in-progress orders, since only that status gives btn_cancel a
                // listener.
                Dialog alertDialog = new AlertDialog.Builder(this).
                        setTitle("确定退回订单？").
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getCancelorder(orderId);
                                toastUtils.showShort("成功退回");
                                Intent it = new Intent(OrderDetailActivity.this, MainActivity.class);
                                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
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
     * Posts token, phone and orderId to API_URL_FINISHORDER on a new thread; unlike the other two
     * requests it sends no reqmode.
     */
    private void getArrived(final String orderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Constant.phone and Constant.token are read when the thread runs, not when the
                // button was clicked.
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str url_str = new Url_Str();
                String httpUrl = url_str.API_URL_FINISHORDER;
                // Values are joined without encoding; with token abc, phone 123 and order 42 the
                // body is "token=abc&phone=123&orderId=42".
                String write_byte = "token=" + token + "&phone=" + phone + "&orderId="+orderId;
                HttpUrlConnectionUtils connectionUtils = new HttpUrlConnectionUtils(OrderDetailActivity.this);
                StringBuffer stringBuffer = connectionUtils.httpconnection(httpUrl, write_byte);
                // A null buffer is taken as no response and handed to SendNetOffcastUtil from this
                // worker thread; otherwise the reply is only logged.
                if(stringBuffer==null){
                    SendNetOffcastUtil.sendnetoffcast(OrderDetailActivity.this);
                }else{
                    Log.e("GETfinish",stringBuffer.toString());
                }
            }
        }).start();

    }
    /**
     * Shares the get-order URL with getOrder; the server tells the two apart by reqmode.
     */
    private void getCancelorder(final String orderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str url_str = new Url_Str();
                String httpUrl = url_str.API_URL_GETORDER;
                // Same body as getArrived plus "&reqmode=cancel".
                String write_byte = "token=" + token + "&phone=" + phone + "&orderId="+orderId+"&reqmode="+"cancel";
                HttpUrlConnectionUtils connectionUtils = new HttpUrlConnectionUtils(OrderDetailActivity.this);
                StringBuffer stringBuffer = connectionUtils.httpconnection(httpUrl, write_byte);
                if(stringBuffer==null){
                    SendNetOffcastUtil.sendnetoffcast(OrderDetailActivity.this);
                }else{
                    Log.e("GETcancel",stringBuffer.toString());
                }
            }
        }).start();

    }
    /**
     * Takes the order by posting to API_URL_GETORDER with reqmode=get on a background thread.
     */
    private void getOrder(final String orderId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str url_str = new Url_Str();
                String httpUrl = url_str.API_URL_GETORDER;
                String write_byte = "token=" + token + "&phone=" + phone + "&orderId="+orderId+"&reqmode="+"get";
                HttpUrlConnectionUtils connectionUtils = new HttpUrlConnectionUtils(OrderDetailActivity.this);
                // Runs on the worker thread, so the network call does not block the dialog
                // callback that started it.
                StringBuffer stringBuffer = connectionUtils.httpconnection(httpUrl, write_byte);
                Message message = new Message();
                // On failure the same network-off handling runs as in the other two requests; on
                // success the reply is only logged.
                if(stringBuffer==null){
                    SendNetOffcastUtil.sendnetoffcast(OrderDetailActivity.this);
                }else{
                    message.obj = stringBuffer.toString();
                    Log.e("GETorder",stringBuffer.toString());
                }
            }
        }).start();

    }
}
