/*
 * Shows the order center, a sliding-menu activity whose title bar, three-page ViewPager and side
 * menu lead to the app's other screens. onCreate binds LocationService, tints the system bars,
 * sends a one-time GETAREA broadcast, then runs initView, initSlidingMenu, initViewPager and init
 * in that order, because each later step uses views or cursor sizes set by an earlier one. A
 * worker thread posts the user's info request and hands the reply text to a main-thread Handler
 * that fills the side menu. Page selection, radio-button checks and a sliding underline cursor
 * stay in step through the shared currentItem field.
 */
package com.drareren.net.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drareren.net.R;
import com.drareren.net.adapter.Center_FragmentAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Popupwindow_Center;
import com.drareren.net.base.SystemBarTintManager;
import com.drareren.net.base.Url_Str;
import com.drareren.net.fragment.Center_CanorderFragment;
import com.drareren.net.fragment.Center_FinishedFragment;
import com.drareren.net.fragment.Center_OngoingFragment;
import com.drareren.net.service.LocationService;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.YunBaUserUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面     订单中心
 */
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener,ServiceConnection{

	private RadioGroup radioGroup_center;
	private RadioButton radioButton_center_ongoing;
	private RadioButton radioButton_center_canorder;
	private RadioButton radioButton_center_finished;
	private ViewPager mViewPager;
	/**
	 * Underline cursor under the three tabs; onPageSelected moves it with a TranslateAnimation.
	 */
	private ImageView iv_centerBottom;
	private ImageView iv_title_leftimg;
	private ImageView iv_title_rightimg_two;
	private TextView tv_title_name;
	/**
	 * Pages in adapter order: index 0 ongoing, 1 canorder, 2 finished. The radio listener and
	 * onPageSelected use the same indices.
	 */
	private ArrayList<Fragment> fragmentList;
	private Center_FragmentAdapter adapter = null;
	private Popupwindow_Center popupwindow_center;
	/**
	 * Index of the last selected page. onPageSelected reads it as the animation's start and then
	 * overwrites it with the new position.
	 */
	private int currentItem;
	private TextView tv_sideslip_center;
	private TextView tv_sideslip_statistics_month;
	private TextView tv_sideslip_wallet;
	private TextView tv_sideslip_feemanagement;
	private TextView tv_sideslip_settings;
	private TextView tv_sideslip_exit;
	private ImageView iv_sideslip_personimg;
	private TextView tv_sideslip_name;
	private TextView tv_sideslip_status;
	private TextView tv_sideslip_notice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// initView looks up the sideslip menu views by id, so the behind view is set before it
		// runs.
		setBehindContentView(R.layout.view_sideslip_menu);
		
		//启动定位
		Intent serviecIntent = new Intent(getApplicationContext(), LocationService.class);
		// BIND_AUTO_CREATE creates LocationService if it is not running. The connection callbacks
		// below are empty, so the binding only keeps the service alive until onDestroy unbinds it.
		bindService(serviecIntent, this, BIND_AUTO_CREATE);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        // Status bar and navigation bar get the same tint colour.
        tintManager.setTintColor(Color.parseColor("#b9191b"));
			// Constant.isFirstOpen is static and is cleared right after sending, so GETAREA goes
			// out once while the flag is true, not on each recreation of this activity.
			if (Constant.isFirstOpen){
				Intent intents = new Intent();  
			    intents.setAction("GETAREA");  
			    this.sendBroadcast(intents,null);
			    Constant.isFirstOpen = false;
			}

		// initView fills the fields the other three use. initViewPager measures the cursor and
		// builds the adapter that init's dialog buttons later notify.
		initView();
		initSlidingMenu();
		initViewPager();
		init();
	}

	private void initSlidingMenu() {
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		// 设置触摸屏幕的模式
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 设置渐入渐出效果的值
		menu.setFadeDegree(0.35f);
	}

	private void initView() {
		radioGroup_center = (RadioGroup) findViewById(R.id.radiogroup_center);
		radioButton_center_ongoing = (RadioButton) findViewById(R.id.radiobtn_center_ongoing);
		radioButton_center_canorder = (RadioButton) findViewById(R.id.radiobtn_center_canorder);
		radioButton_center_finished = (RadioButton) findViewById(R.id.radiobtn_center_finished);
		mViewPager = (ViewPager) findViewById(R.id.viewpager_center);
		iv_centerBottom = (ImageView) findViewById(R.id.iv_centerbottom);

		iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
		iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_sideslip_center = (TextView) findViewById(R.id.tv_sideslip_menu_center);
		tv_sideslip_statistics_month = (TextView) findViewById(R.id.tv_sideslip_menu_statistics_month);
		tv_sideslip_wallet = (TextView) findViewById(R.id.tv_sideslip_menu_wallet);
		tv_sideslip_settings = (TextView) findViewById(R.id.tv_sideslip_menu_settings);
		tv_sideslip_exit = (TextView) findViewById(R.id.tv_sideslip_menu_exit);
		iv_sideslip_personimg = (ImageView) findViewById(R.id.iv_sideslip_menu_personimg);
		tv_sideslip_name = (TextView) findViewById(R.id.tv_sideslip_menu_name);
		tv_sideslip_status = (TextView) findViewById(R.id.tv_sideslip_menu_status);
		tv_sideslip_feemanagement = (TextView) findViewById(R.id.tv_sideslip_menu_feemanagement);
		tv_sideslip_notice = (TextView) findViewById(R.id.tv_sideslip_menu_notice);
	}

	private void init() {
		iv_title_leftimg.setVisibility(View.VISIBLE);
		iv_title_rightimg_two.setVisibility(View.VISIBLE);
		tv_title_name.setText("订单中心");
		iv_title_rightimg_two.setOnClickListener(this);
		iv_title_leftimg.setOnClickListener(this);
		iv_sideslip_personimg.setOnClickListener(this);
		tv_sideslip_center.setOnClickListener(this);
		tv_sideslip_statistics_month.setOnClickListener(this);
		tv_sideslip_wallet.setOnClickListener(this);
		tv_sideslip_feemanagement.setOnClickListener(this);
		tv_sideslip_settings.setOnClickListener(this);
		tv_sideslip_exit.setOnClickListener(this);
		tv_sideslip_notice.setOnClickListener(this);

		// A Handler built without a Looper binds to the current thread's looper, here the main
		// thread, so handleMessage may touch views. It is assigned before getHttpPersonInfo starts
		// the thread that posts to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// msg.obj is the raw reply text. A parse failure is caught below and leaves
					// the side menu as it was.
					JSONObject jsonobject = new JSONObject(msg.obj.toString());
					JSONArray jsonArray = jsonobject.optJSONArray("feeinfolist");
					String reqmode = jsonobject.optString("reqmode");
					// A missing or empty reqmode hides the fee-management entry, because optString
					// returns an empty string for an absent key.
					if("".equals(reqmode)){
						tv_sideslip_feemanagement.setVisibility(View.GONE);
					}
					tv_sideslip_feemanagement.setOnClickListener(MainActivity.this);
					
					// Only the first entry of feeinfolist is read (a failure reply has none); realName
					// arrives URL-encoded and is decoded as UTF-8.
					if (jsonArray != null && jsonArray.length() > 0) {
						String realnameStr = URLDecoder.decode(jsonArray.optJSONObject(0).optString("realName"), "UTF-8");
						Constant.user_alipay = jsonArray.optJSONObject(0).optString("alipay");
						if(realnameStr!=null)
						tv_sideslip_name.setText(realnameStr);
					}

					int notice_color = getResources().getColor(R.color.black_font);
					// The notice label gets a red "(new)" marker. notice_color is the int value of
					// the colour resource, written straight into the font tag.
					tv_sideslip_notice.setText(Html.fromHtml("<font color="+notice_color+">通知</font><font color=\"red\">&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp(new)</font>"));
					// The reply's phone field becomes the alias passed to
					// YunBaUserUtils.setUserAlias. A missing field gives an empty alias.
					String alias = jsonobject.optString( "phone" );
					YunBaUserUtils.setUserAlias(getApplicationContext(), alias);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
		getHttpPersonInfo();

		// Checking a tab selects its page, and onPageSelected checks the matching button in
		// return, so either control can drive the other.
		radioGroup_center.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == radioButton_center_ongoing.getId()) {
					mViewPager.setCurrentItem(0);
				} else if (checkedId == radioButton_center_canorder.getId()) {
					mViewPager.setCurrentItem(1);
				} else if (checkedId == radioButton_center_finished.getId()) {
					mViewPager.setCurrentItem(2);
				}
			}
		});
		
		radioButton_center_ongoing.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on the ongoing tab offers two orderings. Each button stores its
				// choice in Constant.ongoing_order_way and calls notifyDataSetChanged so the
				// adapter refreshes its pages.
				Dialog alertDialog = new AlertDialog.Builder(MainActivity.this). 
		                setPositiveButton("查看全部订单", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Constant.ongoing_order_way = "all";
								adapter.notifyDataSetChanged();
							} 
		                }). 
		                setNegativeButton("按照限时订单排序", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Constant.ongoing_order_way = "limit";
								adapter.notifyDataSetChanged();
							} 
		                }). 
		                create(); 
		        alertDialog.show(); 
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		
	}

	private void initViewPager() {
		// initeCursor must run first. The page listener built below reads offSet and bmWidth once,
		// when its one and two fields are initialised.
		initeCursor();
		fragmentList = new ArrayList<Fragment>();
		Center_OngoingFragment ongoingfragment = new Center_OngoingFragment();
		Center_CanorderFragment canorderfragment = new Center_CanorderFragment();
		Center_FinishedFragment finishedfragment = new Center_FinishedFragment();
		fragmentList.add(ongoingfragment);
		fragmentList.add(canorderfragment);
		fragmentList.add(finishedfragment);

		adapter = new Center_FragmentAdapter(getSupportFragmentManager(),fragmentList);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(0);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// one is the distance between adjacent cursor positions. offSet*2+bmWidth equals
			// widthPixels/3, up to integer rounding. Example: on a 1080 px wide screen with a 120
			// px bitmap, offSet is 120, one is 360 and two is 720.
			int one = offSet * 2 + bmWidth;
			int two = one * 2;

			@Override
			public void onPageSelected(int position) {
				// Each case starts the translation at the old page's position, read from
				// currentItem, and ends at the new one's. Distances are relative to the offSet
				// already applied by the matrix in initeCursor.
				switch (position) {
				case 0:
					radioButton_center_ongoing.setChecked(true);
					if (currentItem == 1) {
						animation = new TranslateAnimation(one, 0, 0, 0);
					} else if (currentItem == 2) {
						animation = new TranslateAnimation(two, 0, 0, 0);
					}
					break;
				case 1:
					radioButton_center_canorder.setChecked(true);
					if (currentItem == 0) {
						animation = new TranslateAnimation(0, one, 0, 0);
					} else if (currentItem == 2) {
						animation = new TranslateAnimation(two, one, 0, 0);
					}
					break;
				case 2:
					radioButton_center_finished.setChecked(true);
					if (currentItem == 0) {
						animation = new TranslateAnimation(0, two, 0, 0);
					} else if (currentItem == 1) {
						animation = new TranslateAnimation(one, two, 0, 0);
					}
					break;
				default:
					break;
				}
				currentItem = position;
				animation.setDuration(500);
				// setFillAfter leaves the cursor at its end position. The next animation's start
				// value is that same x, so successive moves line up.
				animation.setFillAfter(true);
				iv_centerBottom.startAnimation(animation);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Replaced with a new TranslateAnimation on each page change.
	 */
	private Animation animation;
	private int bmWidth;
	private Bitmap cursor;
	/**
	 * Left inset of the cursor in pixels, computed in initeCursor.
	 */
	private int offSet;
	private Matrix matrix = new Matrix();

	/**
	 * Each tab spans widthPixels/3. offSet is half the space left beside the bitmap, so the cursor
	 * sits centred under the first tab.
	 */
	private void initeCursor() {
		cursor = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_centerbottom);

		bmWidth = cursor.getWidth();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels / 3 - bmWidth;
		offSet = width / 2;
		matrix.setTranslate(offSet, 0);
		iv_centerBottom.setImageMatrix(matrix);
		// Starts at page 0, matching setCurrentItem(0) in initViewPager.
		currentItem = 0;
	}

	/**
	 * Created in init. The worker thread in getHttpPersonInfo posts the reply here.
	 */
	private Handler handler;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_leftimg:
			getSlidingMenu().showMenu();
			break;
		case R.id.iv_title_rightimg_two:
			popupwindow_center = new Popupwindow_Center(MainActivity.this, itemsOnClick);
			// A new popup is built on each tap, with itemsOnClick as its item listener.
			popupwindow_center.showAsDropDown(iv_title_rightimg_two, -1, 10);
			break;
		case R.id.iv_sideslip_menu_personimg:
			Intent i_personimg = new Intent(MainActivity.this,PersonInformationActivity.class);
			startActivity(i_personimg);
			break;
		case R.id.tv_sideslip_menu_center:
			// The user is already on the order center, so this item only toggles the menu shut.
			SlidingMenu menu = getSlidingMenu();
			menu.toggle();
			break;
		case R.id.tv_sideslip_menu_statistics_month:
			Intent i_month = new Intent(MainActivity.this,MonthStatisticsActivity.class);
			startActivity(i_month);
			break;
		case R.id.tv_sideslip_menu_wallet:
			Intent i_wallet = new Intent(MainActivity.this,WalletActivity.class);
			startActivity(i_wallet);
			break;
		case R.id.tv_sideslip_menu_feemanagement:
			Intent i_feemanagement = new Intent(MainActivity.this,AreaManagementActivity.class);
			startActivity(i_feemanagement);
			break;
		case R.id.tv_sideslip_menu_notice:
			Intent i_notice = new Intent(MainActivity.this,NoticeActivity.class);
			// NoticeActivity receives "0" as a string extra named status.
			i_notice.putExtra("status", "0");
			startActivity(i_notice);
			break;
		case R.id.tv_sideslip_menu_settings:
			Intent i_settings = new Intent(MainActivity.this,SettingsActivity.class);
			startActivity(i_settings);
			break;
		case R.id.tv_sideslip_menu_exit:
			Dialog alertDialog = new AlertDialog.Builder(MainActivity.this). 
	                setTitle("确定退出？"). 
	                setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Confirming ends the whole process, not just this activity. Cancel
							// only closes the dialog.
							System.exit(0);
						} 
	                }). 
	                setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						} 
	                }). 
	                create(); 
	        alertDialog.show(); 
			break;
		default:
			break;
		}
	}
	
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every tap closes the popup first, including taps on ids that match no case.
			popupwindow_center.dismiss();
			switch (v.getId()) {
			case R.id.tv_center_popwindow_all:
				Intent itall = new Intent(MainActivity.this, MainActivity.class);
				// CLEAR_TOP removes any activities stacked above the existing MainActivity. The
				// intent also carries the extra area set to "all".
				itall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				itall.putExtra("area", "all");
				startActivity(itall);
				break;
			case R.id.tv_center_popwindow_search:
				Intent itsearch = new Intent(MainActivity.this, SearchActivity.class);
				startActivity(itsearch);
				break;
			case R.id.tv_center_popwindow_area:
				Intent in = new Intent(MainActivity.this, CenterOnlyAreaActivity.class);
				startActivity(in);
				break;
			default:
				break;
			}

		}
	};
	
	/**
	 * 获取用户信息
	 */
	private void getHttpPersonInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread and reads the static login values. The body is
				// key=value pairs joined by &, with reqmode fixed to self.
				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url_str = new Url_Str();
				String write_byte = "token=" + token + "&phone=" + phone
						+ "&reqmode=self";
				HttpUrlConnectionUtils huc = new HttpUrlConnectionUtils(
						MainActivity.this);
				StringBuffer stringBuffer = huc.httpconnection(url_str.API_URL_FINDFEE, write_byte);
				Message message = new Message();
				// A null buffer is treated as no connection: SendNetOffcastUtil sends its
				// broadcast and the handler gets nothing, so the side menu keeps its layout
				// defaults.
				if (stringBuffer == null) {
					SendNetOffcastUtil.sendnetoffcast(MainActivity.this);
				} else {
					message.obj = stringBuffer.toString();
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Left empty; binding is used only for the service's lifetime, not to call it.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate. After this, the activity no longer holds
		// LocationService alive.
		unbindService(this);
	}
	
}
