package com.telvodor.taobaoshow.ui.client50;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvodor.taobaoshow.log.Log;
import com.telvodor.taobaoshow.log.LogFactory;
import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventListener;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.service.params.ParamsManager;
import com.telvodor.taobaoshow.util.Util;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityGroup implements HttpRequesterIntf, EventListener{

	//tabs containers
	private View selectionLL;
	private View catsLL;
	private View barcodeLL;
	private View searchLL;
	private View myTaobaoLL;
	
	//tabs images
	private ImageView selectionIV;
	private ImageView catsIV;
	private ImageView barcodeIV;
	private ImageView searchIV;
	private ImageView myTaobaoIV;
	
	//contents container
	private LinearLayout container;
	
	//indicates which tab is selected
	protected final static int TAB_SELECTION = 0;
	protected final static int TAB_CATS = 1;
	protected final static int TAB_BARCODE = 2;
	protected final static int TAB_SEARCH = 3;
	protected final static int TAB_MYTAOBAO = 4;
	
	//handler message sent on a connection error event
	protected static final int NETWORK_ERROR = 3;
	
	//data ID for retrieving data from the server
	protected Object dataId = null;
	protected Object dataId_upload = null;
	
	private ParamsManager pmgr = null;
	
	//log
	protected Log log = LogFactory.getLog(MainActivity.class);
	
	private ProgressDialog progressDialog;
	
	/**
	 * Written from the init reply and read when the tabs are revealed; false until the first init
	 * reply has been stored.
	 */
	private boolean getHaveBarcode()
	{
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		boolean ret = spf.getBoolean("have_barcode", false);
		return ret;
	}
	
	private void setHaveBarcode(boolean have_barcode)
	{
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = spf.edit();
		e.putBoolean("have_barcode", have_barcode);
		e.commit();
	}
	
	/**
	 * activity switch helper method,make sure the stringId is unique
	 * @param stringId
	 * @param intentClass
	 */
	protected void switchActivity(String stringId,Class<?> intentClass)
	{
		// stringId is the LocalActivityManager key; starting an id that is already running reuses
		// that activity, which is why each tab keeps a fixed id.
		Intent intent = new Intent(MainActivity.this, intentClass);
		// Old content is removed first so the container only ever holds the current tab's window.
		container.removeAllViews();
		Window subActivity = getLocalActivityManager().startActivity(stringId,
				intent);
		container.addView(subActivity.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		setUpViews();
		setUpListeners();
		// initData hides the tabs and shows the progress dialog before the request goes out; the
		// handler undoes both once a reply or error arrives.
		initData();
		
		createAndSendRequest(); //启动数据拉取
		
		//switch to the selection tab
		updateTabImage(TAB_SELECTION);
		switchActivity("selection", SelectionActivity.class);
	}
	
	private void setUpViews() {
		
		// containers
		selectionLL = findViewById(R.id.selectionLL);
		catsLL = findViewById(R.id.catsLL);
		barcodeLL = findViewById(R.id.barcodeLL);
		searchLL = findViewById(R.id.searchLL);
		myTaobaoLL = findViewById(R.id.myTaobaoLL);
		
		// images
		selectionIV = (ImageView) findViewById(R.id.selectionIV);
		catsIV = (ImageView) findViewById(R.id.catsIV);
		barcodeIV = (ImageView) findViewById(R.id.barcodeIV);
		searchIV = (ImageView) findViewById(R.id.searchIV);
		myTaobaoIV = (ImageView) findViewById(R.id.myTaobaoIV);
		
		// content container
		container = (LinearLayout) findViewById(R.id.container);
	}
	
	protected void updateTabImage(int selectedIdx)
	{
		//reset
		selectionIV.setImageResource(R.drawable.tab_selection_normal);
		catsIV.setImageResource(R.drawable.tab_cats_normal);
		barcodeIV.setImageResource(R.drawable.tab_barcode_normal);
		searchIV.setImageResource(R.drawable.tab_search_normal);
		myTaobaoIV.setImageResource(R.drawable.tab_mytaobao_normal);
		
		if(TAB_SELECTION == selectedIdx)
		{
			selectionIV.setImageResource(R.drawable.tab_selection_pressed);
		}
		else if(TAB_CATS == selectedIdx)
		{
			catsIV.setImageResource(R.drawable.tab_cats_pressed);
		}
		else if(TAB_BARCODE == selectedIdx)
		{
			barcodeIV.setImageResource(R.drawable.tab_barcode_pressed);
		}
		else if(TAB_SEARCH == selectedIdx)
		{
			searchIV.setImageResource(R.drawable.tab_search_pressed);
		}
		else if(TAB_MYTAOBAO == selectedIdx)
		{
			myTaobaoIV.setImageResource(R.drawable.tab_mytaobao_pressed);
		}
	}
	
	
	private void setUpListeners() {
		
		// selection tab
		selectionLL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				updateTabImage(TAB_SELECTION);
				switchActivity("selection", SelectionActivity.class);
			}
		});
		
		//category tab
		catsLL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				updateTabImage(TAB_CATS);
				switchActivity("cats", CatsActivity.class);
			}
		});
		
		// barcode scanner tab
		barcodeLL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The barcode tab starts a separate full-screen activity, so the tab images and
				// the container stay as they were.
				startActivity(new Intent(MainActivity.this, BarcodeActivity.class));
			}
		});
		
		// search tab
		searchLL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				updateTabImage(TAB_SEARCH);
				switchActivity("search", SearchActivity.class);
			}
		});
		
		// my taobao tab
		myTaobaoLL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				String taobaoUserNick = spf.getString("taobao_user_nick", "");
				String access_token = spf.getString("access_token", "");
				// Both the nick and the access token must be non-empty; otherwise the login screen
				// opens instead of the tab.
				if(taobaoUserNick.equalsIgnoreCase("") || access_token.equalsIgnoreCase(""))
				{
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, UserAccessActivity.class);
					// Request code 135780 must match the check in onActivityResult, or a
					// successful login never opens the tab.
					MainActivity.this.startActivityForResult(intent, 135780);
				}
				else
				{
					updateTabImage(TAB_MYTAOBAO);
					switchActivity("taobaoLoginActivity", MyTaobaoActivity.class);
				}
			}
		});
		
	}
	
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
		  // The tab opens only on RESULT_OK with "login_successful" true; the stored tokens are
		  // uploaded before it opens.
		  if(135780 == requestCode)
		  {
		    switch( resultCode)
		    {
		        case RESULT_OK:
		        {
		            Bundle extras = data.getExtras();
		            if( extras != null)
		            {
		            	boolean login_succ = extras.getBoolean("login_successful");
		            	if(login_succ)
		            	{
		            		//upload refresh token
		            		uploadRefreshToken();
		            		
		            		//进入MyTaobaoActivity
		            		updateTabImage(TAB_MYTAOBAO);
		    				// Uses the same id as the tab click, so LocalActivityManager reuses
		    				// one MyTaobaoActivity instance.
		    				switchActivity("taobaoLoginActivity", MyTaobaoActivity.class);
		            	}
		            }
		        }
		            break;
		    }
		  }
	    }

	private void initData()
	{
		pmgr = ServicePool.getinstance().getParamsManager();
		pmgr.SetMainActivity(this);
		
		// The tabs stay hidden until the handler runs, so no tab can be used before the init reply
		// decides whether the barcode tab exists.
		selectionLL.setVisibility(View.GONE);
		catsLL.setVisibility(View.GONE);			
		barcodeLL.setVisibility(View.GONE);
		searchLL.setVisibility(View.GONE);
		myTaobaoLL.setVisibility(View.GONE);
		
		//starting up progressDialog
		progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setMessage(getString(R.string.reading));
        progressDialog.show();
	}
	
	/**
     * create request and send
     */
    private void createAndSendRequest()
    {
    	HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();
    	ConfigAccess ca = ServicePool.getinstance().getConfig();

    	String requestUrl = "item.init.php?";
    	String requestParam = null;
    	
    	try
    	{
    		//parse parameters
    		JSONObject params = new JSONObject();
        	params.put("nick", ca.getConfig("sellerNick"));
        	params.put("width", Util.getScreenWidth(this));
        	params.put("height", Util.getScreenHeight(this));
        	params.put("imei", Util.getDeviceIMEI(this));
        	params.put("client_agent", ca.getConfig("clientAgent"));
        	params.put("channelid", ca.getConfig("channelID"));
        	params.put("softver",ca.getConfig("softver") );
        	params.put("sysver", Util.getSysVer());
        	// If building the parameters throws, requestParam stays null and the request is still
        	// added with it.
        	requestParam = Util.getRequestParams(params);
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	
    	
    	dataId = hsi.addRequest(this, new String[]{requestUrl, requestParam}, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }
    
    
    private void uploadRefreshToken()
    {
    	HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();
    	ConfigAccess ca = ServicePool.getinstance().getConfig();
    	SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		String access_token = spf.getString("access_token", "");
		String refresh_token = spf.getString("refresh_token", "");
		String taobao_user_nick = spf.getString("taobao_user_nick", "");
    	
    	String requestUrl = "refresh.token.upload.php?";
    	String requestParam = null;
    	try
    	{
    		JSONObject params = new JSONObject();
    		params.put("access_token", access_token);
    		params.put("refresh_token", refresh_token);
    		params.put("taobao_user_nick", taobao_user_nick);
    		params.put("seller_nick", ca.getConfig("sellerNick"));
    		params.put("imei", Util.getDeviceIMEI(this));
        	params.put("client_agent",ca.getConfig("clientAgent"));
        	params.put("channelid", ca.getConfig("channelID"));
        	params.put("softver", ca.getConfig("softver"));
        	params.put("sysver", Util.getSysVer());
    		requestParam = Util.getRequestParams(params);
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	dataId_upload = hsi.addRequest(this, new String[]{requestUrl, requestParam}, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }
    
	/**
	 * dismisses the progress dialog, shows the update info for message 1
	 * and then shows the tabs
	 */
	protected Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Every message, whatever its what value (update info 1, parse error 0 or
			// NETWORK_ERROR 3), dismisses the dialog and reveals the tabs; only 1 also shows
			// update info.
			progressDialog.dismiss();
			int todo = msg.what;
			switch(todo)
			{
				case 1:
					//发现更新信息，弹出提示用户更新
					showUpdateInfo(msg.getData().getInt("update_type"), 
							msg.getData().getInt("update_method"), 
							msg.getData().getString("update_url"),
							msg.getData().getString("update_ver"), 
							msg.getData().getLong("update_size"), 
							msg.getData().getString("update_msg"));
					break;
				default:
					break;
			}
			
			selectionLL.setVisibility(View.VISIBLE);
			catsLL.setVisibility(View.VISIBLE);			
			
			searchLL.setVisibility(View.VISIBLE);
			myTaobaoLL.setVisibility(View.VISIBLE);
			
			// The barcode tab's visibility comes only from the stored flag, which defaults to
			// false until an init reply has set it.
			if(getHaveBarcode())
			{
				barcodeLL.setVisibility(View.VISIBLE);
			}
			else
			{
				barcodeLL.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// Replies are matched by comparing the ids' string forms, so each request id must still be
		// held in dataId or dataId_upload when its reply arrives.
		if( dataId!=null && dataId.toString().equals(id.toString()))
		{
	    	try
	    	{
	            String rtnData = new String(Util.readDataFromIS(data));
	            if(rtnData!=null && !rtnData.equals(""))
	            {
	            	JSONObject result = new JSONObject(rtnData);

	            	if(1==result.optJSONObject("init_response").optInt("have_barcode"))
	            	{
	            		//此渠道号有扫描界面
	            		setHaveBarcode(true);
	            	}
	            	else
	            	{
	            		setHaveBarcode(false);
	            	}
	            	
					//channelid白名单
					if(ServicePool.getinstance().getConfig().getConfig("channelID").equalsIgnoreCase("2999"))
					{
						setHaveBarcode(true);
					}
	            	
	            	Bundle bundle = new Bundle();
	            	bundle.putInt("update_type", result.optJSONObject("init_response").optInt("update_type"));
	            	bundle.putInt("update_method", result.optJSONObject("init_response").optInt("update_method"));
	            	bundle.putString("update_url", result.optJSONObject("init_response").optString("update_url"));
	            	bundle.putString("update_ver", result.optJSONObject("init_response").optString("update_ver"));
	            	bundle.putLong("update_size", result.optJSONObject("init_response").optLong("update_size"));
	            	bundle.putString("update_msg", result.optJSONObject("init_response").optString("update_msg"));
	            	
	            	
	            	// The barcode flag is committed before this message is sent, so the handler
	            	// reads the value just stored when it decides the barcode tab's visibility.
	            	Message message = new Message();
	            	message.what = 1;
	            	message.setData(bundle);
	            	handler.sendMessage(message);
	            }
	            else
	            {
	            	//返回数据为空，重新请求一次
	            	createAndSendRequest();
	            }
	    	}
	    	catch(Exception e)
	    	{
	    		// A missing "init_response" or unparsable JSON ends up here; message 0 still
	    		// dismisses the dialog and reveals the tabs, just without an update prompt.
	    		handler.sendEmptyMessage(0);
	    		log.debug("split json data error : " + e);
	    	}
		}
		else if( dataId_upload!=null && dataId_upload.toString().equals(id.toString()))
		{
			try{
	            String rtnData = new String(Util.readDataFromIS(data));
	            if(rtnData!=null && !rtnData.equals(""))
	            {
	            	JSONObject result = new JSONObject(rtnData);
	            	
	            	log.debug("result=" + result.toString());
	            }
	            else
	            {
	            	// An empty upload reply sends the tokens again, read fresh from preferences.
	            	uploadRefreshToken();
	            }
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
    private void doUpdate(int update_method, String update_url, String update_ver, long update_size)
    {
    	ServicePool.getinstance().getAppUpdateService().update(update_url, update_method, update_ver, update_size);
    }
	
	
	private void showUpdateInfo(int type, final int method, final String url, final String ver, final long size, String msg)
	{
		switch(type)
		{
		case 0:
			//无更新信息
			break;
		case 1:
		    new AlertDialog.Builder( this )
		    .setTitle( "升级提示" )
		    .setMessage( msg )
		    .setPositiveButton( "下载" , new DialogInterface.OnClickListener(){
			
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							doUpdate(method, url, ver, size);
						}
		    } )
		    .setNegativeButton( "暂不升级" , new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
		    } )
		    .show() ;
			break;
		// Type 2 gives only a download button, and choosing it closes this activity after the
		// update starts; type 1 lets the user decline, and type 0 shows nothing.
		case 2:
		    new AlertDialog.Builder( this )
		    .setTitle( "升级提示" )
		    .setMessage( msg )
		    .setPositiveButton( "下载" , new DialogInterface.OnClickListener(){
			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					doUpdate(method, url, ver, size);
					finish();
				}
		    } )
		    .show() ;
			break;
		default:
			break;
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data)
			throws IOException {
		
	}
	
	
	
    @Override
    public void onResume() {
        super.onResume();
        // The connection-error listener is registered only while the activity is in the
        // foreground; onPause removes it again.
        ServicePool.getinstance().getEventCenter().registerListener(this, "com.jiayuan.http.ConnectionError");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        ServicePool.getinstance().getEventCenter().removeListener(this, "com.jiayuan.http.ConnectionError");
    }

    @Override
    public void onEvent(Object source, String event) {
        // NETWORK_ERROR has no case of its own in the handler, so it only dismisses the dialog and
        // reveals the tabs.
        handler.sendEmptyMessage(NETWORK_ERROR);
    }
    
    @Override
    public boolean dispatchKeyEvent( KeyEvent event)
    {
        // A back key-down is not passed to super, so the default back handling never runs; only
        // the confirm button finishes the activity.
        if( event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == event.getKeyCode())
        {
            new AlertDialog.Builder( this )
            .setMessage( getString( R.string.check_quit ) )
            .setNegativeButton( getString( R.string.cancel ) , new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                { }
            } )
            .setPositiveButton( getString( R.string.confirm ) , new DialogInterface.OnClickListener()
            {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    MainActivity.this.finish();
                }
            } ).show();
            return false;
        }
        
        return super.dispatchKeyEvent( event);
    }
	
}
