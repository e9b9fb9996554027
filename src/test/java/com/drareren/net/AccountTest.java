/*
 * Robolectric tests that drive the account screens against BackendServer: personal information and
 * area application, wallet and withdrawal, area management by a manager, settings, password change
 * and certification upload. Each test either logs in and opens a side-menu entry or seeds Constant
 * and builds a screen directly. Because the screens load over background threads, tests then wait
 * for text, list rows, toasts or backend fields before asserting. The static helpers share this
 * waiting and clicking.
 */
package com.drareren.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drareren.net.activity.ApproveManagementActivity;
import com.drareren.net.activity.AreaManagementActivity;
import com.drareren.net.activity.LoginActivity;
import com.drareren.net.activity.MainActivity;
import com.drareren.net.activity.PersonInformationActivity;
import com.drareren.net.activity.SetPasswdActivity;
import com.drareren.net.activity.SettingsActivity;
import com.drareren.net.activity.WalletActivity;
import com.drareren.net.activity.WithdrawActivity;
import com.drareren.net.base.Constant;
import com.drareren.net.helper.AreaHelper;
import com.drareren.net.helper.UserHelper;
import com.drareren.net.util.MD5;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J15 person information, J17 wallet, J18 withdraw, J19 area management, J21 settings, J22 password, J23 certification. */
public class AccountTest extends AppTest {

	/**
	 * The id must name a TextView, or the cast fails.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens a side-menu entry of the order center. */
	static <T extends Activity> T open(MainActivity main, int item, Class<T> type) {
		// The click must start an activity of the requested type, which next then returns.
		main.findViewById(item).performClick();
		return next(type);
	}

	/** Waits for the area sync the order center starts. */
	static void areas() {
		// Polls the local area table until it holds exactly 4 rows. Tests call this before opening
		// an area picker.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DatabaseUtils.queryNumEntries(
						new AreaHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "area") == 4;
			}
		});
	}

	/** Waits for the activity's latest dialog (the wait animation) to close. */
	static void loaded() {
		// The dialog is captured before waiting, so a dialog opened later does not change what is
		// awaited.
		final Dialog d = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !d.isShowing();
			}
		});
	}

	/** Taps an area in the latest dialog's grid, then the Snackbar's 确定. */
	static void pickArea(int position) {
		// The position indexes the grid's adapter. In the first test, position 2 leads the backend
		// to record newarea "14".
		pickInGrid((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview_area), position);
	}

	/**
	 * which is an AlertDialog button constant such as BUTTON_POSITIVE. Idling the main looper runs
	 * whatever the click posted before the test goes on.
	 */
	static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A screen opened directly, as by a courier whose seeded token is current. */
	static void signedIn(String phone) {
		// Fills the global session fields that the screens read, skipping the login screen. The
		// token is copied from the backend's record for that phone, so it stays valid until a test
		// replaces it.
		Constant.phone = phone;
		Constant.token = BackendServer.courier(phone).optString("token");
	}

	static void courierHas(final String phone, final String key, final String value) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The backend is polled because the app writes to it from a background thread.
				// optString yields "" for a missing key, so the wait continues until the field
				// appears.
				return value.equals(BackendServer.courier(phone).optString(key));
			}
		});
	}

	@Test
	public void personInformationShowsFieldsAndAppliesForArea() throws Exception {
		// The name is awaited because it arrives after the screen opens. The remaining fields are
		// then read at once.
		MainActivity main = login(COURIER);
		areas();
		final PersonInformationActivity p = open(main, R.id.iv_sideslip_menu_personimg, PersonInformationActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(p, R.id.tv_person_infomation_name).equals("张三");
			}
		});
		assertEquals(COURIER, text(p, R.id.tv_person_infomation_phonenum));
		assertEquals("zhangsan@example.com", text(p, R.id.tv_person_infomation_alipay));
		assertEquals("渝中区", text(p, R.id.tv_person_infomation_area));
		assertEquals("已认证", text(p, R.id.tv_person_infomation_approve));

		// Tapping the area row, confirming and picking grid position 2 should send an application.
		// After the success toast, the backend holds newarea "14".
		p.findViewById(R.id.ll_personal_info_area).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		pickArea(2);
		waitForToast("申请成功");
		assertEquals("14", BackendServer.courier(COURIER).getString("newarea"));
	}

	@Test
	public void expiredTokenLeavesSettingsAndPersonInformationUsable() throws Exception {
		MainActivity main = login(COURIER);
		// Replacing the server token after login makes every later request fail. Approve
		// management must then start nothing, and person information must still open with an empty
		// name.
		BackendServer.courier(COURIER).put("token", "expired");
		SettingsActivity s = open(main, R.id.tv_sideslip_menu_settings, SettingsActivity.class);
		loaded();
		s.findViewById(R.id.tv_settings_approve_management).performClick();
		assertNull(shadowOf(s).getNextStartedActivity());
		// The calls are cleared so the wait below sees only requests made after person information
		// opens.
		BackendServer.calls.clear();
		s.findViewById(R.id.tv_settings_person_info).performClick();
		PersonInformationActivity p = next(PersonInformationActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BackendServer.calls.contains("findfee");
			}
		});
		// The sleep lets the refused reply arrive, and idling runs any UI update it posted. The
		// empty name is therefore checked after the reply is handled, not before.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(p, R.id.tv_person_infomation_name));
	}

	@Test
	public void walletListsApplicationsAndWithdrawUpdatesIt() throws Exception {
		final WalletActivity w = open(login(COURIER), R.id.tv_sideslip_menu_wallet, WalletActivity.class);
		final ListView list = w.findViewById(R.id.listview_wallet);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are needed because the list and the balance load separately and
				// may finish in either order.
				return list.getAdapter() != null && text(w, R.id.tv_wallet_now_money).equals("80.00");
			}
		});
		assertEquals(3, list.getAdapter().getCount());
		w.findViewById(R.id.btn_wallet_withdraw_immediately).performClick();
		WithdrawActivity wd = next(WithdrawActivity.class);
		assertEquals("zhangsan@example.com", text(wd, R.id.tv_withdraw_alipay));
		// Typing 30 and then tapping twice and pressing Done must produce one withdrawal: the
		// balance drops from 80.00 to 50.00, and the list grows from 3 rows to 4.
		type(wd, R.id.et_withdraw_moneycount, "30");
		wd.findViewById(R.id.btn_withdraw_withdraw).performClick();
		wd.findViewById(R.id.btn_withdraw_withdraw).performClick(); // a second tap or Done before the reply sends nothing
		((TextView) wd.findViewById(R.id.et_withdraw_moneycount)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitForToast("申请提现成功");
		final WalletActivity w2 = next(WalletActivity.class);
		assertTrue(wd.isFinishing());
		final ListView list2 = w2.findViewById(R.id.listview_wallet);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list2.getAdapter() != null && text(w2, R.id.tv_wallet_now_money).equals("50.00");
			}
		});
		assertEquals(4, list2.getAdapter().getCount());
		// The new application is expected at row 0, and its first line starts with the amount and
		// 元 as the wallet adapter formats them.
		View row = list2.getAdapter().getView(0, null, list2);
		assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString().startsWith("30.00元"));
	}

	@Test
	public void withdrawRefusesEmptyTooMuchAndZero() throws Exception {
		signedIn(COURIER);
		// The balance reaches the screen through the extra "monetcount", so the screen can be
		// built without the wallet.
		WithdrawActivity wd = Robolectric.buildActivity(WithdrawActivity.class,
				new Intent().putExtra("monetcount", "80.00")).setup().get();
		// Each case pairs an input with the toast expected from both the button and the Done
		// action: empty, 80.01 above the 80.00 balance, zero, and a lone dot.
		String[][] cases = {{"", "请输入提现金额"}, {"80.01", "余额不足"}, {"0", "输入错误"}, {".", "输入错误"}};
		for (String[] c : cases) {
			type(wd, R.id.et_withdraw_moneycount, c[0]);
			wd.findViewById(R.id.btn_withdraw_withdraw).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// The toast is reset so the Done check below cannot pass on the button's earlier
			// toast.
			ShadowToast.reset();
			((TextView) wd.findViewById(R.id.et_withdraw_moneycount)).onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		BackendServer.courier(COURIER).put("token", "x"); // after a failure reply the button works again
		type(wd, R.id.et_withdraw_moneycount, "10");
		wd.findViewById(R.id.btn_withdraw_withdraw).performClick();
		waitForToast("提现失败");
		// A refused request must leave the button enabled and the screen open, the balance at
		// 80.00 and the backend's withdrawal count at 3.
		assertTrue(wd.findViewById(R.id.btn_withdraw_withdraw).isEnabled());
		assertFalse(wd.isFinishing());
		assertEquals("80.00", BackendServer.courier(COURIER).optString("balance"));
		assertEquals(3, BackendServer.withdrawals(COURIER).length());
	}

	static int rows(AreaManagementActivity a) {
		ListView l = a.findViewById(R.id.listview_area_management);
		// -1 tells a list that has not loaded yet apart from one that loaded empty.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	static void popup(final AreaManagementActivity a, int item, final int expected) {
		// Opens the title bar's popup, taps one filter entry and waits until the list shows the
		// expected number of rows.
		a.findViewById(R.id.iv_title_rightimg_two).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a) == expected;
			}
		});
	}

	@Test
	public void managerSeesCouriersAndAgreesToAreaRequest() throws Exception {
		final AreaManagementActivity a = open(login(MANAGER), R.id.tv_sideslip_menu_feemanagement, AreaManagementActivity.class);
		loaded();
		assertEquals(3, rows(a));
		popup(a, R.id.tv_area_management_popwindow_areaapplication, 1);
		ListView l = a.findViewById(R.id.listview_area_management);
		View row = l.getAdapter().getView(0, null, l);
		assertEquals("13800000005", ((TextView) row.findViewById(R.id.tv_area_management_phonenum)).getText().toString());
		assertEquals("14", ((TextView) row.findViewById(R.id.tv_area_management_toarea)).getText().toString());
		final TextView agree = row.findViewById(R.id.tv_area_management_agree);
		assertEquals(View.VISIBLE, agree.getVisibility());
		agree.performClick();
		agreed(agree);
		// Agreement is checked on both sides: the label turns 已同意, and the backend sets the
		// courier's feeRegion to the requested 14.
		courierHas("13800000005", "feeRegion", "14");
		popup(a, R.id.tv_area_management_popwindow_subordinate, 3);
		popup(a, R.id.tv_area_management_popwindow_all, 2);
	}

	@Test
	public void agreeShowsOnlyOnTheRecordTheServerAgreedTo() throws Exception {
		BackendServer.courier("13800000004").put("newarea", "12"); // a second application
		AreaManagementActivity a = open(login(MANAGER), R.id.tv_sideslip_menu_feemanagement, AreaManagementActivity.class);
		loaded();
		popup(a, R.id.tv_area_management_popwindow_areaapplication, 2);
		ListView l = a.findViewById(R.id.listview_area_management);
		// Row 1 is bound into its own view. At the end, that same view is rebound to row 0 to show
		// that the 已同意 label belongs to the record, not the view.
		View row = l.getAdapter().getView(1, null, l);
		TextView agree = row.findViewById(R.id.tv_area_management_agree);
		String token = BackendServer.courier(MANAGER).getString("token");
		BackendServer.courier(MANAGER).put("token", "x"); // the login expires: the server refuses
		agree.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BackendServer.calls.contains("changeuser");
			}
		});
		// Once changeuser is seen, the sleep and idle let any label change from the refused reply
		// take effect, so the check that it still reads 同意 is meaningful.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("同意", agree.getText().toString());
		BackendServer.courier(MANAGER).put("token", token);
		agree.performClick();
		agreed(agree);
		l.getAdapter().getView(0, row, l); // the view shows the other application
		assertEquals("同意", agree.getText().toString());
	}

	static void agreed(final TextView agree) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "已同意".equals(agree.getText().toString());
			}
		});
	}

	@Test
	public void settingsTogglesAcceptOrdersAndLogsOut() throws Exception {
		SettingsActivity s = open(login(COURIER), R.id.tv_sideslip_menu_settings, SettingsActivity.class);
		loaded();
		CheckBox cb = s.findViewById(R.id.cb_settings_isaccept_order);
		assertTrue(cb.isChecked());
		waitFor(new Callable<Boolean>() { // the loaded state is sent back once as it is shown
			public Boolean call() {
				return BackendServer.calls.contains("getorderstatus");
			}
		});
		cb.performClick();
		// One click turns order acceptance off, which the backend stores as "0" in
		// feeigetorderstatus.
		courierHas(COURIER, "feeigetorderstatus", "0");
		s.findViewById(R.id.tv_settings_logout).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Logging out must empty the local user table, open the login screen and finish settings.
		assertEquals(0, DatabaseUtils.queryNumEntries(
				new UserHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "user"));
		next(LoginActivity.class);
		assertTrue(s.isFinishing());
	}

	@Test
	public void certificationEntryRoutesByState() {
		// Each case pairs a courier with the toast the certification entry must show: one is under
		// review and one is already certified. Neither case may open another screen.
		String[][] cases = {{"13800000004", "该用户正在审核中，请耐心等候"}, {COURIER, "该用户已通过审核，请勿重复提交"}};
		for (String[] c : cases) {
			signedIn(c[0]);
			SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			loaded();
			s.findViewById(R.id.tv_settings_approve_management).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(s).getNextStartedActivity());
		}
	}

	@Test
	public void setPasswordChecksInputThenNewPasswordLogsIn() throws Exception {
		SettingsActivity s = open(login(COURIER), R.id.tv_sideslip_menu_settings, SettingsActivity.class);
		s.findViewById(R.id.tv_settings_change_passwd).performClick();
		SetPasswdActivity sp = next(SetPasswdActivity.class);
		// The cases run in order on the same screen: an empty new password, a missing
		// confirmation, a mismatch, and then a match that succeeds.
		String[][] cases = {{"", "", "请输入新密码"}, {"abc123", "", "请再次输入一次密码"}, {"abc123", "abc124", "两次输入不相同"},
				{"abc123", "abc123", "密码修改成功"}};
		for (String[] c : cases) {
			type(sp, R.id.et_setpasswd_newpass, c[0]);
			type(sp, R.id.et_setpasswd_check_newpass, c[1]);
			sp.findViewById(R.id.btn_setpasswd_completed).performClick();
			waitForToast(c[2]);
		}
		s = next(SettingsActivity.class);
		// The backend stores the MD5 hex of the new password, which is compared using the app's
		// own helper. Logging out and back in with abc123 then has to reach the order center.
		assertEquals(new MD5().GetMD5Code("abc123"), BackendServer.courier(COURIER).getString("pass"));
		s.findViewById(R.id.tv_settings_logout).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		next(LoginActivity.class);
		submitLogin(loginForm(), COURIER, "abc123");
		next(MainActivity.class);
	}

	/** Answers the gallery as it would: the picture at EXTRA_OUTPUT and a bitmap in the result. */
	static void answerGallery(ApproveManagementActivity a, int button) throws Exception {
		a.findViewById(button).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 200x200 bitmap compressed as JPEG at quality 90 gives the output path a real file for
		// the upload that the final test later counts.
		Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		FileOutputStream f = new FileOutputStream(new File(out.getPath()));
		bm.compress(Bitmap.CompressFormat.JPEG, 90, f);
		f.close();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", bm));
		assertSame(bm, ((BitmapDrawable) ((ImageView) a.findViewById(button)).getDrawable()).getBitmap());
	}

	@Test
	public void certificationUploadsFieldsAndPhotos() throws Exception {
		SettingsActivity s = open(login(UNCERTIFIED), R.id.tv_sideslip_menu_settings, SettingsActivity.class);
		loaded();
		s.findViewById(R.id.tv_settings_approve_management).performClick();
		ApproveManagementActivity a = next(ApproveManagementActivity.class);
		a.findViewById(R.id.btn_approvemanagement_commit).performClick();
		waitForToast("请输入完整信息");
		type(a, R.id.et_approvemanagement_name, "钱八");
		type(a, R.id.et_approvemanagement_idcardnum, "500103199505051234");
		type(a, R.id.et_approvemanagement_alipay, "qianba@example.com");
		areas();
		a.findViewById(R.id.ll_approvemanagement_choosearea).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		RecyclerView grid = chooser.findViewById(R.id.recyclerview_area);
		// No window lays out the chooser grid here, so measure and layout are forced to create the
		// view holders that findViewHolderForAdapterPosition returns.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
		grid.findViewHolderForAdapterPosition(1).itemView.performClick();
		chooser.cancel(); // an area tapped but not confirmed is not chosen
		assertEquals("", text(a, R.id.tv_approvemanagement_choosearea));
		a.findViewById(R.id.ll_approvemanagement_choosearea).performClick();
		pickArea(1);
		// Grid position 1 shows as 江北区, and the backend later records it as feeRegion "13".
		assertEquals("江北区", text(a, R.id.tv_approvemanagement_choosearea));
		answerGallery(a, R.id.iv_approvemanagement_handidcard);
		answerGallery(a, R.id.iv_approvemanagement_positiveidcard);
		a.findViewById(R.id.btn_approvemanagement_commit).performClick();
		next(SettingsActivity.class);
		waitForToast("成功提交信息，等待认证");
		JSONObject me = BackendServer.courier(UNCERTIFIED);
		// After submission, the backend record holds feeStatus "2", the chosen region, the typed
		// name and both photos.
		assertEquals("2", me.getString("feeStatus"));
		assertEquals("13", me.getString("feeRegion"));
		assertEquals("钱八", me.getString("realName"));
		assertEquals(2, me.getJSONArray("photos").length());
	}
}
