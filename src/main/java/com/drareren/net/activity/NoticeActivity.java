/*
 * Shows a two-tab notice screen: a ViewPager holds an order-notice fragment and a
 * system-information fragment, kept in step with a RadioGroup and an underline image. Checking a
 * radio button moves the pager. Selecting a page checks the matching button and slides the
 * underline by a TranslateAnimation, with currentItem recording the previous page to pick the
 * direction. The Intent extra "status" chooses the starting page: absent or "0" gives the first
 * page, and any other value gives the second.
 */
package com.drareren.net.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.Center_FragmentAdapter;
import com.drareren.net.fragment.Notice_SysInformationFragment;
import com.drareren.net.fragment.Notice_orderNoticeFragment;

import java.util.ArrayList;

public class NoticeActivity extends FragmentActivity implements android.view.View.OnClickListener{	
	
	private RadioGroup radioGroup_notice;
	private RadioButton radioBtn_orderNotice,radioBtn_sysInformation;
	private ViewPager mViewPager;	
	private ImageView iv_title_leftimg;
	private ImageView iv_title_rightimg_two;
	private TextView tv_title_name;
	private ImageView iv_noticebottom;
	private Bitmap cursor;
	private int bmWidth;
	private Matrix matrix=new Matrix();
	/**
	 * Left margin that centres the underline bitmap within one half of the screen width; set by
	 * initeCursor.
	 */
	private int offSet;
	private Animation animation;
	/**
	 * Index of the page last selected; onPageSelected reads it to decide which way to animate
	 * before overwriting it.
	 */
	private int currentItem;
    
	private ArrayList<Fragment> fragmentList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		initView();
		init();
	}
	
	private void initView(){
		radioGroup_notice=(RadioGroup) findViewById(R.id.radiogroup_notice);
		radioBtn_orderNotice=(RadioButton) findViewById(R.id.radiobtn_notice_orderNotice);
		radioBtn_sysInformation=(RadioButton) findViewById(R.id.radiobtn_notice_sysInformation);
		iv_noticebottom=(ImageView) findViewById(R.id.iv_noticebottom);
		mViewPager=(ViewPager) findViewById(R.id.viewpager_notice);
		iv_title_leftimg=(ImageView) findViewById(R.id.iv_title_leftimg);
		iv_title_rightimg_two=(ImageView) findViewById(R.id.iv_title_rightimg_two);
		tv_title_name=(TextView) findViewById(R.id.tv_title_name);
	}
	
	private void init(){
		iv_title_leftimg.setVisibility(View.VISIBLE);
		iv_title_rightimg_two.setVisibility(View.VISIBLE);
		tv_title_name.setText("通知");
		iv_title_leftimg.setOnClickListener(this);
		iv_title_rightimg_two.setOnClickListener(this);
		radioGroup_notice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==radioBtn_orderNotice.getId()) {
					mViewPager.setCurrentItem(0);
				}else if (checkedId==radioBtn_sysInformation.getId()) {
					mViewPager.setCurrentItem(1);
				}
			}
		});
		// Must run before the page listener is constructed below, because that listener computes
		// its slide distance from offSet and bmWidth when it is created.
		initeCursor();
		fragmentList=new ArrayList<Fragment>();
		Fragment orderFragment=new Notice_orderNoticeFragment();
		Fragment sysFragment=new Notice_SysInformationFragment();
		
		fragmentList.add(orderFragment);
		fragmentList.add(sysFragment);

		//初始化适配器

		mViewPager.setAdapter(new Center_FragmentAdapter(getSupportFragmentManager(), fragmentList));

		// Called before the page listener is registered, so this call produces no underline
		// animation.
		mViewPager.setCurrentItem(0);
		//初始化监听器

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// Slide distance from tab 0 to tab 1. With a 1080px screen and a 200px bitmap,
			// offSet=(540-200)/2=170 and one=170*2+200=540, which is half the screen width.
			int one=offSet*2+bmWidth;
			@Override
			public void onPageSelected(int index)
			{
				switch(index)
				{	
					case 0:
						radioBtn_orderNotice.setChecked(true);
						if (currentItem==1) {
							animation=new TranslateAnimation(one, 0, 0, 0);
						}
						break;
					case 1:
						radioBtn_sysInformation.setChecked(true);
						if (currentItem==0) {
							animation=new TranslateAnimation(0, one, 0, 0);
						}
						break;
				}
				currentItem=index;
				// fillAfter keeps the underline at the animation's end position, because a
				// TranslateAnimation does not move the view itself.
				animation.setDuration(500);
				animation.setFillAfter(true);
				iv_noticebottom.startAnimation(animation);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		Intent it = getIntent();
		// A missing extra and the value "0" both lead to the first page; only another non-null
		// value selects the system-information page.
		if (it.getStringExtra("status")==null) {
			mViewPager.setCurrentItem(0);
		}else{
			if ("0".equals(it.getStringExtra("status"))) {
				mViewPager.setCurrentItem(0);
			}else{
				mViewPager.setCurrentItem(1);
			}
		}
	}

	private void initeCursor() {
		cursor = BitmapFactory.decodeResource(getResources(), R.drawable.bg_centerbottom);

		bmWidth = cursor.getWidth();

		
		DisplayMetrics dm = getResources().getDisplayMetrics();


		// Centres the bitmap in half the screen. For example, (1080/2 - 200)/2 = 170; a bitmap
		// wider than half the screen gives a negative offset.
		offSet = ((dm.widthPixels / 2) - bmWidth) / 2;


		// Shifts the drawn underline right by offSet, so it starts under the first tab.
		matrix.setTranslate(offSet,0);
		iv_noticebottom.setImageMatrix(matrix);
		currentItem=0;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_leftimg:
			onBackPressed();
			break;

		default:
			break;
		}
	}
}
