/*
 * Shows the user's saved favourites, read as a JSON array from the private file collection.txt,
 * and lets the user open an item's product page or switch to edit mode, tick items and delete
 * them. onDeletingState is shared by the click listeners and the adapter: 0 means browsing, so a
 * tap opens the product and checkboxes are hidden; any other value means editing, so a tap toggles
 * the row's checkbox. Selection flags live in the adapter as a list that runs parallel to the JSON
 * array by index. Deleting builds a new array and a new adapter, which resets every flag, and
 * rewrites the file.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.ui.common.BaseActivity;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CollectionsActivity extends BaseActivity {
	private ListView collectionsListView;
	private CollectionsAdapter collectionsAdapter;
	private TextView deleteBtn;
	private TextView right_button;
	/**
	 * 0 while browsing and 1 while editing; it is reset to 0 when editing is cancelled or the list
	 * becomes empty.
	 */
	private int onDeletingState;
	private ShowNetworkImageHelper imgHlp;
	/**
	 * The list being shown; after a delete it is replaced by the filtered array, not changed in
	 * place.
	 */
	private JSONArray collectionsJSONArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collections_activity);
		setUpViews();
		setUpListeners();
		initData();
	}
	
	private void setUpViews(){
		collectionsListView = (ListView)findViewById(R.id.myCollecionsListView);
		right_button = (TextView)findViewById(R.id.right_btn);
		deleteBtn = (TextView)findViewById(R.id.deleteBtn);
	}
	
	private void setUpListeners(){
		setBackButton();
		setRightButton(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Leaving edit mode clears every selection, so ticks do not carry over to the next
				// edit session.
				if(onDeletingState!=0){
					deleteBtn.setVisibility(View.INVISIBLE);
					right_button.setText(
							CollectionsActivity.this.getString(R.string.edit));
					onDeletingState=0;
					for(int i=0;i<collectionsJSONArray.length();i++)
						collectionsAdapter.setIsSelected(i, false);
					collectionsAdapter.notifyDataSetChanged();
				}
				else{
					deleteBtn.setVisibility(View.VISIBLE);
					right_button.setText(
							CollectionsActivity.this.getString(R.string.cancel));
					onDeletingState=1;
					collectionsAdapter.notifyDataSetChanged();
				}
			}				
        });
		deleteBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Keeps only the unticked entries. For example, three items with flags [false,
				// true, false] leave items 0 and 2.
				JSONArray jsa=new JSONArray();
				for(int i=0;i<collectionsJSONArray.length();i++){
					if(!collectionsAdapter.getIsSelected(i))
						try {
							jsa.put(collectionsJSONArray.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
				collectionsJSONArray=jsa;
				// A fresh adapter is needed because its flag list is sized from the array it is
				// given; reusing the old one would leave flags out of step with the shorter array.
				collectionsAdapter=new CollectionsAdapter(CollectionsActivity.this,
						collectionsJSONArray);
				collectionsListView.setAdapter(collectionsAdapter);
				
				//重新写文件，更新缓存，删除勾选的项
				try {  
		            FileOutputStream outStream = CollectionsActivity.this.openFileOutput(
		            		"collection.txt", Context.MODE_PRIVATE); 		          
		            outStream.write(collectionsJSONArray.toString().getBytes());  
		            outStream.close();  		             
		        } catch (IOException e) {					
					e.printStackTrace();
				}	
				
				// Once nothing is left, the screen drops back to browsing mode.
				if(collectionsJSONArray.length()==0){
					deleteBtn.setVisibility(View.INVISIBLE);
					right_button.setText(
							CollectionsActivity.this.getString(R.string.edit));
					onDeletingState=0;
				}
			}				
        });
		collectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				try {
					if(onDeletingState==0){
						Intent intent=new Intent(CollectionsActivity.this,ProductActivity.class);
						intent.putExtra("num_iid", collectionsJSONArray.getJSONObject(position).getString("num_iid"));
						intent.putExtra("title",collectionsJSONArray.getJSONObject(position).getString("title"));
						CollectionsActivity.this.startActivity(intent);						
					} else{
						// The row's holder is reached through its tag to toggle the visible
						// checkbox, and the new state is copied into the adapter so it survives
						// when the row is recycled.
						ItemViewHolder holder=(ItemViewHolder)view.getTag();
						holder.checkBox.toggle();
						collectionsAdapter.setIsSelected(position, holder.checkBox.isChecked());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			}    		
		});	
	}
	
	private void initData(){
		onDeletingState=0;
		deleteBtn.setVisibility(View.INVISIBLE);

		// The image helper is set up and started before the adapter that calls updateImageView is
		// created.
		imgHlp=new ShowNetworkImageHelper();
		imgHlp.setResource(getResources());
		imgHlp.startDownload();
		
		// Starts as an empty array, so a missing file, a read error or bad JSON all leave an empty
		// list, because the assignment below is skipped when parsing throws.
		collectionsJSONArray=new JSONArray();
		try {
			File file = new File(this.getFilesDir() + "/collection.txt");
			if(file.exists()){
		        FileInputStream inStream = this.openFileInput("collection.txt");  
			    ByteArrayOutputStream stream = new ByteArrayOutputStream();  
			    byte[] buffer = new byte[1024];  
			    int length = -1;  
			    // Reads the file in 1 KB chunks until read returns -1, then parses the whole text
			    // at once.
			    while ((length = inStream.read(buffer)) != -1) {  
		            stream.write(buffer, 0, length);  
		        }						      				       		          		          
		        stream.close();  
		        inStream.close();   
		        collectionsJSONArray=new JSONArray(stream.toString());
			}							
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		collectionsAdapter=new CollectionsAdapter(this,collectionsJSONArray);
		collectionsListView.setAdapter(collectionsAdapter);
	}
	
	private class CollectionsAdapter extends BaseAdapter{
    	private LayoutInflater layoutInflater;
    	private JSONArray collectionsJSONArray;
    	private ArrayList<Boolean> isSelected;
    	public CollectionsAdapter(Context context,JSONArray collectionsJSONArray){
    		layoutInflater = LayoutInflater.from(context);  
    		this.collectionsJSONArray=collectionsJSONArray;
    		// One false flag per entry, in the same order as the array.
    		isSelected = new ArrayList<Boolean>();
    		for(int i=0;i<collectionsJSONArray.length();i++)
    			isSelected.add(false);
    		// With no entries, the constructor shows a toast and makes both buttons unclickable;
    		// this also runs for the adapter built after the last item is deleted.
    		if(collectionsJSONArray.length()==0){
		    	Toast.makeText(CollectionsActivity.this, 
		    			CollectionsActivity.this.getString(R.string.has_no_collection), Toast.LENGTH_SHORT).show();
		    	deleteBtn.setClickable(false);
		    	right_button.setClickable(false);
    		}
    	}
    	
    	public void setIsSelected(int position,Boolean isSelect){
    		isSelected.set(position, isSelect);
    	}
    	
    	public boolean getIsSelected(int position){
    		return isSelected.get(position);
    	}
    	
        @Override
        public int getCount() {
            return collectionsJSONArray.length();
        } 
        
        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON entry; callers read the data from
            // collectionsJSONArray instead.
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ConfigAccess configAccess=ServicePool.getinstance().getConfig();        	
        	final ItemViewHolder holder;
            if (convertView == null) {            	
        		holder=new ItemViewHolder();
        		convertView=layoutInflater.inflate(R.layout.collections_activity_item, null);   
        		holder.imageView=(ImageView) convertView.findViewById(R.id.imageView);
        		holder.title=(TextView) convertView.findViewById(R.id.title);
        		holder.price=(TextView) convertView.findViewById(R.id.price);
        		holder.checkBox=(CheckBox) convertView.findViewById(R.id.checkBox);
            	convertView.setTag(holder);
            } else
                holder = (ItemViewHolder) convertView.getTag();
            
            try {
            	//辅助类，可以在convertView中显示网络图片
        		imgHlp.updateImageView(holder.imageView, 
        			collectionsJSONArray.getJSONObject(position)
        			.getString("pic_url")+configAccess.getConfig("listImageSuffix"));
				holder.title.setText(collectionsJSONArray.getJSONObject(position).
						getString("title")) ;									    				    	    
							    	    
				// The price is shown as the currency string, a space, and the stored price text.
				holder.price.setText(getString(R.string.CNY) + " " +
			    	   collectionsJSONArray.getJSONObject(position).getString("price"));  
				//这是一种比较偷懒的写法，checkBox如果一开始没有设好状态，一但卷过屏，重新调用getView，
				//它的状态显示就乱了，设置好它的状态跟数据绑定在一起
				if(onDeletingState==0){
					holder.checkBox.setChecked(false);
					holder.checkBox.setVisibility(View.GONE);
				}
				else{
					holder.checkBox.setChecked(isSelected.get(position));
					holder.checkBox.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            return convertView;
        }
	}
	
	private final class ItemViewHolder{		
		private ImageView imageView;
	    private TextView title;
	    private TextView price;
	    private CheckBox checkBox;
    }
}
