/*
 * Binds a list of in-progress delivery orders into rows and lets the courier act on each row. Each
 * order is a map of string keys to values, and a row shows its decoded addresses, distance, times
 * and contact phone. Taps on the row, the receipt and arrived buttons, the call area and the pin
 * checkbox are all handled here. The server calls in getDetail, gethttpreceipt and getArrived run
 * on background threads, and each posts its response to its own Handler field, which is assigned
 * before the matching request can start. Pinned order ids live in shared preferences, and the list
 * is re-sorted with SettopComparator when the adapter is built and whenever a pin changes.
 */
package com.drareren.net.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.activity.OrderDetailActivity;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.DateUtils;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.IsFastClickUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.SettopComparator;
import com.drareren.net.util.SharedPrefsUtil;
import com.drareren.net.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the click listener for the receipt, arrived and call views of every row;
 * onClick finds the row through the Integer position stored in the clicked view's tag.
 */
public class Center_Ongoing_ListAdapter extends BaseAdapter implements View.OnClickListener {
    private Activity activity;
    /**
     * Receives the send-receipt response posted by gethttpreceipt; it is created in onClick's
     * receipt case.
     */
    private Handler handler;
    /**
     * Receives the order-detail response posted by getDetail; it is replaced on every accepted row
     * tap.
     */
    private Handler handler2;
    /**
     * Receives the finish-order response posted by getArrived; it is replaced each time an arrival
     * is confirmed.
     */
    private Handler handler3;
    private LayoutInflater inflater;
    /**
     * This is the caller's own list, sorted and shrunk in place. For getView, each row needs the
     * keys id, fromPlace, toPlace, remark, title, touser, distance, genTime and tophone, and may
     * also hold limitTime.
     */
    private List<Map<String, Object>> list;
    private Context context;

    public Center_Ongoing_ListAdapter(Context context, List<Map<String, Object>> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException; activity is
        // later used for the transition after opening order details.
        this.activity = (Activity) context;
        // Sorts the caller's list in place before the first row is drawn, using the same ordering
        // that insertTopid and removeTopid re-apply.
        Collections.sort(this.list, new SettopComparator(context));
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever rows are removed or re-sorted.
        return (long) position;
    }

    /**
     * Removes the row at delivery_position from the shared list and redraws; the index must lie
     * between 0 and getCount() - 1.
     */
    public void updateItem(int delivery_position) {
        this.list.remove(delivery_position);
        notifyDataSetChanged();
    }

    /**
     * A recycled view still carries the previous row's text, check state and listeners, so every
     * field and listener is rebound for the current position on each call.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_listview_center_ongoing, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A row tap fetches the full order from the server and opens OrderDetailActivity with it;
        // isFastClick drops repeated taps.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!IsFastClickUtils.isFastClick()) {
                    String id = Center_Ongoing_ListAdapter.this.list.get(position).get("id").toString();
                    // handler2 is assigned before getDetail starts, so the background thread finds
                    // it set when it posts the response.
                    Center_Ongoing_ListAdapter.this.handler2 = new Handler() {
                        public void handleMessage(Message msg) {
                            try {
                                Intent intent = new Intent(Center_Ongoing_ListAdapter.this.context, OrderDetailActivity.class);
                                JSONObject jObject = new JSONObject(msg.obj.toString());
                                // Any status other than "0001" counts as failure: the server's
                                // message is shown and no screen opens.
                                if (!"0001".equals(jObject.optString("status"))) {
                                    new ToastUtils(Center_Ongoing_ListAdapter.this.context).showShort(jObject.optString("message"));
                                    return;
                                }
                                JSONArray array = jObject.optJSONArray("listorder");
                                // Only the first entry of the listorder array is used.
                                JSONObject json = array.optJSONObject(0);
                                intent.putExtra("id", json.optString("id"));
                                intent.putExtra("status", json.optString("status"));
                                intent.putExtra("title", json.optString("title"));
                                intent.putExtra("remark", json.optString("remark"));
                                intent.putExtra("tophone", json.optString("tophone"));
                                intent.putExtra("toPlace", json.optString("toPlace"));
                                intent.putExtra("delivery", json.optString("delivery"));
                                intent.putExtra("phone", json.optString("phone"));
                                intent.putExtra("fromPlace", json.optString("fromPlace"));
                                intent.putExtra("order_area", json.optString("order_area"));
                                intent.putExtra("fee_advance", json.optString("fee_advance"));
                                // Coordinates travel as doubles; org.json's optDouble yields NaN
                                // when a key is missing or not numeric.
                                intent.putExtra("toPlaceLatitude", json.optDouble("toPlaceLatitude"));
                                intent.putExtra("fromPlaceLongitude", json.optDouble("fromPlaceLongitude"));
                                intent.putExtra("toPlacLongitude", json.optDouble("toPlacLongitude"));
                                intent.putExtra("fromPlaceLatitude", json.optDouble("fromPlaceLatitude"));
                                intent.putExtra("touser", json.optString("touser"));
                                Center_Ongoing_ListAdapter.this.context.startActivity(intent);
                                // Applies the zoom transition through the Activity reference; it
                                // has to come right after startActivity to affect that launch.
                                Center_Ongoing_ListAdapter.this.activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Center_Ongoing_ListAdapter.this.getDetail(id);
                }
            }
        });
        // Text fields are stored URL-encoded and decoded as UTF-8 here. If a decode throws, the
        // catch below skips all of the binding that follows it.
        try {
            String fromPlace;
            fromPlace = URLDecoder.decode(this.list.get(position).get("fromPlace").toString(), "UTF-8");
            String toPlace = URLDecoder.decode(this.list.get(position).get("toPlace").toString(), "UTF-8");
            String require = URLDecoder.decode(this.list.get(position).get("remark").toString(), "UTF-8");
            String title = URLDecoder.decode(this.list.get(position).get("title").toString(), "UTF-8");
            String touser = URLDecoder.decode(this.list.get(position).get("touser").toString(), "UTF-8");

            holder.departure.setText(fromPlace);
            holder.destination.setText(toPlace);
            holder.name.setText(touser);
            // distance is read as whole metres from its text. Above 1000 it is shown in
            // kilometres, so 2350 gives 2350 / 1000.0 = 2.35 and reads "2.35km", and 2000 reads
            // "2.0km". Exactly 1000 stays "1000m".
            int distance = Integer.valueOf(this.list.get(position).get("distance").toString()).intValue();
            if (distance > 1000) {
                Double dou = Double.valueOf(distance / 1000.0);
                holder.distance.setText(String.valueOf(dou) + "km");
            } else {
                holder.distance.setText(String.valueOf(distance) + "m");
            }
            // genTime must be stored as a Long, or the cast throws ClassCastException.
            holder.time.setText(DateUtils.getDateToString(((Long) this.list.get(position).get("genTime")).longValue()));
            // A missing or empty limitTime clears the label, so a recycled row never shows an old
            // deadline; otherwise the formatted date gets a deliver-by suffix.
            if (this.list.get(position).get("limitTime") == null || this.list.get(position).get("limitTime").equals("")) {
                holder.limit_time.setText("");
            } else {
                holder.limit_time.setText(new StringBuilder(String.valueOf(DateUtils.getDateToString2(((Long) this.list.get(position).get("limitTime")).longValue()))).append("前送达").toString());
            }

            holder.merchandise.setText(title);
            holder.require.setText(require);
            holder.call.setText(this.list.get(position).get("tophone").toString());
            // The shared onClick reads these tags to find the row, so they are reset on every bind
            // along with the listener.
            holder.receipt.setOnClickListener(this);
            holder.receipt.setTag(Integer.valueOf(position));
            holder.arrived.setOnClickListener(this);
            holder.arrived.setTag(Integer.valueOf(position));
            holder.callphone.setOnClickListener(this);
            holder.callphone.setTag(Integer.valueOf(position));
            // A pinned order is stored in the preferences under its own id
            String listId = this.list.get(position).get("id").toString();
            // The checkbox and its label come from the stored pin, so each bind overwrites
            // whatever the recycled view last showed.
            String topid = SharedPrefsUtil.getValue(this.context, listId, "-1");
            if (listId.equals(topid)) {
                holder.settop.setChecked(true);
                holder.settop.setText("取消");
            } else {
                holder.settop.setChecked(false);
                holder.settop.setText("置顶");
            }
            // The check state after the click decides whether to pin or unpin. Both paths re-sort
            // the list before redrawing, so the row moves to its new place straight away.
            holder.settop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String topid = Center_Ongoing_ListAdapter.this.list.get(position).get("id").toString();
                    if (((CheckBox) view).isChecked()) {
                        Center_Ongoing_ListAdapter.this.insertTopid(topid);
                        Center_Ongoing_ListAdapter.this.notifyDataSetChanged();
                    } else {
                        Center_Ongoing_ListAdapter.this.removeTopid(topid);
                        Center_Ongoing_ListAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Holds the row's views, looked up once when the row layout is inflated and then reused from
     * the view's tag.
     */
    private static class ViewHolder {
        private LinearLayout callphone;
        private TextView call, name, distance, time, receipt, arrived, departure,
                destination, merchandise, require, limit_time;
        private LinearLayout cycle;
        private CheckBox settop;

        public ViewHolder(View view) {
            this.departure = (TextView) view.findViewById(R.id.tv_center_ongoing_departure);
            this.destination = (TextView) view.findViewById(R.id.tv_center_ongoing_destination);
            this.distance = (TextView) view.findViewById(R.id.tv_center_ongoing_distance);
            this.time = (TextView) view.findViewById(R.id.tv_center_ongoing_time);
            this.merchandise = (TextView) view.findViewById(R.id.tv_center_ongoing_merchandise);
            this.require = (TextView) view.findViewById(R.id.tv_center_ongoing_require);
            this.receipt = (TextView) view.findViewById(R.id.tv_center_ongoing_receipt);
            this.arrived = (TextView) view.findViewById(R.id.tv_center_ongoing_arrived);
            this.call = (TextView) view.findViewById(R.id.tv_center_ongoing_call);
            this.name = (TextView) view.findViewById(R.id.tv_center_ongoing_name);
            this.settop = (CheckBox) view.findViewById(R.id.cb_center_ongoing_settop);
            this.callphone = (LinearLayout) view.findViewById(R.id.ll_center_ongoing_call);
            this.cycle = (LinearLayout) view.findViewById(R.id.ll_center_ongoing_cycle);
            limit_time = (TextView) view.findViewById(R.id.tv_center_ongoing_limittime);
        }
    }

    /**
     * Handles the receipt, arrived and call views of every row; the position comes from the tag
     * set in getView.
     */
    public void onClick(View view) {
        ToastUtils tool = new ToastUtils(this.context);
        switch (view.getId()) {
            case R.id.ll_center_ongoing_call:
                // ACTION_CALL dials at once without a confirming dialer, which on Android needs
                // the CALL_PHONE permission.
                String call = this.list.get(((Integer) view.getTag()).intValue()).get("tophone").toString();
                Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + call));
                this.context.startActivity(intent);
                return;
            // Asks for confirmation first; only the positive button sends the row's title and
            // tophone through gethttpreceipt.
            case R.id.tv_center_ongoing_receipt:
                new AlertDialog.Builder(this.context).
                        setTitle("是否确定发送短信？").
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String ordertitle = Center_Ongoing_ListAdapter.this.list.get(((Integer) view.getTag()).intValue()).get("title").toString();
                                String orderuserphone = Center_Ongoing_ListAdapter.this.list.get(((Integer) view.getTag()).intValue()).get("tophone").toString();
                                Center_Ongoing_ListAdapter.this.gethttpreceipt(orderuserphone, ordertitle);
                            }
                        }).
                        setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create().show();
                // Assigned right after the dialog is shown, so it is in place before the user can
                // confirm and the request thread posts to it.
                handler = new Handler() {
                    public void handleMessage(Message msg) {
                        try {
                            JSONObject jObject = new JSONObject(msg.obj.toString());
                            String status = jObject.optString("status");
                            // Status "0001" shows a success dialog; any other status shows a
                            // failure dialog.
                            if ("0001".equals(status) == true) {
                                new AlertDialog.Builder(Center_Ongoing_ListAdapter.this.context).
                                        setTitle("成功发送短信提醒").
                                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).create().show();
                            } else {
                                new AlertDialog.Builder(Center_Ongoing_ListAdapter.this.context).
                                        setTitle("发送短信失败").
                                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).create().show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }
                };
                return;
            // Asks for confirmation; only the positive button sends the finish-order request for
            // the row's id.
            case R.id.tv_center_ongoing_arrived:
                new AlertDialog.Builder(this.context).
                        setTitle("送到了？").
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String id = Center_Ongoing_ListAdapter.this.list.get(((Integer) view.getTag()).intValue()).get("id").toString();
                                // The row map is kept so that the row can be found again with
                                // indexOf when the response arrives, rather than trusting a
                                // position that a re-sort may have moved.
                                final Map<String, Object> row = Center_Ongoing_ListAdapter.this.list.get(((Integer) view.getTag()).intValue());
                                Center_Ongoing_ListAdapter.this.handler3 = new Handler() {
                                    public void handleMessage(Message msg) {
                                        try {
                                            if ("0001".equals(new JSONObject(msg.obj.toString()).optString("status"))) {
                                                // On success the confirmed row is removed from the
                                                // list and the view redraws.
                                                Center_Ongoing_ListAdapter.this.updateItem(Center_Ongoing_ListAdapter.this.list.indexOf(row));
                                                tool.showShort("成功完成订单");
                                            } else {
                                                tool.showShort("完成订单失败");
                                            }
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                };
                                Center_Ongoing_ListAdapter.this.getArrived(id);
                            }
                        }).
                        setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create().show();
                return;
            default:
                return;
        }
    }

    /**
     * Posts token, phone and orderId to the finish-order URL on a new thread. A null result calls
     * SendNetOffcastUtil.sendnetoffcast and posts nothing, so handler3 never runs and no toast
     * appears.
     */
    private void getArrived(String id) {
        final String oId = id;
        new Thread(new Runnable() {
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str url_str = new Url_Str();
                // The values are joined as given into a form-style body;
                // HttpUrlConnectionUtils.httpconnection receives it together with the endpoint.
                String write_byte = "token=" + token + "&phone=" + phone + "&orderId=" + oId;
                HttpUrlConnectionUtils hh = new HttpUrlConnectionUtils(Center_Ongoing_ListAdapter.this.context);
                StringBuffer result = hh.httpconnection(url_str.API_URL_FINISHORDER, write_byte);
                Message ms = new Message();
                if (result == null) {
                    SendNetOffcastUtil.sendnetoffcast(Center_Ongoing_ListAdapter.this.context);
                } else {
                    ms.obj = result.toString();
                    Center_Ongoing_ListAdapter.this.handler3.sendMessage(ms);
                    Log.e("GETfinish", result.toString());
                }
            }
        }).start();
    }

    /**
     * Posts token, phone, user_phone and order_name to the send-receipt URL on a new thread and
     * hands a non-null response to handler. A null result goes to SendNetOffcastUtil instead.
     */
    private void gethttpreceipt(final String oUserphone, final String oName) {
        new Thread(new Runnable() {
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str url_str = new Url_Str();
                String write_byte = "token=" + token + "&phone=" + phone + "&user_phone=" + oUserphone + "&order_name=" + oName;
                HttpUrlConnectionUtils hh = new HttpUrlConnectionUtils(Center_Ongoing_ListAdapter.this.context);
                StringBuffer result = hh.httpconnection(url_str.API_URL_SENDUSERPHONESENDOK, write_byte);
                Message ms = new Message();
                if (result == null) {
                    SendNetOffcastUtil.sendnetoffcast(Center_Ongoing_ListAdapter.this.context);
                } else {
                    ms.obj = result.toString();
                    Center_Ongoing_ListAdapter.this.handler.sendMessage(ms);
                    Log.e("Sendreceipt", result.toString());
                }
            }
        }).start();
    }

    /**
     * Posts token, phone and orderId to the order-info URL on a new thread and hands a non-null
     * response to handler2. A null result goes to SendNetOffcastUtil instead.
     */
    private void getDetail(String id) {
        final String oId = id;
        new Thread(new Runnable() {
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                Url_Str url_str = new Url_Str();
                String write_byte = "token=" + token + "&phone=" + phone + "&orderId=" + oId;
                HttpUrlConnectionUtils hh = new HttpUrlConnectionUtils(Center_Ongoing_ListAdapter.this.context);
                StringBuffer result = hh.httpconnection(url_str.API_URL_INFOORDER, write_byte);
                Message ms = new Message();
                if (result == null) {
                    SendNetOffcastUtil.sendnetoffcast(Center_Ongoing_ListAdapter.this.context);
                } else {
                    ms.obj = result.toString();
                    Center_Ongoing_ListAdapter.this.handler2.sendMessage(ms);
                    Log.e("GETDETAIL", result.toString());
                }
            }
        }).start();
    }

    /**
     * Stores the id as both key and value, which is what getView compares against, then re-sorts;
     * the caller redraws with notifyDataSetChanged.
     */
    private void insertTopid(String topid) {
        SharedPrefsUtil.putValue(this.context, topid, topid);
        Collections.sort(this.list, new SettopComparator(this.context));
    }

    /**
     * Deletes the stored pin so getView's lookup falls back to "-1", then re-sorts; the caller
     * redraws.
     */
    private void removeTopid(String topid) {
        SharedPrefsUtil.remove(this.context, topid);
        Collections.sort(this.list, new SettopComparator(this.context));
    }
}
