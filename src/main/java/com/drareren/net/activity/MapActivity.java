/*
 * Shows a full-screen Baidu map with one marker at an order's start and one at its end, both built
 * from latitude and longitude extras of the launching intent. The map view is created in code, and
 * each lifecycle callback forwards to it so the map pauses, resumes and is released along with the
 * activity.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * 地图页面   显示订单的起点和终点
 */
public class MapActivity extends Activity {

	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android refuses window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //取消标题
		mapView = new MapView(this);
		setContentView(mapView);

		Intent it = getIntent();
		// A missing extra defaults to 0, so an intent without coordinates puts that marker at
		// latitude 0, longitude 0.
		LatLng from = new LatLng(it.getDoubleExtra("fromPlaceLatitude", 0), it.getDoubleExtra("fromPlaceLongitude", 0));
		LatLng to = new LatLng(it.getDoubleExtra("toPlaceLatitude", 0), it.getDoubleExtra("toPlacLongitude", 0));
		BaiduMap map = mapView.getMap();
		map.addOverlay(new MarkerOptions().position(from));
		map.addOverlay(new MarkerOptions().position(to));
		// 以起点为地图中心
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(from));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
