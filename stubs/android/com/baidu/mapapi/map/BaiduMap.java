// Stand-in for Baidu's map SDK: the map of a MapView. Nothing is rendered; it keeps the overlays
// added to it and the centre it was last given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private LatLng center;

	BaiduMap() {
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void setMapStatus(MapStatusUpdate update) {
		center = update.target;
	}

	public List<OverlayOptions> getOverlays() {
		return overlays;
	}

	public LatLng getCenter() {
		return center;
	}
}
