/*
 * On each broadcast, asks the server for the current region version, compares it with the version
 * stored in regions.db, and then either loads the cached area table or downloads the region list
 * and rewrites that table. Control runs from onReceive to getregionshttp on a worker thread, then
 * to regionsHandler on the thread that ran onReceive, and optionally on to getregionlisthttp and
 * regionListHandler. The handlers and the worker threads share the fields, so each handler must be
 * assigned before the thread that posts to it starts. A failed request instead ends in the NETOFF
 * broadcast.
 */
package com.drareren.net.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.helper.AreaHelper;
import com.drareren.net.helper.RegionsHelper;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAreaBroadcastReceiver extends BroadcastReceiver {

	private RegionsHelper regions;
	private Cursor regionsCursor;
	private Cursor areaCursor;
	/**
	 * Rebuilt on every load as maps with "id" and "name" keys, filled from either the area table
	 * or the downloaded list.
	 */
	private List<Map<String, Object>> info_list;
	/**
	 * Created in onReceive and bound to that thread's looper; it receives the raw version
	 * response.
	 */
	private Handler regionsHandler;
	/**
	 * Assigned just before each getregionlisthttp call, because that worker dereferences it when
	 * it posts the list response.
	 */
	private Handler regionListHandler;

	@Override
	public void onReceive(final Context context, Intent intent) {
		regionsHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// 第一次初始化该数据库的时候，先增加一行数据
				regions = new RegionsHelper(context);
				SQLiteDatabase ddb = regions.getWritableDatabase();
				Cursor cu=ddb.query("regions",
						null,
						null,
						null,
						null,
						null,
						null);
				// An empty table means a first run: a placeholder version "123" is stored so later
				// runs have a row to compare and update, and the list is fetched at once without
				// reading the version response.
				if (!cu.moveToFirst())
				{
					
					ContentValues cv = new ContentValues();
					cv.put("regions", "123");
					ddb.insert("regions", null, cv);
					cu.close();
					ddb.close();
					
					regionListHandler = new Handler(){
						
						@Override
						public void handleMessage(Message msg) {
							try {
								info_list = new ArrayList<Map<String,Object>>();
								JSONObject areajson = new JSONObject(msg.obj.toString());
								JSONArray jsonArray = areajson.optJSONArray("regionlist");
								AreaHelper area = new AreaHelper(context);
								SQLiteDatabase areadatabase = area.getWritableDatabase();
								// Every old row is deleted before inserting, so the table mirrors
								// the latest list instead of piling up duplicates.
								areadatabase.delete("area", null, null);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray.optJSONObject(i);
									// Names arrive URL-encoded and are decoded as UTF-8 before
									// being cached and stored; ids are kept as given.
									String area_name = URLDecoder.decode(object.optString("name"), "UTF-8");
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("name", area_name);
									map.put("id", object.optString("id"));
									
									info_list.add(map);
									ContentValues cv = new ContentValues();
									cv.put("idstr", object.optString("id"));
									cv.put("name", area_name);
									areadatabase.insert("area", null, cv);
									
								}
								areadatabase.close();
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						
					};
					getregionlisthttp(context);
					// Returning here skips the version comparison below, which reads a row that a
					// first run has only just written.
					return;
				}
				cu.close();
				ddb.close();
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// 拿到的版本与客户端版本相同，则读取本地数据，否则更新版本并重新取值，清空数据库
					String regionstatus = jsonObject.optString("regionstatus");
					
					regions = new RegionsHelper(context);
					SQLiteDatabase db=regions.getReadableDatabase();
					regionsCursor=db.query("regions",
							null,
							null,
							null,
							null,
							null,
							null);
					// The empty case returned above, so the table holds at least the row written
					// on the first run.
					regionsCursor.moveToFirst();
					String regionsStr = regionsCursor.getString(regionsCursor.getColumnIndex("regions"));
					regionsCursor.close();
					
					db.close();
					// Example: stored "123" and server status "5" differ, so the row becomes "5"
					// and the list is downloaded again; a later response of "5" reads the cached
					// area table instead.
					if (regionstatus.equals(regionsStr)) {//版本一致
						AreaHelper area = new AreaHelper(context);
						SQLiteDatabase areadatabase = area.getReadableDatabase();
						areaCursor=areadatabase.query("area",
								null,
								null,
								null,
								null,
								null,
								null);
						
						info_list = new ArrayList<Map<String,Object>>();
						while (areaCursor.moveToNext()) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", areaCursor.getString(areaCursor.getColumnIndex("idstr")));
							map.put("name", areaCursor.getString(areaCursor.getColumnIndex("name")));
							info_list.add(map);
						}
						areaCursor.close();
						areadatabase.close();
					}else{//版本不一致
						SQLiteDatabase database = regions.getWritableDatabase();
						regionsCursor=database.query("regions",
								null,
								null,
								null,
								null,
								null,
								null);
						regionsCursor.moveToFirst();
						// The row's key is read back as text so the update targets only that row.
						String idStr = regionsCursor.getString(regionsCursor.getColumnIndex("id"));
						regionsCursor.close();
						ContentValues cv = new ContentValues();
						cv.put("regions", regionstatus);
						database.update("regions", cv, "id=?", new String[]{idStr});
						database.close();
						
						regionListHandler = new Handler(){
							
							@Override
							public void handleMessage(Message msg) {
								try {
									info_list = new ArrayList<Map<String,Object>>();
									JSONObject areajson = new JSONObject(msg.obj.toString());
									JSONArray jsonArray = areajson.optJSONArray("regionlist");
									AreaHelper area = new AreaHelper(context);
									SQLiteDatabase areadatabase = area.getWritableDatabase();
									areadatabase.delete("area", null, null);
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object = jsonArray.optJSONObject(i);
										String area_name = URLDecoder.decode(object.optString("name"), "UTF-8");
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("name", area_name);
										map.put("id", object.optString("id"));
										
										info_list.add(map);
										ContentValues cv = new ContentValues();
										cv.put("idstr", object.optString("id"));
										cv.put("name", area_name);
										areadatabase.insert("area", null, cv);
										
									}
									areadatabase.close();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							
						};
						getregionlisthttp(context);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		};
		// Started last so that regionsHandler already exists when the worker posts to it.
		getregionshttp(context);
	}

	
	/**
	 * 请求获取区域版本
	 */
	private void getregionshttp(final Context context) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url_str = new Url_Str();
				String regionsUrl = url_str.API_URL_REGIONS;
				String write_byte = "token="+token+"&phone="+phone;
				StringBuffer httpconnection = new HttpUrlConnectionUtils(context).httpconnection(regionsUrl, write_byte);
				// A null body means the request failed; NETOFF is broadcast after a delay and no
				// message is posted, so no handler runs.
				if (httpconnection == null) {
					SendNetOffcastUtil.sendnetoffcast(context);
					return;
				}
				Message msg = new Message();
				msg.obj = httpconnection.toString();
				// Posting moves the handling back onto the handler's thread, where the database
				// work and the handler assignment happen.
				regionsHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 请求获取区域列表
	 */
	private void getregionlisthttp(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url_str = new Url_Str();
				String getregionlistUrl = url_str.API_URL_REGIONLIST;
				String write_byte = "token="+token+"&phone="+phone;
				StringBuffer httpconnection = new HttpUrlConnectionUtils(context).httpconnection(getregionlistUrl, write_byte);
				if (httpconnection == null) {
					SendNetOffcastUtil.sendnetoffcast(context);
					return;
				}
				Message msg = new Message();
				msg.obj = httpconnection.toString();
				// regionListHandler was set by regionsHandler before this thread was started.
				regionListHandler.sendMessage(msg);
			}
		}).start();
	}

}
