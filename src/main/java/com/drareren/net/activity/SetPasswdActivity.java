/*
 * Collects a new password twice, checks that both fields are filled and equal, then sends the MD5
 * hash of the second field to a user-change endpoint on a background thread. The button click and
 * the Done/Enter action on the second field apply the same checks, and both end in gethttp. The
 * response goes to a main-thread Handler that reports the outcome; on status "0001" it opens
 * SettingsActivity and finishes this screen. gethttp creates the wait dialog, and the handler
 * cancels it after a response.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.MD5;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswdActivity extends Activity implements TextView.OnEditorActionListener {
    private ImageView iv_title_rightimg_one, iv_title_rightimg_two;
    private TextView tv_title_name;
    private EditText et_new_passwd, et_check_new_passwd;
    private Button btn_completed;
    private Handler handler;
    private Dialog_wait dialog_wait;
    /**
     * Built during field initialization, before onCreate runs; every message on this screen goes
     * through this instance.
     */
    private ToastUtils toastUtils = new ToastUtils(SetPasswdActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android throws if it is called
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setpasswd);

        initView();
        init();
    }

    /**
     * 初始化ID
     */
    private void initView() {
        iv_title_rightimg_one = (ImageView) findViewById(R.id.iv_title_rightimg_one);
        iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        et_new_passwd = (EditText) findViewById(R.id.et_setpasswd_newpass);
        et_check_new_passwd = (EditText) findViewById(R.id.et_setpasswd_check_newpass);
        btn_completed = (Button) findViewById(R.id.btn_setpasswd_completed);
    }

    /**
     * 模块功能
     */
    private void init() {
        iv_title_rightimg_one.setVisibility(View.VISIBLE);
        iv_title_rightimg_two.setVisibility(View.VISIBLE);
        tv_title_name.setText("设置密码");

        et_new_passwd.setOnEditorActionListener(this);
        // NEXT on the first field and DONE on the second match the action ids that onEditorAction
        // tests for each field.
        et_new_passwd.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et_check_new_passwd.setOnEditorActionListener(this);
        et_check_new_passwd.setImeOptions(EditorInfo.IME_ACTION_DONE);

        btn_completed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newpass = et_new_passwd.getText().toString();
                String check_newpass = et_check_new_passwd.getText().toString();

                // trim makes whitespace-only input count as empty, but the equality test compares
                // untrimmed text, so "ab " and "ab" are reported as different.
                if ("".equals(newpass.trim())) {
                    toastUtils.showShort("请输入新密码");
                } else if ("".equals(check_newpass.trim())) {
                    toastUtils.showShort("请再次输入一次密码");
                } else {
                    if (!newpass.equals(check_newpass)) {
                        toastUtils.showShort("两次输入不相同");
                    } else {
                        gethttp();
                    }
                }
            }
        });

        // Created on the main thread, so it may show toasts and start activities.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    if ("0001".equals(jsonObject.optString("status"))) {
                        toastUtils.showShort("密码修改成功");
                        Intent intent = new Intent(SetPasswdActivity.this, SettingsActivity.class);
                        // With NEW_TASK and RESET_TASK_IF_NEEDED, SettingsActivity is launched as
                        // a task root; finish then removes this screen from the back stack.
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                        finish();
                    } else {
                        toastUtils.showShort("密码修改失败");
                    }
                    // Reached after either status branch, so the dialog closes on both success and
                    // failure.
                    dialog_wait.cancel();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The confirmation field is read on the worker thread when the request is built, not when the
     * button was pressed.
     */
    private void gethttp() {
        dialog_wait = new Dialog_wait(this, R.style.dialog_change);
        dialog_wait.setContentView(R.layout.dialog_progress_wait);
        dialog_wait.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String phone = Constant.phone;
                String token = Constant.token;
                new Url_Str();
                MD5 md5 = new MD5();
                // The password is sent only as its MD5 hash; the body reads
                // "token=T&phone=P&reqmode=changepass&newpass=H", with H being GetMD5Code of the
                // second field.
                String write_byte = "token=" + token + "&phone=" + phone + "&reqmode=changepass"
                        + "&newpass=" + md5.GetMD5Code(et_check_new_passwd.getText().toString());

                HttpUrlConnectionUtils httpUrlConnectionUtils = new HttpUrlConnectionUtils(SetPasswdActivity.this);
                StringBuffer sb = httpUrlConnectionUtils.httpconnection(new Url_Str().API_URL_CHANGEUSER, write_byte);

                Message message = new Message();
                // With no response, the handler never runs, so this branch closes the dialog and
                // sends the offline broadcast.
                if (sb == null) {
                    SendNetOffcastUtil.sendnetoffcast(SetPasswdActivity.this);
                    dialog_wait.cancel();
                } else {
                    message.obj = sb.toString();
                    handler.sendMessage(message);
                    Log.e("SETPASSWD", sb.toString());
                }
            }
        }).start();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the action only when a field's expected action or Enter arrived;
        // anything else falls through to default handling.
        boolean handled = false;
        switch (v.getId()) {
            case R.id.et_setpasswd_newpass:
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    handled = true;
                    // If the first field is blank, a toast is shown and focus stays; otherwise
                    // focus moves to the confirmation field, mimicking NEXT.
                    if ("".equals(et_new_passwd.getText().toString().trim())) {
                        toastUtils.showShort("请输入新密码");
                    } else {
                        et_check_new_passwd.requestFocus();
                    }
                }
                break;
            case R.id.et_setpasswd_check_newpass:
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    handled = true;
                    String newpass = et_new_passwd.getText().toString();
                    String check_newpass = et_check_new_passwd.getText().toString();
                    // Mirrors the button's checks for the second field, so Done and the button
                    // validate the same way before calling gethttp.
                    if ("".equals(check_newpass.trim())) {
                        toastUtils.showShort("请再次输入一次密码");
                    } else {
                        if (!newpass.equals(check_newpass)) {
                            toastUtils.showShort("两次输入不相同");
                        } else {
                            gethttp();
                        }
                    }
                }
                break;
        }
        return handled;
    }
}
