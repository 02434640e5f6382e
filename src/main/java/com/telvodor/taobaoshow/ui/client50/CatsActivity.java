/*
 * Loads one seller's category list from the server, turns it into a two-level tree of groups and
 * child categories, shows it in an expandable list, and opens a product list for the chosen
 * category. onCreate finds the list, wires listeners, builds an empty groupArray and hands that
 * same list to the adapter, shows a spinner and sends the request. The HTTP service calls
 * onReponse with the request id; matching replies are parsed into groupArray in place, then a
 * message code is posted to the handler, which dismisses the spinner and refreshes the adapter or
 * shows a toast. While resumed, the activity listens for the connection-error event and reports it
 * through the same handler.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatsActivity extends BaseActivity implements HttpRequesterIntf,
		EventListener {
	/**
	 * Handler message code for a network failure; codes 0, 1 and 2 are the parse-error, success
	 * and empty-data cases.
	 */
	protected static final int NETWORK_ERROR = 3;
	/**
	 * Id returned by addRequest for the latest request; onReponse ignores replies whose id does
	 * not match it.
	 */
	protected Object dataId = null;
	private ExpandableListView catsListView;
	private ProgressDialog progressDialog;
	/**
	 * Shared by reference with catsListAdapter, so it must be cleared and refilled in place rather
	 * than replaced.
	 */
	private ArrayList<GroupCatalogue> groupArray;
	private CatsListAdapter catsListAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cats_activity);
            	
		setUpViews();
		setUpListeners();
		initData();
		// The order matters: listeners and initData use catsListView from setUpViews, and
		// groupArray and progressDialog must exist before any reply can reach onReponse or the
		// handler.
		createAndSendRequest();
	}
	
	@Override
	public void onResume(){
		super.onResume();
    	// The listener is registered only between onResume and onPause, so error events that
    	// arrive while paused are not shown.
    	ServicePool.getinstance().getEventCenter().registerListener(this, "com.jiayuan.http.ConnectionError");
	}
    
	protected void onPause() {
		super.onPause();
		ServicePool.getinstance().getEventCenter().removeListener(this, "com.jiayuan.http.ConnectionError");
	}
	
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
		// Replies that arrive before any request id is stored are dropped.
		if (dataId == null)
			return;

		if (dataId.toString().equals(id.toString())) {
			try {
				String rtnData = new String(Util.readDataFromIS(data));
				// An empty body sends the request again instead of parsing, and the spinner stays
				// up.
				if(rtnData==null||rtnData.equals(""))
					createAndSendRequest();
				else {
					
					// Expects an object shaped like {"seller_cats":{"seller_cat":[...]}}, where
					// each entry has cid, name and parent_cid; a missing key throws JSONException
					// and goes to the error branch.
					JSONArray seller_cat = (new JSONObject(rtnData)).getJSONObject(
							"seller_cats").getJSONArray("seller_cat");
					// Each successful reply rebuilds the tree from scratch, so a refresh replaces
					// the old groups.
					groupArray.clear();
					for (int i = 0; i < seller_cat.length(); i++) {
						JSONObject item = seller_cat.getJSONObject(i);
						String cid = String.valueOf(item.getLong("cid"));					
						String name = item.getString("name");
						String parent_cid = String.valueOf(item.getLong("parent_cid"));

						// A parent_cid of 0 marks a top-level group; any other value names the
						// group this entry belongs to.
						if (parent_cid.equals("0")) {

							int j = 0;// 是否发现了新的组

							for (j = 0; j < groupArray.size(); j++)
								if (groupArray.get(j).getCid().equals(cid)) {
									groupArray.get(j).setName(name);
									break;
								}
							// The loop ran to the end without a match, so no group has this cid
							// yet. If a child entry already created a placeholder group for it,
							// the loop above only fills in its name.
							if (j == groupArray.size()) {
								GroupCatalogue gc = new GroupCatalogue();
								gc.setCid(cid);
								gc.setName(name);
								gc.setChildrenArray(new ArrayList<String>());
								gc.setChildCidArray(new ArrayList<String>());															
								groupArray.add(gc);
							}
						} else {

							int j = 0;// 是否发现了新的组

							for (j = 0; j < groupArray.size(); j++) {
								if (groupArray.get(j).getCid().equals(parent_cid)) {
									groupArray.get(j).getChildArray().add(name);
									groupArray.get(j).getChildCidArray().add(cid);
									break;
								}
							}

							// The child arrived before its parent. For example, {cid:7,
							// parent_cid:5, name:"B"} ahead of {cid:5, parent_cid:0} creates group
							// "5" with no name and child "B"; the later parent entry then sets the
							// name through the first branch.
							if (j == groupArray.size()) {
								GroupCatalogue gc = new GroupCatalogue();
								gc.setCid(parent_cid);
								gc.setChildrenArray(new ArrayList<String>());								
								gc.getChildArray().add(name);
								gc.setChildCidArray(new ArrayList<String>());
								gc.getChildCidArray().add(cid);
								groupArray.add(gc);
							}

						}						
					}
					// Code 1 tells the handler to dismiss the spinner and redraw the list from the
					// new groupArray.
					handler.sendEmptyMessage(1);
				}
			} catch (JSONException e) {
				handler.sendEmptyMessage(0);
				System.out.println("split json data error : " + e);
				return;
			}
		}
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) {
	}

	@Override
	public void onEvent(Object source, String event) {
		// Any event delivered here is treated as a connection error, since only that event is
		// registered.
		handler.sendEmptyMessage(NETWORK_ERROR);
	}
	
	private void setUpViews(){
		catsListView=(ExpandableListView) findViewById(R.id.catslist);		
	}
	
	private void setUpListeners(){
		
		setRightButton(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Manual refresh: shows the spinner again before sending a new request.
				progressDialog.show();
				createAndSendRequest();
			}			
		});
		
		catsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

			@Override
			public boolean onGroupClick(ExpandableListView parent, 
					View v,
					int groupPosition, 
					long id) {
				// Returning true consumes the click, so a group with no children opens the product
				// list instead of expanding. Returning false lets the list expand groups that have
				// children.
				boolean flag=false;
				if(groupArray.get(groupPosition).getChildArray().size()==0){
			    	Intent intent =new Intent(CatsActivity.this,ProductListActivity.class);
			    	intent.putExtra("preActivity", "CatsListActivity");
			    	
			    	intent.putExtra("cid",groupArray.get(groupPosition).getCid());
			    	intent.putExtra("title",groupArray.get(groupPosition).getName());   					
			    	CatsActivity.this.startActivity(intent);	
			    	flag=true;
				}
				return flag;
			}				
        });
		
		catsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, 
					View v,
					int groupPosition, 
					int childPosition, 
					long id) {
				Intent intent =new Intent(CatsActivity.this,ProductListActivity.class);
		    	intent.putExtra("preActivity", "CatsListActivity");
		    	
		    	// childCidArray and childArray are parallel lists filled together in onReponse, so
		    	// the same childPosition gives a child's cid and its display name.
		    	intent.putExtra("cid",groupArray.get(groupPosition).getChildCidArray().get(childPosition));
		    	intent.putExtra("title",groupArray.get(groupPosition).getChildArray().get(childPosition));				
				startActivity(intent);					
				return false;
			}				
        });
	}
	
	private void initData(){
		// Created before the adapter because the adapter keeps this exact list.
		groupArray=new ArrayList<GroupCatalogue>();
		catsListAdapter=new CatsListAdapter(this,groupArray);
		
		catsListView.setAdapter(catsListAdapter);
		catsListView.setFastScrollEnabled(true);
		catsListView.setGroupIndicator(null);
		
		progressDialog=new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.please_wait);
		progressDialog.setMessage(getString(R.string.reading));
		// The spinner stays on screen until a handler message dismisses it.
		progressDialog.show();	
	}
	
/**
 * Parsing results and error events are turned into message codes, so the dialog, toasts and
 * adapter refresh run on the thread that created this handler.
 */
protected  Handler handler=new Handler(){
	@Override
	public void handleMessage(Message msg){
		int todo=msg.what;
		switch(todo){
		
		case 0:
			progressDialog.dismiss();
			Toast.makeText(CatsActivity.this, getString(R.string.reading_error), Toast.LENGTH_SHORT).show();
			break;
		
		case 1:
			progressDialog.dismiss();
			catsListAdapter.notifyDataSetChanged();
			break;
		case 2:
			progressDialog.dismiss();
			Toast.makeText(CatsActivity.this, getString(R.string.data_is_empty), Toast.LENGTH_SHORT).show();
			break;
		case NETWORK_ERROR:
			progressDialog.dismiss();
			Toast.makeText(CatsActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;		
		}	
	 }		
	}; 
    
    //调用服务器查询某分类信息 
    private void createAndSendRequest() {
		HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();
		ConfigAccess ca = ServicePool.getinstance().getConfig();
		// Relative request path; the query string built below is passed with it to the HTTP
		// service.
		String requestUrl = "sellercats.list.php?";
		String requestParam = null;
		try {
			JSONObject params = new JSONObject();
			params.put("nick", ca.getConfig("sellerNick"));	
			params.put("imei", Util.getDeviceIMEI(this));
			params.put("client_agent",ca.getConfig("clientAgent"));	
			params.put("channelid",ca.getConfig("channelID"));	
			params.put("softver", ca.getConfig("softver"));	
			params.put("sysver", Util.getSysVer());
			
			// If a put throws, requestParam stays null and the request is still sent.
			requestParam = Util.getRequestParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Overwriting dataId means only the reply to the newest request is parsed.
		dataId = hsi.addRequest(this, new String[] { requestUrl, requestParam },
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}
    
	private class CatsListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater layoutInflater;
		private ArrayList<GroupCatalogue> groupArray;	
    	
    	public CatsListAdapter(Context context,ArrayList<GroupCatalogue> groupArray) {    		
    		super();
    		this.groupArray=groupArray;
    		layoutInflater = LayoutInflater.from(context); 
    	}
       	
		@Override
		public String getChild(int groupPosition, int childPosition) {
			return groupArray.get(groupPosition).getChildArray().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and hasStableIds returns false, because the tree is rebuilt
			// on each reply.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
		    ItemViewHolder itemViewHolder;
			if(convertView==null){
				itemViewHolder=new ItemViewHolder();
				convertView=layoutInflater.inflate(R.layout.cats_child_item, null); 
				itemViewHolder.itemTextView=(TextView) convertView.findViewById(R.id.cats_child_item);
				convertView.setTag(itemViewHolder);
			}else{
				itemViewHolder=(ItemViewHolder)convertView.getTag();
			}
			String string=getChild(groupPosition, childPosition);
			itemViewHolder.itemTextView.setText(string);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupArray.get(groupPosition).getChildArray().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupArray.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupArray.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ItemViewHolder itemViewHolder;
			if(convertView==null){
				itemViewHolder=new ItemViewHolder();
				convertView=layoutInflater.inflate(R.layout.cats_group_item, null); 
				itemViewHolder.itemTextView=(TextView) convertView.findViewById(R.id.cats_group_item);
				itemViewHolder.itemImageView=(ImageView) convertView.findViewById(R.id.indicatorImageView);
				convertView.setTag(itemViewHolder);
			}else{
				itemViewHolder=(ItemViewHolder)convertView.getTag();
			}			
			itemViewHolder.itemTextView.setText(groupArray.get(groupPosition).getName());
			// The arrow points down for an expanded group and right for a collapsed one.
			if(isExpanded)
			    itemViewHolder.itemImageView.setImageResource(R.drawable.down);//显示向下指示符
			else
			    itemViewHolder.itemImageView.setImageResource(R.drawable.right);//显示向右指示符
			// Childless groups hide the arrow but keep its space (INVISIBLE), so group titles stay
			// aligned.
			if(groupArray.get(groupPosition).getChildArray().size()==0)
			    itemViewHolder.itemImageView.setVisibility(View.INVISIBLE);//不显示指示符
			else
			    itemViewHolder.itemImageView.setVisibility(View.VISIBLE);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}   	

        /**
         * Caches the views found in a row so that recycled rows skip findViewById; group rows fill
         * both fields, child rows only the text.
         */
        private final class ItemViewHolder{		
    	    public TextView itemTextView;
    	    public ImageView itemImageView;
        }
    }
	
	/**
	 * One top-level category: its cid, its name (null while it is only a placeholder) and the
	 * parallel child name and child cid lists.
	 */
	private class GroupCatalogue {
		
		private String cid;
		private String name;
		private ArrayList<String> childArray;
		private ArrayList<String> childCidArray;
		
		public ArrayList<String> getChildCidArray() {
			return childCidArray;
		}
		public void setChildCidArray(ArrayList<String> childCidArray) {
			this.childCidArray = childCidArray;
		}
		public String getCid() {
			return cid;
		}
		public void setCid(String cid) {
			this.cid = cid;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public ArrayList<String> getChildArray() {
			return childArray;
		}
		public void setChildrenArray(ArrayList<String> childArray) {
			this.childArray = childArray;
		}	
	}

}
