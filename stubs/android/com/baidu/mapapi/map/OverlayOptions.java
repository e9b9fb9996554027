// Stand-in for Baidu's map SDK: what is added to a BaiduMap as an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
