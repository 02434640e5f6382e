/*
 * Shows a product's buyer ratings in a paged list with four filter tabs: all, good, neutral and
 * bad. onCreate binds the views, wires the listeners and resets the state, then requests page 1.
 * The "more" footer and the tabs both call createAndSendRequest with the shared page counter and
 * filter string. onReponse drops replies whose id differs from the latest request, appends the
 * parsed rating objects to the list the adapter also holds, and posts a code to handler. handler
 * dismisses the spinner, refreshes the list and sets the footer; connection-error events are
 * received only between onResume and onPause and end in a network-error toast.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventListener;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductEvaluationActivity extends Activity implements HttpRequesterIntf,EventListener {

	/**
	 * footerView is the list footer; moreTextView and loadingView inside it are swapped so that
	 * only one of them shows while a page loads.
	 */
	private LinearLayout footerView,loadingView;
	private TextView moreTextView,allTextView,goodTextView,neutralTextView,badTextView;
	private ListView productEvaluationListView;
	private ProductEvaluationAdapter productEvaluationAdapter;
	/**
	 * One list instance shared with the adapter; the code here appends to it or clears it, and
	 * notifyDataSetChanged in handler makes the change visible.
	 */
	ArrayList<JSONObject> productEvaluationJSONObjectList;
	/**
	 * Id returned by the last addRequest; onReponse compares against it, so replies to superseded
	 * requests, such as a page for the previous filter, are ignored.
	 */
	protected Object dataId = null;
	protected InputStream is = null;
	/**
	 * result holds the active filter, "all", "good", "neutral" or "bad"; num_iid is the product id
	 * taken from the launching intent.
	 */
	private String result,num_iid;
	/**
	 * Total count the server reports for the current filter; handler compares it with the list
	 * size to decide whether "more" shows.
	 */
	private int total_results;
	private final int PAGE_SIZE = 20;
	/**
	 * Last page requested, counted from 1; callers pre-increment it before each request, and a
	 * filter change resets it to 0.
	 */
	private int CURRENT_PAGE_NO;
	/**
	 * handler code for connection errors; the other codes are 0 for a parse error, 1 for a page
	 * loaded and 2 for no results.
	 */
	protected static final int NETWORK_ERROR = 3;
	private ResultOnClickListener resultOnClickListener;
	private ProgressDialog progressDialog;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_evaluation_activity);
		// The order matters: the listeners and initData use the views found here, and the request
		// needs the num_iid, result and page counter that initData sets.
		setUpViews();
		setUpListeners();
		initData();
		// The counter is 0 here, so the pre-increment requests page 1.
		createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO,result);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Listens for connection errors only while in the foreground; onPause removes the same
		// registration.
		ServicePool.getinstance().getEventCenter().registerListener(this,"com.jiayuan.http.ConnectionError");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ServicePool.getinstance().getEventCenter().removeListener(this,"com.jiayuan.http.ConnectionError");
	}
	
	private void setUpViews() {
		productEvaluationListView = (ListView) findViewById(R.id.evaluationListView);
		// Inflated without a parent because the ListView takes it over once addFooterView runs.
		footerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		moreTextView = (TextView) footerView.findViewById(R.id.moreTextView);
		loadingView = (LinearLayout) footerView.findViewById(R.id.loadingLinearLayout);
		allTextView = (TextView) findViewById(R.id.allTextView);
		goodTextView = (TextView) findViewById(R.id.goodTextView);
		neutralTextView = (TextView) findViewById(R.id.neutralTextView);
		badTextView = (TextView) findViewById(R.id.badTextView);
	}

	private void setUpListeners() {
		moreTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moreTextView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				// Requests the next page for the current filter; the footer shows the loading row
				// until handler hides it.
				createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO,result);
			}
		});
		
		// One listener serves all four tabs and tells them apart by view id.
		resultOnClickListener = new ResultOnClickListener();
		allTextView.setOnClickListener(resultOnClickListener);
		goodTextView.setOnClickListener(resultOnClickListener);
		neutralTextView.setOnClickListener(resultOnClickListener);
		badTextView.setOnClickListener(resultOnClickListener);
	}

	private void initData() {
		num_iid = getIntent().getStringExtra("num_iid");
		CURRENT_PAGE_NO = 0;
		result = "all";
		
		// "all" is the starting filter, so its tab starts highlighted.
		allTextView.setBackgroundResource(R.drawable.top_tab_pressed);
		loadingView.setVisibility(View.GONE);
		moreTextView.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older ListView versions require.
		productEvaluationListView.addFooterView(footerView);

		productEvaluationJSONObjectList = new ArrayList<JSONObject>();
		productEvaluationAdapter = new ProductEvaluationAdapter(this,productEvaluationJSONObjectList);
		productEvaluationListView.setAdapter(productEvaluationAdapter);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.please_wait));
		progressDialog.setMessage(getString(R.string.reading));
		// The spinner stays up until handler's first message dismisses it.
		progressDialog.show();
	}

	private void createAndSendRequest(int page_size, int page_no, String result) {
		HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();
		ConfigAccess ca = ServicePool.getinstance().getConfig();
		String requestUrl = "item.comment.get.php?";
		String requestParam = null;
		try {
			JSONObject params = new JSONObject();
			params.put("nick", ca.getConfig("sellerNick"));
			params.put("num_iid", num_iid);
			params.put("page_size", page_size);
			params.put("page_no", page_no);
			// The "all" filter is expressed by leaving result out of the query.
			if (!result.equals("all")) {
				params.put("result", result);
			}
			params.put("imei", Util.getDeviceIMEI(this));
			params.put("client_agent", ca.getConfig("clientAgent"));
			params.put("channelid", ca.getConfig("channelID"));
			params.put("softver", ca.getConfig("softver"));
			params.put("sysver", Util.getSysVer());

			// Util.getRequestParams turns the JSON object into the parameter string sent along
			// with the fixed script path.
			requestParam = Util.getRequestParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Overwrites dataId, so only the reply to this newest request gets processed.
		this.dataId = hsi.addRequest(this,
				new String[] { requestUrl, requestParam },
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL"); // 创建请求并发送
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
		
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// Ids are compared as strings, so an equal id held in a different object still matches.
		if (dataId == null || !dataId.toString().equals(id.toString())) {
			return;
		}
		try {
			String rtnData = new String(Util.readDataFromIS(data));
			if (rtnData != null && !rtnData.equals("")) {
				JSONObject result = new JSONObject(rtnData);
				total_results = result.getInt("total_results");
				// Example: with total_results 45 and a page size of 20, each page appends 20
				// items, and handler keeps "more" visible until all 45 are held. A total of zero
				// means the filter has no ratings and sends message 2.
				if (total_results > 0) {
					JSONArray items = result.getJSONObject("trade_rates").getJSONArray("trade_rate");
					for (int i = 0; i < items.length(); i++) {
						JSONObject jo = items.getJSONObject(i);
						productEvaluationJSONObjectList.add(jo);
					}
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
			}else {
				// An empty body requests the same page again without incrementing the counter;
				// result here is the filter string, because the parsed local is scoped to the
				// other branch.
				createAndSendRequest(PAGE_SIZE, CURRENT_PAGE_NO,result);
			}
		} catch (JSONException e) {
			// Also reached when keys such as trade_rates are missing, since getJSONObject throws
			// JSONException.
			handler.sendEmptyMessage(0);
			System.out.println("split json data error:" + e);
		}
	}

	@Override
	public void onEvent(Object source, String event) {
		// Every event delivered here is treated as a network error; the only registration is for
		// the connection-error event.
		handler.sendEmptyMessage(NETWORK_ERROR);
	}
	
	/**
	 * Built with the looper of the UI thread, where the activity is constructed, so response
	 * callbacks reach the views through that thread's queue.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every outcome, errors included, first dismisses the spinner and refreshes the list.
			ProductEvaluationActivity.this.progressDialog.dismiss();
			ProductEvaluationActivity.this.productEvaluationAdapter
					.notifyDataSetChanged();
			int todo = msg.what;
			switch (todo) {
			case 0:
				Toast.makeText(ProductEvaluationActivity.this,getString(R.string.reading_error), Toast.LENGTH_SHORT).show();
				moreTextView.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				break;
			case 1:
				// With 45 results, holding 20 or 40 leaves "more" visible; at 45 it hides.
				if (productEvaluationJSONObjectList.size() >= total_results) {
					moreTextView.setVisibility(View.GONE);
				} else {
					moreTextView.setVisibility(View.VISIBLE);
				}
				loadingView.setVisibility(View.GONE);
				break;
			case 2:
				String notifyContent = getString(R.string.has_no_rate);
				// The no-result text matches the active filter; "all" keeps the generic message.
				if(result.equals("good")){
					notifyContent = getString(R.string.has_no_good_rate);
				}else if(result.equals("neutral")){
					notifyContent = getString(R.string.has_no_neutral_rate);
				}else if(result.equals("bad")){
					notifyContent = getString(R.string.has_no_bad_rate);
				}
				Toast.makeText(ProductEvaluationActivity.this,notifyContent, Toast.LENGTH_SHORT).show();
				moreTextView.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				break;
			case NETWORK_ERROR:
				Toast.makeText(ProductEvaluationActivity.this,getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				moreTextView.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Renders each rating as the nickname with a colon, the creation time and the content;
	 * optString turns missing keys into empty text.
	 */
	public class ProductEvaluationAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private ArrayList<JSONObject> productEvaluationJSONObjectList;

		public ProductEvaluationAdapter(Context c, ArrayList<JSONObject> productEvaluationJSONObjectList) {
			layoutInflater = LayoutInflater.from(c);
			// Keeps the activity's list by reference, so additions and clears made by the activity
			// show up here.
			this.productEvaluationJSONObjectList = productEvaluationJSONObjectList;
		}

		@Override
		public int getCount() {
			return this.productEvaluationJSONObjectList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return this.productEvaluationJSONObjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// Recycled rows reuse their ItemViewHolder, so findViewById runs only on first
			// inflation.
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = layoutInflater.inflate(R.layout.product_evaluation_activity_item, null);
				holder.rated_nick = (TextView) convertView.findViewById(R.id.rated_nick);
				holder.created = (TextView) convertView.findViewById(R.id.created);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			JSONObject jso = productEvaluationJSONObjectList.get(position);
			holder.rated_nick.setText(jso.optString("rated_nick") + ":");
			holder.created.setText(jso.optString("created"));
			holder.content.setText(jso.optString("content"));
			return convertView;
		}
	}

	private final class ItemViewHolder {
		public TextView rated_nick;
		public TextView created;
		public TextView content;
	}

	private class ResultOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// All tabs are reset to normal first, so exactly one shows as pressed after the switch
			// below.
			allTextView.setBackgroundResource(R.drawable.top_tab_normal);
			goodTextView.setBackgroundResource(R.drawable.top_tab_normal);
			neutralTextView.setBackgroundResource(R.drawable.top_tab_normal);
			badTextView.setBackgroundResource(R.drawable.top_tab_normal);
			
			switch (v.getId()) {
			case R.id.allTextView:
				allTextView.setBackgroundResource(R.drawable.top_tab_pressed);
				break;
			case R.id.goodTextView:
				goodTextView.setBackgroundResource(R.drawable.top_tab_pressed);
				break;
			case R.id.neutralTextView:
				neutralTextView.setBackgroundResource(R.drawable.top_tab_pressed);
				break;
			case R.id.badTextView:
				badTextView.setBackgroundResource(R.drawable.top_tab_pressed);
				break;
			}

			// Reloads only when the filter changes, so tapping the active tab does nothing. A
			// change shows the spinner, clears the shared list, resets the counter and requests
			// page 1.
			switch (v.getId()) {
			case R.id.allTextView:
				if(!result.equals("all")){
					progressDialog.show();
					result = "all";
					CURRENT_PAGE_NO = 0;
					productEvaluationJSONObjectList.clear();
					createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO,result);
				}
				break;
			case R.id.goodTextView:
				if(!result.equals("good")){
					progressDialog.show();
					result = "good";
					CURRENT_PAGE_NO = 0;
					productEvaluationJSONObjectList.clear();
					createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO,result);
				}
				break;
			case R.id.neutralTextView:
				if(!result.equals("neutral")){
					progressDialog.show();
					result = "neutral";
					CURRENT_PAGE_NO = 0;
					productEvaluationJSONObjectList.clear();
					createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO,result);
				}				
				break;
			case R.id.badTextView:
				if(!result.equals("bad")){
					progressDialog.show();
					result = "bad";
					CURRENT_PAGE_NO = 0;
					productEvaluationJSONObjectList.clear();
					createAndSendRequest(PAGE_SIZE, ++CURRENT_PAGE_NO,result);
				}
				break;
			}
		}
	}

}
