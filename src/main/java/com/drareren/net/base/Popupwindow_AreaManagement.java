/*
 * A popup menu with three text entries that all send their clicks to one listener supplied by the
 * caller, so the caller must tell them apart by view id. The constructor inflates the layout,
 * wires the entries and sizes the window to its content. It then makes the window focusable with a
 * transparent background. Finally it installs a touch handler that dismisses the popup when a
 * touch is released above a container view in the layout.
 */
package com.drareren.net.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drareren.net.R;

public class Popupwindow_AreaManagement extends PopupWindow {

    private View mMenuView;
	private TextView tv_area_management_popwindow_all;
	private TextView tv_area_management_popwindow_area_application;
	private TextView tv_area_management_popwindow_subordinate;

    public Popupwindow_AreaManagement(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so any layout params on the root are dropped and the
        // WRAP_CONTENT sizes set below decide the window size.
        mMenuView = inflater.inflate(R.layout.view_popupwindow_areamanagement, null);
        tv_area_management_popwindow_all = (TextView) mMenuView.findViewById(R.id.tv_area_management_popwindow_all);
        tv_area_management_popwindow_area_application = (TextView) mMenuView.findViewById(R.id.tv_area_management_popwindow_areaapplication);
        tv_area_management_popwindow_subordinate = (TextView) mMenuView.findViewById(R.id.tv_area_management_popwindow_subordinate);
        //popwindow按键监听事件
        tv_area_management_popwindow_all.setOnClickListener(itemsOnClick);
        tv_area_management_popwindow_area_application.setOnClickListener(itemsOnClick);
        tv_area_management_popwindow_subordinate.setOnClickListener(itemsOnClick);
    //设置PopupWindow的View
        this.setContentView(mMenuView);
    //设置PopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    //设置PopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    //设置PopupWindow弹出窗体可点击
        this.setFocusable(true);
    //设置PopupWindow弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimTools);
    //实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00ffffff);
    //设置PopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);
    //popupWIndow点击外部也可正常退出
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.ll_center_popwindow_filter).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: if the container's top is 120 px, a release at y=80 dismisses the
                    // popup and a release at y=150 keeps it open.
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the root, including down and
                // move events that never dismiss.
                return true;
            }
        });

    }
}
