/*
 * Shows finished orders read-only. Each row URL-decodes fromPlace, toPlace, remark and title,
 * prints the distance in m or km, and formats genTime through DateUtils. Unlike the can-order
 * list, it adds no "约" prefix and no buttons, so the adapter holds no state beyond the list and
 * the inflater.
 */
package com.drareren.net.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.util.DateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class Center_Finished_ListAdapter extends BaseAdapter {
    /**
     * Each map needs fromPlace, toPlace, remark, title, distance and a Long genTime; a missing key
     * throws NullPointerException in getView.
     */
    private List<Map<String, Object>> list;
    private LayoutInflater layoutInflater;
    /**
     * The context is used only to obtain the inflater.
     */
    public Center_Finished_ListAdapter(Context context, List<Map<String, Object>> list) {
        layoutInflater=LayoutInflater.from(context);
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

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A row is inflated only when no recycled view is offered; its holder is then kept in the
        // view tag.
        if (convertView==null){
            convertView=layoutInflater.inflate(R.layout.item_listview_center_finished,null);
            viewHolder=new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder= (ViewHolder) convertView.getTag();
        }

        try {
            // Decoding turns "+" into a space and %XX sequences into characters, so the stored
            // text must be URL-encoded.
            String strUTF8_departure = URLDecoder.decode(list.get(position).get("fromPlace").toString(),"UTF-8");
            String strUTF8_destination = URLDecoder.decode(list.get(position).get("toPlace").toString(),"UTF-8");
            String strUTF8_require = URLDecoder.decode(list.get(position).get("remark").toString(), "UTF-8");
            String strUTF8_merchandise = URLDecoder.decode(list.get(position).get("title").toString(), "UTF-8");

            viewHolder.departure.setText(strUTF8_departure);
            viewHolder.destination.setText(strUTF8_destination);
            /**距离*/
            int distance = Integer.valueOf(list.get(position).get("distance").toString());
            // For example, 1500 shows "1.5km" and 800 shows "800m"; exactly 1000 stays "1000m"
            // because the test is strictly greater.
            if (distance>1000){
                double distance1 = Double.valueOf(distance/1000.0);
                viewHolder.distance.setText(distance1+"km");
            }else {
                viewHolder.distance.setText(distance + "m");
            }
            /**时间转换*/
            viewHolder.time.setText(DateUtils.getDateToString(((Long) list.get(position).get("genTime")).longValue()));
            viewHolder.merchandise.setText(strUTF8_merchandise);
            viewHolder.require.setText(strUTF8_require);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * ViewHolder类使listview运行的更加流畅
     */
    private static class ViewHolder{
        private TextView departure,destination,distance,time,merchandise,require;
        public ViewHolder(View view) {
            this.departure=(TextView)view.findViewById(R.id.tv_center_finished_departure);
            this.destination=(TextView)view.findViewById(R.id.tv_center_finished_destination);
            this.distance=(TextView)view.findViewById(R.id.tv_center_finished_distance);
            this.time=(TextView)view.findViewById(R.id.tv_center_finished_time);
            this.merchandise=(TextView)view.findViewById(R.id.tv_center_finished_merchandise);
            this.require=(TextView)view.findViewById(R.id.tv_center_finished_require);
        }
    }
}
