/*
 * Shows the settings screen of the "mine" section. On creation it shows a wait dialog and, on a
 * background thread, posts the token and phone to the fee-info endpoint. The reply comes back
 * through a Handler, which stores the certification status and sets the accept-orders check box.
 * Toggling that check box posts the new 0/1 value to a second endpoint on its own thread. Tapping
 * a row opens another screen. The approve-management row can only act once feeStatus has arrived
 * from the first request. The logout row asks for confirmation, deletes the stored user from the
 * local "user" table and restarts the login screen in a cleared task.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.Url_Str;
import com.drareren.net.helper.UserHelper;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 我的-设置
public class SettingsActivity extends Activity implements View.OnClickListener {
	private ImageView iv_title_leftimg; // 头部返回键
	/**
	 * Each of these rows, plus the back image, gets this activity as its click listener in init
	 * and is dispatched by view id in onClick.
	 */
	private TextView tv_title_name, tv_settings_person_info,
			tv_settings_change_passwd, tv_settings_approve_management,
			tv_settings_explanation, tv_settings_feedback, tv_settings_about,
			tv_settings_logout; 
	
	/**
	 * Its state is set from the server's "feeigetorderstatus" reply, and every user change to it
	 * sends a request through getIsacceptorderHttp.
	 */
	private CheckBox cb_isaccept_order;

	/**
	 * Created with no arguments inside init, which runs in onCreate on the main thread, so
	 * handleMessage runs on the UI thread and may touch views; it must be assigned before
	 * getApprove starts its thread.
	 */
	private Handler handler;
	private Cursor cursor;
	private UserHelper userHelper;
	/**
	 * Stays null until the fee-info reply contains a non-empty list; while null, a tap on the
	 * approve-management row is ignored.
	 */
	private String feeStatus;

	/**
	 * Created and shown in getApprove; it is cancelled by the handler after parsing, or by the
	 * request thread when no response came back.
	 */
	private Dialog_wait dialog_wait; // 等待动画

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_settings);
		// Must exist before the logout confirmation reads the local user database.
		userHelper = new UserHelper(SettingsActivity.this);
		// The views must be looked up before init sets text, visibility and listeners on them.
		initView();
		init();
	}

	private void initView() {
		iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_settings_person_info = (TextView) findViewById(R.id.tv_settings_person_info);
		tv_settings_change_passwd = (TextView) findViewById(R.id.tv_settings_change_passwd);
		tv_settings_approve_management = (TextView) findViewById(R.id.tv_settings_approve_management);
		tv_settings_explanation = (TextView) findViewById(R.id.tv_settings_explanation);
		tv_settings_feedback = (TextView) findViewById(R.id.tv_settings_feedback);
		tv_settings_about = (TextView) findViewById(R.id.tv_settings_about);
		tv_settings_logout = (TextView) findViewById(R.id.tv_settings_logout);
		cb_isaccept_order = (CheckBox) findViewById(R.id.cb_settings_isaccept_order);
	}

	private void init() {
		iv_title_leftimg.setVisibility(View.VISIBLE);
		tv_title_name.setText("设置");

		handler = new Handler() {
			public void handleMessage(Message msg) {
				JSONArray jsonArray;
				try {
					// msg.obj is the raw response text that getApprove put into the message.
					jsonArray = new JSONObject(msg.obj.toString()).optJSONArray("feeinfolist");
					// A missing or empty "feeinfolist" only closes the wait dialog, leaving
					// feeStatus null and the check box untouched.
					if (jsonArray == null || jsonArray.length() == 0) {// 未取得用户信息
						dialog_wait.cancel();
						return;
					}

					// Only the first entry of the list is used, for both the status and the order
					// flag.
					feeStatus = jsonArray.optJSONObject(0).optString("feeStatus"); // 获取保安认证状态
					String feeigetorderstatus = jsonArray.optJSONObject(0).optString("feeigetorderstatus");
					// Any value other than "0" or "1" leaves the check box as it is. The
					// check-change listener is registered before this reply can arrive, so a
					// setChecked call that changes the state also triggers a request with the same
					// value.
					if ("0".equals(feeigetorderstatus)){
						cb_isaccept_order.setChecked(false);
					}else if ("1".equals(feeigetorderstatus)){
						cb_isaccept_order.setChecked(true);
					}
					
					dialog_wait.cancel();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		};

		// Called after handler is assigned, because the request thread posts its result to that
		// field.
		getApprove();

		iv_title_leftimg.setOnClickListener(this);
		tv_settings_person_info.setOnClickListener(this);
		tv_settings_change_passwd.setOnClickListener(this);
		tv_settings_approve_management.setOnClickListener(this);
		tv_settings_explanation.setOnClickListener(this);
		tv_settings_feedback.setOnClickListener(this);
		tv_settings_about.setOnClickListener(this);
		tv_settings_logout.setOnClickListener(this);
		
		cb_isaccept_order.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked box maps to "1" and an unchecked box maps to "0", the same encoding
				// the handler reads from the server.
				String isaccept = "0";
				
				if (isChecked){
					isaccept = "1";
				}else{
					isaccept = "0";
				}
				
				getIsacceptorderHttp(isaccept);
				
			}
		});
		

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_leftimg:
			onBackPressed();
			break;

		case R.id.tv_settings_person_info:
			startActivity(new Intent(SettingsActivity.this, PersonInformationActivity.class));
			break;
		case R.id.tv_settings_change_passwd:
			startActivity(new Intent(SettingsActivity.this, SetPasswdActivity.class));
			break;
		// 退出注销
		case R.id.tv_settings_logout:
			// Nothing is deleted unless the positive button is chosen.
			Dialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
					.setTitle("确定注销？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase database = userHelper.getWritableDatabase();// 获取可写的数据库
							// Reads all rows of "user" but only takes the username from the first
							// one. The delete below then removes every row carrying that username.
							cursor = database.query("user", null, null, null, null, null, null);
							cursor.moveToFirst();
							String name = cursor.getString(cursor.getColumnIndex("username"));
							cursor.close();

							String whereClause = "username=?";
							String[] whereArgs = { name };
							database.delete("user", whereClause, whereArgs);

							database.close();

							Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
							// NEW_TASK together with CLEAR_TASK empties the current task, so
							// pressing back from the login screen cannot return to screens that
							// need a logged-in user.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							SettingsActivity.this.finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog closes by itself after a button press, so the cancel
							// button needs no further action.
							return;
						}
					}).create();

			alertDialog.show();
			break;
		case R.id.tv_settings_approve_management:

			@SuppressWarnings("unused")
			ToastUtils t = new ToastUtils(SettingsActivity.this);

			// Until the fee-info reply has set feeStatus, taps on this row do nothing.
			if (feeStatus == null) {// 认证状态尚未取得
				break;
			}
			// A status of 3 opens the certification screen and passes the status along, 2 shows an
			// under-review toast, and any other number is treated as already certified.
			if (3 == Integer.valueOf(feeStatus)) {// 保安未认证
				Intent intent = new Intent(SettingsActivity.this, ApproveManagementActivity.class);
				intent.putExtra("feeStatus", feeStatus);
				startActivity(intent);
			} else if (2 == Integer.valueOf(feeStatus)) // 保安审核中
			{
				ToastUtils.showShort("该用户正在审核中，请耐心等候");
			} else // 保安已认证
			{
				ToastUtils.showShort("该用户已通过审核，请勿重复提交");
			}
			break;
		case R.id.tv_settings_explanation:
			startActivity(new Intent(SettingsActivity.this, ExplanationActivity.class));
			break;
		case R.id.tv_settings_feedback:
			startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
			break;
		case R.id.tv_settings_about:
			startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			break;

		default:
			break;
		}
	}

	
    /*** 获取认证状态 ***/
	private void getApprove() {
		// Shown on the UI thread before the request thread starts. It stays up until the handler
		// or the failure branch cancels it.
		dialog_wait = new Dialog_wait(SettingsActivity.this, R.style.dialog_change);
		dialog_wait.setContentView(R.layout.dialog_progress_wait);
		dialog_wait.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url_str = new Url_Str(); // 实例化Url_Str对象
				// Form-encoded body; for example, a token of t1 and a phone of p1 give
				// "token=t1&phone=p1&reqmode=self".
				String write_byte = "token=" + token + "&phone=" + phone
						+ "&reqmode=self";

				StringBuffer sb = null;

				// 调用会话请求方法，访问给定的url（网址）
				HttpUrlConnectionUtils hc = new HttpUrlConnectionUtils(
						SettingsActivity.this);
				sb = hc.httpconnection(url_str.API_URL_FINDFEE,
						write_byte);

				Message message = new Message(); // 实例化消息类

				// A null buffer means no response. A network-off broadcast is sent instead of a
				// message, so the handler never runs and feeStatus stays null.
				if (sb == null) {
					SendNetOffcastUtil.sendnetoffcast(SettingsActivity.this); // 广播提示
					dialog_wait.cancel();
					
				} else {
					message.obj = sb.toString(); // 存取通信返回结果

					handler.sendMessage(message); // 向handle发送消息
					Log.e("SettingApprove", sb.toString());
				}

			}
		}).start();
	}
	
	
	/**
	 * 保卫者是否接收预约单
	 * 
	 * @param isaccept 是否同意接收预约单
	 */
	private void getIsacceptorderHttp(final String isaccept) {
		// The request is fire-and-forget: its reply is only logged, and the check box keeps its
		// new state whatever the server answers.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url_str = new Url_Str(); // 实例化Url_Str对象
				// For example, isaccept "1" produces "token=…&phone=…&feeigetorderstatus=1".
				String write_byte = "token=" + token + "&phone=" + phone + "&feeigetorderstatus=" + isaccept;
				
				StringBuffer sb = null;

				HttpUrlConnectionUtils hc = new HttpUrlConnectionUtils(SettingsActivity.this);
				sb = hc.httpconnection(url_str.API_URL_GETORDERSTATUS,write_byte);
				if (sb == null) {
					SendNetOffcastUtil.sendnetoffcast(SettingsActivity.this); // 广播提示
				}else{
					Log.e("IsAcceptorder", sb.toString());
				}
			}
		}).start();
	}
	
}
