/*
 * Shows a search screen with two tabs that share one keyword list: the keywords saved on the
 * device and a hot-keyword list fetched from the server. Pressing Enter, tapping the search button
 * or tapping a list row saves the keyword at the front of the stored history and opens
 * ProductListActivity with it. The hot tab queues an HTTP request through the service pool, and
 * onReponse parses the reply into the shared list. onReponse then posts a status code to the
 * handler, which refreshes the list, shows a toast and dismisses the progress dialog. The clear
 * button's visibility records which tab is active, and onResume relies on it to reload history.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.telvodor.taobaoshow.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation") 
public class SearchActivity extends BaseActivity implements
	HttpRequesterIntf, EventListener {

    /**
     * Code the handler receives when the connection-error event arrives; onReponse posts codes 0
     * to 2 directly.
     */
    protected static final int NETWORK_ERROR = 3;// 网络错误

    /**
     * Token returned by addRequest for the latest request; onReponse ignores replies whose token
     * string differs.
     */
    protected Object dataId = null;
    protected InputStream is = null;

    protected Log log = LogFactory.getLog(SearchActivity.class);
    
    //UI成员
    private EditText searchWordEditText;
    private Button searchButton;
    private TextView searchHistoryTextView;
    private TextView hotHistoryTextView;
    private ListView historyListView;
    private LinearLayout hotTagView;
    private ProgressDialog progressDialog;
    private Button clearButton;
    
    
    //数据成员
    private ArrayList<String> hotStrings;
    /**
     * One list backs the ListView for both tabs, and the adapter holds this same reference, so
     * clearing or filling it changes what is shown after notifyDataSetChanged.
     */
    private ArrayList<String> historyStrings;
    private HistoryAdapter historyAdapter;
    
    //保存的搜索历史
    private SharedPreferences sharePref;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.search_activity);
	
	// Views must be found before listeners are attached, and initData creates the list and adapter
	// that the listeners and onResume use.
	setUpViews();
	setUpListeners();
	initData();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        // Removes the listener that onResume registers, so error events arrive only while the
        // screen is in the foreground.
        ServicePool.getinstance().getEventCenter()
                .removeListener(this, "com.jiayuan.http.ConnectionError");
    }

    
    private void setUpViews(){
    	searchWordEditText = (EditText) findViewById(R.id.searchWordEditText);
    	searchButton = (Button) findViewById(R.id.searchButton);
    	searchHistoryTextView = (TextView) findViewById(R.id.searchHistoryTextView);
    	hotHistoryTextView = (TextView) findViewById(R.id.hotHistoryTextView);
    	historyListView = (ListView) findViewById(R.id.searchHistoryListView);
    	hotTagView = (LinearLayout) findViewById(R.id.searchHotTagView);
    	clearButton = (Button) findViewById(R.id.clearButton);
    }
    
    private void setUpListeners(){
    	//软键盘搜索按钮的监听
    	searchWordEditText.setOnKeyListener(new View.OnKeyListener() {// 输入完后按键盘上的回车键
		    @Override
		    public boolean onKey(View view, int keyCode, KeyEvent event) {
		    	boolean rtn = false;
				// Only the key-down half of Enter starts a search and is consumed; other keys and
				// key-up return false, so the EditText still handles them.
				if(event.getAction()==KeyEvent.ACTION_DOWN){
					//修改回车键功能
					if(keyCode==KeyEvent.KEYCODE_ENTER){
						hideSoftKeyboard();
						String keyword = searchWordEditText.getText().toString().trim();
						doSearch(keyword);   //进行搜索
						rtn = true;
					}else{
						rtn = false;
					}
				}
				return rtn;
		    } 
		});
    	
    	searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				String keyword = searchWordEditText.getText().toString().trim();
				doSearch(keyword);
			}
    	});
    	
    	
    	historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				hideSoftKeyboard();
				// The keyword is read from the row's TextView, so tapping a hot-keyword row
				// searches it the same way as a history row.
				String keyword = (String) ((TextView) view.findViewById(R.id.keywordItem)).getText();
				doSearch(keyword);
			}
		});
    	
    	//-----------------------搜索记录界面-----------------------------------
    	searchHistoryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchHistoryTextView.setBackgroundResource(R.drawable.top_tab_pressed);
				hotHistoryTextView.setBackgroundResource(R.drawable.top_tab_normal); 
				
				hideSoftKeyboard();
				// A visible clear button marks the history tab as active; onResume checks it, and
				// the handler hides it whenever a reply is handled.
				clearButton.setVisibility(View.VISIBLE);
				
			    // History is stored as '#'-separated keywords such as '#hat#shoes#'; splitting
			    // gives a leading empty string, which the loop skips, leaving [hat, shoes].
			    String[] ss = sharePref.getString("searchHistory" , "#").split("#");
				historyStrings.clear();
				for(String s: ss){
					if(s != null && !s.equals("")){
						historyStrings.add(s);
					}
				}
				
				historyAdapter.notifyDataSetChanged();
			}
		});
    	
    	
    	//-----------------------热门搜索界面-----------------------------------
    	hotHistoryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchHistoryTextView.setBackgroundResource(R.drawable.top_tab_normal);
				hotHistoryTextView.setBackgroundResource(R.drawable.top_tab_pressed); 
				
				hideSoftKeyboard();
				// The dialog stays up until the handler receives a message for this request.
				progressDialog.show();
				createAndSendRequest();
			}
		});
    	
    	clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharePref.edit();
				// Resets to '#', the same form that doSearch and the loaders treat as an empty
				// history.
				editor.putString("searchHistory", "#");
				editor.commit();
				
				historyStrings.clear();
				historyAdapter.notifyDataSetChanged();
			}
		});
    }
    
    /**
     * 方法描述：进行搜索
     */
    private void doSearch(String keyword){
    	// A null or blank keyword does nothing: no history update and no navigation.
    	if(keyword != null && !keyword.equals("")){//只有搜索内容不为空时，才打开搜索结果列表
    		//更新搜索历史
			SharedPreferences.Editor editor = sharePref.edit();
			//把最近搜索的关键字存入最左边，然后删除重复的。
			String ss = sharePref.getString("searchHistory", "#");
			
			if(ss == null || ss.equals(""))
				ss = "#";//第一个#
			log.debug("ss="+ss);
			// Moves a repeated keyword to the front: with '#hat#shoes#' and keyword 'shoes', the
			// replace leaves '#hat#' and the prefix gives '#shoes#hat#'. A new keyword 'cap' gives
			// '#cap#hat#shoes#'. Matching the '#'-wrapped form keeps 'hat' from matching part of a
			// longer keyword.
			if(ss.contains("#" + keyword + "#"))
				ss = ss.replace("#" + keyword + "#", "#");
			
			ss = "#" + keyword + ss;
			log.debug("ss="+ss);
			editor.putString("searchHistory",ss);
			
			editor.commit();
    		
    		Intent intent = new Intent(SearchActivity.this, ProductListActivity.class);
    		// ProductListActivity receives the calling screen's name and the keyword as extras.
    		intent.putExtra("preActivity", "SearchActivity");
    		intent.putExtra("keyword", keyword);
    		startActivity(intent);
    	}
    }
    
    /**
     * 功能描述：当前界面为历史记录界面时，返回后重新读取搜索历史
     */
    @Override
    protected void onResume() {
    	// Reloads history only when the history tab is active, so coming back from a product list
    	// shows the keyword just added; on the hot tab the fetched list is kept.
    	if(clearButton.getVisibility() == View.VISIBLE){
    		searchHistoryTextView.setBackgroundResource(R.drawable.top_tab_pressed);
			hotHistoryTextView.setBackgroundResource(R.drawable.top_tab_normal); 
    		
			historyStrings.clear();
		    
			// sharePref is assigned here, and the tab listeners and doSearch read and write
			// through it.
			sharePref = getSharedPreferences("searchHistory", MODE_PRIVATE);
		    String[] ss = sharePref.getString("searchHistory" , "#").split("#");
			for(String s: ss){
				if(s != null && !s.equals("")){
					historyStrings.add(s);
				}
			}
			historyAdapter.notifyDataSetChanged();
    	}
    	super.onResume();
        // Paired with the removal in onPause.
        ServicePool.getinstance().getEventCenter()
                .registerListener(this, "com.jiayuan.http.ConnectionError");
    }
    
    private void initData(){
    	//根据搜索历史创建list
    	historyStrings = new ArrayList<String>();
	    
	    historyAdapter = new HistoryAdapter(historyStrings, SearchActivity.this);
	    historyListView.setAdapter(historyAdapter);//为ListView添加适配器
	    
	    //进度条
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setTitle(getString(R.string.please_wait));
	    progressDialog.setMessage(getString(R.string.reading));
    }
    
    /**
     * Maps status codes to feedback: 0 is a parse error, 1 means the list was filled, 2 means the
     * server reported no results, NETWORK_ERROR comes from the connection-error event, and any
     * other code is an unknown error. Every case ends by dismissing the progress dialog and hiding
     * the clear button, which puts the screen in hot-tab mode.
     */
    protected Handler handler = new Handler() {
	public void handleMessage(Message msg) {
	    int todo = msg.what;

	    switch (todo) {
		case 0:
		    Toast.makeText(SearchActivity.this,
		    		getString(R.string.reading_error),
			    Toast.LENGTH_SHORT).show();
		    break;
		case 1:
		    historyAdapter.notifyDataSetChanged();
		    break;
		case 2:
		    historyAdapter.notifyDataSetChanged();
		    Toast.makeText(SearchActivity.this,
			    getString(R.string.data_is_empty),
			    Toast.LENGTH_SHORT).show();
		    break;
		case NETWORK_ERROR:
		    Toast.makeText(SearchActivity.this,
		    		getString(R.string.network_error),
			    Toast.LENGTH_SHORT).show();
		    break;
		default:
		    Toast.makeText(SearchActivity.this,
		    		getString(R.string.unknown_error),
			    Toast.LENGTH_SHORT).show();
	    }

	    progressDialog.dismiss();
	    clearButton.setVisibility(View.GONE);
	}

    };

    /**
     * 方法描述：创建一个HTTP请求
     */
    private void createAndSendRequest() {
        HttpServiceIntf httpService = ServicePool.getinstance().getHttpService();
        ConfigAccess config = ServicePool.getinstance().getConfig();
        // Relative request path; the query parameters are built separately from a JSON object by
        // Util.getRequestParams and passed alongside it.
        String requestUrl = "keyword.get.php?";
        String requestParam = null;
        try {
			
			JSONObject params = new JSONObject(); 
			params.put("nick", config.getConfig("sellerNick"));
			params.put("imei", Util.getDeviceIMEI(this));
			params.put("client_agent", config.getConfig("clientAgent"));
			params.put("channelid", config.getConfig("channelID"));
			params.put("softver", config.getConfig("softver"));
			params.put("sysver", Util.getSysVer());
			requestParam = Util.getRequestParams(params);
        } catch (JSONException e) {
			e.printStackTrace();
        }
        

        // Storing the returned token lets onReponse drop replies to earlier requests.
        dataId = httpService.addRequest(this,new String[] { requestUrl, requestParam },
                "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * 功能描述：处理服务器应答的函数。数据处理规则：总数如果为0，提示数据为空，
     * 总数如果大于0，则显示相应的列表。
     */
    @Override
    public void onReponse(Object dataId, InputStream data) throws IOException {
        // Token strings are compared, so only the most recent request's reply is handled; any
        // other reply is skipped without a handler message.
        if (this.dataId != null && this.dataId.toString().equals(dataId.toString())) {
			try {
				String rtnData = new String(Util.readDataFromIS(data));
				// An empty body sends a new request instead of a message, so the progress dialog
				// stays up until a non-empty reply or an error arrives.
				if (rtnData != null && !rtnData.equals("")) {
					// 首先将返回的JSON数据封装
					JSONObject result = new JSONObject(rtnData);
					int total_results = result.getInt("total_results");
					// The shared list is cleared before parsing, so history entries shown earlier
					// are replaced by hot keywords, or left empty when the total is 0.
					historyStrings.clear();
					if (total_results > 0) {//如果总数大于0，则根据返回的数据显示列表
						// Names come from keyword_get_response.keywords.keyword[i].name; a missing
						// key throws JSONException, and the catch sends code 0.
						JSONArray  items = result.getJSONObject("keyword_get_response")
								.getJSONObject("keywords").getJSONArray("keyword");
						for (int i = 0; i < items.length(); i++) {
							String name = items.getJSONObject(i).getString("name");
							historyStrings.add(name);
						}
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				} else {
					this.createAndSendRequest();// 重新下载一次
				}
			} catch (JSONException e) {
				handler.sendEmptyMessage(0);
				System.out.println("split json data error : " + e);
			}
        }  
    }

	/**
	 * Appends one left-aligned black TextView per entry in hotStrings to hotTagView, after any
	 * views already there.
	 */
	private void drawTagView() {
		for (int i = 0; i < hotStrings.size(); i++) {
			String keyword = hotStrings.get(i);
			TextView tv = new TextView(this); 
			tv.setTextColor(this.getResources().getColor(R.color.black));
			tv.setTextSize(24f);
			tv.setText(keyword);
			tv.setPadding(5, 5, 5, 5);
			// 设置描述的显示位置
			tv.setGravity(Gravity.LEFT);

			hotTagView.addView(tv);

			tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			tv.getMeasuredHeight();
			tv.getMeasuredWidth();
		}
	}
    
    @Override
    public void onFileDownloaded(Object dataId, InputStream data) throws IOException {
	
    }
    
    /**
     * 方法描述：隐藏软键盘
     */
    private void hideSoftKeyboard(){
	  // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
	  InputMethodManager inputManger = (InputMethodManager)getBaseContext().
	  	getSystemService(INPUT_METHOD_SERVICE);
		if(inputManger != null)
		  inputManger.hideSoftInputFromWindow(
				  SearchActivity.this.getWindow().getDecorView().getWindowToken(), 0);
    }
    
    /**
     * 历史记录的ListView的Adapter
     */
    public class HistoryAdapter extends BaseAdapter {

	// 填充数据的list
	List<String> historyStrings;
	// 用来导入布局
	LayoutInflater layoutInflater;

	Context context;

	// 构造器
	public HistoryAdapter(List<String> keywords, Context ctx) {
	    // Keeps the caller's list reference, so changes made by the activity appear after
	    // notifyDataSetChanged.
	    this.historyStrings = keywords;
	    this.context = ctx;
	    this.layoutInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
	    return historyStrings.size();
	}

	@Override
	public Object getItem(int position) {
	    return historyStrings.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // Row ids are positions, so a keyword's id changes when the list is reordered.
	    return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ItemViewHolder holder = null;
	    // Rows are recycled: a row is inflated and its TextView cached in a holder tag only when
	    // no view is passed in, and recycled rows reuse the cached holder.
	    if(convertView == null){
		holder = new ItemViewHolder();
	    
		convertView = layoutInflater.inflate(R.layout.search_keyword_list_item, null);
	    
		holder.keywordTextView = (TextView) convertView.findViewById(R.id.keywordItem);
	    
		convertView.setTag(holder);
	    }else{
		holder = (ItemViewHolder) convertView.getTag();
	    }
	    // Sets the keywordItem text that the item-click listener reads back as the search keyword.
	    holder.keywordTextView.setText(historyStrings.get(position));

	    return convertView;
	}

	private final class ItemViewHolder {
	    public TextView keywordTextView;
	}
    }


	@Override
	public void onEvent(Object source, String event) {
		// Every event delivered here is reported as a network error: the source and event name are
		// not checked, and the listener is registered only for the connection-error event in
		// onResume.
		handler.sendEmptyMessage(NETWORK_ERROR);
	}
}
