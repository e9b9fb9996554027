/*
 * Shows a paged list of orders in a pull-to-refresh list and opens an order's detail screen on
 * tap. onCreateView sets up the list, and init builds the reply handler and requests page 1 for
 * the intent's area, or "all". Each request runs on a plain thread that posts the raw reply to a
 * main-thread handler. That handler parses the reply, appends rows to info_list and rebuilds the
 * adapter. Pulling down resets to page 1, and pulling up advances info_page and appends. The
 * refresh tasks and handler share info_list, info_page, adapter and the saved scroll position.
 */
package com.drareren.net.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drareren.net.R;
import com.drareren.net.activity.OrderDetailActivity;
import com.drareren.net.adapter.Center_Canorder_ListAdapter;
import com.drareren.net.base.Constant;
import com.drareren.net.base.Dialog_wait;
import com.drareren.net.base.Url_Str;
import com.drareren.net.util.HttpUrlConnectionUtils;
import com.drareren.net.util.IsFastClickUtils;
import com.drareren.net.util.SendNetOffcastUtil;
import com.drareren.net.util.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Center_CanorderFragment extends Fragment {

	/**
	 * Holds one map per order row, keyed by JSON field names. The reply handler appends to it, and
	 * a pull-down replaces it with a new empty list.
	 */
	private List<Map<String, Object>> info_list;

	private Center_Canorder_ListAdapter adapter;
	private PullToRefreshListView lv_center_canorder;
	/**
	 * handler receives list replies and handler2 receives detail replies. Both are created on the
	 * main thread, so their handleMessage runs there and may touch views.
	 */
	private Handler handler, handler2;
	private Dialog_wait dialog_wait;
	private ToastUtils toastUtils;
	/**
	 * The last page requested. A pull-up increments it before fetching, and a pull-down resets it
	 * to 1.
	 */
	private int info_page = 1;
	//获取listview当前子条目
    private int mFirstItem = 0;
    //获取第一个子条目距离顶部位置
    private int mFirstItemTop = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_center_canorder,
				container, false);
		lv_center_canorder = (PullToRefreshListView) view
				.findViewById(R.id.listview_center_canorder);
		// The list is set up before init, because init wires listeners on it and starts the first
		// request.
		initListview();
		init();
		return view;
	}

	private void init() {
		// getActivity() is only there once the fragment is attached, so not in a field initialiser.
		toastUtils = new ToastUtils(Center_CanorderFragment.this.getActivity());
		info_list = new ArrayList<Map<String, Object>>();
		// Must exist before any fetch starts, since the worker thread posts its reply to this
		// handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(msg.obj.toString());
						// Status "0001" marks success. Any other status shows a toast and leaves
						// the list as it is.
						if ("0001"
								.equals(jsonObject.optString("status"))) {
							JSONArray jsonArray = jsonObject
									.optJSONArray("listorder");
							// Rows are appended, so after a pull-up the orders from page 2 follow
							// those from page 1.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.optJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("fromPlace",
										object.optString("fromPlace"));
								map.put("toPlace", object.optString("toPlace"));
								map.put("distance",
										object.optString("distance"));
								map.put("genTime", object.optLong("genTime"));
								map.put("title", object.optString("title"));
								map.put("remark", object.optString("remark"));
								map.put("id", object.optString("id"));
								map.put("fromPlaceLatitude",
										object.optLong("fromPlaceLatitude"));
								map.put("toPlacLongitude",
										object.optLong("toPlacLongitude"));
								map.put("fromPlaceLongitude",
										object.optLong("fromPlaceLongitude"));
								map.put("toPlaceLatitude",
										object.optLong("toPlaceLatitude"));
								info_list.add(map);
							}
							// A new adapter over the same info_list is set each time, which
							// scrolls the list back to the top.
							adapter = new Center_Canorder_ListAdapter(
									getActivity(), info_list);
							lv_center_canorder
									.setAdapter(adapter);
							dialog_wait.cancel();
							// Restores the row and pixel offset saved when scrolling last stopped,
							// so loading more does not jump back to the first order.
							lv_center_canorder.getRefreshableView().setSelectionFromTop(mFirstItem, mFirstItemTop);
						} else {
							dialog_wait.cancel();
							toastUtils.showShort("未认证状态下暂不能查看订单");
						}


				} catch (JSONException e) {
					e.printStackTrace();
					dialog_wait.cancel();
				}
			}
		};

		// The area comes from the host activity's intent. Without an "area" extra, the server is
		// asked for "all".
		Intent it = getActivity().getIntent();
		if (it.getStringExtra("area") == null) {
			getInfo("all", 1);
		} else {
			getInfo(it.getStringExtra("area"), 1);
		}
		lv_center_canorder.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						Center_CanorderFragment.this.getActivity(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				lv_center_canorder.getLoadingLayoutProxy(true, false)
						.setLastUpdatedLabel("上次刷新时间：" + label);
				new FinishDownRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new FinishUpRefresh().execute();
			}

		});

		lv_center_canorder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Taps are dropped whenever isFastClick returns true.
				if (!IsFastClickUtils.isFastClick()) {
					// The pull-to-refresh list adds a header row, so position 1 maps to info_list
					// index 0.
					String orderId = info_list.get(position - 1).get("id")
							.toString();
					// Replaced on each tap before getDetail starts, so the reply goes to the
					// handler built for this order.
					handler2 = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								Intent it = new Intent(
										Center_CanorderFragment.this
												.getActivity(),
										OrderDetailActivity.class);
								JSONObject jsonObject = new JSONObject(
										msg.obj.toString());
								// A failed lookup shows the server's message and stays on the
								// list.
								if (!"0001".equals(jsonObject.optString("status"))) {
									toastUtils.showShort(jsonObject.optString("message"));
									return;
								}
								// The detail reply reuses the listorder array, and only its first
								// element is read.
								JSONObject object = jsonObject
										.optJSONArray("listorder")
										.optJSONObject(0);
								it.putExtra("id", object.optString("id"));
								it.putExtra("status",
										object.optString("status"));
								it.putExtra("title", object.optString("title"));
								it.putExtra("remark",
										object.optString("remark"));
								it.putExtra("tophone",
										object.optString("tophone"));
								it.putExtra("toPlace",
										object.optString("toPlace"));
								it.putExtra("delivery",
										object.optString("delivery"));
								it.putExtra("phone", object.optString("phone"));
								it.putExtra("fromPlace",
										object.optString("fromPlace"));
								it.putExtra("order_area",
										object.optString("order_area"));
								it.putExtra("fee_advance",
										object.optString("fee_advance"));
								it.putExtra("toPlaceLatitude",
										object.optDouble("toPlaceLatitude"));
								it.putExtra("fromPlaceLongitude",
										object.optDouble("fromPlaceLongitude"));

								it.putExtra("toPlacLongitude",
										object.optDouble("toPlacLongitude"));
								it.putExtra("fromPlaceLatitude",
										object.optDouble("fromPlaceLatitude"));

								it.putExtra("touser", object.optString("touser"));

								startActivity(it);
								getActivity().overridePendingTransition(
										R.anim.zoomin, R.anim.zoomout);
								Log.e("Location", "left:" + view.getLeft()
										+ "right:" + view.getRight() + "top:"
										+ view.getTop() + "bottom:"
										+ view.getBottom());
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					};
					getDetail(orderId);
				}
			}
		});
	}

	private void initListview() {
		// BOTH enables pull-down at the top and pull-up at the bottom.
		lv_center_canorder.setMode(PullToRefreshBase.Mode.BOTH);
		// Proxy (true, false) targets the top header labels, and (false, true) below targets the
		// bottom footer.
		lv_center_canorder.getLoadingLayoutProxy(true, false).setPullLabel(
				"用力，用力拉");
		lv_center_canorder.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("刷新中，容我缓缓。。。");
		lv_center_canorder.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"拉到极限了");

		lv_center_canorder.getLoadingLayoutProxy(false, true).setPullLabel(
				"使劲往上提");
		lv_center_canorder.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"提不动了");
		lv_center_canorder.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("加载中，容我缓缓。。。");
		// Inflated without a parent. The library shows it while the adapter has no rows.
		lv_center_canorder.setEmptyView(LayoutInflater.from(
				Center_CanorderFragment.this.getActivity()).inflate(
				R.layout.bg_listview_empty, null));
		lv_center_canorder.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//这里的view就是listview,直接获取当前第一个子条目和距离顶部位置的高度
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The position is saved only when a child exists, so an empty list keeps the
					// previous position.
					View firstChild = view.getChildAt(0);
					if (firstChild != null) {
						mFirstItem = view.getFirstVisiblePosition();
						mFirstItemTop = firstChild.getTop();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}

	private void getInfo(String area, final int page) {
		// A new dialog is made for each call. Its back key exits the app instead of just closing
		// the dialog.
		dialog_wait = new Dialog_wait(Center_CanorderFragment.this.getActivity(),
				R.style.dialog_change);
		dialog_wait.setContentView(R.layout.dialog_progress_wait);
		dialog_wait.show();
		gethttpinfo(area, page);
	}

	/**
	 * Runs the request off the main thread, always with reqmode=new, and leaves the parsing to
	 * handler.
	 */
	private void gethttpinfo(final String area, final int page) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Url_Str url = new Url_Str();
				String phone = Constant.phone;
				String token = Constant.token;
				// Example: area "all" and page 2 give
				// token=<token>&phone=<phone>&reqmode=new&area=all&page=2.
				String write_byte = "token=" + token + "&phone=" + phone
						+ "&reqmode=new&area=" + area + "&page=" + page;
				HttpUrlConnectionUtils httpconnection = new HttpUrlConnectionUtils(
						Center_CanorderFragment.this.getActivity());
				StringBuffer sBuffer = httpconnection.httpconnection(
						url.API_URL_LISTORDER, write_byte);
				Message message = new Message();
				// A null reply is treated as no network. A broadcast goes out through
				// SendNetOffcastUtil, and the wait dialog closes without any message reaching
				// handler.
				if (sBuffer == null) {
					SendNetOffcastUtil
							.sendnetoffcast(Center_CanorderFragment.this
									.getActivity());
					dialog_wait.cancel();
				} else {
					message.obj = sBuffer.toString();
					handler.sendMessage(message);
					Log.e("canorder", sBuffer.toString());
				}
			}
		}).start();
	}

	/**
	 * Follows the same request pattern as gethttpinfo, but against the detail endpoint and without
	 * a wait dialog.
	 */
	private void getDetail(final String orderId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String phone = Constant.phone;
				String token = Constant.token;
				Url_Str url = new Url_Str();
				String write_byte = "token=" + token + "&phone=" + phone + "&orderId="
						+ orderId;
				HttpUrlConnectionUtils httpconnection = new HttpUrlConnectionUtils(
						Center_CanorderFragment.this.getActivity());
				StringBuffer sBuffer = httpconnection.httpconnection(
						url.API_URL_INFOORDER, write_byte);
				Message message = new Message();
				if (sBuffer == null) {
					SendNetOffcastUtil
							.sendnetoffcast(Center_CanorderFragment.this
									.getActivity());
				} else {
					message.obj = sBuffer.toString();
					handler2.sendMessage(message);
					Log.e("GETDETAIL", sBuffer.toString());
				}
			}
		}).start();
	}

	/**
	 * Loads the next page for a pull-up and ends the refresh after a fixed 2 s, whether or not the
	 * reply has arrived.
	 */
	private class FinishUpRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Example: two pull-ups after a fresh load request page 3.
				info_page++;
				Intent it = Center_CanorderFragment.this.getActivity().getIntent();
				if (it.getStringExtra("area") == null) {
					gethttpinfo("all", info_page);
				} else {
					gethttpinfo(it.getStringExtra("area"), info_page);
				}
				// gethttpinfo returns at once because it starts its own thread, so this sleep
				// alone decides how long the footer spinner stays.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Rows are added only in handler, just before it assigns adapter, so this check keeps
			// notifyDataSetChanged away from a null adapter.
			if (!info_list.isEmpty()) {
				adapter.notifyDataSetChanged();
			}
			// Closes the footer even when the list is empty.
			lv_center_canorder.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	/**
	 * Reloads from page 1 for a pull-down, waiting 2 s before clearing the list and fetching.
	 */
	private class FinishDownRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Intent it = Center_CanorderFragment.this.getActivity().getIntent();
			// A new list replaces the old one. The current adapter keeps showing the previous rows
			// until the reply builds a new adapter over this list.
			info_list = new ArrayList<Map<String, Object>>();
			info_page = 1;
			if (it.getStringExtra("area") == null) {
				gethttpinfo("all", 1);
			} else {
				gethttpinfo(it.getStringExtra("area"), 1);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onRefreshComplete runs on both branches, so the header always closes. Only the
			// notify depends on there being rows.
			if (!info_list.isEmpty()) {
				adapter.notifyDataSetChanged();
				lv_center_canorder.onRefreshComplete();
			} else {
				lv_center_canorder.onRefreshComplete();
			}
			super.onPostExecute(result);
		}

	}
}
