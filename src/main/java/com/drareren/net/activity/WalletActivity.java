/*
 * Shows the wallet: the withdrawable balance and the list of withdrawal requests. Each is fetched
 * on its own background thread with the token and phone, and is handed back through its own
 * Handler on the UI thread. onCreate runs init first, which starts the list request, creates both
 * handlers and wires the buttons, and then calls getMoney. The withdraw button passes the
 * currently shown balance text on to the withdraw screen.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.Wallet_Withdrawlist_ListAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.ListViewAnimation;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 我的 -钱包
public class WalletActivity extends Activity implements View.OnClickListener {

	private ImageView iv_title_leftimg,iv_title_rightimg_two; // 头部返回键
	private TextView tv_title_name, tv_wallet_now_money; // 头部标题和当前金额
	private Button btn_wallet_withdraw_immediately; // 立即提现

	private ListView listview_wallet;// 提现申请列表

	private Wallet_Withdrawlist_ListAdapter adapter; // 自定义的适配器
	/**
	 * Rebuilt from scratch on every list reply, so an adapter built earlier never sees later
	 * entries.
	 */
	private List<Map<String, Object>> info_list; // 提现列表

	private Dialog_wait dialog_wait; // 等待动画

	/**
	 * handler receives the balance reply and handler2 receives the withdrawal-list reply; each is
	 * created in init on the main thread.
	 */
	private Handler handler, handler2;// 自定义消息传递机制

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_wallet);
		initView();
		init();
		// Runs after init, so handler is already assigned when the balance thread posts to it.
		getMoney();
	}

	private void initView() {
		iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
		iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		btn_wallet_withdraw_immediately = (Button) findViewById(R.id.btn_wallet_withdraw_immediately);
		tv_wallet_now_money = (TextView) findViewById(R.id.tv_wallet_now_money);
		listview_wallet = (ListView) findViewById(R.id.listview_wallet);
	}

	private void init() {
		iv_title_leftimg.setVisibility(View.VISIBLE);
		iv_title_rightimg_two.setVisibility(View.VISIBLE);
		tv_title_name.setText("钱包");

		iv_title_leftimg.setOnClickListener(this);
		iv_title_rightimg_two.setOnClickListener(this);
		// The request thread starts here, before handler2 is assigned below. It sleeps one second
		// after its request before posting.
		getWithdrawList(); // 获取提现申请列表

		handler2 = new Handler() {
			public void handleMessage(Message msg) {
				info_list = new ArrayList<Map<String, Object>>();

				JSONObject jsonobject;
				JSONArray jsonArray;
				try {
					jsonobject = new JSONObject(msg.obj.toString());
					jsonArray = jsonobject.optJSONArray("withmoney");
					// A missing "withmoney" array gives an empty list, and the empty view set
					// below is then shown.
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						jsonobject = jsonArray.optJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("applymoney", jsonobject.optString("applymoney")); // 申请提现金钱
						map.put("status", jsonobject.optString("status")); // 提现状态
																			// （提现中、拒绝、已通过）
						map.put("applytime", jsonobject.optLong("applytime")); // 申请提现时间

						info_list.add(map);
					}

					// A new adapter is built and set on each reply instead of refreshing the old
					// one.
					adapter = new Wallet_Withdrawlist_ListAdapter(info_list,
							WalletActivity.this);
					listview_wallet.setAdapter(adapter); // 加载列表

					// Listview 动画效果
					listview_wallet.setLayoutAnimation(ListViewAnimation
							.getListAnim());

					// On success the dialog is closed here; on a parse error, the catch below
					// closes it.
					dialog_wait.cancel(); // 取消等待动画

				} catch (JSONException e) {
					e.printStackTrace();
					dialog_wait.cancel();
				}
			};
		};

		// The list shows this image whenever its adapter has zero items, including before the
		// first reply.
		listview_wallet.setEmptyView(findViewById(R.id.iv_listview_empty_record));

		btn_wallet_withdraw_immediately.setOnClickListener(this);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				JSONObject jsonObject;

				try {
					jsonObject = new JSONObject(msg.obj.toString());
					// The balance is shown exactly as the server sends it. A missing key shows an
					// empty string.
					tv_wallet_now_money.setText(jsonObject.optString("userAllcanmoney")); // 钱包金额
				} catch (JSONException e) {
					e.printStackTrace();
				}

			};
		};

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_leftimg:
			onBackPressed();
			break;

			case R.id.btn_wallet_withdraw_immediately:
				// 立即申请提现
				Intent it = new Intent(WalletActivity.this,WithdrawActivity.class);
				// Sends whatever the balance view shows at tap time, so before the balance reply
				// arrives it is the layout's initial text.
				it.putExtra("monetcount", tv_wallet_now_money.getText().toString()); //传递可提现金额到下一个活动
				startActivity(it);
				break;

		default:
			break;
		}
	}

	/*** 获取可提现金额 ***/
	private void getMoney() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url_str = new Url_Str(); // 实例化Url_Str对象
				// Form-encoded body with only the token and phone, for example
				// "token=t1&phone=p1".
				String write_byte = "token=" + token + "&phone=" + phone;
				StringBuffer sb = null;

				// 调用会话请求方法，访问给定的url（网址）
				HttpUrlConnectionUtils hc = new HttpUrlConnectionUtils(
						WalletActivity.this);
				sb = hc.httpconnection(url_str.API_URL_COUNTMONEY,
						write_byte);

				Message message = new Message(); // 实例化消息类

				// Without a response the balance view keeps its current text. This request shows
				// no wait dialog.
				if (sb == null) {
					SendNetOffcastUtil.sendnetoffcast(WalletActivity.this); // 广播提示
				} else {
					message.obj = sb.toString(); // 存取通信返回结果

					handler.sendMessage(message); // 向handle发送消息
					Log.e("countmoney", sb.toString());
				}
			}
		}).start();
	}

	/*** 获取提现申请列表 ***/
	private void getWithdrawList() {
		// The wait dialog is tied only to the list request and is closed by handler2 or by the
		// failure branch below.
		dialog_wait = new Dialog_wait(WalletActivity.this, R.style.dialog_change);
		dialog_wait.setContentView(R.layout.dialog_progress_wait);
		dialog_wait.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url_str = new Url_Str(); // 实例化Url_Str对象
				String write_byte = "token=" + token + "&phone=" + phone; // 请求格式

				StringBuffer sb = null;

				// 调用会话请求方法，访问给定的url（网址）
				HttpUrlConnectionUtils hc = new HttpUrlConnectionUtils(
						WalletActivity.this);
				sb = hc.httpconnection(url_str.API_URL_WITHDRAWCASHLIST,
						write_byte);

				try {
					// Holds the result for at least one second before posting it to handler2.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Message message = new Message(); // 实例化消息类

				// On no response, a network-off broadcast is sent and the dialog is closed, and
				// handler2 is never called.
				if (sb == null) {
					SendNetOffcastUtil.sendnetoffcast(WalletActivity.this); // 广播提示
					dialog_wait.cancel();
				} else {
					message.obj = sb.toString(); // 存取通信返回结果
					handler2.sendMessage(message); // 向handle发送消息
					Log.e("WITHDRAWLIST", sb.toString());
				}
			}
		}).start();
	}

}
