/*
 * Lets the user ask to withdraw part of a balance that arrives as the intent extra "monetcount",
 * to the account text held in Constant.user_alipay. The amount is checked against that balance
 * either from the keyboard's Done action or from a tap on the withdraw button. getHttp then posts
 * token, phone and amount on a background thread, and the reply comes back through a Handler on
 * the main thread. The enabled state of the button is the guard that these paths share, and the
 * button's tag carries the balance that onClick compares against.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends Activity implements View.OnClickListener{
    /**
     * Built when the field is initialised and shared by both validation paths and the reply
     * handler.
     */
    ToastUtils  toast=new ToastUtils(this);
    //声明所需控件
    private ImageView iv_title_leftimg,iv_title_rightimg_two;
    private TextView tv_title_name,tv_withdraw_alipay;
    private EditText et_withdraw_moneycount;
    private Button btn_withdraw_withdraw;
    /**
     * Assigned in init and used by the worker thread in getHttp to hand the server reply back to
     * the main thread.
     */
    private Handler  handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, because Android rejects window features once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_withdraw);
        // initView has to run first, because init uses every view it looks up.
        initView();
        init();
    }
    private void initView() {
        iv_title_leftimg=(ImageView)findViewById(R.id.iv_title_leftimg);
        iv_title_rightimg_two=(ImageView)findViewById(R.id.iv_title_rightimg_two);
        tv_title_name=(TextView)findViewById(R.id.tv_title_name);
        tv_withdraw_alipay=(TextView)findViewById(R.id.tv_withdraw_alipay);
        et_withdraw_moneycount=(EditText)findViewById(R.id.et_withdraw_moneycount);
        btn_withdraw_withdraw=(Button)findViewById(R.id.btn_withdraw_withdraw);

    }
    private void init(){
        // The balance as text. It feeds the hint and the button tag, and the Done listener below
        // compares against it.
        String monetCount = getIntent().getStringExtra("monetcount");
        iv_title_leftimg.setVisibility(View.VISIBLE);
        iv_title_rightimg_two.setVisibility(View.VISIBLE);
        tv_title_name.setText("提现");
        // Shows the payout account as it is stored in Constant.user_alipay.
        tv_withdraw_alipay.setText(Constant.user_alipay);

        iv_title_leftimg.setOnClickListener(this);
        iv_title_rightimg_two.setOnClickListener(this);
        btn_withdraw_withdraw.setOnClickListener(this);
        // onClick reads the balance back from this tag instead of from the local variable.
        btn_withdraw_withdraw.setTag(monetCount);

        // Makes the soft keyboard show a Done key, so the listener below receives IME_ACTION_DONE.
        et_withdraw_moneycount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et_withdraw_moneycount.setHint("提现金额(可提现"+monetCount+"元)");
        et_withdraw_moneycount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key is accepted as well as the soft Done key. Returning true
                // consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The empty check must come first, because Double.valueOf would throw on an
                    // empty string. With a balance of "50", "80" gives 余额不足 and "0" gives 输入错误;
                    // so does a lone "." (or a balance that never loaded), which is not a number.
                    try {
                        if (TextUtils.isEmpty(et_withdraw_moneycount.getText().toString())){
                            toast.showShort("请输入提现金额");
                        }else if (Double.valueOf(et_withdraw_moneycount.getText().toString())>Double.valueOf(monetCount)){
                            toast.showShort("余额不足");
                        }else if (Double.valueOf(et_withdraw_moneycount.getText().toString())<=0){
                            toast.showShort("输入错误");
                        }else {
                            getHttp();
                        }
                    } catch (NumberFormatException e) {
                        toast.showShort("输入错误");
                    }
                    return true;
                }
                // Any other editor action falls through to default handling.
                return false;
            }
        });
        // Created on the main thread, so handleMessage runs there and may change views safely.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Re-enabled before parsing, so the user can try again after any reply, including
                // a malformed one.
                btn_withdraw_withdraw.setEnabled(true);
                try {
                    JSONObject object = new JSONObject(msg.obj.toString());
                    // Only status "0001" counts as success; any other status, or a missing one,
                    // shows 提现失败.
                    if ("0001".equals(object.optString("status"))){
                        toast.showShort("申请提现成功");
                        // Opens WalletActivity in a new task with the launcher category, then
                        // finish() removes this screen from the back stack.
                        Intent mainintent=new Intent(WithdrawActivity.this,WalletActivity.class);
                        mainintent.addCategory(Intent.CATEGORY_LAUNCHER);
                        mainintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainintent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(mainintent);
                        finish();
                    }else {
                        toast.showShort("提现失败");
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is reported to the user as a failed
                    // withdrawal.
                    e.printStackTrace();
                    toast.showShort("提现失败");
                }
            }
        };
    }

    private void getHttp() {
        // The network call runs off the main thread. The amount is read from the field when the
        // thread runs. The button stays disabled until the reply or the offline notice, so a
        // second tap or Done meanwhile sends nothing.
        if (!btn_withdraw_withdraw.isEnabled()) return;
        btn_withdraw_withdraw.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone=Constant.phone;
                String token=Constant.token;
                Url_Str urlStr=new Url_Str();
                // Form-style body; for example, an amount of 20 ends the string with
                // "&applymoney=20".
                String parameter = "token="+token+"&phone="+phone+
                        "&applymoney="+et_withdraw_moneycount.getText().toString();
                 HttpUrlConnectionUtils http=new HttpUrlConnectionUtils(WithdrawActivity.this);
                String url_path=urlStr.API_URL_WITHDRAWCASH;
                StringBuffer buffer = http.httpconnection(url_path, parameter);
                Message message=new Message();
                // A null buffer means no response. The offline notice is sent, and no message
                // reaches the handler; only the button is enabled again.
                if (buffer==null) {
                    SendNetOffcastUtil.sendnetoffcast(WithdrawActivity.this);
                    // The button may only be touched on the main thread, so re-enabling it is
                    // posted to the handler rather than done here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_withdraw_withdraw.setEnabled(true);
                        }
                    });
                } else {
                    message.obj = buffer.toString();
                    handler.sendMessage(message);
                    // Logs the raw reply after it has been handed to the handler.
                    Log.e("withdrawcash", buffer.toString());
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_leftimg:
                // The back image behaves like the system Back key.
                onBackPressed();
                break;
            case R.id.btn_withdraw_withdraw:
                // Same checks as the Done listener, but the balance comes from the button tag.
                // With a tag of "50", an input of "50" is not greater than 50 and not at most 0,
                // so the request is sent.
                try {
                    if (TextUtils.isEmpty(et_withdraw_moneycount.getText().toString())){
                        toast.showShort("请输入提现金额");
                    }else if (Double.valueOf(et_withdraw_moneycount.getText().toString())>Double.valueOf(v.getTag().toString())){
                        toast.showShort("余额不足");
                    }else if (Double.valueOf(et_withdraw_moneycount.getText().toString())<=0){
                        toast.showShort("输入错误");
                    }else {
                        getHttp();
                    }
                } catch (NumberFormatException e) {
                    toast.showShort("输入错误");
                }
                break;
        }
    }
}
