/*
 * Covers the app's first steps: SDK and folder set-up at start, login from a saved token, the
 * login form's checks and failures, and registration with an SMS code. Tests use BackendServer
 * both for replies and for reading state back, such as a courier's token, the SMS log and a new
 * account's feeStatus.
 */
package com.drareren.net;

import android.database.Cursor;
import android.widget.EditText;

import com.baidu.mapapi.SDKInitializer;
import com.drareren.net.activity.LoginActivity;
import com.drareren.net.activity.MainActivity;
import com.drareren.net.activity.RegisterActivity;
import com.drareren.net.base.Constant;
import com.drareren.net.helper.UserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import io.yunba.android.manager.YunBaManager;
import stubserver.BackendServer;

import static org.junit.Assert.*;

/** J1 start, J2 auto-login, J3 login, J4 register. */
public class StartJobsTest extends AppTest {

	@Test
	public void startInitialisesSdksAndShowsLoginForm() {
		// Application start must already have initialised the map SDK and created the approvePic
		// folder under the external files directory.
		assertTrue(SDKInitializer.isInitialized());
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "approvePic").isDirectory());
		LoginActivity login = loginForm();
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedTokenLogsInAndRefusedTokenShowsForm() throws Exception {
		login(COURIER);
		// A second LoginActivity, started after the earlier login saved a token, moves on to
		// MainActivity and finishes itself.
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		next(MainActivity.class);
		assertTrue(again.isFinishing());
		assertEquals(BackendServer.courier(COURIER).getString("token"), Constant.token);

		// After the backend is reset the saved token is refused, so the form stays open.
		BackendServer.reset();
		LoginActivity refused = loginForm();
		assertFalse(refused.isFinishing());
	}

	@Test
	public void loginStoresUserAndReportsFailures() throws Exception {
		LoginActivity form = loginForm();
		submitLogin(form, "", PASS);
		waitForToast("用户名不能为空");
		// A short number sets a field error as it is typed, before any submit.
		type(form, R.id.et_login_username, "138");
		assertEquals("手机号为11位", ((EditText) form.findViewById(R.id.et_login_username)).getError().toString());
		submitLogin(form, COURIER, "wrong");
		waitForToast("登录失败密码错误");
		// Proxy port 1 makes the next request fail to connect, which must give the no-network
		// toast.
		System.setProperty("http.proxyPort", "1");
		submitLogin(form, COURIER, PASS);
		waitForToast("当前暂无网络连接,或者网络状况差");
		BackendServer.start();
		AccountTest.loaded(); // no reply: the wait dialog closes, the form stays usable

		login(COURIER);
		assertEquals(COURIER, Constant.phone);
		// The login stores username and token in the user table; the first row is checked.
		Cursor c = new UserHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("user", null, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(COURIER, c.getString(c.getColumnIndex("username")));
		assertEquals(Constant.token, c.getString(c.getColumnIndex("token")));
	}

	@Test
	public void registerWithSmsCodeThenLogIn() throws Exception {
		final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.et_register_phonenum, "13900000009");
		reg.findViewById(R.id.btn_register_send_checknum).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !BackendServer.sms.isEmpty();
			}
		});
		// The SMS log entry is split on spaces: field 1 is the phone number, field 2 the code.
		String[] sms = BackendServer.sms.get(0).split(" ");
		assertEquals("13900000009", sms[1]);
		type(reg, R.id.et_register_checknum, sms[2]);
		type(reg, R.id.et_register_passwd, "abc123");
		type(reg, R.id.et_register_checkpasswd, "abc124");
		reg.findViewById(R.id.btn_register_determine).performClick();
		// A mismatched confirmation must be refused with a toast before registration.
		waitForToast("两次输入密码不同");
		type(reg, R.id.et_register_checkpasswd, "abc123");
		reg.findViewById(R.id.btn_register_determine).performClick();
		waitForToast("注册成功");
		next(LoginActivity.class);
		// The new account gets feeStatus "3".
		assertEquals("3", BackendServer.courier("13900000009").getString("feeStatus"));
		submitLogin(loginForm(), "13900000009", "abc123");
		next(MainActivity.class);
	}
}
