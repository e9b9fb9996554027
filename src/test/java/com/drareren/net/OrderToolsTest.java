/*
 * Drives the courier and manager screens against BackendServer under Robolectric: each test logs
 * in, acts on views by id, then follows the activity that was started, reading list contents
 * through the helpers at the top. ids reads order ids from whichever adapter a list holds, and
 * waitForList, waitForRows, waitForAreas and replied poll with waitFor until an asynchronous reply
 * has arrived before anything is asserted. Tests that set a courier's token to "x" make the next
 * request fail, then use replied to check that the failure started no activity. Tests that use the
 * area or search popups first wait for the area table to fill.
 */
package com.drareren.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.drareren.net.activity.*;
import com.drareren.net.helper.AreaHelper;
import com.drareren.net.util.DateUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J10 map, J11 filter popup, J12 area pick, J13 search, J14 side menu, J16 month statistics. */
public class OrderToolsTest extends AppTest {

	/**
	 * Casts the view to TextView, so an id naming any other kind of view throws
	 * ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The order ids a list shows, null while it has no adapter. */
	static List<String> ids(Activity a, int listId) {
		// Lists are either plain ListViews or PullToRefreshListViews; the latter wrap the real
		// ListView, so its adapter comes through getRefreshableView.
		View v = a.findViewById(listId);
		ListAdapter ad = v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView().getAdapter()
				: ((ListView) v).getAdapter();
		// A list with header views, such as the pull-down header, hands out a
		// HeaderViewListAdapter; unwrapping it makes getCount and getItem cover only the data
		// rows, so index 0 is the first order.
		if (ad instanceof HeaderViewListAdapter) ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		// No adapter yet means the first reply has not arrived; waitForList polls on this null.
		if (ad == null) return null;
		List<String> ids = new ArrayList<String>();
		// Each item must be a Map; String.valueOf turns a missing "id" into the text "null"
		// instead of failing.
		for (int i = 0; i < ad.getCount(); i++) ids.add(String.valueOf(((Map<?, ?>) ad.getItem(i)).get("id")));
		return ids;
	}

	/**
	 * Polls until the list has any adapter, then reads it once more, so an adapter that is set but
	 * empty gives an empty list rather than null.
	 */
	static List<String> waitForList(final Activity a, final int listId) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ids(a, listId) != null;
			}
		});
		return ids(a, listId);
	}

	/** The GETAREA sync after login fills the area table with the stand-in's four regions. */
	static void waitForAreas() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reopens the area table on each poll; the condition is a row count of exactly
				// four, so any other count keeps it waiting.
				return new AreaHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
						.query("area", null, null, null, null, null, null).getCount() == 4;
			}
		});
	}

	/**
	 * Relies on the latest popup window being the one the title icon just opened, and checks that
	 * tapping the item also dismisses it.
	 */
	static void popup(MainActivity main, int item) {
		main.findViewById(R.id.iv_title_rightimg_two).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		p.getContentView().findViewById(item).performClick();
		assertFalse(p.isShowing());
	}

	/**
	 * Counts the adapter as given, with no header unwrapping, and calls getAdapter unguarded, so
	 * the list must already have an adapter when this is called.
	 */
	static void waitForRows(final ListView list, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n;
			}
		});
	}

	/**
	 * Asks the adapter for a fresh row view, with no recycled view, so its child TextViews can be
	 * read without the row being on screen.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void mapFromAListRowShowsTheOrdersPoints() throws Exception {
		MainActivity main = login(COURIER);
		main.findViewById(R.id.radiobtn_center_canorder).performClick();
		// The first id in the unwrapped adapter is the order shown at ListView position 1, the row
		// clicked below.
		String id = waitForList(main, R.id.listview_center_canorder).get(0);
		Thread.sleep(1000); // rows ignore a click within a second of the login click
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.listview_center_canorder)).getRefreshableView();
		list.performItemClick(row(list, 1), 1, 0); // position 0 is the pull-down header
		OrderDetailActivity detail = next(OrderDetailActivity.class);
		detail.findViewById(R.id.tv_order_detail_map).performClick();
		MapActivity map = next(MapActivity.class);
		// The MapView is taken as the first child of the content frame, so MapActivity must use it
		// as its whole content view.
		BaiduMap baiduMap = ((MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getMap();
		JSONObject o = BackendServer.order(id);
		// Exactly two overlays: the pick-up marker first, the drop-off marker second, each
		// coordinate matching the backend's order record with zero tolerance.
		assertEquals(2, baiduMap.getOverlays().size());
		MarkerOptions from = (MarkerOptions) baiduMap.getOverlays().get(0), to = (MarkerOptions) baiduMap.getOverlays().get(1);
		assertEquals(o.getDouble("fromPlaceLatitude"), from.getPosition().latitude, 0);
		assertEquals(o.getDouble("fromPlaceLongitude"), from.getPosition().longitude, 0);
		assertEquals(o.getDouble("toPlaceLatitude"), to.getPosition().latitude, 0);
		// The drop-off longitude is read under the key toPlacLongitude, the same key the detail
		// intents in ScreensTest carry.
		assertEquals(o.getDouble("toPlacLongitude"), to.getPosition().longitude, 0);
	}

	@Test
	public void areaPickReloadsTheListsForThatAreaAndAllUndoesIt() throws Exception {
		MainActivity main = login(COURIER);
		waitForAreas();
		popup(main, R.id.tv_center_popwindow_area);
		CenterOnlyAreaActivity pick = next(CenterOnlyAreaActivity.class);
		// Cell 1 is the second area in the grid; the assertion pins which area that is by its
		// name.
		View cell = pickInGrid((RecyclerView) pick.findViewById(R.id.recyclerview_center_only_area), 1);
		assertEquals("江北区", ((TextView) cell.findViewById(R.id.tv_center_onlyarea_area)).getText().toString());

		MainActivity area = next(MainActivity.class);
		// The picked area's idstr travels as the "area" extra of a new MainActivity, "13" in this
		// data.
		assertEquals("13", area.getIntent().getStringExtra("area"));
		// Each list now holds only that area's orders: one ongoing, two available, and below one
		// finished.
		assertEquals(Arrays.asList("1102"), waitForList(area, R.id.listview_center_ongoing));
		assertEquals(Arrays.asList("1008", "1009"), waitForList(area, R.id.listview_center_canorder));
		area.findViewById(R.id.radiobtn_center_finished).performClick();
		assertEquals(Arrays.asList("1202"), waitForList(area, R.id.listview_center_finished));

		// Choosing all restarts MainActivity with area "all", and the available list returns to
		// five orders from every area, in the backend's order.
		popup(area, R.id.tv_center_popwindow_all);
		MainActivity all = next(MainActivity.class);
		assertEquals("all", all.getIntent().getStringExtra("area"));
		assertEquals(Arrays.asList("1001", "1008", "1002", "1009", "1003"), waitForList(all, R.id.listview_center_canorder));
	}

	@Test
	public void searchFindsUsersAndOrdersAndOpensThem() throws Exception {
		MainActivity main = login(COURIER);
		waitForAreas();
		popup(main, R.id.tv_center_popwindow_search);
		SearchActivity search = next(SearchActivity.class);
		search.findViewById(R.id.tv_title_right_features).performClick();
		// Searching with the field still empty must give the empty-input toast.
		assertEquals("输入结果为空", ShadowToast.getTextOfLatestToast());
		ListView list = search.findViewById(R.id.listview_center_search);

		type(search, R.id.autocomplete_et_title_search, "99999");
		search.findViewById(R.id.tv_title_right_features).performClick();
		// A query that matches nothing still sets an adapter, an empty one, which also gives the
		// later waitForRows calls an adapter to count.
		assertEquals(Arrays.<String>asList(), waitForList(search, R.id.listview_center_search));

		type(search, R.id.autocomplete_et_title_search, "13800000005");
		search.findViewById(R.id.tv_title_right_features).performClick();
		waitForRows(list, 1);
		assertEquals("孙七", ((TextView) row(list, 0).findViewById(R.id.tv_center_search_listview_user_name)).getText().toString());
		// A null view is enough for performItemClick; the list's listener is called with position
		// 0.
		list.performItemClick(null, 0, 0);
		UserDetailActivity user = next(UserDetailActivity.class);
		assertEquals("孙七", text(user, R.id.tv_user_detail_name));
		assertEquals("13800000005", text(user, R.id.tv_user_detail_phonenum));
		assertEquals("已认证", text(user, R.id.tv_user_detail_bodyguard_certification));
		assertEquals("江北区", text(user, R.id.tv_user_detail_area));

		type(search, R.id.autocomplete_et_title_search, "文件");
		search.findViewById(R.id.tv_title_right_features).performClick();
		// This query returns two rows, and the assertions read the order at position 1.
		waitForRows(list, 2);
		View orderRow = row(list, 1);
		assertEquals("文件袋", ((TextView) orderRow.findViewById(R.id.tv_center_search_listview_order_title)).getText().toString());
		assertEquals("重庆图书馆", ((TextView) orderRow.findViewById(R.id.tv_center_search_listview_order_details)).getText().toString());
		// Opening the order row passes its id, 1201, as the "id" extra.
		list.performItemClick(null, 1, 1);
		OrderDetailActivity detail = next(OrderDetailActivity.class);
		assertEquals("1201", detail.getIntent().getStringExtra("id"));
		assertEquals("文件袋", text(detail, R.id.tv_order_detail_title));

		type(search, R.id.autocomplete_et_title_search, "孙七");
		search.findViewById(R.id.tv_title_right_features).performClick();
		waitForRows(list, 1);
		BackendServer.courier(COURIER).put("token", "x"); // failure replies: the wait closes, the row stays and opens nothing
		search.findViewById(R.id.tv_title_right_features).performClick();
		// The failed search must still close its wait dialog, as the comment at the failed login
		// in StartJobsTest describes.
		AccountTest.loaded();
		// The row from the earlier successful search is still listed; tapping it now sends a
		// user-details request with the bad token.
		list.performItemClick(null, 0, 0);
		// The count 2 takes in the earlier successful user open as well as this failing one.
		replied("USERDETAILS", 2);
	}

	/** Waits until the tag's n-th reply has been logged, then runs what the reply posted. */
	static void replied(final String tag, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The tag's log must reach exactly n entries, so n counts every reply of that tag
				// since the test began.
				return ShadowLog.getLogsForTag(tag).size() == n;
			}
		});
		// Idling the main looper runs whatever the reply handler posted before the
		// started-activity check.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity takes intents off Robolectric's queue, so any earlier start must
		// already have been taken off it for this to be null.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void sideMenuOpensEachScreenAndExitAsksFirst() throws Exception {
		final MainActivity main = login(MANAGER);
		// The manager's name in the side menu is the sign that the user's details have loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(main, R.id.tv_sideslip_menu_name).equals("李经理");
			}
		});
		main.findViewById(R.id.iv_title_leftimg).performClick();
		// The left title icon opens the sliding menu, and the center entry closes it again.
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.tv_sideslip_menu_center).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());

		// The fee-management entry is visible for this MANAGER login.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_sideslip_menu_feemanagement).getVisibility());
		// Each pair holds a menu view id and the activity its click must start; only
		// NoticeActivity is also checked for a "status" extra of "0".
		Object[][] entries = {{R.id.iv_sideslip_menu_personimg, PersonInformationActivity.class},
				{R.id.tv_sideslip_menu_statistics_month, MonthStatisticsActivity.class}, {R.id.tv_sideslip_menu_wallet, WalletActivity.class},
				{R.id.tv_sideslip_menu_feemanagement, AreaManagementActivity.class}, {R.id.tv_sideslip_menu_notice, NoticeActivity.class},
				{R.id.tv_sideslip_menu_settings, SettingsActivity.class}};
		for (Object[] e : entries) {
			main.findViewById((Integer) e[0]).performClick();
			// Each click's intent is taken off the queue in turn, so intents are matched to clicks
			// in order.
			Intent it = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), it.getComponent().getClassName());
			if (e[1] == NoticeActivity.class) assertEquals("0", it.getStringExtra("status"));
		}

		main.findViewById(R.id.tv_sideslip_menu_exit).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出？", shadowOf(ask).getTitle().toString());
		// The negative button only closes the dialog; idling lets the dismissal run before the
		// check.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());

		main.findViewById(R.id.tv_sideslip_menu_exit).performClick();
		ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The previous manager is kept so that finally can restore it whatever happens.
		SecurityManager before = System.getSecurityManager();
		// A checkExit that throws turns the app's System.exit call into an exception the test can
		// catch; checkPermission is empty so no other permission check is refused.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only if the positive button never called System.exit.
			fail("exit not asked for");
		} catch (SecurityException e) {
			// The exit status must be 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void monthStatisticsShowTotalsAndFinishedOrders() throws Exception {
		// Orders 1201, 1202 and 1203 get finishTime now-1, now-2 and now-3 milliseconds.
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 3; i++) BackendServer.order("120" + i).put("finishTime", now - i); // this month, whatever the date
		MainActivity main = login(COURIER);
		// The menu entry is clicked directly, without opening the sliding menu first.
		main.findViewById(R.id.tv_sideslip_menu_statistics_month).performClick();
		final MonthStatisticsActivity month = next(MonthStatisticsActivity.class);
		// The list shows four orders, 1201 to 1204, while the order count below reads 3.
		assertEquals(Arrays.asList("1201", "1202", "1203", "1204"), waitForList(month, R.id.listview_month_statistics));
		assertEquals(COURIER, text(month, R.id.tv_statistics_phone));
		// Money totals are shown with two decimals and a currency suffix.
		assertEquals("20.00元", text(month, R.id.tv_statistics_allmoney));
		assertEquals("80.00元", text(month, R.id.tv_statistics_userallcanmoney));
		assertEquals("3单", text(month, R.id.tv_statistics_userallorder));
		ListView list = month.findViewById(R.id.listview_month_statistics);
		View r = row(list, 0);
		assertEquals("人民大礼堂", ((TextView) r.findViewById(R.id.tv_center_finished_departure)).getText().toString());
		assertEquals("重庆图书馆", ((TextView) r.findViewById(R.id.tv_center_finished_destination)).getText().toString());
		// The row's time is the order's genTime formatted by DateUtils, not its finishTime.
		assertEquals(DateUtils.getDateToString(BackendServer.order("1201").getLong("genTime")),
				((TextView) r.findViewById(R.id.tv_center_finished_time)).getText().toString());
		// Row 1 opens order 1202, shown with finished status.
		list.performItemClick(null, 1, 1);
		OrderDetailActivity detail = next(OrderDetailActivity.class);
		assertEquals("1202", detail.getIntent().getStringExtra("id"));
		assertEquals("已完成", text(detail, R.id.tv_order_detail_status));
		BackendServer.courier(COURIER).put("token", "x"); // a failure reply to a row tap opens nothing
		list.performItemClick(null, 0, 0);
		// Two GETDETAIL replies are awaited: the earlier opening of 1202 and this failing one.
		replied("GETDETAIL", 2);
	}
}
