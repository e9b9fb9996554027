/*
 * Runs the app's login screen. At creation it checks whether the local "user" table has a row,
 * then a background thread posts the stored phone and token to the token-update endpoint and
 * passes the JSON reply to handler2 on the main thread. On status "0001" the returned token is
 * saved, the stored phone and token are copied into Constant, and MainActivity opens. Any other
 * status, or unparsable JSON, calls initView and init to build the form. From the form, login
 * sends the phone and the password's MD5 from another thread, and handler saves the returned token
 * before opening MainActivity.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.Url_Str;
import com.drareren.net.helper.UserHelper;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.IsFastClickUtils;
import com.drareren.net.util.MD5;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @des 登录的activity
 */
public class LoginActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher{
	private ImageView iv_title_leftimg;
	private TextView tv_title_name;
	private Button btn_login,btn_register;
	/**
	 * Built at field initialisation with this activity as its context.
	 */
	private ToastUtils toast = new ToastUtils(this);
	private UserHelper user;    //SQLiteOpenHelper实例
	private EditText et_username, et_userpasswd;
	/**
	 * handler2 takes the token-check reply and handler takes the login reply. Both are created on
	 * the main thread, so their handleMessage runs there even though the requests run on worker
	 * threads.
	 */
	private Handler handler,handler2;
	/**
	 * Shared cursor reused by onCreate, the checkToken thread and the login handler.
	 */
	private Cursor c;
	/**
	 * Set by handler2 from the reply status; true sends the user straight to MainActivity.
	 */
	private Boolean isExpired=true;
	/**
	 * True when the user table was empty at creation. It decides between insert and update after a
	 * login, and is cleared after the insert so a repeat login updates instead.
	 */
	private boolean isFirstLogin=true;
	/**
	 * dialog_wait covers the login request and dialog_wait2 covers the token check.
	 */
	private Dialog_wait dialog_wait,dialog_wait2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		user = new UserHelper(this);
		// Only tests whether any row exists; the values are read later by the worker thread.
		SQLiteDatabase db = user.getReadableDatabase();
		c=db.query("user", null, null, null, null, null, null);
		if (c.moveToFirst()) {
			isFirstLogin=false;
		}else{
			isFirstLogin=true;
		}
		c.close();
		db.close();
		handler2=new Handler(){

			@Override
			public void handleMessage(Message msg) {				
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					String status=json.optString("status");

					Log.e("checktoken", status);
					
					if ("0001".equals(status)) {
						isExpired=true;
						SQLiteDatabase database = user.getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("token", json.optString("token"));
						// The row is matched by the phone in the reply, so if no stored username
						// equals it nothing is updated.
						database.update("user", cv, "username=?", new String[] { json.optString("phone") });
						database.close();
					}else{
						isExpired=false;
					}
					if (isExpired) {
						// Copies the first row's username and token into Constant for use after
						// the switch to MainActivity.
						SQLiteDatabase logindb = user.getReadableDatabase();
						Cursor loginc=logindb.query("user", null, null, null, null, null, null);
							loginc.moveToFirst();
							Constant.phone=loginc.getString(loginc.getColumnIndex("username"));
							Constant.token=loginc.getString(loginc.getColumnIndex("token"));
							loginc.close();
							logindb.close();
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
							LoginActivity.this.finish();
							dialog_wait2.cancel();
					}else{
						initView();
						init();
						dialog_wait2.cancel();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					initView();
					init();
					dialog_wait2.cancel();
				}				
			}
			
		};
		// Must run after handler2 is assigned, because the worker thread posts its reply to it.
		checkToken();
	}
	
	/**
	 * Only looks up views. The listeners are attached in init, which must follow.
	 */
	private void initView(){
		iv_title_leftimg=(ImageView)findViewById(R.id.iv_title_leftimg);
		tv_title_name=(TextView)findViewById(R.id.tv_title_name);
		btn_login=(Button)findViewById(R.id.btn_login_login);
		btn_register=(Button)findViewById(R.id.btn_login_register);
		et_username = (EditText) findViewById(R.id.et_login_username);
		et_userpasswd = (EditText) findViewById(R.id.et_login_userpasswd);
	}
	
	private void init(){
		tv_title_name.setText("登录");
		tv_title_name.setVisibility(View.INVISIBLE);
		et_username.addTextChangedListener(this);
		et_username.setOnEditorActionListener(this);	//输入手机号完成后,输入法做出响应动作
		et_username.setImeOptions(EditorInfo.IME_ACTION_NEXT);	//设置输完手机号后做出响应动作
		et_userpasswd.setOnEditorActionListener(this);	//输入密码完成后,输入法做出响应动作
		et_userpasswd.setImeOptions(EditorInfo.IME_ACTION_DONE);	//设置输完密码后做出响应动作
		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		
		// Runs on the main thread with the login reply that getLogin's thread posts.
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				try {
					JSONObject jsonObject=new JSONObject(msg.obj.toString());
					String status=jsonObject.optString("status");
					//获取token 
					//添加到数据库
					if ("0001".equals(status)) {
						Log.e("loginsuccess", status);
						SQLiteDatabase database = user.getWritableDatabase();
						ContentValues cv = new ContentValues();
						// With no stored row a new one is inserted. Otherwise the first row's id
						// is read and that row is overwritten, so the table keeps a single user
						// row.
						if (isFirstLogin) {
							cv.put("username", jsonObject.optString("phone"));
							cv.put("token", jsonObject.optString("token"));
							database.insert("user", null, cv);
							isFirstLogin=false;
						}else{
							c=database.query("user", null, null, null, null, null, null);
							c.moveToFirst();
							String idStr=c.getString(c.getColumnIndex("id"));
							c.close();
							cv.put("username", jsonObject.optString("phone"));
							cv.put("token", jsonObject.optString("token"));
							database.update("user", cv, "id=?", new String[]{idStr});
						}
						toast.showShort("登录成功");
						// Reread after the write, so Constant gets the values just stored, such as
						// the new token from the reply.
						SQLiteDatabase logindb = user.getReadableDatabase();
						Cursor loginc=logindb.query("user", null, null, null, null, null, null);
						loginc.moveToFirst();
						Constant.phone=loginc.getString(loginc.getColumnIndex("username"));
						Constant.token=loginc.getString(loginc.getColumnIndex("token"));
						loginc.close();
						logindb.close();
						Intent intent=new Intent(LoginActivity.this,MainActivity.class);
						startActivity(intent);
						dialog_wait.cancel();
						database.close();
						LoginActivity.this.finish();
					}else{
						// The server's "message" field is appended to the failure text; the form
						// stays open for another try.
						toast.showShort("登录失败"+jsonObject.optString("message"));
						dialog_wait.cancel();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					dialog_wait.cancel();
				}
			}
			
		};
		
	}
	
	/**
	 * Shows the wait dialog, hashes the password on the calling thread, then posts the request
	 * from a new thread so the UI is not blocked.
	 */
	public void getLogin(String name,String passwd){
		dialog_wait = new Dialog_wait(this, R.style.dialog_change);
		dialog_wait.setContentView(R.layout.dialog_progress_wait);
		dialog_wait.show();
		final String login_neme=name;
		final String login_passwd=passwd;
		final MD5 md5=new MD5();
		final String md5_passwd = md5.GetMD5Code(login_passwd);

		new Thread(new Runnable() {

			public void run() {

				Url_Str url_str = new Url_Str();
				// Form-encoded body such as "pass=<md5 of password>&phone=<name>"; the plain
				// password is never sent.
				String write_byte = "pass="+md5_passwd+"&phone=" + login_neme;
				new HttpUrlConnectionUtils(LoginActivity.this);
				StringBuffer stringBuffer = HttpUrlConnectionUtils.httpconnection(url_str.API_URL_LOGIN, write_byte);
				Message message = new Message();
				// A null buffer means no response. An offline broadcast is sent and the dialog is
				// closed, and handler is not called.
				if (stringBuffer == null) {
					SendNetOffcastUtil.sendnetoffcast(LoginActivity.this);
					dialog_wait.cancel();
				} else {
					message.obj = stringBuffer.toString();
					handler.sendMessage(message);
					Log.e("single", "response received");
				}

			}
		}).start();

	}
	
	/**
	 * Shows the waiting dialog and checks the stored token from a background thread; handler2
	 * decides the outcome.
	 */
	private void checkToken(){
		dialog_wait2= new Dialog_wait(this, R.style.dialog_panda);
		dialog_wait2.setContentView(R.layout.bg_login_wait_panda);
		dialog_wait2.show();
		
		new Thread(new Runnable() {

			public void run() {
				
				SQLiteDatabase database = user.getReadableDatabase();
				c=database.query("user", null, null, null, null, null, null);
				// With an empty table both stay null, and string concatenation sends the text
				// "null" for each field.
				String token=null,phone=null;
				if (c.moveToFirst()) {
					c.move(0);
					phone = c.getString(c.getColumnIndex("username"));
					token = c.getString(c.getColumnIndex("token"));
				}
				c.close();

				Url_Str url_str2 = new Url_Str();
				String write_byte = "token=" + token+"&phone="+phone;
				new HttpUrlConnectionUtils(LoginActivity.this);
				StringBuffer stringBuffer2 = HttpUrlConnectionUtils.httpconnection(url_str2.API_URL_UPDATETOKEN, write_byte);
				Message message = new Message();
				// With no response it broadcasts action "NETOFF", waits 2 seconds on this worker
				// thread, then calls the dialog's onBackPressed. handler2 is not invoked, so no
				// form is built on this path.
				if (stringBuffer2 == null) {
					Intent it=new Intent();
					it.setAction("NETOFF");
					sendBroadcast(it,null);	
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
					dialog_wait2.onBackPressed();
				} else {
					message.obj = stringBuffer2.toString();
					handler2.sendMessage(message);
				}
				// Closed after the reply has been handed to handler2.
				database.close();
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_register:
			startActivity(new Intent(this,RegisterActivity.class));
			break;
		case R.id.btn_login_login :
			// The fast-click check drops rapid repeated taps so that only one login request
			// starts.
			if (!IsFastClickUtils.isFastClick()) {
				Login();
			}		
			break;
		default:
			break;
		}
	}
	
	/**
	 * 进行点击事件的后台处理
	 */
	public void Login() {
		
		String user_name=et_username.getText().toString();
		String user_passwd=et_userpasswd.getText().toString();
		 
	    // Blank input, including only spaces, is rejected before any request. The username is
	    // checked first, so only one message is shown.
	    if ("".equals(user_name.trim())||user_name==null) {
	    	toast.showShort("用户名不能为空");
		}else if ("".equals(user_passwd.trim())||user_passwd==null) {
			toast.showShort("密码不能为空");
		}else {
			//调用接口请求验证
			getLogin(user_name, user_passwd);
		}
	}

	//实现OnEditorActionListener接口的方法，监听文本输入框的动作
	@Override
	public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		// The Next action on the phone field moves focus to the password field, and Done on the
		// password field hides the keyboard. Returning true consumes the action, and false leaves
		// it to default handling.
		switch (v.getId()) {
		case R.id.et_login_username:
			if (actionId == EditorInfo.IME_ACTION_NEXT
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				et_userpasswd.requestFocus();
				return true;
			}
			break;
		case R.id.et_login_userpasswd:
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            return true;
			}
			break;
		default:
			break;
		}
		
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Checks the trimmed length on every edit. For example, 10 digits shows the error text,
		// while exactly 11 puts a tick drawable with a confirmation message in the error slot.
		if (et_username.getText().toString().trim().length()!=11) {
			et_username.setError("手机号为11位");
		}else{
			Drawable drawable=getResources().getDrawable(R.drawable.ic_login_entered_correctly);
			// setError with a drawable needs explicit bounds, so they are set to the drawable's
			// intrinsic size.
			drawable.setBounds(new Rect(0, 0,drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
			et_username.setError("手机号位数输入正确", drawable);
		}
	}

	
	@Override
	public void onBackPressed() {
		// Ends the whole process instead of only finishing this activity.
		System.exit(0);
	}
}
