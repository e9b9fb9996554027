// Stand-in for Baidu's map SDK: the map view. A plain View (no map renderer) holding a BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
		if (!SDKInitializer.isInitialized()) {
			throw new IllegalStateException("SDKInitializer.initialize not called");
		}
	}

	public BaiduMap getMap() {
		return map;
	}

	// 没有渲染器, 生命周期里没有要暂停、恢复或释放的东西
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
