/*
 * Shows one order that arrives as a JSON string in the "order" intent extra. onCreate finds the
 * list view, sets its click listener, then initData parses the JSON into singleOrder and gives it
 * to SingleOrderAdapter. The adapter lays the list out as a header row with the order summary, one
 * row for each entry of orders.order, and a footer row with receiver details. Tapping a product
 * row opens ProductActivity with that product's num_iid and title. The header's contact area opens
 * UserWangwangActivity with the Base64-encoded seller nick. The activity and the adapter share one
 * image helper and one config object for product pictures.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.ui.common.BaseActivity;
import com.telvodor.taobaoshow.util.Base64Coder;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 * 子Activity
 *
 */
public class OrderActivity extends BaseActivity
{
	
	/**
	 * Rows come from SingleOrderAdapter: position 0 is the header, the last position is the
	 * footer, and the rows between are products.
	 */
	private ListView singleOrderListView;
	
	/**
	 * Supplies listImageSuffix, which is appended to every product picture path before it is
	 * loaded.
	 */
	protected ConfigAccess configAccess;
	private SingleOrderAdapter singleOrderAdapter;
	
	/*
	 * imageHelper
	 */
	protected ShowNetworkImageHelper imgHlp;
	
	/**
	 * Parsed from the "order" extra in initData; it stays null if that string is not valid JSON.
	 */
	private JSONObject singleOrder;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_activity);
		// The order matters: the listener needs the list view found here, and initData sets
		// singleOrder before any row can be clicked.
		setUpViews();
		setUpListeners();
		initData();
	}

	private void setUpViews()
	{
		singleOrderListView = (ListView) findViewById(R.id.singleOrderListView);
	}
	
	private void setUpListeners()
	{
		singleOrderListView.setOnItemClickListener(new OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				//跳转到商品详情
				try
				{
					// List positions are shifted by one for the header row, so the range check
					// skips both the header and the footer. With 3 products the count is 5:
					// positions 1 to 3 open products 0 to 2, and positions 0 and 4 do nothing.
					JSONArray products = singleOrder.getJSONObject("orders").getJSONArray("order");
					if(position != 0 && position <= products.length()){
						Intent intent = new Intent(OrderActivity.this,ProductActivity.class);
						intent.putExtra("num_iid", ((JSONObject)products.get(position - 1)).getString("num_iid"));
						intent.putExtra("title", ((JSONObject)products.get(position - 1)).getString("title"));
						startActivity(intent);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	private void initData(){
		setBackButton();
		
		// The helper is created and started before the adapter exists, because getView calls
		// updateImageView on it.
		imgHlp = new ShowNetworkImageHelper();
		imgHlp.setResource(this.getResources());
		imgHlp.startDownload();
		
		this.configAccess = ServicePool.getinstance().getConfig();
		try
		{
			singleOrder = new JSONObject(getIntent().getStringExtra("order"));
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		// The same parsed object is passed in, so the adapter and the click listener read one
		// order.
		singleOrderAdapter = new SingleOrderAdapter(OrderActivity.this,singleOrder);
		singleOrderListView.setAdapter(singleOrderAdapter);
	}
	
	/**
	 * Turns the order into count = products + 2 rows. Only the product rows reuse convertView.
	 */
	private class SingleOrderAdapter extends BaseAdapter{
		private LayoutInflater layoutInflater;
		private JSONArray  products;
		private JSONObject singleOrder;
		public SingleOrderAdapter(Context context,JSONObject singleOrder){
			layoutInflater = LayoutInflater.from(context);
			this.singleOrder = singleOrder;
			try
			{
				// Read once here, then reused by getCount, the product rows and the item count
				// shown in the header.
				products = singleOrder.getJSONObject("orders").getJSONArray("order");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public int getCount()
		{
			// Two extra rows, for the header and the footer; an empty order array still yields
			// those two rows.
			return products.length() + 2;
		}

		@Override
		public Object getItem(int position)
		{
			// No item objects are exposed; rows read products and singleOrder directly.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View layout = null;
			// Header and footer are inflated anew on each call and carry no ItemHolder tag.
			if(position == 0){
				//订单基本信息
				layout = layoutInflater.inflate(R.layout.order_activity_item_top, null);
		
				TextView tid = (TextView) layout.findViewById(R.id.tid);
				TextView created = (TextView) layout.findViewById(R.id.created);
				TextView pay_time = (TextView) layout.findViewById(R.id.pay_time);
				TextView end_time = (TextView) layout.findViewById(R.id.end_time);
				TextView status = (TextView) layout.findViewById(R.id.status);
				TextView num = (TextView) layout.findViewById(R.id.num);
				TextView payment = (TextView) layout.findViewById(R.id.payment);
				TextView seller_nick = (TextView) layout.findViewById(R.id.seller_nick);
				
				//联系卖家
				View contactLinearLayout = layout.findViewById(R.id.contactLinearLayout);
				//查看物流
				View logisticsLinearLayout = layout.findViewById(R.id.logisticsLinearLayout);
				
				try
				{
					tid.setText("" + singleOrder.getLong("tid"));
					created.setText(singleOrder.getString("created"));
					// optString gives an empty string for a missing key, so an unpaid order shows
					// the has_not_pay text instead of a blank.
					String p = singleOrder.optString("pay_time");
					if(p == null || p.equals("")){
						pay_time.setText(getString(R.string.has_not_pay));
					}else{
						pay_time.setText(p);
					}
					
					String e = singleOrder.optString("end_time");
					if(e == null || e.equals("")){
						end_time.setText(getString(R.string.has_not_end));
					}else{
						end_time.setText(e);
					}
					
					status.setText(getStatus(singleOrder.getString("status")));
					// Shows the number of product lines, not the sum of their num quantities.
					num.setText("" + products.length());
					// Produces payment followed by the post fee in brackets, for example "58.00("
					// + include_post_fee + "10.00)".
					payment.setText(singleOrder.getString("payment") + "(" + getString(R.string.include_post_fee) + singleOrder.getString("post_fee") + ")");
					seller_nick.setText(singleOrder.getString("seller_nick"));
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				contactLinearLayout.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// optString makes a missing nick an empty string; the nick is
						// Base64-encoded and passed as the to_user extra.
						bundle.putString("to_user", Base64Coder.encodeString(singleOrder.optString("seller_nick")));
						intent.putExtras(bundle);
						intent.setClass(OrderActivity.this, UserWangwangActivity.class);
						startActivity(intent);
					}
				});
				logisticsLinearLayout.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						
					}
				});
			}else if(getCount() - 1 == position){
				//收货人信息 
				layout = layoutInflater.inflate(R.layout.order_activity_item_bottom, null);
				TextView receiverInfo = (TextView) layout.findViewById(R.id.receiverInfo);
				try
				{
					// Any missing receiver key throws before setText runs, so the footer then
					// keeps its layout text. City, district and address are joined with no
					// separator.
					receiverInfo.setText(getString(R.string.receiver_addr) + ": " +
							singleOrder.getString("receiver_city") + 
							singleOrder.getString("receiver_district") +
							singleOrder.getString("receiver_address") + "\n" +
							getString(R.string.shipping_type)  + ": " +
							getShipType(singleOrder.getString("shipping_type")) + "\n" +
							getString(R.string.receiver_zip)  + ": " +
							singleOrder.getString("receiver_zip") + "\n" +
							getString(R.string.receiver_name)  + ": " +
							singleOrder.getString("receiver_name") + "\n" +
							getString(R.string.receiver_mobile)  + ": " +
							singleOrder.getString("receiver_mobile"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}else{	
				//订购的产品信息
				ItemHolder holder = null;

				// A recycled header or footer view has no tag, so holder stays null here and the
				// check below inflates a fresh product row.
				if (convertView != null)
				{
					holder = (ItemHolder) convertView.getTag();
					layout = convertView;
				}

				if (convertView == null || holder == null)
				{
					holder = new ItemHolder();
					layout = layoutInflater.inflate(R.layout.order_activity_item_middle, null);
					holder.image = (ImageView) layout.findViewById(R.id.image);
					holder.title = (TextView) layout.findViewById(R.id.title);
					holder.price = (TextView) layout.findViewById(R.id.price);
					holder.num = (TextView) layout.findViewById(R.id.num);
					holder.buyer_rate = (TextView) layout.findViewById(R.id.buyer_rate);
					holder.seller_rate = (TextView) layout.findViewById(R.id.seller_rate);
					holder.refund_status = (TextView) layout.findViewById(R.id.refund_status);
					holder.refund_text = (TextView) layout.findViewById(R.id.refund_text);
					
					layout.setTag(holder);
				}

				try
				{
					// The header shifts rows down by one, so position 1 reads products index 0.
					JSONObject js = (JSONObject)products.get(position - 1);
					// The picture URL is pic_path with the configured list suffix added directly
					// after it.
					imgHlp.updateImageView(holder.image, js.getString("pic_path") + configAccess.getConfig("listImageSuffix"));
					holder.title.setText(js.getString("title"));
					holder.price.setText(js.getString("price"));
					holder.num.setText("" + js.getInt("num"));
					
					holder.buyer_rate.setText(js.getBoolean("buyer_rate") ? getString(R.string.yes) : getString(R.string.no));
					holder.seller_rate.setText(js.getBoolean("seller_rate") ? getString(R.string.yes) : getString(R.string.no));
					
					String refund_status = js.getString("refund_status");
					
					// Both refund views are shown or hidden together each time, because a recycled
					// row may still carry the visibility set for an earlier product.
					if(refund_status.equals("NO_REFUND")){
						holder.refund_status.setVisibility(View.GONE);
						holder.refund_text.setVisibility(View.GONE);
					}else{
						holder.refund_text.setVisibility(View.VISIBLE);
						holder.refund_status.setVisibility(View.VISIBLE);
						holder.refund_status.setText(getRefundStatus(refund_status));						
					}
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
	
				
			}
			return layout;		
		}
		/**
		 * Caches a product row's child views in the row's tag, so a reused row skips the
		 * findViewById calls.
		 */
		private final class ItemHolder
		{
			ImageView image;
			TextView title;
			TextView price;
			TextView num;
			TextView buyer_rate;
			TextView seller_rate;
			TextView refund_status;
			TextView refund_text;
		}
		/**
		 * Maps the order status code to a localized string; any unrecognized code shows
		 * reading_error.
		 */
		private CharSequence getStatus(String status)
		{
			return status.equals("TRADE_NO_CREATE_PAY") ? getString(R.string.status_TRADE_NO_CREATE_PAY) :
				status.equals("WAIT_BUYER_PAY") ? getString(R.string.status_WAIT_BUYER_PAY) :
					status.equals("WAIT_SELLER_SEND_GOODS") ? getString(R.string.status_WAIT_SELLER_SEND_GOODS) :
						status.equals("WAIT_BUYER_CONFIRM_GOODS") ? getString(R.string.status_WAIT_BUYER_CONFIRM_GOODS) :
							status.equals("TRADE_BUYER_SIGNED") ? getString(R.string.status_TRADE_BUYER_SIGNED) :
								status.equals("TRADE_FINISHED") ? getString(R.string.status_TRADE_FINISHED) :	
									status.equals("TRADE_CLOSED") ? getString(R.string.status_TRADE_CLOSED) :
										status.equals("TRADE_CLOSED_BY_TAOBAO") ? getString(R.string.status_TRADE_CLOSED_BY_TAOBAO) :
											getString(R.string.reading_error);
		}
		/**
		 * Maps shipping_type to display text; "ems" is shown as the literal EMS, and unknown
		 * values show reading_error.
		 */
		private String getShipType(String s)
		{
			return s.equals("free") ? getString(R.string.ship_type_free) :
				s.equals("post") ? getString(R.string.post) :
					s.equals("express") ? getString(R.string.express) :
						s.equals("ems") ? "EMS" :
							s.equals("virtual") ? getString(R.string.ship_type_virtual) :
								getString(R.string.reading_error); 
		}
		/**
		 * Maps a refund status code to its localized text; it is only called for values other than
		 * NO_REFUND, and unknown codes show reading_error.
		 */
		private CharSequence getRefundStatus(String refund_status)
		{
			return refund_status.equals("WAIT_SELLER_AGREE") ? getString(R.string.refundStatus_WAIT_SELLER_AGREE) :
				refund_status.equals("WAIT_BUYER_RETURN_GOODS") ? getString(R.string.refundStatus_WAIT_BUYER_RETURN_GOODS) :	
					refund_status.equals("WAIT_SELLER_CONFIRM_GOODS") ? getString(R.string.refundStatus_WAIT_SELLER_CONFIRM_GOODS) :	
						refund_status.equals("SELLER_REFUSE_BUYER") ? getString(R.string.refundStatus_SELLER_REFUSE_BUYER) :
							refund_status.equals("CLOSED") ? getString(R.string.refundStatus_CLOSED) :
								refund_status.equals("SUCCESS") ? getString(R.string.refundStatus_SUCCESS) :
									getString(R.string.reading_error);
		}
	}

}
