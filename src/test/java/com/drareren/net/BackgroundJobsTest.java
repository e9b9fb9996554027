/*
 * Drives the logged-in app through its background work (push notices, push-utility calls, the
 * feedback and address screens, area syncing into local SQLite tables, the no-network toast and
 * location reporting) and checks what it produced. Each test starts from AppTest's setup, which
 * starts and resets BackendServer, and most first log in the courier account through login().
 * Results are read back through views, Robolectric's ShadowLog and broadcast records, the
 * AreaHelper and RegionsHelper databases, and BackendServer's courier records. The helpers rows,
 * logged, waitForLog, areas and version exist only to read those back, and waitForLog and
 * waitForAreas poll through AppTest.waitFor, so they fail after its 15-second limit.
 */
package com.drareren.net;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drareren.net.activity.AdressActivity;
import com.drareren.net.activity.FeedbackActivity;
import com.drareren.net.activity.MainActivity;
import com.drareren.net.activity.NoticeActivity;
import com.drareren.net.activity.SettingsActivity;
import com.drareren.net.fragment.Notice_SysInformationFragment;
import com.drareren.net.helper.AreaHelper;
import com.drareren.net.helper.RegionsHelper;
import com.drareren.net.service.LocationService;
import com.drareren.net.util.YunBaPushUtils;
import com.drareren.net.util.YunBaUserUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J20 notices, J25 feedback, J27 address, J28 area sync, J29 net-off, J30 location, J31 push utilities. */
public class BackgroundJobsTest extends AppTest {
	/**
	 * The context every push utility and database helper here is called with; broadcasts sent
	 * through it are what the shadow of the application records.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Main after /findfee answered (the courier's phone is then the push alias). */
	private static MainActivity loggedIn() throws InterruptedException {
		// The wait below matters because the notice test pushes to the courier's phone right after
		// this returns; until the side menu shows a name, that phone may not yet be the push
		// alias.
		final MainActivity main = login(COURIER);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) main.findViewById(R.id.tv_sideslip_menu_name)).length() > 0;
			}
		});
		return main;
	}

	private static List<String> rows(Fragment f) {
		// Assumes the fragment's root is a ViewGroup whose first child is the ListView and that
		// every adapter item is a String; anything else fails with a ClassCastException. An empty
		// adapter gives an empty list.
		ListView list = (ListView) ((ViewGroup) f.getView()).getChildAt(0);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) r.add((String) list.getAdapter().getItem(i));
		return r;
	}

	private static boolean logged(String tag, String msg) {
		// Matches the whole message exactly, not a substring, and is true if any entry under the
		// tag matches.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(msg)) return true;
		}
		return false;
	}

	private static void waitForLog(final String tag, final String msg) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logged(tag, msg);
			}
		});
	}

	@Test
	public void noticesSortPushedMessagesIntoTheirTabs() throws Exception {
		MainActivity main = loggedIn();
		main.findViewById(R.id.tv_sideslip_menu_notice).performClick();
		NoticeActivity notice = next(NoticeActivity.class);
		ViewPager pager = notice.findViewById(R.id.viewpager_notice);
		// Tapping the system tab moves the pager to page 1, and moving the pager back to 0 checks
		// the order tab, so tabs and pager must be wired in both directions.
		notice.findViewById(R.id.radiobtn_notice_sysInformation).performClick();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertTrue(((RadioButton) notice.findViewById(R.id.radiobtn_notice_orderNotice)).isChecked());

		// Four pushes, of which only the first (to the courier's alias) and the third (to topic
		// "test") should appear; the manager's alias and topic "other" must be filtered out.
		YunBaPushUtils.sendMsgToUser(app, COURIER, "订单1001已送达");
		YunBaPushUtils.sendMsgToUser(app, MANAGER, "别人的订单");
		YunBaPushUtils.sendMsgToUsersByTopic(app, "test", "系统维护");
		YunBaPushUtils.sendMsgToUsersByTopic(app, "other", "未订阅");
		// The sends answer asynchronously; waiting for the log of the last one lets the lists
		// below be checked once all four have been handled.
		waitForLog("PushUtils", "消息发送成功，发送的消息为:other");
		Fragment order = null, sys = null;
		// The notice screen holds two fragments, and any fragment that is not the
		// system-information one is taken to be the order-notice tab.
		for (Fragment f : notice.getSupportFragmentManager().getFragments()) {
			if (f instanceof Notice_SysInformationFragment) sys = f; else order = f;
		}
		assertEquals(Arrays.asList("订单1001已送达"), rows(order));
		assertEquals(Arrays.asList("系统维护"), rows(sys));
	}

	@Test
	public void pushUtilitiesAnswerFromPushServiceState() throws Exception {
		YunBaPushUtils.scribeTopic(app, new String[] { "news", "chat" });
		YunBaPushUtils.unScribeTopic(app, "chat");
		YunBaUserUtils.setUserAlias(app, "13900000009");
		YunBaUserUtils.getTopicArray(app);
		YunBaUserUtils.getUserAlias(app);
		YunBaUserUtils.getAliasArray(app, "news");
		YunBaUserUtils.getUserState(app, "13900000009");
		// The user-state query is the last call above, so its log is the one to wait on before
		// reading results.
		waitForLog("UserUtils", "当前用户状态为：online");
		// "chat" was subscribed and then dropped, leaving "test", which was already subscribed,
		// followed by "news".
		assertEquals("[\"test\",\"news\"]", YunBaUserUtils.getTopicArray(app).toString());
		assertEquals("13900000009", YunBaUserUtils.getUserAlias(app));
		assertEquals("[\"13900000009\"]", YunBaUserUtils.getAliasArray(app, "news").toString());
		assertTrue(logged("PushUtils", "取消订阅成功，取消的频道为: chat"));
		// An alias that was never set reports offline.
		YunBaUserUtils.getUserState(app, "13900000008");
		waitForLog("UserUtils", "当前用户状态为：offline");

		YunBaPushUtils.sendMsgToUsersByTopic(app, "news", "早报");
		// A topic push comes back as a broadcast whose "msg" extra carries the text; only the
		// latest broadcast is checked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
				return !sent.isEmpty() && "早报".equals(sent.get(sent.size() - 1).getStringExtra("msg"));
			}
		});

		// queryPushState gives false while the push service runs and true once it is stopped, as
		// these three assertions show.
		assertFalse(YunBaPushUtils.queryPushState(app));
		YunBaPushUtils.stopAllPushService(app);
		assertTrue(YunBaPushUtils.queryPushState(app));
		// While stopped, subscribing logs a failure and the topic query logs error code 32104.
		YunBaPushUtils.scribeTopic(app, "late");
		YunBaUserUtils.getTopicArray(app);
		waitForLog("UserUtils", "获取订阅频道列表出现错误，错误码为 :32104");
		assertTrue(logged("PushUtils", "订阅失败"));
		YunBaPushUtils.resumePushService(app);
		assertFalse(YunBaPushUtils.queryPushState(app));
		YunBaUserUtils.getTopicArray(app);
		// After resuming, the list is unchanged: "late" was never added.
		waitForLog("UserUtils", "获取的订阅频道列表为：[\"test\",\"news\"]");
		YunBaPushUtils.unScribeTopic(app, "news");
	}

	@Test
	public void feedbackScreenFromSettings() throws Exception {
		login(COURIER).findViewById(R.id.tv_sideslip_menu_settings).performClick();
		next(SettingsActivity.class).findViewById(R.id.tv_settings_feedback).performClick();
		FeedbackActivity f = next(FeedbackActivity.class);
		assertEquals("反馈", ((TextView) f.findViewById(R.id.tv_title_name)).getText().toString());
		TextView submit = f.findViewById(R.id.tv_title_right_features);
		assertEquals("提交", submit.getText().toString());
		assertEquals(View.VISIBLE, submit.getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.iv_title_rightimg_one).getVisibility());
		// The left title image finishes the screen.
		f.findViewById(R.id.iv_title_leftimg).performClick();
		assertTrue(f.isFinishing());
	}

	@Test
	public void addressScreenFetchesRegionList() throws Exception {
		login(COURIER);
		// The address screen is built directly instead of through a menu; its first log under this
		// tag must carry a district name from the region list.
		Robolectric.buildActivity(AdressActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("------地址");
				return !logs.isEmpty() && logs.get(0).msg.contains("沙坪坝区");
			}
		});
	}

	@Test
	public void netOffShowsToast() throws Exception {
		login(COURIER);
		// The login's own area sync must finish first, so that the toast awaited below comes from
		// the address screen's request and not from that sync.
		waitForAreas();
		// Port 1 makes the app's requests get no reply, which the toast below relies on.
		System.setProperty("http.proxyPort", "1");
		Robolectric.buildActivity(AdressActivity.class).setup();
		waitForToast("当前暂无网络连接,或者网络状况差");
	}

	private static List<String> areas() {
		Cursor c = new AreaHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("area", null, null, null, null, null, "idstr");
		List<String> r = new ArrayList<String>();
		while (c.moveToNext()) r.add(c.getString(c.getColumnIndex("idstr")) + c.getString(c.getColumnIndex("name")));
		c.close();
		return r;
	}

	private static void waitForAreas() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Four rows is the full set the backend serves.
				return areas().size() == 4;
			}
		});
	}

	private static String version() {
		Cursor c = new RegionsHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("regions", null, null, null, null, null, null);
		// The regions table keeps exactly one row, whose "regions" column is the stored version.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c.getString(c.getColumnIndex("regions"));
	}

	@Test
	public void areaSyncFillsTablesAndRefetchesOnNewVersion() throws Exception {
		login(COURIER);
		waitForAreas();
		assertEquals("[12渝中区, 13江北区, 14南岸区, 15沙坪坝区]", areas().toString());
		assertEquals("123", version());

		// With the stored version still "123", GETAREA must not refetch, so the deleted row stays
		// missing; the loop idles for a fixed second instead of using waitFor because it checks
		// for something not happening.
		new AreaHelper(app).getWritableDatabase().delete("area", "idstr=?", new String[] { "15" });
		app.sendBroadcast(new Intent("GETAREA"));
		long end = System.currentTimeMillis() + 1000; // a refetch would land well within this
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(3, areas().size());

		// Lowering the stored version to "122" makes the next GETAREA refetch, refill all four
		// rows and store "123" again.
		ContentValues cv = new ContentValues();
		cv.put("regions", "122");
		new RegionsHelper(app).getWritableDatabase().update("regions", cv, null, null);
		app.sendBroadcast(new Intent("GETAREA"));
		waitForAreas();
		assertEquals("123", version());

		System.setProperty("http.proxyPort", "1"); // no reply: a toast, not a dead worker thread
		app.sendBroadcast(new Intent("GETAREA"));
		waitForToast("当前暂无网络连接,或者网络状况差");
	}

	@Test
	public void locationServiceReportsFixes() throws Exception {
		MainActivity main = login(COURIER);
		// The order center binds LocationService with itself as the connection.
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(main));
		// A service instance is created and bound here so that one actually runs and receives the
		// location below.
		Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create().bind();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(29.56);
		fix.setLongitude(106.55);
		fix.setTime(System.currentTimeMillis());
		// The simulated GPS fix reaches the service's listener; the test waits until the courier's
		// backend record gains a latitude.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BackendServer.courier(COURIER).has("latitude");
			}
		});
		// A delta of 0 demands the coordinates arrive unchanged.
		assertEquals(29.56, BackendServer.courier(COURIER).getDouble("latitude"), 0);
		assertEquals(106.55, BackendServer.courier(COURIER).getDouble("longitude"), 0);
	}
}
