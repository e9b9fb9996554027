/*
 * Sets up the feedback screen's title bar: it hides both right icons, shows the back icon and a 提交
 * text button, and sends both clicks to onClick. Only the back icon has an action there.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private ImageView iv_title_leftimg,iv_title_right_one,iv_title_right_two;
	private TextView tv_title_name,tv_title_features;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initView();
		init();
	}
	private void initView() {
		iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_features=(TextView) findViewById(R.id.tv_title_right_features);
		iv_title_right_one=(ImageView) findViewById(R.id.iv_title_rightimg_one);
		iv_title_right_two=(ImageView) findViewById(R.id.iv_title_rightimg_two);
	}

	private void init() {
		//标题显示
		iv_title_right_one.setVisibility(View.GONE);
		// GONE rather than INVISIBLE takes both right icons out of the layout, so they use no
		// space in the title bar.
		iv_title_right_two.setVisibility(View.GONE);
		iv_title_leftimg.setVisibility(View.VISIBLE);
		tv_title_features.setVisibility(View.VISIBLE);
		tv_title_name.setText("反馈");
		tv_title_features.setText("提交");
		iv_title_leftimg.setOnClickListener(this);
		tv_title_features.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// The back icon goes through onBackPressed, so it behaves like the system back key.
		switch (v.getId()) {
		case R.id.iv_title_leftimg:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
