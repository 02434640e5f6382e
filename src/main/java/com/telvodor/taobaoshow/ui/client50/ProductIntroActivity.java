/*
 * Shows one product's details, taken from a JSON string in the launching Intent, with a gallery of
 * its images. onCreate first binds the views and attaches the click handlers, then initData parses
 * the JSON and fills the views. The handlers read num_iid, to_user and imgUrlList only when
 * clicked, so they can be attached before initData sets those fields. The inner adapter loads each
 * image URL, plus a configured suffix, through the image helper, which initData starts before the
 * adapter is created. Tapping the selected image opens ProductImageGalleryActivity, and the buy
 * and contact views forward the item id to other activities.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductIntroActivity extends Activity {
	/**
	 * Used by GalleryAdapter.getView to load images, so it must be started before the gallery
	 * draws any row.
	 */
	protected ShowNetworkImageHelper imgHlp;
	private String num_iid = null;
	private String to_user = null;
	JSONObject productInfoJSONObject = null;
	/**
	 * Image URLs in the order of the JSON array. The same list is held by the adapter and is sent
	 * whole to the image gallery activity.
	 */
	private ArrayList<String> imgUrlList;

	private Gallery gallery;
	private TextView titleTextView;
	private TextView sellerNick;
	private TextView price;
	private TextView postFee;
	private TextView stuff_status;
	private TextView location;
	private TextView num;

	private View buy;
	private View contact;

	private GalleryAdapter galleryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_intro_activity);

		setUpViews();
		setUpListeners();
		initData();

	}

	private void initData() {
		num_iid = getIntent().getStringExtra("num_iid");
		to_user = getIntent().getStringExtra("to_user");

		imgHlp = new ShowNetworkImageHelper();
		imgHlp.setResource(getResources());
		// Started here, before the adapter exists, so the first getView already finds a running
		// helper.
		imgHlp.startDownload();

		try {
			// Every getString or getJSONObject on a missing key throws and jumps to the catch.
			// Views filled before the failure keep their text, and later ones stay empty. For
			// example, with no "freight_payer", the title, nick, price and num are shown, but the
			// post fee, status and location are not.
			productInfoJSONObject = new JSONObject(getIntent().getStringExtra("productInfoJSONObject"));

			JSONArray imgArray = productInfoJSONObject.getJSONObject("item_imgs").getJSONArray("item_img");
			imgUrlList = new ArrayList<String>();
			for (int i = 0; i < imgArray.length(); i++) {
				imgUrlList.add(imgArray.getJSONObject(i).getString("url"));
			}

			// Set only after the URL list is complete. If parsing fails earlier, the gallery gets
			// no adapter at all.
			galleryAdapter = new GalleryAdapter(this, imgUrlList);
			gallery.setAdapter(galleryAdapter);

			titleTextView.setText(productInfoJSONObject.getString("title"));
			sellerNick.setText(productInfoJSONObject.optString("nick"));
			// optString gives an empty string for a missing price, so only the currency label is
			// shown.
			price.setText(getString(R.string.CNY) + productInfoJSONObject.optString("price"));
			num.setText(productInfoJSONObject.optString("num"));

			// Example: freight_payer "buyer", ems_fee "20.00", post_fee "0.00" and express_fee
			// "10.00" give the buyer label in brackets, then "EMS 20.00" with the yuan label, then
			// the express label with 10.00. A fee is dropped only when its text is exactly "0.00".
			String postFeeText = "";
			if (productInfoJSONObject.getString("freight_payer").equalsIgnoreCase("seller")) {
				postFeeText += "(" + getString(R.string.freight_payer_seller) + ")";
			} else if (productInfoJSONObject.getString("freight_payer").equalsIgnoreCase("buyer")) {
				postFeeText += "(" + getString(R.string.freight_payer_buyer) + ")";
			}

			if (!productInfoJSONObject.optString("ems_fee").equals("0.00")) {
				postFeeText += "EMS " + productInfoJSONObject.optString("ems_fee") + getString(R.string.yuan) + "; ";
			}

			if (!productInfoJSONObject.optString("post_fee").equals("0.00")) {
				postFeeText += getString(R.string.post) + " " + productInfoJSONObject.optString("post_fee") + getString(R.string.yuan) + "; ";
			}

			if (!productInfoJSONObject.optString("express_fee").equals("0.00")) {
				postFeeText += getString(R.string.express) + " " + productInfoJSONObject.optString("express_fee") + getString(R.string.yuan);
			}

			postFee.setText(postFeeText);

			// A status other than new, unused or second leaves the view empty.
			String statusText = "";
			if (productInfoJSONObject.getString("stuff_status").equalsIgnoreCase("new")) {
				statusText = getString(R.string.stuff_status_new);
			} else if (productInfoJSONObject.getString("stuff_status").equalsIgnoreCase("unused")) {
				statusText = getString(R.string.stuff_status_unused);
			} else if (productInfoJSONObject.getString("stuff_status").equalsIgnoreCase("second")) {
				statusText = getString(R.string.stuff_status_second);
			}
			stuff_status.setText(statusText);

			// State and city are joined by one space. A missing "location" object throws, which
			// leaves this view empty.
			location.setText(productInfoJSONObject.getJSONObject("location").optString("state") + " "
					+ productInfoJSONObject.getJSONObject("location").optString("city"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setUpListeners() {
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only a click on the currently selected image opens the viewer. Clicks on the
				// other visible images do nothing in this handler.
				if (position == gallery.getSelectedItemPosition()) {
					Intent intent = new Intent();
					intent.putExtra("selected_index", position);
					// ArrayList is Serializable, so the whole list travels as one extra.
					intent.putExtra("imgUrlList", imgUrlList);
					intent.setClass(ProductIntroActivity.this, ProductImageGalleryActivity.class);
					startActivity(intent);
				}
			}
		});

		// Buying needs only the item id, while contact below also passes to_user.
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("num_iid", num_iid);
				intent.putExtras(bundle);
				intent.setClass(ProductIntroActivity.this, UserBuyActivity.class);
				startActivity(intent);
			}
		});

		contact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("to_user", to_user);
				bundle.putString("num_iid", num_iid);
				intent.putExtras(bundle);
				intent.setClass(ProductIntroActivity.this, UserWangwangActivity.class);
				startActivity(intent);
			}
		});

	}

	private void setUpViews() {
		gallery = (Gallery) findViewById(R.id.gallery);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		sellerNick = (TextView) findViewById(R.id.sellerNick);
		price = (TextView) findViewById(R.id.price);
		num = (TextView) findViewById(R.id.num);
		postFee = (TextView) findViewById(R.id.postFee);
		stuff_status = (TextView) findViewById(R.id.stuff_status);
		location = (TextView) findViewById(R.id.location);
		buy = findViewById(R.id.buyLinearLayout);
		contact = findViewById(R.id.contactLinearLayout);
	}

	public class GalleryAdapter extends BaseAdapter {
		private ArrayList<String> imgUrlList;
		private Context context;
		private LayoutInflater layoutInflater;

		public GalleryAdapter(Context context, ArrayList<String> imgUrlList) {
			this.context = context;
			this.imgUrlList = imgUrlList;
			layoutInflater = LayoutInflater.from(this.context);
		}

		public int getCount() {
			return imgUrlList.size();
		}

		public Object getItem(int position) {
			return imgUrlList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			ImageView imgView;
		}

		/**
		 * Reuses recycled rows through the ViewHolder kept in the view's tag, so findViewById runs
		 * once per inflated row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.product_intro_activity_image_item, null);
				holder.imgView = (ImageView) convertView.findViewById(R.id.taobao_image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The "itemImageSuffix" value from the config is appended to every URL before the
			// helper loads it into the row's ImageView.
			imgHlp.updateImageView(holder.imgView, imgUrlList.get(position) + ServicePool.getinstance().getConfig().getConfig("itemImageSuffix"));

			return convertView;
		}
	}
}
