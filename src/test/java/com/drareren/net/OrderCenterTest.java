/*
 * Exercises the order center: its three tabs (ongoing, can-order, finished), their pull-to-refresh
 * paging, the per-row actions, the order detail screen, and how refusals and lost connections are
 * shown. Helpers act as a user would, dragging to pull lists and tapping rows after the one-second
 * guard, and read state back from list adapters, dialogs, toasts and BackendServer's order and
 * courier records. shows() is the usual synchronisation point: it waits until a list holds exactly
 * the given ids in order and has stopped refreshing. Tests that break the network with
 * http.proxyPort call BackendServer.start() in a finally block.
 */
package com.drareren.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drareren.net.activity.MainActivity;
import com.drareren.net.activity.OrderDetailActivity;
import com.drareren.net.base.Constant;
import com.drareren.net.util.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import io.yunba.android.manager.YunBaManager;
import stubserver.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J5 order center, J6 ongoing, J7 can-order, J8 finished lists, J9 order detail actions. */
@Config(qualifiers = "h800dp") // tall enough for a whole row, so the last one can be pulled up
public class OrderCenterTest extends AppTest {

	static void idle() {
		// Runs the main-looper tasks already queued, once; unlike waitFor it does not wait for
		// worker threads to answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The order ids the list shows, in order. */
	static String ids(PullToRefreshListView p) {
		// The pull-to-refresh list adds a header, so its adapter is a HeaderViewListAdapter
		// wrapping the app's adapter, whose items are maps carrying "id". Before the first load
		// the adapter is null and the result is "".
		HeaderViewListAdapter a = (HeaderViewListAdapter) p.getRefreshableView().getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; a != null && i < a.getWrappedAdapter().getCount(); i++) {
			sb.append(((Map<?, ?>) a.getWrappedAdapter().getItem(i)).get("id")).append(' ');
		}
		// trim drops the trailing space, so two orders give "1101 1102".
		return sb.toString().trim();
	}

	static PullToRefreshListView shows(Activity a, int id, final String ids) {
		final PullToRefreshListView p = a.findViewById(id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Requiring refreshing to have stopped keeps a refresh still in flight from
				// replacing the list after the check passes.
				return ids.equals(ids(p)) && !p.isRefreshing();
			}
		});
		return p;
	}

	/** Scrolls row i into view and returns it. */
	static View row(PullToRefreshListView p, int i) {
		ListView lv = p.getRefreshableView();
		// The header occupies position 0, so order i sits at list position i+1; getChildAt counts
		// from the first visible row, hence the subtraction. For i = 0 the list selects position
		// 1.
		lv.setSelection(i + 1);
		idle();
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	static void drag(View v, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Always starts at x = 300, then makes ten evenly spaced moves 10 ms apart and lifts at
		// 110 ms. Called with y0 = 200, x1 = 20, y1 = 200, it swipes 280 px to the left.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					300 + (x1 - 300) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/** Pulls the list down from its top or up from its end, as a finger would. */
	static void pull(PullToRefreshListView p, boolean down) {
		ListView lv = p.getRefreshableView();
		// The count includes the header and one more row at the end, so count − 2 is the last
		// order.
		lv.setSelection(down ? 1 : lv.getCount() - 2); // first or last order
		idle();
		// A 500 px drag, down from y = 100 or up from y = 600; the assertion fails if the gesture
		// did not start a refresh.
		drag(p, down ? 100 : 600, 300, down ? 600 : 100);
		assertTrue(p.isRefreshing());
	}

	/** Taps row i (rows ignore a tap within a second of the last one). */
	static void tap(PullToRefreshListView p, int i) throws InterruptedException {
		View row = row(p, i);
		Thread.sleep(1000);
		// Rows that set no item listener handle the click themselves; otherwise the click goes
		// through the list with position and id i+1 to account for the header.
		if (p.getRefreshableView().getOnItemClickListener() == null) row.performClick();
		else p.getRefreshableView().performItemClick(row, i + 1, i + 1);
	}

	/** Taps row i and returns the detail it opens. */
	static OrderDetailActivity open(PullToRefreshListView p, int i) throws InterruptedException {
		tap(p, i);
		return next(OrderDetailActivity.class);
	}

	static void confirm(String title) {
		// Checks the latest alert's title before pressing its positive button, so a wrong dialog
		// fails here instead of being confirmed.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void waitStatus(final String id, final String status) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// optString gives "" for a missing status, which never equals the awaited one.
				return status.equals(BackendServer.order(id).optString("status"));
			}
		});
	}

	/**
	 * Evaluates the tab cursor's animation at the end of its duration and returns the x
	 * translation of the resulting matrix, that is, where the cursor comes to rest.
	 */
	static float cursorEnd(MainActivity m) {
		Animation a = m.findViewById(R.id.iv_centerbottom).getAnimation();
		Transformation t = new Transformation();
		a.initialize(1, 1, 1, 1);
		a.setStartTime(0);
		a.getTransformation(a.getDuration(), t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[Matrix.MTRANS_X];
	}

	@Test
	public void tabsSwitchAndSideMenuShowsTheCourier() throws Exception {
		final MainActivity main = login(COURIER);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "张三".equals(text(main, R.id.tv_sideslip_menu_name));
			}
		});
		// A courier account does not see the fee-management entry.
		assertEquals(View.GONE, main.findViewById(R.id.tv_sideslip_menu_feemanagement).getVisibility());
		ViewPager pager = main.findViewById(R.id.viewpager_center);
		drag(pager, 200, 20, 200); // swipe left
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) main.findViewById(R.id.radiobtn_center_canorder)).isChecked());
		// The cursor's offset for the third tab must be twice that for the second, to within half
		// a pixel; if tab two ends at 120 px, tab three must end between 239.5 and 240.5.
		float one = cursorEnd(main);
		assertTrue(one > 0);
		main.findViewById(R.id.radiobtn_center_finished).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2 * one, cursorEnd(main), 0.5);

		BackendServer.reset(); // the saved token no longer logs in: the login form shows
		final MainActivity manager = login(MANAGER);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "李经理".equals(text(manager, R.id.tv_sideslip_menu_name));
			}
		});
		assertEquals(View.VISIBLE, manager.findViewById(R.id.tv_sideslip_menu_feemanagement).getVisibility());
		// The manager's phone must now be the push alias, read back through the push client's
		// callback once the main looper has run.
		final String[] alias = new String[1];
		YunBaManager.getAlias(manager, new IMqttActionListener() {
			public void onSuccess(IMqttToken token) {
				alias[0] = token.getAlias();
			}

			public void onFailure(IMqttToken token, Throwable e) {
			}
		});
		idle();
		assertEquals(MANAGER, alias[0]);

		BackendServer.courier(MANAGER).put("token", "x"); // a failure reply leaves the courier's details as they were
		ShadowToast.reset();
		final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { // and both lists' refusals are shown before the test ends
				return text(again, R.id.tv_sideslip_menu_notice).contains("(new)") && ShadowToast.shownToastCount() >= 2;
			}
		});
		// The alipay value loaded earlier is kept after the failed reload.
		assertEquals("lijingli@example.com", Constant.user_alipay);
	}

	@Test
	public void ongoingOrdersPinCallRemindArriveAndRefresh() throws Exception {
		MainActivity main = login(COURIER);
		PullToRefreshListView p = shows(main, R.id.listview_center_ongoing, "1101 1102");
		// Distance is shown with three decimals in km, and the time limit as hh:mm before the
		// suffix; the second order has no limit and its field stays empty.
		assertEquals("4.868km", ((TextView) row(p, 0).findViewById(R.id.tv_center_ongoing_distance)).getText().toString());
		assertTrue(((TextView) row(p, 0).findViewById(R.id.tv_center_ongoing_limittime)).getText().toString().matches("\\d\\d:\\d\\d前送达"));
		assertEquals("", ((TextView) row(p, 1).findViewById(R.id.tv_center_ongoing_limittime)).getText().toString());

		row(p, 0).findViewById(R.id.ll_center_ongoing_call).performClick();
		// The call button starts ACTION_CALL to the customer's number.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000011", call.getDataString());

		row(p, 0).findViewById(R.id.tv_center_ongoing_receipt).performClick();
		confirm("是否确定发送短信？");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "成功发送短信提醒".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			}
		});
		// The backend's SMS log records the reminder sent for that number.
		assertTrue(BackendServer.sms.contains("remind 13700000011 合同"));

		// Pinning the second row moves it to the top and its toggle then reads 取消.
		row(p, 1).findViewById(R.id.cb_center_ongoing_settop).performClick();
		assertEquals("1102 1101", ids(p));
		assertEquals("取消", ((TextView) row(p, 0).findViewById(R.id.cb_center_ongoing_settop)).getText());

		row(p, 1).findViewById(R.id.tv_center_ongoing_arrived).performClick();
		confirm("送到了？");
		waitForToast("成功完成订单");
		assertEquals("1102", ids(p));
		waitStatus("1101", "3");
		// Marking 1101 arrived removes it from the list without a reload, sets its status to "3"
		// and credits the courier's balance on the backend.
		assertEquals("91.00", BackendServer.courier(COURIER).getString("balance"));

		// meanwhile the courier takes order 1001 elsewhere: a pull-down shows it, the pin still first
		BackendServer.order("1001").put("status", "1").put("courier", COURIER)
				.put("getordertime", String.valueOf(System.currentTimeMillis()));
		// After the pull-down, the pin keeps 1102 ahead of the newly taken 1001, and pinning 1001
		// then puts it first.
		pull(p, true);
		shows(main, R.id.listview_center_ongoing, "1102 1001");
		row(p, 0).findViewById(R.id.cb_center_ongoing_settop).performClick();
		assertEquals("1001 1102", ids(p));

		OrderDetailActivity detail = open(p, 1);
		assertEquals("1102", text(detail, R.id.tv_order_detail_orderid));
		assertEquals("进行中", text(detail, R.id.tv_order_detail_status));
	}

	@Test
	public void longPressOnOngoingTabListsTimeLimitedOrders() throws Exception {
		MainActivity main = login(COURIER);
		shows(main, R.id.listview_center_ongoing, "1101 1102");
		main.findViewById(R.id.radiobtn_center_ongoing).performLongClick();
		// The negative button picks the time-limited mode, which leaves only 1101, the order that
		// has a limit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("limit", Constant.ongoing_order_way);
		shows(main, R.id.listview_center_ongoing, "1101");
	}

	@Test
	public void canOrderListPagesAcceptsAndReloads() throws Exception {
		MainActivity main = login(COURIER);
		main.findViewById(R.id.radiobtn_center_canorder).performClick();
		PullToRefreshListView p = shows(main, R.id.listview_center_canorder, "1001 1008 1002 1009 1003");
		// Pages hold five orders; pulling up appends the next page.
		pull(p, false);
		shows(main, R.id.listview_center_canorder, "1001 1008 1002 1009 1003 1010 1004 1005 1006 1007");

		row(p, 0).findViewById(R.id.tv_center_canorder_orders).performClick();
		confirm("确定接单？");
		waitForToast("接单成功");
		// Accepting drops the row locally, with no reload.
		assertEquals("1008 1002 1009 1003 1010 1004 1005 1006 1007", ids(p));
		waitStatus("1001", "1");
		assertEquals(COURIER, BackendServer.order("1001").getString("courier"));

		// Pulling down reloads only the first page, now without 1001.
		pull(p, true);
		shows(main, R.id.listview_center_canorder, "1008 1002 1009 1003 1010");
		pull(p, false);
		shows(main, R.id.listview_center_canorder, "1008 1002 1009 1003 1010 1004 1005 1006 1007");
		OrderDetailActivity detail = open(p, 0);
		assertEquals("1008", text(detail, R.id.tv_order_detail_orderid));
		assertEquals("可接单", text(detail, R.id.tv_order_detail_status));
	}

	@Test
	public void finishedListPagesAndOpensDetail() throws Exception {
		long now = System.currentTimeMillis();
		// Marking 1101 and 1102 finished, 1101 one second later, puts them first, newest first,
		// ahead of the four finished orders. With five per page, the second page holds only 1204,
		// which is row 5.
		BackendServer.order("1101").put("status", "3").put("finishTime", now);
		BackendServer.order("1102").put("status", "3").put("finishTime", now - 1000);
		MainActivity main = login(COURIER);
		main.findViewById(R.id.radiobtn_center_finished).performClick();
		PullToRefreshListView p = shows(main, R.id.listview_center_finished, "1101 1102 1201 1202 1203");
		pull(p, false);
		shows(main, R.id.listview_center_finished, "1101 1102 1201 1202 1203 1204");
		pull(p, true);
		shows(main, R.id.listview_center_finished, "1101 1102 1201 1202 1203");
		pull(p, false);
		shows(main, R.id.listview_center_finished, "1101 1102 1201 1202 1203 1204");
		OrderDetailActivity detail = open(p, 5);
		assertEquals("1204", text(detail, R.id.tv_order_detail_orderid));
		assertEquals("已完成", text(detail, R.id.tv_order_detail_status));
	}

	@Test
	public void detailAcceptsSendsBackAndDelivers() throws Exception {
		MainActivity main = login(COURIER);
		main.findViewById(R.id.radiobtn_center_canorder).performClick();
		OrderDetailActivity detail = open(shows(main, R.id.listview_center_canorder, "1001 1008 1002 1009 1003"), 0);
		detail.findViewById(R.id.btn_order_detail_mainfeatures).performClick();
		confirm("确定接单？");
		assertEquals("接单成功", ShadowToast.getTextOfLatestToast());
		waitStatus("1001", "1"); // before the new lists load
		// After accepting, the detail opens a fresh order center, in whose ongoing list 1001 then
		// comes first.
		main = next(MainActivity.class);

		detail = open(shows(main, R.id.listview_center_ongoing, "1001 1101 1102"), 0);
		detail.findViewById(R.id.btn_order_detail_cancelorder).performClick();
		confirm("确定退回订单？");
		assertEquals("成功退回", ShadowToast.getTextOfLatestToast());
		// Sending back returns the order to status "0", leaving only the courier's own two orders.
		waitStatus("1001", "0"); // before the new lists load
		main = next(MainActivity.class);

		detail = open(shows(main, R.id.listview_center_ongoing, "1101 1102"), 0);
		detail.findViewById(R.id.btn_order_detail_mainfeatures).performClick();
		confirm("确定已送到？");
		assertEquals("成功送到", ShadowToast.getTextOfLatestToast());
		waitStatus("1101", "3");
		next(MainActivity.class);
	}

	@Test
	public void uncertifiedCourierSeesNoOrders() throws Exception {
		MainActivity main = login(UNCERTIFIED);
		main.findViewById(R.id.radiobtn_center_finished).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 4; // 登录成功, then one per list
			}
		});
		assertEquals("未认证状态下暂不能查看订单", ShadowToast.getTextOfLatestToast());
		for (int id : new int[]{R.id.listview_center_ongoing, R.id.listview_center_canorder, R.id.listview_center_finished}) {
			// All three lists stay empty.
			assertEquals("", ids((PullToRefreshListView) main.findViewById(id)));
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing()); // no wait dialog is left blocking the screen
		}
	}

	@Test
	public void orderCenterRestoredWithoutLoginScreenShowsListRefusal() throws Exception {
		// Clears ToastUtils' static context through reflection, so the refusal must still reach
		// the screen without it.
		Field context = ToastUtils.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(null, null); // a process Android restarts into the order center made no ToastUtils yet
		Constant.phone = UNCERTIFIED; // whose lists the server refuses
		Constant.token = BackendServer.courier(UNCERTIFIED).getString("token");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitForToast("未认证状态下暂不能查看订单");
	}

	@Test
	public void refusedRequestsChangeNoListAndOpenNoDetail() throws Exception {
		MainActivity main = login(COURIER);
		PullToRefreshListView on = shows(main, R.id.listview_center_ongoing, "1101 1102");
		main.findViewById(R.id.radiobtn_center_canorder).performClick();
		PullToRefreshListView can = shows(main, R.id.listview_center_canorder, "1001 1008 1002 1009 1003");
		// The finished list has loaded too, without its tab being selected.
		PullToRefreshListView fin = shows(main, R.id.listview_center_finished, "1201 1202 1203 1204");
		BackendServer.order("1001").put("status", "1").put("courier", MANAGER); // taken by another courier first
		row(can, 0).findViewById(R.id.tv_center_canorder_orders).performClick();
		confirm("确定接单？");
		waitForToast("接单失败");
		// A refused accept leaves the list as it was.
		assertEquals("1001 1008 1002 1009 1003", ids(can));

		BackendServer.courier(COURIER).put("token", "x"); // the login expires
		row(on, 0).findViewById(R.id.tv_center_ongoing_arrived).performClick();
		confirm("送到了？");
		waitForToast("完成订单失败");
		assertEquals("1101 1102", ids(on));
		// With the token invalid, tapping any row in any of the three lists only shows the
		// not-logged-in toast, and no detail screen opens.
		for (PullToRefreshListView p : new PullToRefreshListView[]{on, can, fin}) {
			ShadowToast.reset();
			tap(p, 0);
			waitForToast("未登录或登录已过期");
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void pullDownAfterAnUnansweredFirstLoadStopsRefreshing() throws Exception {
		submitLogin(loginForm(), COURIER, PASS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeks at the started intent without consuming it, so the network is cut before
				// the order center is created; next() then builds it with its first loads
				// unanswered.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		System.setProperty("http.proxyPort", "1");
		try {
			MainActivity main = next(MainActivity.class); // its first loads get no reply
			pull((PullToRefreshListView) main.findViewById(R.id.listview_center_ongoing), true);
			// Even after unanswered first loads, a pull-down must end its refresh with the list
			// still empty.
			shows(main, R.id.listview_center_ongoing, "");
		} finally {
			BackendServer.start();
		}
	}

	@Test
	public void noReplyShowsNetOffToast() throws Exception {
		MainActivity main = login(COURIER);
		PullToRefreshListView p = shows(main, R.id.listview_center_ongoing, "1101 1102");
		// The row is fetched while the network still works, so only the tap itself meets the
		// closed port.
		View row = row(p, 0);
		// Binding to port 0 and closing the socket yields a port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Thread.sleep(1000); // rows ignore a tap within a second of the last one
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			row.performClick();
			waitForToast("当前暂无网络连接,或者网络状况差");
		} finally {
			BackendServer.start();
		}
		// No detail screen opens after the failed fetch.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
