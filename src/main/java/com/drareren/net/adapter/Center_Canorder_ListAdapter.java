/*
 * Lists orders that a courier can take. Each row URL-decodes its place, remark and title fields,
 * formats distance and genTime, and tags its take button with the row position. The adapter itself
 * handles clicks: a tap opens a confirm dialog, and confirming stores a new Handler bound to that
 * row's map, then calls getOrder. getOrder posts a reqmode=get request on a background thread, and
 * a "0001" reply removes the row through updateItem. The handler field is shared by all taps, so a
 * reply reaches the handler stored by the most recent confirm.
 */
package com.drareren.net.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.DateUtils;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**个人中心可接订单的适配器
 */
public class Center_Canorder_ListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Each map needs fromPlace, toPlace, remark, title, distance, a Long genTime and id.
     * updateItem removes entries from it.
     */
    private List<Map<String, Object>> list;
    private LayoutInflater layoutInflater;
    private Context context;
    private Handler handler;
    public Center_Canorder_ListAdapter(Context context, List<Map<String, Object>> list) {
        this.layoutInflater=LayoutInflater.from(context);
        this.context=context;
        this.list=list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    /**
     * Removes the entry and redraws every visible row, which also re-tags the remaining buttons
     * with their new positions.
     */
    public void updateItem(int position){
        list.remove(position);
        notifyDataSetChanged();
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView==null){
            convertView=layoutInflater.inflate(R.layout.item_listview_center_canorder,null);
            viewHolder=new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder= (ViewHolder) convertView.getTag();
        }
        try {
            // URLDecoder turns "+" into a space and decodes %XX sequences; for example, "a+b"
            // becomes "a b".
            String strUTF8_departure = URLDecoder.decode(list.get(position).get("fromPlace").toString(),"UTF-8");
            String strUTF8_destination = URLDecoder.decode(list.get(position).get("toPlace").toString(),"UTF-8");
            String strUTF8_require = URLDecoder.decode(list.get(position).get("remark").toString(), "UTF-8");
            String strUTF8_merchandise = URLDecoder.decode(list.get(position).get("title").toString(), "UTF-8");

            viewHolder.departure.setText(strUTF8_departure);
            viewHolder.destination.setText(strUTF8_destination);
            /**距离*/
            int distance = Integer.valueOf(list.get(position).get("distance").toString());
            if (distance>1000){
                double distance1 = Double.valueOf(distance/1000.0);
                viewHolder.distance.setText("约"+distance1+"km");
            }else {
                viewHolder.distance.setText("约" + distance + "m");
            }
            /**时间转换*/

            viewHolder.time.setText(DateUtils.getDateToString(((Long) list.get(position).get("genTime")).longValue()));
            viewHolder.merchandise.setText(strUTF8_merchandise);
            viewHolder.require.setText(strUTF8_require);
            viewHolder.orders.setOnClickListener(this);
            // The tag holds the row position, so onClick can find the row after views are
            // recycled.
            viewHolder.orders.setTag(position);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Looked up when the button is tapped, using the position in the tag.
        final String orderId=list.get((Integer)v.getTag()).get("id").toString();
        final ToastUtils toastUtils=new ToastUtils(context);
        switch (v.getId()) {
            case R.id.tv_center_canorder_orders:
                Dialog alertDialog = new AlertDialog.Builder(context).setTitle("确定接单？").
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is removed and success is shown once the server has
                                // given the order to this courier.
                                final Map<String, Object> row = list.get((Integer) v.getTag());
                                // Created on the main thread, so updateItem and the toast run
                                // there. It replaces any handler stored by an earlier confirm.
                                handler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        try {
                                            if ("0001".equals(new JSONObject(msg.obj.toString()).optString("status"))) {
                                                // The index is looked up again from the captured
                                                // map, because earlier removals may have shifted
                                                // this row's position.
                                                updateItem(list.indexOf(row));
                                                toastUtils.showShort("接单成功");
                                            } else {
                                                toastUtils.showShort("接单失败");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // Called only after the handler is assigned, because the worker
                                // thread reads the field when the reply arrives.
                                getOrder(orderId);
                            }
                        }).
                        setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).
                        create();
                alertDialog.show();
                break;
        }
    }
    /**
     * Sends a take-order request with reqmode=get. The reply goes to handler, and a null reply
     * triggers the offline notice.
     */
    private void getOrder(final String orderId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone=Constant.phone;
                String token= Constant.token;
                Url_Str urlStr=new Url_Str();
                // Sends token, phone and orderId, with reqmode=get.
                String parameter="token="+token+"&phone="+phone+"&orderId="+orderId+"&reqmode=get";
                HttpUrlConnectionUtils http=new HttpUrlConnectionUtils(context);
                String url_path=urlStr.API_URL_GETORDER;
                StringBuffer buffer = http.httpconnection(url_path, parameter);
                Message message=new Message();
                // With no response only the offline notice is sent; the handler never runs, so the
                // row stays in the list.
                if (buffer==null) {
                    SendNetOffcastUtil.sendnetoffcast(context);
                }else{
                    message.obj=buffer.toString();
                    handler.sendMessage(message);
                    Log.e("GETorder", buffer.toString());
                }
            }
        }).start();
    }
    /**
     * ViewHolder类使listview运行的更加流畅
     */
    private static class ViewHolder{
        private TextView departure,destination,distance,time,merchandise,require,orders;//orders是接单

        public ViewHolder(View view) {
            this.departure=(TextView)view.findViewById(R.id.tv_center_canorder_departure);
            this.destination=(TextView)view.findViewById(R.id.tv_center_canorder_destination);
            this.distance=(TextView)view.findViewById(R.id.tv_center_canorder_distance);
            this.time=(TextView)view.findViewById(R.id.tv_center_canorder_time);
            this.merchandise=(TextView)view.findViewById(R.id.tv_center_canorder_merchandise);
            this.require=(TextView)view.findViewById(R.id.tv_center_canorder_require);
            this.orders=(TextView)view.findViewById(R.id.tv_center_canorder_orders);
        }
    }
}
