/*
 * Shows one row per user map with name, phone, fee region and order count. When isApplication is
 * true, each row also shows a requested new area and an agree button. Tapping agree stores a new
 * Handler, tied to that row's holder, in the shared handler field. It then calls gethttpAgree,
 * which sends a changearea request on a background thread and hands a non-null reply to whatever
 * handler the field holds at that moment. A status "0001" reply turns that row's button into its
 * agreed state.
 */
package com.drareren.net.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**区域管理的适配器
 */
public class Area_Management_ListAdapter extends BaseAdapter {
    /**
     * Each map must hold realName, phone, feeRegion, orderNum and newarea; getView calls toString
     * on each one, so a missing key throws NullPointerException.
     */
    private List<Map<String, Object>> list;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Fixed at construction, so every row of one adapter gets the same visibility for the arrow,
     * agree button and requested area.
     */
    private boolean isApplication;
    /**
     * Replaced on every agree tap and read by the worker thread, so a reply goes to the handler
     * from the most recent tap.
     */
    private Handler handler;
    public Area_Management_ListAdapter(List<Map<String, Object>> list, Context context,boolean isApplication) {
        layoutInflater=LayoutInflater.from(context);
        this.list=list;
        this.context=context;
        this.isApplication=isApplication;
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
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; its holder is cached in the
        // view tag for reuse.
        if (convertView==null){
            convertView=layoutInflater.inflate(R.layout.item_listview_area_management,null);
            viewHolder=new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder= (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(list.get(position).get("realName").toString());
        viewHolder.phoneNum.setText(list.get(position).get("phone").toString());
        viewHolder.area.setText(list.get(position).get("feeRegion").toString());
        viewHolder.orderFinished.setText(list.get(position).get("orderNum").toString());
        if(!isApplication){
            viewHolder.to.setVisibility(View.GONE);
            viewHolder.agerr.setVisibility(View.GONE);//是否同意的按钮
            viewHolder.toArea.setVisibility(View.GONE);//申请的区域
        }
        // Set even when the view is hidden, so newarea must be present in non-application lists
        // too.
        viewHolder.toArea.setText(list.get(position).get("newarea").toString());
        // A recycled view may still show the agreed look of the record it showed before.
        viewHolder.agerr.setText("同意");
        viewHolder.agerr.setBackgroundColor(context.getResources().getColor(R.color.red));
        viewHolder.agerr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the main thread inside the click, so handleMessage runs there and
                // captures this row's viewHolder.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // Any other status, or invalid JSON, leaves the button showing 同意.
                            if ("0001".equals(new JSONObject(msg.obj.toString()).optString("status"))) {
                                //按钮变色表示已同意
                                viewHolder.agerr.setText("已同意");
                                viewHolder.agerr.setBackgroundColor(context.getResources().getColor(R.color.gainsboro));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The handler must be assigned before this call, because the worker thread reads
                // the field when the reply arrives.
                gethttpAgree(list.get(position).get("newarea").toString(),list.get(position).get("phone").toString());
            }
        });

        return convertView;
    }
    /**
     * Sends a changearea request for the given user phone. The reply goes to handler, and a null
     * reply triggers the offline notice.
     */
    private void gethttpAgree(final String newarea,final String feephone){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone=Constant.phone;
                String token= Constant.token;
                Url_Str urlStr=new Url_Str();
                String parameter="token="+token+"&phone="+phone+
                        "&reqmode=changearea&newarea="+newarea+"&feephone="+feephone;
                HttpUrlConnectionUtils http=new HttpUrlConnectionUtils(context);
                String url_path=urlStr.API_URL_CHANGEUSER;
                StringBuffer buffer = http.httpconnection(url_path, parameter);
                Message message=new Message();
                // With no response only the offline notice is sent; the handler is not called and
                // the button keeps its current look.
                if (buffer==null) {
                    SendNetOffcastUtil.sendnetoffcast(context);
                }else{
                    message.obj=buffer.toString();
                    handler.sendMessage(message);
                    Log.e("CHANGEAREA", buffer.toString());
                }
            }
        }).start();
    }

    /**
     * ViewHolder类使listview运行的更加流畅
     */
    private static class ViewHolder{
        private TextView name,phoneNum,orderFinished,area,toArea;//toArea申请的区域
        /**
         * Tapped to agree; its text and background are reset on every bind.
         */
        private TextView agerr;//同意的按钮
        private ImageView to;//两个区域之间的图标

        public ViewHolder(View view) {
            this.name= (TextView) view.findViewById(R.id.tv_area_management_name);
            this.phoneNum=(TextView)view.findViewById(R.id.tv_area_management_phonenum);
            this.orderFinished=(TextView)view.findViewById(R.id.tv_area_management_orderfinished);
            this.area=(TextView)view.findViewById(R.id.tv_area_management_area);
            this.toArea=(TextView)view.findViewById(R.id.tv_area_management_toarea);
            this.agerr=(TextView)view.findViewById(R.id.tv_area_management_agree);
            this.to=(ImageView)view.findViewById(R.id.iv_area_management_toarea);
        }
    }
}
