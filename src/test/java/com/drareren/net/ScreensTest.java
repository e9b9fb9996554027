/*
 * Checks single screens under Robolectric without logging in: activities are built straight from
 * hand-made intents, and area names are inserted directly into the area database. detail builds an
 * OrderDetailActivity for one fixed order whose status and area vary, and the map test follows its
 * map button into MapActivity. With no backend involved, the outcomes rest only on the intent
 * extras, the area table and local resources. A last test inflates every layout file in the
 * resource folder under the app theme.
 */
package com.drareren.net;

import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.drareren.net.activity.AboutActivity;
import com.drareren.net.activity.CenterOnlyAreaActivity;
import com.drareren.net.activity.ExplanationActivity;
import com.drareren.net.activity.MainActivity;
import com.drareren.net.activity.MapActivity;
import com.drareren.net.activity.OrderDetailActivity;
import com.drareren.net.helper.AreaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Screens that need no backend: J9, J10, J12, J24, J26 and every layout the code names. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The idstr is the value that the order_area and "area" extras are matched against, as "12"
	 * and "13" are below.
	 */
	static void addArea(String name, String idstr) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("idstr", idstr);
		new AreaHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("area", null, cv);
	}

	private OrderDetailActivity detail(String status, String area) {
		// Carries fixed order fields and coordinates, including the key toPlacLongitude; only
		// status and order_area vary between calls.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
				.putExtra("id", "1001").putExtra("status", status).putExtra("order_area", area)
				.putExtra("fromPlace", "解放碑").putExtra("toPlace", "观音桥").putExtra("remark", "轻放")
				.putExtra("title", "文件").putExtra("touser", "王五").putExtra("delivery", "8")
				.putExtra("fromPlaceLatitude", 29.5).putExtra("fromPlaceLongitude", 106.5)
				.putExtra("toPlaceLatitude", 29.6).putExtra("toPlacLongitude", 106.6);
		// setup runs create, start and resume, so the views are filled when this returns.
		return Robolectric.buildActivity(OrderDetailActivity.class, it).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void orderDetailShowsFieldsButtonsAndAreaName() {
		addArea("渝中区", "12");
		// Status "0" with a known area shows the area's name, the accept button and no cancel row.
		OrderDetailActivity a = detail("0", "12");
		assertEquals("文件", text(a, R.id.tv_order_detail_title));
		assertEquals("8元", text(a, R.id.tv_order_detail_shipment));
		assertEquals("渝中区", text(a, R.id.tv_order_detail_feearea));
		assertEquals("接单", text(a, R.id.btn_order_detail_mainfeatures));
		assertEquals(View.GONE, a.findViewById(R.id.ll_order_detail_btn_cancel).getVisibility());

		// An area id missing from the table falls back to a fixed city name; status "1" shows the
		// delivered button with the cancel row visible.
		a = detail("1", "99");
		assertEquals("重庆", text(a, R.id.tv_order_detail_feearea));
		assertEquals("已送达", text(a, R.id.btn_order_detail_mainfeatures));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_order_detail_btn_cancel).getVisibility());

		// Status "3" shows the finished text and hides the main button row.
		a = detail("3", "12");
		assertEquals("已完成", text(a, R.id.tv_order_detail_status));
		assertEquals(View.GONE, a.findViewById(R.id.ll_order_detail_btn_mainfeatures).getVisibility());
	}

	@Test
	public void mapButtonPutsBothPointsOnTheMap() {
		OrderDetailActivity a = detail("1", "12");
		a.findViewById(R.id.tv_order_detail_map).performClick();
		// MapActivity is built from the map button's own intent, so the coordinates reach it only
		// through that intent's extras.
		Intent next = shadowOf(a).getNextStartedActivity();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
		MapView view = (MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		BaiduMap baiduMap = view.getMap();
		assertEquals(2, baiduMap.getOverlays().size());
		// Pick-up (29.5, 106.5) must be the first marker and drop-off (29.6, 106.6) the second.
		assertEquals(29.5, ((MarkerOptions) baiduMap.getOverlays().get(0)).getPosition().latitude, 0);
		assertEquals(106.6, ((MarkerOptions) baiduMap.getOverlays().get(1)).getPosition().longitude, 0);
		// The map's centre longitude equals the pick-up's, 106.5.
		assertEquals(106.5, baiduMap.getCenter().longitude, 0);
	}

	@Test
	public void pickedAreaGoesToMainActivity() {
		addArea("渝中区", "12");
		addArea("江北区", "13");
		CenterOnlyAreaActivity a = Robolectric.buildActivity(CenterOnlyAreaActivity.class).setup().get();
		// Grid position 1 is the second inserted area, whose idstr "13" must arrive as the "area"
		// extra.
		AppTest.pickInGrid((android.support.v7.widget.RecyclerView) a.findViewById(R.id.recyclerview_center_only_area), 1);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("13", it.getStringExtra("area"));
		// The picker finishes itself after starting MainActivity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void explanationPageLoads() {
		ExplanationActivity a = Robolectric.buildActivity(ExplanationActivity.class).setup().get();
		assertEquals("镖师说明", text(a, R.id.tv_title_name));
		// The page is read from the data last given to loadDataWithBaseURL, so it must be loaded
		// that way rather than from a URL.
		String page = shadowOf((android.webkit.WebView) a.findViewById(R.id.web_explanation)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1>镖师说明</h1>"));
	}

	@Test
	public void aboutShowsVersionAndChecksUpdate() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", text(a, R.id.tv_about_version));
		a.findViewById(R.id.tv_about_checkupdate).performClick();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		// An activity that is created but not set up serves as the Context; the app theme is set
		// so that theme attributes in the layouts resolve.
		android.content.Context c = Robolectric.buildActivity(AboutActivity.class).get();
		c.setTheme(R.style.AppTheme);
		// The folder is resolved against the working directory, so the test must run from the
		// module root; each file name minus .xml is looked up as a layout id.
		for (String name : new java.io.File("src/main/res/layout").list()) {
			name = name.replace(".xml", "");
			int id = c.getResources().getIdentifier(name, "layout", c.getPackageName());
			// A layout whose id lookup gives 0 or that fails to inflate throws, and the file name
			// is the assertion message; the FrameLayout parent only supplies layout params, since
			// nothing is attached.
			assertNotNull(name, LayoutInflater.from(c).inflate(id, new android.widget.FrameLayout(c), false));
		}
	}
}
