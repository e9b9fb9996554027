/*
 * Binds each map's "name" to a RecyclerView row. If a listener is set, each row reports clicks and
 * long clicks with the holder's current layout position. addData and removeData change the backing
 * list and send the matching item notification, so the RecyclerView animates the change.
 */
package com.drareren.net.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drareren.net.R;

import java.util.List;
import java.util.Map;

/**
 *个人中心区域的适配器
 */
public class CenterOnly_RecyclerViewAdapter extends RecyclerView.Adapter<CenterOnly_RecyclerViewAdapter.ViewHolder>{
    private List<Map<String, Object>> areas;
    private Context mContext;

    public CenterOnly_RecyclerViewAdapter(Context context,List<Map<String, Object>> list){
        this.mContext=context;
        this.areas=list;
    }

    @Override
    public CenterOnly_RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v= LayoutInflater.from(mContext).inflate(R.layout.item_recyclerview_center_onlyarea,viewGroup,false);
        return new CenterOnly_RecyclerViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CenterOnly_RecyclerViewAdapter.ViewHolder viewHolder, int i) {
        viewHolder.tv_area.setText(areas.get(i).get("name").toString());
        // Checked at bind time, so a listener set later reaches only the rows bound after that.
        if (mOnItemClickLitener!=null){
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at click time, not taken from i, so it stays
                    // correct after inserts or removals that did not rebind this row.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(viewHolder.itemView, pos);
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(viewHolder.itemView, pos);
                    // Returning false leaves the long press unconsumed, so the click listener also
                    // fires when the finger lifts.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

    public void addData(int position) {
        // Inserts the same map object again at the same index; for example, [A, B] with addData(1)
        // becomes [A, B, B]. position must be less than the list size.
        areas.add(position, areas.get(position));
        //添加动画
        notifyItemInserted(position);
    }
    public void removeData(int position){
        areas.remove(position);
        notifyItemRemoved(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_area;

        public ViewHolder(View v) {
            super(v);
            tv_area = (TextView) v.findViewById(R.id.tv_center_onlyarea_area);
        }

    }
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
    /**
     * Null until setOnItemClickLitener is called.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
}
