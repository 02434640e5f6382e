/*
 * Shows a search box above a list of featured goods fetched from the server, and opens product or
 * product-list screens from it. onCreate binds the views and listeners, shows a spinner dialog,
 * then posts one data request through the HTTP service. The service answers through onReponse,
 * which parses the body into the category and carousel arrays and reports the outcome to the
 * handler as message codes 0 to 3. The handler builds the list adapter: row 0 is a picture
 * carousel and each later row is a category gallery paging products three at a time. Connection
 * errors reach onEvent only while the activity is resumed.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvodor.taobaoshow.log.Log;
import com.telvodor.taobaoshow.log.LogFactory;
import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventListener;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.ui.common.BaseActivity;
import com.telvodor.taobaoshow.ui.common.FlipOneItemEverytimeGallery;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;
import com.telvodor.taobaoshow.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionActivity extends BaseActivity implements HttpRequesterIntf,
EventListener{
	
	/**
	 * ID returned by addRequest; onReponse compares string forms with it so responses to any other
	 * request are ignored.
	 */
	protected Object dataId = null;
	
	protected InputStream is = null;
	
	/**
	 * Handler code for connection errors; codes 0 (parse error), 1 (data ready) and 2 (no results)
	 * are written as literals.
	 */
	protected static final int NETWORK_ERROR = 3;
	
	protected Log log = LogFactory.getLog(SelectionActivity.class);
	
	/**
	 * 搜索框输入关键字
	 */
	private EditText searchWordEditText;
	
	/**
	 * 搜索按钮，负责根据关键字进行搜索
	 */
	private Button searchButton;

	private ListView lv;
	
	/**
	 * Shared by both gallery adapters to load product and carousel images into their views.
	 */
	protected ShowNetworkImageHelper imgHlp;
	
	/**
	 * Supplies the listImageSuffix appended to every product image URL in the category galleries.
	 */
	protected ConfigAccess configAccess;
	
	private ProgressDialog progressDialog;

	private ListViewAdapter lvAdapter;

	/**
	 * Categories, each with a "catname" and an "items" array; filled by onReponse just before
	 * message 1 and read when handler case 1 builds the adapter.
	 */
	private JSONArray hotcatsJSONArray;
	/**
	 * Carousel pictures with "pic", "cid" and "description" fields; read by row 0 of the list and
	 * by TopGalleryAdapter.
	 */
	private JSONArray hotpicJSONArray;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selection_activity);
        setUpViews();
        setUpListeners();
        initData();
        createAndSendRequest();
    }
    
    private void setUpViews() {
		searchWordEditText = (EditText) this
				.findViewById(R.id.searchWordEditText);
		searchButton = (Button) this.findViewById(R.id.searchButton);
        lv = (ListView) this.findViewById(R.id.recommented_listview);
	}
	
	private void setUpListeners() {
		// Only an Enter key-down is consumed and starts a search; returning false for everything
		// else lets the EditText handle normal typing and the Enter key-up.
		searchWordEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean rtnValue = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					hideSoftKeyboard();
					String keyword = searchWordEditText.getText().toString()
							.trim();
					doSearch(keyword);
					rtnValue = true;
				}
				return rtnValue;
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSoftKeyboard();
				String keyword = searchWordEditText.getText().toString()
						.trim();
				doSearch(keyword);
			}	
		});
	}
	
	/**
	 * Both the Enter key and the button call this with trimmed text; an empty keyword does
	 * nothing.
	 */
	private void doSearch(String keyword){
		if (keyword != null)
			if (!keyword.equals("")){
				SharedPreferences sharePref = SelectionActivity.this.getSharedPreferences(
	    				"searchHistory", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharePref.edit();
				// History is one '#'-delimited string, newest first, defaulting to "#" so every
				// keyword can be matched as "#word#".
				String ss = sharePref.getString("searchHistory", "#");
				if (ss == null || ss.equals(""))
				{
					ss = "#";
				}
				log.debug("ss=" + ss);
				// A repeated keyword is removed before re-adding so it moves to the front.
				// Example: stored "#b#a#", search "a": replace gives "#b#", prefix gives "#a#b#";
				// with no history, "c" gives "#c#".
				if (ss.contains("#"+keyword+"#"))
				{
					ss = ss.replace("#"+keyword+"#", "#");
				}
				ss = "#" + keyword + ss;
				log.debug("ss=" + ss);
				editor.putString("searchHistory", ss);
				// commit writes synchronously, so the history is saved before the next screen
				// starts.
				editor.commit();    			
				// The source screen and the keyword are passed as extras to the product list
				// screen.
				Intent intent = new Intent(SelectionActivity.this,
						ProductListActivity.class);
				intent.putExtra("preActivity", "SelectionActivity");
				intent.putExtra("keyword", keyword);
				startActivity(intent);
			}
	}
    
    private void initData(){
    	configAccess = ServicePool.getinstance().getConfig();
    	imgHlp = new ShowNetworkImageHelper();
    	imgHlp.setResource(getResources());
    	imgHlp.startDownload();
		/* 带进度条的dialog */
		progressDialog = new ProgressDialog(SelectionActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.please_wait));
		progressDialog.setMessage(getString(R.string.reading));
		progressDialog.show();
		
    }
    
    /**
     * Builds the query parameters from config values and device data and posts one data request;
     * dataId keeps the returned ID so onReponse can match the reply.
     */
    private void createAndSendRequest() {
    	HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();
    	ConfigAccess ca = ServicePool.getinstance().getConfig();
    	String requestUrl = "items.hot.get.php?";
    	String requestParam = null;

    	// On JSONException the parameter string stays null and is still sent as the second element
    	// of the request array.
    	try {
			JSONObject params = new JSONObject();
	    	
	    	params.put("nick", ca.getConfig("sellerNick"));  
	    	params.put("imei", Util.getDeviceIMEI(SelectionActivity.this));
	    	params.put("client_agent", ca.getConfig("clientAgent"));
	    	params.put("channelid", ca.getConfig("channelID"));
	    	params.put("softver", ca.getConfig("softver"));
	    	params.put("sysver", Util.getSysVer());
			requestParam = Util.getRequestParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	//发布一条请求到HttpService并保存其返回的ID
    	dataId = hsi.addRequest(this,  //响应返回的数据的目标
    			new String[]{ //requestUrl
    				requestUrl, requestParam 
            	},
    			//数据型的请求
    			"REQUEST_TYPE_DATA", 
    			//要连接的是应用接口，没有特殊要求
    			"SERVER_TYPE_NORMAL"
    	);
	}
    
    /**
	 * 响应服务器返回的数据
	 */
	public void onReponse(Object id, InputStream data) throws IOException {
		// Matching by toString lets an equal ID held in a different object instance still count as
		// this request's reply.
		if (dataId != null && dataId.toString().equals(id.toString())) {
			try {
				// The whole stream is read into memory and decoded with the platform default
				// charset; an IOException from reading propagates to the caller.
				String rtnData = new String(Util.readDataFromIS(data));
				// An empty body triggers the same request again, and the progress dialog stays up
				// until a non-empty reply is handled.
				if (rtnData != null && !rtnData.equals("")){
					JSONObject temp = (new JSONObject(rtnData))
					.getJSONObject("hot_goods_get_response");
					int total_results = temp.getInt("total_results");
					// With zero or negative total_results the arrays are left unparsed and message
					// 2 shows the "no selection" toast.
					if (total_results <= 0){
						handler.sendEmptyMessage(2);
					}else{
						// The body is parsed again for each array; a missing "hotcats" or "hotpic"
						// object throws JSONException and ends in message 0.
						hotcatsJSONArray = (new JSONObject(rtnData))
							.getJSONObject("hot_goods_get_response").getJSONObject("hotcats")
							.getJSONArray("hotcat");
						hotpicJSONArray = (new JSONObject(rtnData))
						.getJSONObject("hot_goods_get_response").getJSONObject("hotpic")
						.getJSONArray("pics");
						// The arrays are assigned before this message, so the handler sees them
						// when it builds the adapter.
						handler.sendEmptyMessage(1);
					}
				}else{
					createAndSendRequest();
				}
			} catch (JSONException e) {
				handler.sendEmptyMessage(0);
				System.out.println("split json data error:" + e);
			}
		}
	}
    
	/**
	 * Left empty because this screen sends only REQUEST_TYPE_DATA requests.
	 */
	public void onFileDownloaded(Object id, InputStream data) throws IOException
	{
		
	}
	
	/**
	 * Called when the HttpService reports a connection error.
	 */
	public void onEvent(Object source, String event) {

		// Any event delivered here is treated as a network failure, whatever its name.
		handler.sendEmptyMessage(NETWORK_ERROR);// 发送网络故障

	}

	@Override
	public void onResume()
	{		
		super.onResume();
		
		// The listener is registered in onResume and removed in onPause, so connection errors
		// raise toasts only while the screen is in front.
		ServicePool.getinstance().getEventCenter().registerListener(SelectionActivity.this, "com.jiayuan.http.ConnectionError");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		ServicePool.getinstance().getEventCenter().removeListener(SelectionActivity.this, "com.jiayuan.http.ConnectionError");
	}
	
	/**
	 * The Handler is created with the activity, so messages run on the thread that created it,
	 * where views may be touched. Each code dismisses the progress dialog.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			int todo = msg.what;
			switch (todo) {
			case 0:
				progressDialog.dismiss(); 
				Toast.makeText(SelectionActivity.this,getString(R.string.reading_error),Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Only the category array is passed in; row 0 reads hotpicJSONArray from the
				// activity directly.
				lvAdapter = new ListViewAdapter(SelectionActivity.this, hotcatsJSONArray);
				lv.setAdapter(lvAdapter);
				progressDialog.dismiss(); 
				break;
			case 2:
				progressDialog.dismiss(); 
				Toast.makeText(SelectionActivity.this,getString(R.string.no_selection),Toast.LENGTH_SHORT).show();
				break;
			case NETWORK_ERROR:
				progressDialog.dismiss(); 
				Toast.makeText(SelectionActivity.this,getString(R.string.network_error),Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
    
    /**
     * Adds one row at position 0 for the carousel, so row i above 0 shows hotcats[i-1].
     * selectedPosition holds the last gallery page for each row, so a row scrolled back into view
     * returns to the same page. Example: 4 categories give 5 rows and a 5-element array.
     */
    public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		private JSONArray hotcatsJSONArray;
		private int[] selectedPosition;
		
		public ListViewAdapter(Context c,JSONArray hotcatsJSONArray) {
			context = c;
			this.hotcatsJSONArray = hotcatsJSONArray;
			selectedPosition = new int[hotcatsJSONArray.length()+1];
			for (int i = 0;i<selectedPosition.length;i++)
				selectedPosition[i] = 0;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return hotcatsJSONArray.length()+1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * 每次画ListView的一个item的时候都会执行这个函数。 上下滑动也会调用。
		 * */
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 第一项总是重新创建顶部的图片轮播
			if (position == 0)
			{
			    // Row 0 is always inflated anew and never tagged, so it never reuses a convertView
			    // and never hands a holder to the category rows.
			    ViewGroup viewGroup = (ViewGroup)mInflater.inflate(R.layout.selection_activity_top_item, null);
			    final ImageView[] imageViewArray = new ImageView[5];
				imageViewArray[0] = (ImageView)viewGroup.findViewById(R.id.dot1);
				imageViewArray[1] = (ImageView)viewGroup.findViewById(R.id.dot2);
				imageViewArray[2] = (ImageView)viewGroup.findViewById(R.id.dot3);
				imageViewArray[3] = (ImageView)viewGroup.findViewById(R.id.dot4);
				imageViewArray[4] = (ImageView)viewGroup.findViewById(R.id.dot5);
				final TextView dotTextView = (TextView)viewGroup.findViewById(R.id.dotTextView);
				// Up to five dots, one per picture. Example: 3 pictures leave dots 0 to 2 visible
				// and dots 3 and 4 gone.
				for (int i=0;i<5;i++){
					if (i<hotpicJSONArray.length()){
						imageViewArray[i].setVisibility(View.VISIBLE);
					}else{
						imageViewArray[i].setVisibility(View.GONE);
					}
				}
				// With a single picture its only dot is hidden too, as there is nothing to page
				// between.
				if (hotpicJSONArray.length()==1){
					imageViewArray[0].setVisibility(View.GONE);
				}
				FlipOneItemEverytimeGallery topGallery = (FlipOneItemEverytimeGallery)viewGroup.findViewById(R.id.gallery);
				topGallery.setAdapter(new TopGalleryAdapter(context,hotpicJSONArray));
				topGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Dots are highlighted only with more than one picture: the selected page
						// gets dot_selected and the others dot_normal.
						if (hotpicJSONArray.length()>1){
							for (int i=0;i<hotpicJSONArray.length();i++)
							{
								if (i == pos){
									imageViewArray[i].setImageResource(R.drawable.dot_selected);
								}else{
									imageViewArray[i].setImageResource(R.drawable.dot_normal);
								}
							}
						}
						// Remembers the carousel page so the setSelection below can restore it
						// when the row is rebuilt.
						selectedPosition[position] = pos;
						try {
							// optString returns an empty string when a picture has no
							// "description", so the caption is blanked rather than throwing.
							if (hotpicJSONArray.length()>0){
								dotTextView.setText(hotpicJSONArray.getJSONObject(pos).optString("description"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
					
				});
				// Restores the page from the last time this row was shown; 0 on the first display.
				topGallery.setSelection(selectedPosition[position]);
				return viewGroup;
			}
			BelowItemViewHolder holder = null;
			if (convertView != null)
				holder = (BelowItemViewHolder) convertView.getTag();
			// A recycled view can lack a holder tag (the carousel row sets none), so a null holder
			// also forces a fresh inflate.
			if (convertView == null || holder == null) {// 不能直接convertView==null
				// 如果convertView中没有ViewHolder,就为它创建一个
				holder = new BelowItemViewHolder();
			
				convertView = mInflater
						.inflate(R.layout.selection_activity_below_item,
								null); // 填充View

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.belowGallery = (FlipOneItemEverytimeGallery) convertView
						.findViewById(R.id.gallery);

				convertView.setTag(holder); // 把ViewHolder存储在View中
			}
			
			try {
				// position-1 skips the carousel row to reach the matching category.
				holder.title.setText(hotcatsJSONArray.getJSONObject(position-1).getString("catname"));
				BelowGalleryAdapter belowGalleryAdapter = 
					new BelowGalleryAdapter(context,hotcatsJSONArray.getJSONObject(position-1).getJSONArray("items"));
				holder.belowGallery.setAdapter(belowGalleryAdapter);
				holder.belowGallery.setFadingEdgeLength(0);
				// The listener is replaced on each bind so it writes the page into this row's
				// slot, not the slot of the row the view was last used for.
				holder.belowGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						selectedPosition[position] = pos;
					}

					public void onNothingSelected(AdapterView<?> parent) {
							
					}
					
				});
				// Restores this category's remembered page, 0 the first time.
				holder.belowGallery.setSelection(selectedPosition[position]);
			} catch (Exception e) {
			}
			// Any failure while filling the row is caught above and the view is returned as far as
			// it was filled.
			return convertView;
		}

		/**
		 * 定义一个ViewHolder类，存放行控件以及需要修改的对象。
		 * 
		 * */
		private final class BelowItemViewHolder {

			TextView title;
			FlipOneItemEverytimeGallery belowGallery;
		}
	}
    
    /**
     * Each gallery page shows three products from items. Page p uses items[3p], items[3p+1] and
     * items[3p+2]; slots past the end are blanked.
     */
    public class BelowGalleryAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
	private JSONArray items;
	private Context context;
    
    	public BelowGalleryAdapter(Context c,JSONArray items) {
    		context = c;
    		this.items = items;
    		layoutInflater = LayoutInflater.from(context);
    	}

    	public int getCount() {
    		// Integer division rounds the page count up. Examples: 7 items give 6/3+1 = 3 pages, 6
    		// items give 5/3+1 = 2, and 0 items give -1/3+1 = 1 empty page.
    		return (items.length()-1)/3+1;
    	}

    	public Object getItem(int position) {
    		return position;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(final int position, View convertView, ViewGroup parent) {
    		BelowGalleryItemViewHolder holder = null;
    		
    		// Reuse assumes every view this adapter returns carries the holder tag set below.
    		if (convertView == null) {
    			// 如果convertView中没有ViewHolder,就为它创建一个
    			holder = new BelowGalleryItemViewHolder();
    		
    			convertView = layoutInflater.inflate(
    					R.layout.selection_below_gallery_item, null); // 填充View
    			
    			holder.imageView1 = (ImageView) convertView.findViewById(R.id.galleryImageView1);
    			holder.imageView2 = (ImageView) convertView.findViewById(R.id.galleryImageView2);
    			holder.imageView3 = (ImageView) convertView.findViewById(R.id.galleryImageView3);
    			holder.titleTextView1 = (TextView) convertView.findViewById(R.id.galleryTitleTextView1);
    			holder.titleTextView2 = (TextView) convertView.findViewById(R.id.galleryTitleTextView2);
    			holder.titleTextView3 = (TextView) convertView.findViewById(R.id.galleryTitleTextView3);
    			holder.priceTextView1 = (TextView) convertView.findViewById(R.id.galleryPriceTextView1);
    			holder.priceTextView2 = (TextView) convertView.findViewById(R.id.galleryPriceTextView2);
    			holder.priceTextView3 = (TextView) convertView.findViewById(R.id.galleryPriceTextView3);
    		
    			convertView.setTag(holder); // 把ViewHolder存储在View中
    		} else {// 否则，直接取出holder
    			holder = (BelowGalleryItemViewHolder) convertView.getTag();
    		}
    		
    		try {
    			// First slot of the page. Example: page 2 shows items 6, 7 and 8 when they exist.
    			// The image URL is the item's pic_url plus the configured listImageSuffix.
    			if (position*3 < items.length()){
    				
    				imgHlp.updateImageView(holder.imageView1,
    						items.getJSONObject(position*3).getString("pic_url")+configAccess.getConfig("listImageSuffix"));
    				holder.titleTextView1.setText(items.getJSONObject(position*3).getString("title"));
    				holder.priceTextView1.setText("￥ " + items.getJSONObject(position*3).getString("price"));
    				
    				// The listener reads num_iid and title from the JSON at click time and opens
    				// ProductActivity. The image, title and price of a slot share one listener.
    				View.OnClickListener myOCL = new View.OnClickListener(){
    					public void onClick(View v) {
    						try {
    							Intent intent = new Intent(SelectionActivity.this,
    									ProductActivity.class);
    							intent.putExtra("num_iid", items.getJSONObject(position*3)
    											.getString("num_iid"));
    							intent.putExtra("title", items.getJSONObject(position*3)
    											.getString("title"));
    							startActivity(intent);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
    					}
    				};
    				
    				holder.imageView1.setOnClickListener(myOCL);
    				holder.imageView1.setBackgroundResource(R.drawable.bg_img_border);
    				holder.titleTextView1.setOnClickListener(myOCL);
    				holder.priceTextView1.setOnClickListener(myOCL);
    			}else{
    				holder.imageView1.setImageDrawable(null);
    				holder.imageView1.setBackgroundColor(getResources().getColor(R.color.white));
    				holder.titleTextView1.setText("");
    				holder.priceTextView1.setText("");
    			}
    			
    			// Second slot, same handling as the first at offset 3p+1.
    			if (position*3+1 < items.length()){
    				
    				imgHlp.updateImageView(holder.imageView2,
    						items.getJSONObject(position*3+1).getString("pic_url")+configAccess.getConfig("listImageSuffix"));
    				holder.titleTextView2.setText(items.getJSONObject(position*3+1).getString("title"));
    				holder.priceTextView2.setText("￥ " + items.getJSONObject(position*3+1).getString("price"));
    				
    				View.OnClickListener myOCL = new View.OnClickListener(){
    					public void onClick(View v) {
    						try {
    							Intent intent = new Intent(SelectionActivity.this,
    									ProductActivity.class);
    							intent.putExtra("num_iid", items.getJSONObject(position*3+1)
    											.getString("num_iid"));
    							intent.putExtra("title", items.getJSONObject(position*3+1)
    											.getString("title"));
    							startActivity(intent);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
    					}
    				};
    				
    				holder.imageView2.setOnClickListener(myOCL);
    				holder.imageView2.setBackgroundResource(R.drawable.bg_img_border);
    				holder.titleTextView2.setOnClickListener(myOCL);
    				holder.priceTextView2.setOnClickListener(myOCL);
    			}else{
    				holder.imageView2.setImageDrawable(null);
    				holder.imageView2.setBackgroundColor(getResources().getColor(R.color.white));
    				holder.titleTextView2.setText("");
    				holder.priceTextView2.setText("");
    			}
    			
    			// Third slot, same handling at offset 3p+2.
    			if (position*3+2 < items.length()){
    				
    				imgHlp.updateImageView(holder.imageView3,
    						items.getJSONObject(position*3+2).getString("pic_url")+configAccess.getConfig("listImageSuffix"));
    				holder.titleTextView3.setText(items.getJSONObject(position*3+2).getString("title"));
    				holder.priceTextView3.setText("￥ " + items.getJSONObject(position*3+2).getString("price"));
    				
    				View.OnClickListener myOCL = new View.OnClickListener(){

    					public void onClick(View v) {
    						try {
    							Intent intent = new Intent(SelectionActivity.this,
    									ProductActivity.class);
    							intent.putExtra("num_iid", items.getJSONObject(position*3+2)
    											.getString("num_iid"));
    							intent.putExtra("title", items.getJSONObject(position*3+2)
    											.getString("title"));
    							startActivity(intent);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
    					}
    				};
    				
    				holder.imageView3.setOnClickListener(myOCL);
    				holder.imageView3.setBackgroundResource(R.drawable.bg_img_border);
    				holder.titleTextView3.setOnClickListener(myOCL);
    				holder.priceTextView3.setOnClickListener(myOCL);
    			}else{
    				holder.imageView3.setBackgroundColor(getResources().getColor(R.color.white));
    				holder.imageView3.setImageDrawable(null);
    				holder.titleTextView3.setText("");
    				holder.priceTextView3.setText("");
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		return convertView;
    	}

    	/**
    	 * 定义一个ViewHolder类，存放行控件以及需要修改的对象。
    	 * 
    	 * */
    	public final class BelowGalleryItemViewHolder {

    		public ImageView imageView1,imageView2,imageView3;
    		public TextView titleTextView1,titleTextView2,titleTextView3,
    			priceTextView1,priceTextView2,priceTextView3;
    	}
    }
    
    /**
     * Pages through the carousel pictures one per page; reports at least one page so an empty
     * array still shows a default image.
     */
    public class TopGalleryAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private JSONArray hotpicJSONArray;
		
    	public TopGalleryAdapter(Context c,JSONArray hotpicJSONArray) {
    		layoutInflater = LayoutInflater.from(c);
    		this.hotpicJSONArray = hotpicJSONArray;
    	}

    	public int getCount() {
    		if (hotpicJSONArray.length()==0)
    			return 1;
    		else
    			return hotpicJSONArray.length();
    	}

    	public Object getItem(int position) {
    		return position;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(final int position, View convertView, ViewGroup parent) {
    		TopGalleryItemViewHolder holder = null;
    		
    		if (convertView == null) {
    			holder = new TopGalleryItemViewHolder();
    		
    			convertView = layoutInflater.inflate(
    					R.layout.selection_top_gallery_item, null); // 填充View
    			
    			holder.imageView = (ImageView) convertView.findViewById(R.id.topGalleryImageView1);

    			convertView.setTag(holder); // 把ViewHolder存储在View中
    		} else {// 否则，直接取出holder
    			holder = (TopGalleryItemViewHolder) convertView.getTag();
    		}
    		
    		// The placeholder branch sets no click listener.
    		if (hotpicJSONArray.length()==0){
    			holder.imageView.setImageResource(R.drawable.image_default);
    		}else{
        		try {
        			// optString yields an empty string when "pic" is missing; new URL then throws
        			// MalformedURLException, which is caught, and the image is left unchanged.
        			String _url = hotpicJSONArray.getJSONObject(position).optString("pic");
        			//用uri对url进行转义
        		    URL url = new URL(_url);
        		    // The multi-argument URI constructor quotes characters not allowed in a URI,
        		    // and toASCIIString percent-encodes non-ASCII as UTF-8. Example: path "/a
        		    // b.jpg" becomes "/a%20b.jpg".
        		    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        		    String request = uri.toASCIIString();
        		    
        			imgHlp.updateImageView(holder.imageView, request);

    	    		// Tapping a picture opens the product list for its cid, with its description
    	    		// as the title and this screen as preActivity.
    	    		holder.imageView.setOnClickListener(new View.OnClickListener(){
    					public void onClick(View v) {
    						try {
    							Intent intent = new Intent(SelectionActivity.this,
    									ProductListActivity.class);
    				    		intent.putExtra("preActivity", "SelectionActivity");
    							intent.putExtra("cid", hotpicJSONArray.getJSONObject(position)
    											.optString("cid"));
    							intent.putExtra("title", hotpicJSONArray.getJSONObject(position)
    											.optString("description"));
    							startActivity(intent);
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
    					}
        			});
    			} catch (JSONException e) {
    				e.printStackTrace();
    			} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
    		}

    		return convertView;
    	}

    	/**
    	 * 定义一个ViewHolder类，存放行控件以及需要修改的对象。
    	 * 
    	 * */
    	public final class TopGalleryItemViewHolder {

    		public ImageView imageView;
    	}
    }
	
	/**
     * method : 隐藏软键盘
     */
	private void hideSoftKeyboard() { 
		// Uses the decor view's window token so the keyboard is hidden whichever view holds focus;
		// skipped if the service is unavailable.
		InputMethodManager inputManger = (InputMethodManager) getBaseContext()  
		               .getSystemService(Context.INPUT_METHOD_SERVICE);  
		if (inputManger != null) {  
		     inputManger.hideSoftInputFromWindow(getWindow().getDecorView().  
		               getWindowToken(),  
		               0);  
		}
	}
}
