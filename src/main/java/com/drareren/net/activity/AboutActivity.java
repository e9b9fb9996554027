/*
 * Static "about" screen that reuses the shared title bar and shows the installed app version.
 * onCreate must finish initView before init, because init reads the view fields that initView
 * fills. A tap on the back arrow returns to the previous screen, and a tap on the check-update
 * label starts a manual Umeng update check.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.umeng.update.UmengUpdateAgent;

public class AboutActivity extends Activity implements View.OnClickListener{


    private ImageView iv_title_leftimg;
    private TextView tv_title_name;
    private TextView tv_title_features;
    private ImageView iv_title_right_one;
    private ImageView iv_title_right_two;
    private TextView tv_checkupdate;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //取消标题
        setContentView(R.layout.activity_about);

        initView();
        init();
    }

    /** 初始化View*/
    private void initView() {
        iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_features = (TextView) findViewById(R.id.tv_title_right_features);
        iv_title_right_one = (ImageView) findViewById(R.id.iv_title_rightimg_one);
        iv_title_right_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
        tv_checkupdate = (TextView) findViewById(R.id.tv_about_checkupdate);
        tv_version = (TextView) findViewById(R.id.tv_about_version);
    }

    /** 初始化数据*/
    private void init() {
        // This screen hides both right-hand icons and shows the back arrow and the text label
        // instead.
        iv_title_right_one.setVisibility(View.GONE);
        iv_title_right_two.setVisibility(View.GONE);
        iv_title_leftimg.setVisibility(View.VISIBLE);
        tv_title_features.setVisibility(View.VISIBLE);

        tv_title_name.setText("关于");
        tv_title_features.setText("分享");

        try {
            // The version comes from the package manager's record for this app's own package.
            // Appending "" turns it into a String, and a null versionName would show as "null".
            tv_version.setText(getPackageManager().getPackageInfo(getPackageName(),0).versionName + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        iv_title_leftimg.setOnClickListener(this);
        tv_title_features.setOnClickListener(this);
        tv_checkupdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The switch dispatches on the clicked view's id. The check-update case runs on demand,
        // unlike the automatic update call made at application start.
        switch (v.getId()){
            case R.id.iv_title_leftimg:
                onBackPressed();
                break;
            case R.id.tv_about_checkupdate:
                UmengUpdateAgent.forceUpdate(this.getApplicationContext());
                break;
        }
    }
}
