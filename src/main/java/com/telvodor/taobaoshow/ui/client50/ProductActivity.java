/*
 * Shows one product's detail screen: on create it reads the product id and title from the
 * launching intent, marks the favourite button if that id is already in the local collection file,
 * shows a spinner and asks the HTTP service for the item. onReponse parses the reply into
 * productInfoJSONObject and posts to handler, which dismisses the spinner and embeds the
 * introduction tab. The three tab buttons and the favourite button all depend on
 * productInfoJSONObject, so they do nothing until the reply has arrived. Connection-error events
 * are received only between onResume and onPause and are reported through the same handler.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventListener;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.ui.common.BaseActivityGroup;
import com.telvodor.taobaoshow.util.Base64Coder;
import com.telvodor.taobaoshow.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情主界面
 * 
 */
public class ProductActivity extends BaseActivityGroup implements HttpRequesterIntf,EventListener {
	
	/**
	 * Message code posted by onEvent to report a connection error; codes 0 to 2 are used as bare
	 * literals in handler and onReponse.
	 */
	protected static final int NETWORK_ERROR = 3;
	private TextView evaluationTextView;
	private TextView introductionTextView;
	private TextView detailsTextView;
	private LinearLayout container;
	private TextView collectionTextView;
	private TextView shareTextView;
	private TextView titleTextView;
	/**
	 * Token returned by addRequest for the latest request; onReponse ignores any response whose id
	 * does not match it by string value.
	 */
	protected Object dataId = null;
	private String num_iid;
	private String to_user;
	/**
	 * Holds the "item" object of the server reply; it stays null until a response parses, and
	 * every action that needs product data checks it first.
	 */
	private JSONObject productInfoJSONObject = null;
	private ProgressDialog progressDialog;
	
	/**
	 * Created on the thread that builds the activity, so messages posted from the network callback
	 * and the event listener are handled on the UI thread. Every message dismisses the progress
	 * dialog shown in initData, whatever its code.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			int todo = msg.what;
			switch (todo) {
			case 0:
				Toast.makeText(ProductActivity.this, getString(R.string.reading_error), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Code 1 means the product data arrived, so the introduction tab is embedded by
				// default.
				switchActivity("ProductIntroductionActivity",ProductIntroActivity.class);
				break;
			case 2:
				Toast.makeText(ProductActivity.this, getString(R.string.data_is_empty), Toast.LENGTH_SHORT).show();
				break;
			case NETWORK_ERROR:
				Toast.makeText(ProductActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.product_activity);
		
		setUpViews();

		setUpListeners();

		initData();

		createAndSendRequest();
	}

	private void setUpViews() {
		evaluationTextView = (TextView)findViewById(R.id.evaluationTextView);
		introductionTextView = (TextView)findViewById(R.id.introductionTextView);
		detailsTextView = (TextView)findViewById(R.id.detailsTextView);
		container=(LinearLayout)findViewById(R.id.container);
		collectionTextView = (TextView)findViewById(R.id.collectionTextView);
		shareTextView = (TextView)findViewById(R.id.shareTextView);
		titleTextView = (TextView)findViewById(R.id.title_text);
	}

	private void setUpListeners() {
		evaluationTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab sets its own background to the pressed drawable and the other two to
				// normal, so only the selected tab looks pressed.
				evaluationTextView.setBackgroundResource(R.drawable.btn_left_bg_pressed);
				introductionTextView.setBackgroundResource(R.drawable.btn_middle_bg_normal);
				detailsTextView.setBackgroundResource(R.drawable.btn_right_bg_normal);
				switchActivity("ProductEvaluationActivity",ProductEvaluationActivity.class);
			}
		});
		introductionTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				evaluationTextView.setBackgroundResource(R.drawable.btn_left_bg_normal);
				introductionTextView.setBackgroundResource(R.drawable.btn_middle_bg_pressed);
				detailsTextView.setBackgroundResource(R.drawable.btn_right_bg_normal);
				switchActivity("ProductIntroductionActivity",ProductIntroActivity.class);
			}
		});
		detailsTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				evaluationTextView.setBackgroundResource(R.drawable.btn_left_bg_normal);
				introductionTextView.setBackgroundResource(R.drawable.btn_middle_bg_normal);
				detailsTextView.setBackgroundResource(R.drawable.btn_right_bg_pressed);
				switchActivity("ProductDetailsActivity",ProductDetailActivity.class);
			}
		});
		collectionTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(productInfoJSONObject!=null){
						JSONObject jsobj = new JSONObject();
						jsobj.put("num_iid", num_iid);
						jsobj.put("title", productInfoJSONObject.getString("title"));
						jsobj.put("pic_url", productInfoJSONObject.getString("pic_url"));
						jsobj.put("price", productInfoJSONObject.getString("price"));
						// collection.txt in the app's private storage holds a JSON array of saved
						// products, newest first; it is read whole, extended in memory and
						// rewritten.
						File file = new File(getFilesDir()+"/collection.txt");
						JSONArray jsonArray;
						if(file.exists()){//收藏文件已存在
							FileInputStream inStream = openFileInput("collection.txt");
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int length = -1;
							while((length = inStream.read(buffer))!=-1){
								stream.write(buffer, 0, length);
							}
							stream.close();
							inStream.close();
							jsonArray = new JSONArray(stream.toString());
						}else{//收藏文件不存在
							jsonArray = new JSONArray();
						}
						//整体后移一位，新收藏放在最前面
						for(int i=jsonArray.length();i>0;i--){
							jsonArray.put(i, jsonArray.get(i-1));
						}
						jsonArray.put(0, jsobj);
						// MODE_PRIVATE replaces the file's content with the whole updated array
						// rather than appending.
						FileOutputStream outStream = openFileOutput("collection.txt", MODE_PRIVATE);
						outStream.write(jsonArray.toString().getBytes());
						outStream.close();
						collectionTextView.setBackgroundResource(R.drawable.collection_selected);
						// Disabling the button stops the same product from being added twice from
						// this screen.
						collectionTextView.setClickable(false);
						Toast.makeText(ProductActivity.this, getString(R.string.collected_success), Toast.LENGTH_SHORT).show();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		shareTextView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(productInfoJSONObject==null)return;
			}
		});
	}

	private void initData() {
		setBackButton();
		num_iid = getIntent().getStringExtra("num_iid");
		// The collection check below calls equals on num_iid, so the "num_iid" extra must be set
		// whenever collection.txt exists.
		titleTextView.setText(getIntent().getStringExtra("title"));
		File file = new File(getFilesDir()+"/collection.txt");
		if(file.exists()){//收藏文件已存在
			try {
				FileInputStream inStream = openFileInput("collection.txt");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length = -1;
				while((length = inStream.read(buffer))!=-1){
					stream.write(buffer, 0, length);
				}
				stream.close();
				inStream.close();
				JSONArray jsonArray = new JSONArray(stream.toString());
				for(int i=0;i<jsonArray.length();i++){
					// A match shows the selected drawable and disables the button, the same state
					// the favourite click leaves behind.
					if(num_iid.equals(jsonArray.getJSONObject(i).optString("num_iid"))){
						collectionTextView.setBackgroundResource(R.drawable.collection_selected);
						collectionTextView.setClickable(false);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Shown before onCreate sends the request; it is closed only when handler receives a
		// message.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.please_wait));
		progressDialog.setMessage(getString(R.string.reading));
		progressDialog.show();
	}
	
	
	/**
	 * Does nothing while productInfoJSONObject is null. Otherwise it passes the id, the
	 * Base64-encoded seller nick and the product JSON as a string to the child activity, starts it
	 * under stringId in the local activity manager, and replaces the container's content with that
	 * window, sized to fill it.
	 */
	private void switchActivity(String stringId,Class<?> intentClass){
		if(productInfoJSONObject!=null){
			Intent intent=new Intent(this,intentClass);
			intent.putExtra("num_iid", num_iid);
			intent.putExtra("to_user", to_user);
			intent.putExtra("productInfoJSONObject", productInfoJSONObject.toString());
			container.removeAllViews();
			Window subActivity=getLocalActivityManager().startActivity(stringId,intent);		
			container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}
	}

	private void createAndSendRequest() {
		HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();
		ConfigAccess ca = ServicePool.getinstance().getConfig();
		
		/*
		nick          卖家昵称
		num_iid       要查询的商品ID
		imei          设备串号
		client_agent  客户端标识
		channelid     渠道ID
		softver       软件版本号
		sysver        操作系统版本号
		 */

		String requestUrl = "item.get.php?";
		// If building the parameters throws, requestParam stays null and the request is still
		// queued with it.
		String requestParam= null;
		try {
			JSONObject params = new JSONObject();

			params.put("nick", ca.getConfig("sellerNick"));
			params.put("num_iid", num_iid);
			params.put("imei", Util.getDeviceIMEI(this));
			params.put("client_agent", ca.getConfig("clientAgent"));
			params.put("channelid", ca.getConfig("channelID"));
			params.put("softver",ca.getConfig("softver"));
			params.put("sysver",Util.getSysVer());
			
			requestParam = Util.getRequestParams(params);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The service calls back onReponse with the id returned here; keeping it in dataId lets
		// responses to other requests be ignored.
		this.dataId = hsi.addRequest(this, new String[] { requestUrl, requestParam },
			"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}
	
	/**
	 * Reads the whole stream into a string. A non-empty body is parsed, its "item" object kept and
	 * the seller nick Base64-encoded into to_user, then code 1 is posted. An empty body sends the
	 * same request again, and each further empty body repeats this. A parse error posts code 0.
	 */
	public void onReponse(Object id, InputStream data) throws IOException {
		if (dataId != null && dataId.toString().equals(id.toString())) {
			String rtnData = null;
			try {
				rtnData = new String(Util.readDataFromIS(data));
				
				if (rtnData != null && (!rtnData.equals(""))) {
					//{
					//	"item":{}
					//}
					productInfoJSONObject = new JSONObject(rtnData).getJSONObject("item");		
					to_user = Base64Coder.encodeString(productInfoJSONObject.optString("nick"));
					handler.sendEmptyMessage(1);
				}else{
					createAndSendRequest();
				}
				
			} catch (JSONException e) {
				handler.sendEmptyMessage(0);
				System.out.println("split json data error:" + e);
			}
		}
	}

	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing the same registration in onPause means error events reach
		// this screen only while it is in the foreground.
		ServicePool.getinstance().getEventCenter().registerListener(this, "com.jiayuan.http.ConnectionError");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ServicePool.getinstance().getEventCenter().removeListener(this, "com.jiayuan.http.ConnectionError");
	}

	/**
	 * Posts NETWORK_ERROR for every delivered event without checking source or event name; only
	 * the connection-error event is registered.
	 */
	public void onEvent(Object source, String event) {		
		handler.sendEmptyMessage(NETWORK_ERROR);
	}
}
