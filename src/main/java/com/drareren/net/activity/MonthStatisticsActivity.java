/*
 * Shows a monthly statistics screen and fills it from two background HTTP requests, each posting
 * Constant.token and Constant.phone. One request returns summary totals and the other returns the
 * list of finished orders. Each worker thread hands the response string to a Handler created on
 * the UI thread, which parses the JSON into the text views or the list adapter. Tapping a row
 * starts a third request for that order's details, whose reply opens OrderDetailActivity with the
 * fields as extras. The handlers must be assigned before the requests start, because the worker
 * threads send to whichever handler the field holds.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.Static_Completedrecently_ListAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.ListViewAnimation;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthStatisticsActivity extends Activity implements View.OnClickListener{

	private ImageView iv_title_leftimg;
	private ImageView iv_title_rightimg_two;
	private TextView tv_title_name;
	private TextView tv_allmoney;
	private TextView tv_userAllcanmoney;
	private TextView tv_usetAllorder;
	private TextView tv_phone;
	/**
	 * Created in getMoney; closed by handler2 once the list is shown, or by a worker thread when
	 * its request returns null.
	 */
	private Dialog_wait dialog_wait;
	private Handler handler;
	/**
	 * Receives the finished-order response; replaces info_list and the adapter each time it runs.
	 */
	private Handler handler2;
	/**
	 * Reassigned on every row tap just before getDetail, so each detail response is handled by the
	 * most recently created handler.
	 */
	private Handler handler3;
	private ListView listview_statistics;
	private Static_Completedrecently_ListAdapter adapter;
	/**
	 * Row positions in the ListView index straight into this list, because handler2 builds the
	 * list in the same order the adapter displays it.
	 */
	private List<Map<String, Object>> info_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Must be called before setContentView, which Android requires for window features.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_month_statistics);
		// initView must run first, because init dereferences every view field it fills.
		initView(); 
		init(); 
	}
	
	private void initView (){
		iv_title_leftimg=(ImageView) findViewById(R.id.iv_title_leftimg);
		iv_title_rightimg_two=(ImageView) findViewById(R.id.iv_title_rightimg_two);
		tv_title_name=(TextView) findViewById(R.id.tv_title_name);
		tv_allmoney = (TextView) findViewById(R.id.tv_statistics_allmoney);
		tv_userAllcanmoney = (TextView) findViewById(R.id.tv_statistics_userallcanmoney);
		tv_usetAllorder = (TextView) findViewById(R.id.tv_statistics_userallorder);
		tv_phone = (TextView) findViewById(R.id.tv_statistics_phone);
		listview_statistics = (ListView) findViewById(R.id.listview_month_statistics);
	}
	
	private void init (){
		iv_title_leftimg.setVisibility(View.VISIBLE);
		iv_title_rightimg_two.setVisibility(View.VISIBLE);
		tv_title_name.setText("当月统计");
		iv_title_leftimg.setOnClickListener(this);
		iv_title_rightimg_two.setOnClickListener(this);
	
		// Shown while the list has no adapter yet or the adapter has no rows.
		listview_statistics.setEmptyView(findViewById(R.id.iv_listview_empty_record));
		
		handler = new Handler(){			
			public void handleMessage(Message msg){
				try {
					// optString yields an empty string for a missing key, so a reply of
					// {"allMoney":"120"} shows "120元" and leaves the other views showing only
					// their unit suffix.
					JSONObject jsonObject=new JSONObject(msg.obj.toString());
					tv_phone.setText(jsonObject.optString("phone"));
					tv_allmoney.setText(jsonObject.optString("allMoney")+"元");
					tv_userAllcanmoney.setText(jsonObject.optString("userAllcanmoney")+"元");
					tv_usetAllorder.setText(jsonObject.optString("userAllorder")+"单");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		handler2 = new Handler(){
			public void handleMessage(Message msg){								
					info_list=new ArrayList<Map<String,Object>>();
					try {
						JSONObject jsonObject=new JSONObject(
							msg.obj.toString());
					 // optJSONArray returns null when "listorder" is absent or not an array; the
					 // null check in the loop condition then leaves info_list empty and the empty
					 // view appears.
					 JSONArray jsonArray= jsonObject.optJSONArray("listorder");
					 for(int i=0;jsonArray!=null&&i<jsonArray.length();i++){						  
						  JSONObject object=jsonArray.optJSONObject(i);
						  Map<String, Object> map=new HashMap<String, Object>();
						  map.put("fromPlace", object.optString("fromPlace"));
						  map.put("toPlace", object.optString("toPlace"));
						  // Stored as a long; optLong returns 0 when the field is absent.
						  map.put("genTime", object.optLong("genTime"));
						  map.put("id", object.optString("id"));
						  info_list.add(map);
					   }
					 //适配器					   
					   adapter=new Static_Completedrecently_ListAdapter(info_list, MonthStatisticsActivity.this);
					   listview_statistics.setAdapter(adapter);					  
					   listview_statistics.setLayoutAnimation(ListViewAnimation.getListAnim());
					   // Ends the wait that getMoney started, once the list has been bound.
					   dialog_wait.cancel();
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				} 
		};
		// Runs only after handler and handler2 are assigned, because both worker threads send to
		// those fields.
		getMoney();
		listview_statistics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				// The id comes from the map that handler2 built for this same position.
				String orderId=info_list.get(position).get("id").toString();					
				//	订单详情
				handler3=new Handler(){					
					public void handleMessage(Message msg){									
						try {
							Intent it=new Intent(MonthStatisticsActivity.this, OrderDetailActivity.class);
							JSONObject jsonObject=new JSONObject(msg.obj.toString());
							// Uses the first entry of "listorder"; a missing or empty array throws
							// JSONException, which is caught below, so no detail screen opens.
							JSONObject object=jsonObject.getJSONArray("listorder").getJSONObject(0);
							it.putExtra("id", object.optString("id"));
							it.putExtra("status", object.optString("status"));
							it.putExtra("title", object.optString("title"));
							it.putExtra("remark", object.optString("remark"));
							it.putExtra("tophone", object.optString("tophone"));
							it.putExtra("toPlace", object.optString("toPlace"));
							it.putExtra("delivery", object.optString("delivery"));
							it.putExtra("phone", object.optString("phone"));
							it.putExtra("fromPlace", object.optString("fromPlace"));
							it.putExtra("order_area",object.optString("order_area"));
							it.putExtra("fee_advance", object.optString("fee_advance"));
							// optDouble returns NaN when a coordinate is missing, and that NaN is
							// passed on as the extra.
							it.putExtra("toPlaceLatitude", object.optDouble("toPlaceLatitude"));
							it.putExtra("fromPlaceLongitude", object.optDouble("fromPlaceLongitude"));
							it.putExtra("toPlacLongitude", object.optDouble("toPlacLongitude"));
							it.putExtra("fromPlaceLatitude", object.optDouble("fromPlaceLatitude"));
							it.putExtra("touser", object.optString("touser"));
							(MonthStatisticsActivity.this).startActivity(it);
						} catch (JSONException e) {
							e.printStackTrace();
						}									
					}
				 };															
				getDetail(orderId);
			}			
		});
	}

	
	@Override
	public void onClick(View v) {
		// Only the left title image is handled; taps on the right image, which also uses this
		// listener, fall through and do nothing.
		switch(v.getId()){
		case R.id.iv_title_leftimg:
			onBackPressed();
			break;
		}						
	}
	
	// 统计联网
	private void getMoney(){
		// A new dialog is built on every call, replacing the field that handler2 and the failure
		// branches cancel.
		dialog_wait=new Dialog_wait(MonthStatisticsActivity.this, R.style.dialog_change);
		dialog_wait.setContentView(R.layout.dialog_progress_wait);		
		dialog_wait.show();
		new Thread(new Runnable() {					
			public void run() {
				final String phoneString=Constant.phone;
				final String tokenString=Constant.token;		
				final Url_Str url_Str=new Url_Str();

				final String httpUrl=url_Str.API_URL_COUNTMONEY;
				// Form-style body, for example token=abc&phone=123, passed to httpconnection as
				// the request payload.
				String write_byte="token="+tokenString+"&phone="+phoneString+"";
				HttpUrlConnectionUtils connectionUtils=new HttpUrlConnectionUtils(MonthStatisticsActivity.this);
				final StringBuffer result=connectionUtils.httpconnection(httpUrl, write_byte);					
				Message message=new Message();						
				// A null result from httpconnection is the failure case; the handler is not
				// called, so the summary views keep their layout text.
				if (result==null) {
					//弹出网络设置
					SendNetOffcastUtil.sendnetoffcast(MonthStatisticsActivity.this);
					dialog_wait.cancel();
					}
				else{
					message.obj=result.toString();
					handler.sendMessage(message);
				}
				
			}
		}).start();
		
		//已完成订单联网
		new Thread(new Runnable() {					
			public void run() {
				final String phoneString=Constant.phone;
				final String tokenString=Constant.token;
				final Url_Str url_Str=new Url_Str();
				final String httpUrl=url_Str.API_URL_LISTORDER;
				// Asks for finished orders across all areas, first page only, so later pages never
				// reach the list.
				String write_byte="token="+tokenString+"&phone="+phoneString+"&reqmode=finish&area=all&page=1";
				HttpUrlConnectionUtils connectionUtils=new HttpUrlConnectionUtils(MonthStatisticsActivity.this);
				final StringBuffer result=connectionUtils.httpconnection(httpUrl, write_byte);
				Message message=new Message();	
				try {
					// Delays delivery of the list by at least one second after the response has
					// arrived, whether or not the request succeeded.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (result==null) {
					//弹出网络设置
					SendNetOffcastUtil.sendnetoffcast(MonthStatisticsActivity.this);
					dialog_wait.cancel();
				}else{
					message.obj=result.toString();
					handler2.sendMessage(message);
				}				
			}
		}).start();
	}
	
	//获取详情
	private void getDetail(final String orderId) {
		new Thread(new Runnable() {					
			public void run() {
				final String phoneString=Constant.phone;
				final String tokenString=Constant.token;
				final Url_Str url_Str=new Url_Str();
				final String httpUrl=url_Str.API_URL_INFOORDER;
				String write_byte="token="+tokenString+"&phone="+phoneString+"&orderId="+orderId;
				HttpUrlConnectionUtils connectionUtils=new HttpUrlConnectionUtils(MonthStatisticsActivity.this);
				final StringBuffer result=connectionUtils.httpconnection(httpUrl, write_byte);					
				Message message=new Message();						
				// On failure there is no dialog to close here; the tap simply produces no detail
				// screen.
				if (result==null) {
					//弹出网络设置
					SendNetOffcastUtil.sendnetoffcast(MonthStatisticsActivity.this);
				}else{
					message.obj=result.toString();
					handler3.sendMessage(message);
					// Logs the full detail response at error level on every successful fetch.
					Log.e("GETDETAIL", result.toString());
				}					
			}
		}).start();
	}
}
