/*
 * Shows a paged list of a buyer's orders fetched from the server, filtered by the status values
 * passed in the launching Intent. onCreate builds the views, reads the extras and requests page 1.
 * onReponse parses each reply and appends the trades to a list that the adapter also holds, then
 * posts a result code to the handler, which updates the footer and shows toasts. Tapping the
 * footer's "more" text requests the next page. Connection-error events, received only between
 * onResume and onPause, are turned into the network-error code. Tapping a row opens OrderActivity
 * with that trade's JSON as a string.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventListener;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.ui.common.BaseActivity;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;
import com.telvodor.taobaoshow.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements
		HttpRequesterIntf, EventListener {

	private OrdersAdapter ordersAdapter;
	private ListView ordersListView;
	private LinearLayout footerView;
	private TextView moreTextView;
	private LinearLayout loadingView;

	/**
	 * Number of the last page requested, counted from 1. It starts at 0 in initData and is
	 * pre-incremented before each new page request, so the first request asks for page 1.
	 */
	private int CURRENT_PAGE_NO;
	private final int PAGE_SIZE = 20;
	protected ShowNetworkImageHelper imgHlp;
	/**
	 * Total reported by the latest reply. It is compared with the list size to decide whether more
	 * pages remain.
	 */
	private int total_results = 0;
	/**
	 * Id returned by addRequest for the most recent request. onReponse drops any reply whose id
	 * differs, so only the newest request's data is used.
	 */
	protected Object dataId = null;
	private String buyer_nick;
	private String status;
	private String rate_status;
	private String title;
	private ProgressDialog progressDialog;
	protected static final int NETWORK_ERROR = 3;
	/**
	 * Result codes posted to this handler are 0 for a parse error, 1 for a page appended, 2 for an
	 * empty result and NETWORK_ERROR for a connection event. Every message first dismisses the
	 * progress dialog. The handler is created during construction, so it is bound to the
	 * activity's main looper.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// A visible loading view means a "more" load is in flight. A failed first page leaves
			// the counter alone because the loading view is hidden at that point.
			if ((msg.what == 0 || msg.what == NETWORK_ERROR)
					&& loadingView.getVisibility() == View.VISIBLE) {
				// 下一页没有读到：恢复"更多"，再点时仍读这一页
				CURRENT_PAGE_NO--;
				loadingView.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
			}
			switch (msg.what) {
			case 0:
				Toast.makeText(OrderListActivity.this,
						getString(R.string.reading_error), Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				ordersAdapter.notifyDataSetChanged();
				// The list is complete once its size reaches the total. For example, with a total
				// of 45, pages 1 and 2 give 40 items and "more" stays visible; after page 3 the
				// list holds 45 and "more" is hidden.
				if (ordersJSONObjectList.size() >= total_results) {
					footerView
							.setBackgroundColor(getResources().getColor(
									android.R.color.transparent));
					moreTextView.setVisibility(View.GONE);
				} else {
					footerView.setBackgroundResource(R.drawable.corners_bg);
					moreTextView.setVisibility(View.VISIBLE);
				}
				loadingView.setVisibility(View.GONE);
				break;
			case 2:
				Toast.makeText(OrderListActivity.this,
						getString(R.string.data_is_empty), Toast.LENGTH_SHORT)
						.show();
				break;
			case NETWORK_ERROR:
				Toast.makeText(OrderListActivity.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				Toast.makeText(OrderListActivity.this,
						getString(R.string.unknown_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
	/**
	 * The adapter receives this same list object, so appending here and calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	private ArrayList<JSONObject> ordersJSONObjectList;

	/**
	 * setUpViews must run before initData, which uses the footer views. initData must run before
	 * the first request because it sets the page counter and filters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_list_activity);
		setUpViews();
		setUpListeners();
		initData();
		createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO);
	}

	/**
	 * Registration is paired with removal in onPause, so connection errors only reach this screen
	 * while it is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ServicePool
				.getinstance()
				.getEventCenter()
				.registerListener(this, "com.jiayuan.http.ConnectionError");
	}

	@Override
	protected void onPause() {
		super.onPause();
		ServicePool
				.getinstance()
				.getEventCenter()
				.removeListener(this, "com.jiayuan.http.ConnectionError");
	}

	private void setUpViews() {
		ordersListView = (ListView) findViewById(R.id.ordersListView);
		// The footer holds both the "more" text and a loading indicator. Only one of them is shown
		// at a time.
		footerView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.list_footer, null);
		moreTextView = (TextView) footerView.findViewById(R.id.moreTextView);
		loadingView = (LinearLayout) footerView
				.findViewById(R.id.loadingLinearLayout);
	}

	private void setUpListeners() {
		ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row sits at position == size, after the data rows, so clicks on it
				// are ignored here.
				if (position < ordersJSONObjectList.size()) {
					Intent intent = new Intent(OrderListActivity.this,
							OrderActivity.class);
					intent.putExtra("order", ordersJSONObjectList.get(position).toString());
					startActivity(intent);
				}
			}
		});
		moreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing the loading view before sending is what lets the handler recognise a
				// paged load and roll the counter back on failure.
				moreTextView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO);
			}
		});
	}

	/**
	 * Builds the query parameters as JSON, encodes them with Util.getRequestParams and queues a
	 * data request. status and rate_status are sent only when they are non-empty.
	 */
	private void createAndSendRequest(int page_size, int page_no) {
		HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();
		ConfigAccess ca = ServicePool.getinstance().getConfig();
		String requestUrl = "user.trade.get.php?";
		String requestParam = null;
		try {
			JSONObject params = new JSONObject();
			params.put("buyer_nick", buyer_nick);
			params.put("seller_nick", ca.getConfig("sellerNick"));
			params.put("page_size", page_size);
			params.put("page_no", page_no);
			if(status!=null && !status.equals("")){
				params.put("status", status);
			}
			if(rate_status!=null && !rate_status.equals("")){
				params.put("rate_status", rate_status);
			}
			params.put("imei", Util.getDeviceIMEI(this));
			params.put("client_agent", ca.getConfig("clientAgent"));
			params.put("channelid", ca.getConfig("channelID"));
			params.put("softver", ca.getConfig("softver"));
			params.put("sysver", Util.getSysVer());
			requestParam = Util.getRequestParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Overwriting dataId makes any reply to an earlier request be ignored.
		dataId = hsi.addRequest(this,
				new String[] { requestUrl, requestParam },
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	private void initData() {
		setBackButton();
		CURRENT_PAGE_NO = 0;
		buyer_nick = getIntent().getStringExtra("buyer_nick");
		status = getIntent().getStringExtra("status");
		rate_status = getIntent().getStringExtra("rate_status");
		title = getIntent().getStringExtra("title");
		setTitle(title);
		imgHlp = new ShowNetworkImageHelper();
		imgHlp.setResource(getResources());
		imgHlp.startDownload();
		loadingView.setVisibility(View.GONE);
		moreTextView.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older Android versions require. Both footer
		// children start hidden until the first reply arrives.
		ordersListView.addFooterView(footerView);
		// Adapter
		ordersJSONObjectList = new ArrayList<JSONObject>();
		ordersAdapter = new OrdersAdapter(this, ordersJSONObjectList);
		ordersListView.setAdapter(ordersAdapter);
		// The spinner stays up until the first handler message of any code.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.please_wait));
		progressDialog.setMessage(getString(R.string.reading));
		progressDialog.show();
	}

	/**
	 * Only a reply whose id matches dataId is handled. total_results greater than 0 appends the
	 * trades and posts 1, while 0 posts 2. An empty body resends the request for CURRENT_PAGE_NO
	 * without incrementing it.
	 */
	public void onReponse(Object dataId, InputStream data) throws IOException {
		if (this.dataId != null
				&& this.dataId.toString().equals(dataId.toString())) {
			try {
				String rtnData = new String(Util.readDataFromIS(data));
				if (rtnData != null && !rtnData.equals("")) {
					JSONObject result = new JSONObject(rtnData);
					total_results = result.getInt("total_results");
					if (total_results > 0) {
						JSONArray trade = result.getJSONObject("trades")
								.getJSONArray("trade");
						JSONObject jo = null;
						for (int i = 0; i < trade.length(); i++) {
							jo = trade.getJSONObject(i);
							ordersJSONObjectList.add(jo);
						}
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				} else {
					createAndSendRequest(PAGE_SIZE, CURRENT_PAGE_NO);
				}
			} catch (JSONException e) {
				// Missing keys or malformed JSON end up here, and the handler shows the
				// reading-error toast.
				handler.sendEmptyMessage(0);
				System.out.println("split json data error : " + e);
			}
		}
	}

	/**
	 * Required by HttpRequesterIntf. This screen issues only data requests, so nothing is done
	 * here.
	 */
	public void onFileDownloaded(Object dataId, InputStream data)
			throws IOException {
		return;
	}

	@Override
	public void onEvent(Object source, String event) {
		handler.sendEmptyMessage(NETWORK_ERROR);
	}

	/**
	 * Caches one row's child views, stored on the row with setTag, so recycled rows skip
	 * findViewById.
	 */
	private final class ItemViewHolder {
		TextView itemTopTextView;
		ImageView imageView1;
		ImageView imageView2;
		ImageView imageView3;
		TextView title;
		TextView priceLabel;
		TextView numLabel;
		TextView price;
		TextView num;
		TextView itemBottomTextView;
	}

	/**
	 * Reads the activity's trade list directly and never copies it. getItemId simply returns the
	 * position.
	 */
	private class OrdersAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private ArrayList<JSONObject> ordersJSONObjectList;

		public OrdersAdapter(Context context,
				ArrayList<JSONObject> ordersJSONObjectList) {
			this.layoutInflater = LayoutInflater.from(context);
			this.ordersJSONObjectList = ordersJSONObjectList;
		}

		@Override
		public int getCount() {
			return ordersJSONObjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return ordersJSONObjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// ordersJSONObjectList
		// JSONObject created
		// JSONArray(JSONObject pic_path,title,price,num) orders
		// created
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row layout depends on how many order lines the trade holds. One line shows one
			// image plus title, price and quantity. Two lines show two images. Three or more show
			// three images. Because rows are recycled, each branch sets the visibility of every
			// optional view again.
			ConfigAccess ca = ServicePool.getinstance().getConfig();
			ItemViewHolder holder;
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.order_list_activity_item, null);
				holder.itemTopTextView = (TextView) convertView
						.findViewById(R.id.itemTopTextView);
				holder.imageView1 = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.imageView2 = (ImageView) convertView
						.findViewById(R.id.imageView2);
				holder.imageView3 = (ImageView) convertView
						.findViewById(R.id.imageView3);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.priceLabel = (TextView) convertView.findViewById(R.id.p);
				holder.numLabel = (TextView) convertView.findViewById(R.id.n);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				holder.itemBottomTextView = (TextView) convertView
						.findViewById(R.id.itemBottomTextView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			// Any exception, such as a missing key, is printed and the row is returned with
			// whatever it held before.
			try {
				JSONObject js = ordersJSONObjectList.get(position);
				JSONArray orders = js.getJSONObject("orders").getJSONArray(
						"order");
				if (1 == orders.length()) {
					holder.imageView2.setVisibility(View.GONE);
					holder.imageView3.setVisibility(View.GONE);
					holder.title.setVisibility(View.VISIBLE);
					holder.price.setVisibility(View.VISIBLE);
					holder.priceLabel.setVisibility(View.VISIBLE);
					holder.numLabel.setVisibility(View.VISIBLE);
					holder.num.setVisibility(View.VISIBLE);
					// The header numbers rows from 1 (position 0 shows order 1) and shows the
					// payment with the included post fee.
					holder.itemTopTextView.setText(OrderListActivity.this
							.getString(R.string.order)
							+ (position + 1)
							+ ","
							+ OrderListActivity.this
									.getString(R.string.payment)
							+ ":"
							+ js.getString("payment")
							+ "("
							+ OrderListActivity.this
									.getString(R.string.include_post_fee)
							+ ":" + js.getString("post_fee") + ")");
					// Each image URL is the line's pic_path followed by the configured
					// listImageSuffix.
					imgHlp.updateImageView(
							holder.imageView1,
							orders.getJSONObject(0).getString("pic_path")
									+ ca.getConfig("listImageSuffix"));
					holder.title.setText(orders.getJSONObject(0).getString(
							"title"));
					holder.price
							.setText(orders.getJSONObject(0).getString("price"));
					holder.num.setText(orders.getJSONObject(0).getString("num"));
					holder.itemBottomTextView.setText("1"
							+ OrderListActivity.this
									.getString(R.string.orders_bottom_text)
							+ js.getString("created"));
				} else if (2 == orders.length()) {
					holder.imageView2.setVisibility(View.VISIBLE);
					holder.imageView3.setVisibility(View.GONE);
					holder.title.setVisibility(View.GONE);
					holder.priceLabel.setVisibility(View.GONE);
					holder.numLabel.setVisibility(View.GONE);
					holder.price.setVisibility(View.GONE);
					holder.num.setVisibility(View.GONE);
					holder.itemTopTextView.setText(OrderListActivity.this
							.getString(R.string.order)
							+ (position + 1)
							+ ","
							+ OrderListActivity.this
									.getString(R.string.payment)
							+ ":"
							+ js.getString("payment")
							+ "("
							+ OrderListActivity.this
									.getString(R.string.include_post_fee)
							+ ":" + js.getString("post_fee") + ")");
					imgHlp.updateImageView(
							holder.imageView1,
							orders.getJSONObject(0).getString("pic_path")
									+ ca.getConfig("listImageSuffix"));
					imgHlp.updateImageView(
							holder.imageView2,
							orders.getJSONObject(1).getString("pic_path")
									+ ca.getConfig("listImageSuffix"));
					holder.itemBottomTextView.setText("2"
							+ OrderListActivity.this
									.getString(R.string.orders_bottom_text)
							+ js.getString("created"));
				} else if (3 <= orders.length()) {
					holder.imageView2.setVisibility(View.VISIBLE);
					holder.imageView3.setVisibility(View.VISIBLE);
					holder.title.setVisibility(View.GONE);
					holder.priceLabel.setVisibility(View.GONE);
					holder.numLabel.setVisibility(View.GONE);
					holder.price.setVisibility(View.GONE);
					holder.num.setVisibility(View.GONE);
					holder.itemTopTextView.setText(OrderListActivity.this
							.getString(R.string.order)
							+ (position + 1)
							+ ","
							+ OrderListActivity.this
									.getString(R.string.payment)
							+ ":"
							+ js.getString("payment")
							+ "("
							+ OrderListActivity.this
									.getString(R.string.include_post_fee)
							+ ":" + js.getString("post_fee") + ")");
					imgHlp.updateImageView(
							holder.imageView1,
							orders.getJSONObject(0).getString("pic_path")
									+ ca.getConfig("listImageSuffix"));
					imgHlp.updateImageView(
							holder.imageView2,
							orders.getJSONObject(1).getString("pic_path")
									+ ca.getConfig("listImageSuffix"));
					imgHlp.updateImageView(
							holder.imageView3,
							orders.getJSONObject(2).getString("pic_path")
									+ ca.getConfig("listImageSuffix"));
					// The count shown is the real number of lines. A trade with 5 lines shows "5"
					// but only the first three images.
					holder.itemBottomTextView.setText(orders.length()
							+ OrderListActivity.this
									.getString(R.string.orders_bottom_text)
							+ js.getString("created"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
