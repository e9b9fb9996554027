package com.drareren.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.drareren.net.activity.LoginActivity;
import com.drareren.net.activity.MainActivity;
import com.drareren.net.base.Constant;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests that run the app against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String COURIER = "13800000001", MANAGER = "13800000002",
			UNCERTIFIED = "13800000003", PASS = "123456";

	@Before
	public void startBackend() {
		BackendServer.start();
		BackendServer.reset();
		Constant.isFirstOpen = true;
		Constant.ongoing_order_way = "all";
	}

	/** Runs the main looper until the condition holds (worker threads answer meanwhile). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits for the next activity the app starts and creates it as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** The launcher screen once its token check has answered with the login form. */
	public static LoginActivity loginForm() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.btn_login_login).hasOnClickListeners();
			}
		});
		return login;
	}

	/** Taps a cell of an area grid, then 确定 on the Snackbar it shows; returns the cell. */
	public static android.view.View pickInGrid(android.support.v7.widget.RecyclerView grid, int position) {
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
		android.view.View cell = grid.findViewHolderForAdapterPosition(position).itemView;
		cell.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		grid.getRootView().findViewById(android.support.design.R.id.snackbar_action).performClick();
		return cell;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void submitLogin(LoginActivity login, String phone, String pass) throws InterruptedException {
		type(login, R.id.et_login_username, phone);
		type(login, R.id.et_login_userpasswd, pass);
		Thread.sleep(1000); // the login button ignores a click within a second of the last one
		login.findViewById(R.id.btn_login_login).performClick();
	}

	/** Logs in through the login form and returns the order center it opens. */
	public static MainActivity login(String phone) throws InterruptedException {
		submitLogin(loginForm(), phone, PASS);
		return next(MainActivity.class);
	}
}
