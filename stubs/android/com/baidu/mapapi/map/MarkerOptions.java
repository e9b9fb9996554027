// Stand-in for Baidu's map SDK: a marker at one point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
