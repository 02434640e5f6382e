/*
 * Renders a product's description: it parses the product JSON passed as an intent extra by the
 * parent screen and loads its "desc" HTML into a WebView with JavaScript and zoom controls
 * enabled.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 * 
 */
public class ProductDetailActivity extends Activity {

	private WebView detailsWebView;
	JSONObject productInfoJSONObject = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_activity);

		setUpViews();
		setUpListeners();
		initData();

	}

	private void setUpViews() {
		detailsWebView =(WebView)findViewById(R.id.detailsWebView);
	}

	private void setUpListeners() {

	}

	private void initData() {
		try {
			// If the extra is not valid JSON or lacks "desc", the JSONException is printed and
			// nothing is loaded.
			productInfoJSONObject = new JSONObject(getIntent().getStringExtra("productInfoJSONObject"));
			detailsWebView.getSettings().setJavaScriptEnabled(true);
			detailsWebView.requestFocus();
		    detailsWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		    detailsWebView.getSettings().setSupportZoom(true); 
		    detailsWebView.getSettings().setBuiltInZoomControls(true); 
		    // The description string is loaded directly as UTF-8 text/html content with an empty
		    // base URL.
		    detailsWebView.loadDataWithBaseURL("", productInfoJSONObject.getString("desc"), "text/html", "utf-8", "");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
}
