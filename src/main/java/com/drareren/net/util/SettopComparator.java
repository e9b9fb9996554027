/*
 * Orders order maps so that pinned orders come first and, within the pinned and the unpinned
 * group, sorts them by a time string in descending order.
 */
package com.drareren.net.util;

import android.content.Context;

import com.drareren.net.base.Constant;

import java.util.Comparator;
import java.util.Map;

/**
 * 置顶比较器
 *
 */
public class SettopComparator implements Comparator{
	private Context context;
	public SettopComparator(Context context){
		this.context = context;
	}
	private int flag = 0;
	@Override
	public int compare(Object left, Object right) {
		// Each element must be a Map holding "id" and "getordertime", plus "limitTime" in limit
		// mode; a missing key fails on toString.
		Map<String,Object> map1 = (Map<String,Object>)left;
		Map<String,Object> map2 = (Map<String,Object>)right;
		String orderId1 = map1.get("id").toString();
		String orderId2 = map2.get("id").toString();
		String time1 = map1.get("getordertime").toString();
		String time2 = map2.get("getordertime").toString();
		if ("limit"==Constant.ongoing_order_way) {
			time1 = map1.get("limitTime").toString();
			time2 = map2.get("limitTime").toString();
		}
		// An order counts as pinned when the preferences hold its own id under the key of that id;
		// absent keys read as "-1".
		String tag_id_1 = SharedPrefsUtil.getValue(context, orderId1,"-1");
		String tag_id_2 = SharedPrefsUtil.getValue(context, orderId2,"-1");
		if (orderId1.equals(tag_id_1) && orderId2.equals(tag_id_2)) {
			flag= 0;
		}else if (orderId1.equals(tag_id_1) && !orderId2.equals(tag_id_2)) {
			flag= -1;
		}else if (!orderId1.equals(tag_id_1) && orderId2.equals(tag_id_2)) {
			flag= 1;
		}else if (!orderId1.equals(tag_id_1) && !orderId2.equals(tag_id_2)) {
			flag= 0;
		}
		if (flag==0) {
			// Example: two unpinned orders with times "0930" and "1015" give
			// "1015".compareTo("0930"), which is positive, so "1015" sorts first.
			return time2.compareTo(time1);
		}else{
			return flag;
		}
	}

}
