/*
 * Registers a new account. Tapping send asks the server to text a code to the typed phone number
 * and starts a 60-second countdown, whose ticks keep the send button unclickable. Tapping confirm
 * checks that the two password fields match, hashes the password with MD5 and posts phone, hash
 * and code on a background thread. The reply comes back through handler on the main thread, and
 * status "0001" opens the login screen and closes this one.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.MD5;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
    private TextView tv_title_name;
    private EditText et_phonenum;
    private EditText et_passwd;
    private EditText et_checknum;
    private EditText et_checkpasswd;
    private Button btn_send_checknum;
    private Button btn_determine;
    private ImageView iv_title_leftimg;
    /**
     * Replaced with a new timer each time send is tapped.
     */
    private TimeCount timeCount;
    private Handler handler;
    private ToastUtils toastutils=new ToastUtils(RegisterActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        initView();
        init();
    }

    private void initView(){
        iv_title_leftimg = (ImageView)findViewById(R.id.iv_title_leftimg);
        tv_title_name = (TextView)findViewById(R.id.tv_title_name);
        et_phonenum = (EditText)findViewById(R.id.et_register_phonenum);
        et_passwd = (EditText)findViewById(R.id.et_register_passwd);
        et_checknum = (EditText)findViewById(R.id.et_register_checknum);
        et_checkpasswd = (EditText)findViewById(R.id.et_register_checkpasswd);
        btn_send_checknum = (Button)findViewById(R.id.btn_register_send_checknum);
        btn_determine = (Button)findViewById(R.id.btn_register_determine);
    }


    private void init(){
        iv_title_leftimg.setVisibility(View.VISIBLE);
        tv_title_name.setText("注册");
        btn_send_checknum.setOnClickListener(this);
        btn_determine.setOnClickListener(this);
        iv_title_leftimg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All four fields are read on every click, even for the back arrow.
        String phone  = et_phonenum.getText().toString();
        String passwd = et_passwd.getText().toString();
        String checknum = et_checknum.getText().toString();
        String checkpasswd = et_checkpasswd.getText().toString();
        String md5_passwd;
        switch (v.getId()){
            case R.id.iv_title_leftimg:
                this.onBackPressed();
                break;
            case R.id.btn_register_send_checknum:
                // 60000 ms in 1000 ms steps: with 59800 ms left, onTick shows 59800 / 1000 = 59
                // seconds.
                timeCount=new TimeCount(60000, 1000);
                timeCount.start();
                // The countdown runs whether or not this request succeeds.
                getCheckNum(phone);
                break;
            case R.id.btn_register_determine:
                // On a mismatch a toast is shown and nothing is posted; handler is still
                // reassigned below.
                if (passwd.equals(checkpasswd)){
                    MD5 md5 = new MD5();
                    // Only the hash is sent, never the typed password.
                    md5_passwd = md5.GetMD5Code(passwd);
                    getRegister(phone, md5_passwd, checknum);
                }else {
                    toastutils.showShort("两次输入密码不同");
                }
                handler=new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            if ("0001".equals(new JSONObject(msg.obj.toString()).optString("status"))){
                                toastutils.showShort("注册成功");
                                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                                // Finishing removes the register screen, so back from login does
                                // not return here.
                                finish();
                            }else {
                                toastutils.showShort("注册失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                break;
        }
    }

    /**
     *注册请求
     */
    private void getRegister(final String phone, final String passwd, final String checknum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUrlConnectionUtils httpUrlConnectionUtils=new HttpUrlConnectionUtils(RegisterActivity.this);
                // With hash H, phone P and code C the body is "pass=H&phone=P&userCode=C".
                String write_byte="pass="+passwd+"&phone="+phone+"&userCode="+checknum;
                StringBuffer http=httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_REGISTER,write_byte);
                final Message message=new Message();
                // A null result posts nothing, so handler never runs and no toast appears.
                if (http==null){
                    SendNetOffcastUtil.sendnetoffcast(RegisterActivity.this);
                }else {
                    message.obj=http.toString();
                    handler.sendMessage(message);
                    Log.e("register",http.toString());
                }
            }
        }).start();
    }

    private void getCheckNum(final String phone){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUrlConnectionUtils httpUrlConnectionUtils=new HttpUrlConnectionUtils(RegisterActivity.this);
                String write_byte="phone="+phone;
                StringBuffer http=httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_REQUESTSENDPHONEAUTHENCODE,write_byte);
                // The reply is only logged; the countdown is the user's only feedback that a code
                // was requested.
                if (http==null){
                    SendNetOffcastUtil.sendnetoffcast(RegisterActivity.this);
                }else {
                    Log.e("register_checknum", http.toString());
                }
            }
        }).start();
    }

    /**
     * An inner class, so it can reach btn_send_checknum of its activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Once the minute is over the button reads "verify again" and can be tapped again.
            btn_send_checknum.setText("重新验证");
            btn_send_checknum.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Set on every tick, so the button stays unclickable until onFinish.
            btn_send_checknum.setClickable(false);
            btn_send_checknum.setText(millisUntilFinished / 1000 + "秒后可重新发送");

        }
    }
}
