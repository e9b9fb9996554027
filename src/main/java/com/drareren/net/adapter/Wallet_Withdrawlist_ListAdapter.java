/*
 * Binds withdrawal-application maps to the platform's two-line row: the first line shows the
 * amount, "元" and the status, and the second shows the application time. A given convertView is
 * reused, but its views are looked up by id on every bind.
 */
package com.drareren.net.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drareren.net.util.DateUtils;

import java.util.List;
import java.util.Map;

/**
 * 提现申请列表：金额、状态、申请时间
 */
public class Wallet_Withdrawlist_ListAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private LayoutInflater layoutInflater;
    public Wallet_Withdrawlist_ListAdapter(List<Map<String, Object>> list, Context context) {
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
        if (convertView==null){
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the list itself.
            convertView=layoutInflater.inflate(android.R.layout.simple_list_item_2,viewGroup,false);
        }
        // The values are joined by string concatenation, so a missing key prints "null" rather
        // than failing. For example, applymoney "30.00" gives a first line that starts "30.00元".
        // applytime must be a Long of milliseconds.
        Map<String, Object> map=list.get(position);
        ((TextView)convertView.findViewById(android.R.id.text1)).setText(map.get("applymoney")+"元  "+map.get("status"));
        ((TextView)convertView.findViewById(android.R.id.text2)).setText(DateUtils.getDateToString(((Long) map.get("applytime")).longValue()));
        return convertView;
    }
}
