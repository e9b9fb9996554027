/*
 * Shows mixed search results in one list. Each row map's keyname picks its layout: a user layout
 * with name and phone, or an order layout with title and destination. The other layout is hidden,
 * and a ViewHolder kept in the view's tag saves repeated lookups.
 */
package com.drareren.net.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drareren.net.R;

import java.util.List;
import java.util.Map;

public class Center_Search_ListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Map<String, Object>> list;

    public Center_Search_ListAdapter(List<Map<String, Object>> list, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Visibility is set both ways on every bind because a recycled view keeps the last row's
     * layout. A row whose keyname is neither "user" nor "order" keeps whatever the recycled view
     * showed.
     */
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_listview_center_search, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Comparing from the literal side means a missing keyname gives false instead of throwing.
        if ("user".equals(this.list.get(position).get("keyname"))) {
            holder.ll_user.setVisibility(View.VISIBLE);
            holder.ll_order.setVisibility(View.GONE);
            holder.username.setText(this.list.get(position).get("user_name").toString());
            holder.userphone.setText(this.list.get(position).get("user_phone").toString());
        } else if ("order".equals(this.list.get(position).get("keyname"))) {
            holder.ll_order.setVisibility(View.VISIBLE);
            holder.ll_user.setVisibility(View.GONE);
            holder.title.setText(this.list.get(position).get("order_name").toString());
            // An order row uses order_toplace as its detail line; as with the user fields, a
            // missing value throws NullPointerException on toString.
            holder.details.setText(this.list.get(position).get("order_toplace").toString());
        }
        return view;
    }

    /**
     * Holds the two alternative layouts and their text views, found once per inflated row.
     */
    private static class ViewHolder {
        private TextView details;
        private LinearLayout ll_order;
        private LinearLayout ll_user;
        private TextView title;
        private TextView userphone;
        private TextView username;

        public ViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.tv_center_search_listview_order_title);
            this.details = (TextView) view.findViewById(R.id.tv_center_search_listview_order_details);
            this.username = (TextView) view.findViewById(R.id.tv_center_search_listview_user_name);
            this.userphone = (TextView) view.findViewById(R.id.tv_center_search_listview_user_phone);
            this.ll_order = (LinearLayout) view.findViewById(R.id.ll_center_search_listview_order);
            this.ll_user = (LinearLayout) view.findViewById(R.id.ll_center_search_listview_user);
        }
    }
}
