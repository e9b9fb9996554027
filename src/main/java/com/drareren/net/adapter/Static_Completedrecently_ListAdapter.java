/*
 * Binds a list of completed-order maps to rows that show the start place, the end place and the
 * time. Each row's views are looked up once and kept in a ViewHolder stored as the row's tag, so
 * recycled rows skip the lookups. Place strings are URL-decoded as UTF-8, and genTime, a
 * millisecond Long, is formatted by DateUtils.getDateToString.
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

/**
 * 当月统计：最近完成的订单（起点、终点、时间）
 */
public class Static_Completedrecently_ListAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private LayoutInflater layoutInflater;
    public Static_Completedrecently_ListAdapter(List<Map<String, Object>> list, Context context) {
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle: inflate one, build its holder and
        // attach the holder with setTag, so the else branch can recover it later.
        if (convertView==null){
            convertView=layoutInflater.inflate(R.layout.item_listview_center_finished,null);
            viewHolder=new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder= (ViewHolder) convertView.getTag();
        }
        try {
            // Each map needs fromPlace and toPlace, because a missing key makes toString throw.
            // Decoding turns "+" into a space, so "a+b" shows as "a b".
            viewHolder.departure.setText(URLDecoder.decode(list.get(position).get("fromPlace").toString(),"UTF-8"));
            viewHolder.destination.setText(URLDecoder.decode(list.get(position).get("toPlace").toString(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // genTime is cast to Long, so it must hold a Long of epoch milliseconds; an Integer here
        // throws ClassCastException.
        viewHolder.time.setText(DateUtils.getDateToString(((Long) list.get(position).get("genTime")).longValue()));
        return convertView;
    }

    private static class ViewHolder{
        private TextView departure,destination,time;
        public ViewHolder(View view) {
            this.departure=(TextView)view.findViewById(R.id.tv_center_finished_departure);
            this.destination=(TextView)view.findViewById(R.id.tv_center_finished_destination);
            this.time=(TextView)view.findViewById(R.id.tv_center_finished_time);
        }
    }
}
