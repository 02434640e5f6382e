/*
 * Shows a paged list of products fetched from the server. The "preActivity" extra picks one of
 * three modes: category (cid), keyword search, or barcode. onCreate binds the views, reads the
 * Intent, starts the image helper and requests page 1, and each tap on "more" requests the next
 * page. onReponse appends the returned items to a list shared with the adapter and posts a code to
 * the handler: 0 for a parse error, 1 for success, 2 for no results, NETWORK_ERROR for a
 * connection error. The handler dismisses the progress dialog, refreshes the list and sets the
 * footer. While resumed, the activity also listens for a connection-error event that posts the
 * same network code.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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

public class ProductListActivity extends BaseActivity implements HttpRequesterIntf, EventListener{
	/**
	 * 1-based number of the last page requested. It starts at 0 and is pre-incremented before each
	 * new request. The handler decrements it when a "more" load fails.
	 */
	private int CURRENT_PAGE_NO;
	private final int PAGE_SIZE = 20;
	private String preActivity;
	private String cid;
	private String keyword;
	private String barcode;
	private String ORDER_BY;
	private String title = null;

	private ListView productsListView;
	private LinearLayout footerView;
	private LinearLayout loadingView;
	private TextView moreTextView;
	/**
	 * The adapter holds this same list, so onReponse appends to it and the handler's
	 * notifyDataSetChanged shows the new rows.
	 */
	ArrayList<JSONObject> productInfoJSONObjectList;
	private productsListAdapter productsListAdapter;

	/**
	 * Compared with the list size to decide whether "more" is shown. In barcode mode it is set to
	 * the number of items returned, which hides "more" after the first answer.
	 */
	private int total_results;

	protected static final int NETWORK_ERROR = 3;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setUpViews must run first, because initData uses the views it binds. initData must run
		// before the request, which depends on preActivity and the search fields.
		setUpViews();
		setUpListeners();
		initData();
		setImageHelp();
		setTitleView();
		// The pre-increment turns the initial 0 into page 1.
		createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO, ORDER_BY);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause, so connection errors
		// raised while paused produce no toast.
		ServicePool.getinstance().getEventCenter()
				.registerListener(this, "com.jiayuan.http.ConnectionError");
	}

	@Override
	protected void onPause() {
		super.onPause();
		ServicePool.getinstance().getEventCenter()
				.removeListener(this, "com.jiayuan.http.ConnectionError");
	}

	public void onClickSubmitBtn(View view) {}

	private void setTitleView() {
		setBackButton();
	}

	/* init image helper */
	protected Object dataId = null;
	protected InputStream is = null;
	protected ShowNetworkImageHelper imgHlp = new ShowNetworkImageHelper();

	public void setImageHelp() {
		imgHlp.setResource(getResources());
		imgHlp.startDownload();
	}

	private void initData() {
		CURRENT_PAGE_NO = 0;
		ORDER_BY = "list_time:desc";

		// Must be present: every mode check calls equals on it.
		preActivity = getIntent().getStringExtra("preActivity");

		// For SelectionActivity a cid takes precedence over a keyword. createAndSendRequest
		// repeats this branch order on the stored fields, so both methods pick the same mode.
		if (preActivity.equals("CatsListActivity")
				|| (preActivity.equals("SelectionActivity") && (getIntent().getStringExtra("cid") != null))
				|| preActivity.equals("GetPushNotificationService")) {
			cid = getIntent().getStringExtra("cid");
			title = getIntent().getStringExtra("title");
		} else if (preActivity.equals("SearchActivity")
				|| (preActivity.equals("SelectionActivity") && (getIntent().getStringExtra("keyword") != null))) {
			keyword = getIntent().getStringExtra("keyword");
			title = getString(R.string.search) + ":" + keyword;
		} else if (preActivity.equals("CaptureActivity")) {
			barcode = getIntent().getStringExtra("barcode");
			title = getString(R.string.barcode) + ":" + barcode;
		}

		setTitle(title);

		// Both footer parts start hidden. The handler shows "more" only after a page arrives and
		// more results remain.
		loadingView.setVisibility(View.GONE);

		moreTextView.setVisibility(View.GONE);

		// The footer is added before setAdapter, which older ListView versions require.
		productsListView.addFooterView(footerView);

		/* products list */
		productInfoJSONObjectList = new ArrayList<JSONObject>();

		productsListAdapter = new productsListAdapter(this, productInfoJSONObjectList);
		productsListView.setAdapter(productsListAdapter);
		productsListView.setFastScrollEnabled(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.please_wait);
		progressDialog.setMessage(getString(R.string.reading));
		// Dismissed by the first handler message. Later messages call dismiss again on the already
		// closed dialog.
		progressDialog.show();
	}

	private void setUpViews() {
		// Must come before setContentView, or Android rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.display_products_activity);

		productsListView = (ListView) findViewById(R.id.productsListView);
		footerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		moreTextView = (TextView) footerView.findViewById(R.id.moreTextView);
		loadingView = (LinearLayout) footerView.findViewById(R.id.loadingLinearLayout);
	}

	private void setUpListeners() {
		productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				try {
					// A position equal to the list size is the footer row, so clicks there are
					// ignored.
					if(position < productInfoJSONObjectList.size()) {
					    Intent intent = new Intent(ProductListActivity.this, ProductActivity.class);
					    intent.putExtra("num_iid", productInfoJSONObjectList.get(position).getString("num_iid"));
					    intent.putExtra("title", productInfoJSONObjectList.get(position).getString("title"));
					    startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		moreTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The handler uses the loading view's visibility to tell whether a "more" request
				// is in flight.
				moreTextView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO, ORDER_BY);
			}
		});
	}

	/**
	 * Chooses the endpoint and parameters by the same mode rules as initData. Only the category
	 * and search requests carry page, size and order fields; the barcode request sends none of
	 * them.
	 */
	private void createAndSendRequest(int page_size, int page_no, String order_by) {
		String requestUrl = null, requestParam = null;
		HttpServiceIntf httpService = ServicePool.getinstance().getHttpService();
		ConfigAccess configAccess = ServicePool.getinstance().getConfig();

		if (preActivity.equals("CatsListActivity")
				|| (preActivity.equals("SelectionActivity") && (cid != null))
				|| preActivity.equals("GetPushNotificationService")) {
			requestUrl = "items.get.php?";

			try {
				JSONObject params = new JSONObject();
				params.put("nick", configAccess.getConfig("sellerNick"));
				params.put("cid", cid);
				params.put("order_by", order_by);
				params.put("page_no", page_no);
				params.put("page_size", page_size);
				params.put("imei", Util.getDeviceIMEI(this));
				params.put("client_agent", configAccess.getConfig("clientAgent"));
				params.put("channelid", configAccess.getConfig("channelID"));
				params.put("softver", configAccess.getConfig("softver"));
				params.put("sysver", Util.getSysVer());

				requestParam = Util.getRequestParams(params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (preActivity.equals("SearchActivity")
				|| (preActivity.equals("SelectionActivity") && (keyword != null))) {
			requestUrl = "items.search.php?";

			try {
				JSONObject params = new JSONObject();
				params.put("nick", configAccess.getConfig("sellerNick"));
				params.put("q", keyword);
				params.put("order_by", order_by);
				params.put("page_no", page_no);
				params.put("page_size", page_size);
				params.put("imei", Util.getDeviceIMEI(this));
				params.put("client_agent", configAccess.getConfig("clientAgent"));
				params.put("channelid", configAccess.getConfig("channelID"));
				params.put("softver", configAccess.getConfig("softver"));
				params.put("sysver", Util.getSysVer());

				requestParam = Util.getRequestParams(params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (preActivity.equals("CaptureActivity")) {
			requestUrl = "items.barcode.get.php?";

			try {
				JSONObject params = new JSONObject();
				params.put("nick", configAccess.getConfig("sellerNick"));
				params.put("barcode", barcode);
				params.put("imei", Util.getDeviceIMEI(this));
				params.put("client_agent", configAccess.getConfig("clientAgent"));
				params.put("channelid", configAccess.getConfig("channelID"));
				params.put("softver", configAccess.getConfig("softver"));
				params.put("sysver", Util.getSysVer());

				requestParam = Util.getRequestParams(params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Each new request replaces dataId, so onReponse ignores answers to any earlier request.
		dataId = httpService.addRequest(this,
				new String[] { requestUrl, requestParam },
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	public void onReponse(Object id, InputStream is) throws IOException {
		// Ids are compared through toString, not by identity.
		if (dataId != null && dataId.toString().equals(id.toString())) {
			try {
				String rtnData = new String(Util.readDataFromIS(is));

				// An empty body resends the same page number without incrementing it.
				if (rtnData == null || rtnData.equals("")) {
					/* try one more time */
					createAndSendRequest(PAGE_SIZE, CURRENT_PAGE_NO, ORDER_BY);
					return;
				}

				JSONObject result = new JSONObject(rtnData);

				/* read total number of products */
				if (result.has("total_results")) {
					// A missing "total_results" keeps the previous value. A value of zero or less
					// posts code 2 and adds nothing.
					total_results = result.optInt("total_results");

					if (total_results <= 0) {
						handler.sendEmptyMessage(2);
						return;
					}
				}

				// A response without items.item throws and posts code 0.
				JSONArray items = result.getJSONObject("items").getJSONArray(
						"item");

				if (preActivity.equals("CaptureActivity")) {
					total_results = items.length();
				}

				/* collect the product json objects into the list */
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					productInfoJSONObjectList.add(item);
				}

				// Example: total_results 45 with PAGE_SIZE 20 gives 20 rows after page 1 and 40
				// after page 2, so "more" stays visible. Page 3 brings the list to 45, which hides
				// it.
				handler.sendEmptyMessage(1);
			} catch (JSONException e) {
				handler.sendEmptyMessage(0);
				System.out.println("split json data error : " + e);
			}
		}
	}

	public void onFileDownloaded(Object id, InputStream is) throws IOException {
	}

	public void onEvent(Object source, String event) {
		handler.sendEmptyMessage(NETWORK_ERROR);
	}

	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// The loading view is visible only during a "more" request. An error on the first load
			// therefore leaves the page number and footer unchanged.
			if ((msg.what == 0 || msg.what == NETWORK_ERROR)
					&& loadingView.getVisibility() == View.VISIBLE) {
				// 下一页没有读到：恢复"更多"，再点时仍读这一页
				CURRENT_PAGE_NO--;
				loadingView.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
			}

			switch (msg.what) {
			case 0:
				Toast.makeText(ProductListActivity.this,
						getString(R.string.reading_error), Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				productsListAdapter.notifyDataSetChanged();
				if (productInfoJSONObjectList.size() >= total_results)
					moreTextView.setVisibility(View.GONE);
				else
					moreTextView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				break;
			case NETWORK_ERROR:
				Toast.makeText(ProductListActivity.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(ProductListActivity.this,
						getString(R.string.data_is_empty), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				Toast.makeText(ProductListActivity.this,
						getString(R.string.unknown_error), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		};
	};

	@Override
	// Override the KeyEvent of phone
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		// A list opened from the push-notification path has no normal back stack. Back instead
		// returns to MainActivity, clearing the activities above it, and finishes this one.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == event.getKeyCode()
				&& preActivity.equals("GetPushNotificationService")) {
			Intent intent = new Intent(ProductListActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	// product information local ListAdapter
	private class productsListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<JSONObject> productInfoJSONObjectList;
		private LayoutInflater layoutInflater;

		public productsListAdapter(Context context,
				ArrayList<JSONObject> productInfoJSONObjectList) {
			this.context = context;
			this.layoutInflater = LayoutInflater.from(this.context);
			this.productInfoJSONObjectList = productInfoJSONObjectList;
		}

		public int getCount() {
			return productInfoJSONObjectList.size();
		}

		public JSONObject getItem(int position) {
			return productInfoJSONObjectList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Any missing field is caught. In a recycled row, the views after the failing field keep
		 * the previous item's content. For example, a missing "num" leaves the old count and the
		 * old image while the title and price are updated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ItemViewHolder();
				convertView = layoutInflater.inflate(R.layout.display_products_activity_item, null);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				viewHolder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
				viewHolder.numTextView = (TextView) convertView.findViewById(R.id.numTextView);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) convertView.getTag();
			}

			try {
				viewHolder.titleTextView.setText(productInfoJSONObjectList.get(position).getString("title"));
				viewHolder.priceTextView.setText(getString(R.string.CNY) + productInfoJSONObjectList.get(position).getString("price"));
				viewHolder.numTextView.setText("" + productInfoJSONObjectList.get(position).getInt("num"));

				String picUrl = productInfoJSONObjectList.get(position).getString("pic_url");
				// The "listImageSuffix" value from the config is appended to pic_url before the
				// helper loads the image.
				picUrl += ServicePool.getinstance().getConfig().getConfig("listImageSuffix");

				imgHlp.updateImageView(viewHolder.imageView, picUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		private final class ItemViewHolder {
			public ImageView imageView;
			public TextView titleTextView;
			public TextView priceTextView;
			public TextView numTextView;
		}
	}
}
