/*
 * Shows one member's details taken from the launching Intent. It decodes the URL-encoded realName,
 * shows the phone, and maps the certification codes 3, 2 and 1 to status text. The service area is
 * found by matching the "feeRegion" extra against the idstr column of the local "area" table. Of
 * the two title images given this activity as click listener, only the back image does anything.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.helper.AreaHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// 会员详情
public class UserDetailActivity extends Activity implements View.OnClickListener {

	private ImageView iv_title_leftimg, iv_title_rightimg_two; // 头部返回键和右侧按钮
	private TextView tv_title_name, tv_user_name, tv_user_phone,
			tv_fee_approve, tv_user_area; // 申请人姓名、电话、保安认证、地区

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userdetail);
		initView();
		init();
	}

	private void initView() {
		iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
		tv_user_name = (TextView) findViewById(R.id.tv_user_detail_name);
		tv_user_phone = (TextView) findViewById(R.id.tv_user_detail_phonenum);
		tv_fee_approve = (TextView) findViewById(R.id.tv_user_detail_bodyguard_certification);
		tv_user_area = (TextView) findViewById(R.id.tv_user_detail_area);
	}

	private void init() {
		iv_title_leftimg.setVisibility(View.VISIBLE);
		iv_title_rightimg_two.setVisibility(View.VISIBLE);
		tv_title_name.setText("详情");

		iv_title_leftimg.setOnClickListener(this);
		iv_title_rightimg_two.setOnClickListener(this);

		Intent it = getIntent();
		if (it != null) {
			try {
				// realName is expected to be URL-encoded as UTF-8; for example, "a+b" decodes to
				// "a b".
				String strUTF8_username = URLDecoder.decode(
						it.getStringExtra("realName"), "UTF-8");
				tv_user_name.setText(strUTF8_username); // 申请人姓名
				tv_user_phone.setText(it.getStringExtra("phone")); // 电话
				// A status outside 3, 2 and 1 leaves the certification text as the layout defines
				// it.
				if (it.getStringExtra("feeStatus").equals("3")) { // 判断保安是否认证
					tv_fee_approve.setText("未认证");
				} else if (it.getStringExtra("feeStatus").equals("2")) {
					tv_fee_approve.setText("审核中");
				} else if (it.getStringExtra("feeStatus").equals("1")) {
					tv_fee_approve.setText("已认证");
				}

				AreaHelper areaHelper = new AreaHelper(UserDetailActivity.this); // 从数据库获取存放在本地的用户地区
				SQLiteDatabase areaSQLdatabase = areaHelper
						.getReadableDatabase();
				Cursor cu = areaSQLdatabase.query("area", null, null, null,
						null, null, null);

				// This default is kept when no row in "area" has an idstr equal to the feeRegion
				// extra.
				String area = "重庆"; // 默认地区：重庆

				// Scans every row without stopping at the first match, so if several rows share
				// the same idstr, the last one wins.
				while (cu.moveToNext()) {
					if (cu.getString(cu.getColumnIndex("idstr"))
							.equals(it.getStringExtra("feeRegion"))) {
						area = cu.getString(cu.getColumnIndex("name"));
					}
				}
				cu.close();
				areaSQLdatabase.close();

				tv_user_area.setText(area); // 服务地区

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The right title image has no case here, so its taps fall through to default.
		switch (v.getId()) {
		case R.id.iv_title_leftimg:
			onBackPressed();
			break;

		default:
			break;
		}
	}

}
