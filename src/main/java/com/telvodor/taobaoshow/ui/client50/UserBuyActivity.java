/*
 * Shows the mobile Taobao item page for the num_iid passed in the launching intent inside a
 * WebView with a progress overlay. onCreate finds the views, and each onStart builds the item URL,
 * sets up the web view, loads the page and attaches the navigation and chrome clients. The back
 * key first hides the overlay, then walks back through page history, and only then closes the
 * activity, which returns no result.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telvodor.taobaoshow.ui.common.BaseActivity;

/**
 * 在WebView中打开淘宝商品页面
 */
public class UserBuyActivity extends BaseActivity{
	protected WebView wv = null;
	protected View 		mRefreshView	= null;
	protected ProgressBar pb = null;
	protected WebSettings ws = null;
	protected String currentUrl = null;
	public UserBuyActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_buy);

		this.setTitleView();

		wv = (WebView)this.findViewById(R.id.webview);
		this.mRefreshView = this.findViewById(R.id.service_progressbar);
		// Consuming every touch on the overlay stops taps from reaching the page while it is
		// showing.
		this.mRefreshView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
		});
		this.pb = (ProgressBar) this.mRefreshView.findViewById(R.id.about_dialog_webview_progress);
	}

	public void onClickSubmitBtn(View view) {
		return;
	}

	/*设置title栏的按钮*/
	private void setTitleView() {
		this.setBackButton();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.startLoadWebPage();
	}

	/**
	 * Runs on every onStart, so returning to this screen reloads the item page from the start.
	 */
	public void startLoadWebPage() {
		String num_iid = getIntent().getStringExtra("num_iid");
		StringBuffer url = new StringBuffer("");
		url.append("https://a.m.taobao.com/");
		url.append("i").append(num_iid).append(".htm");

		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.ws = wv.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);// 支持js
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setSavePassword(false);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Fits a 480-pixel-wide page to the screen: a 1080 px display gives 225, and a 480 px one
		// gives 100.
		int scale = (int)(dm.widthPixels / 480f * 100); 
		wv.setInitialScale(scale); 
		wv.loadUrl(url.toString());
		System.out.println(url.toString());
		wv.setWebViewClient(new WebViewClient() {
			// Every link is loaded in this same view and remembered in currentUrl.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("service url="+url);
				view.loadUrl(url);
				currentUrl = url;
				return false;
			}
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
                // A certificate error cancels that load.
                handler.cancel();  
            }
		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Alerts are confirmed without being shown, so scripts continue.
				result.confirm();
				return true;
			}
			public void onProgressChanged(WebView view, int progress) {
				// Each update shows the overlay and sets the bar to the new value by zeroing it
				// and then adding it; at 100 the overlay is hidden.
				mRefreshView.setVisibility(View.VISIBLE);
				pb.setProgress(0);
				setProgress(progress * 1000);
				pb.incrementProgressBy(progress);
				if (progress == 100) {
					if(mRefreshView.isShown()){
						mRefreshView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back hides a visible overlay first, then goes back in history, and finishes only
			// when there is no earlier page.
			if (this.mRefreshView.isShown()) {
				this.mRefreshView.setVisibility(View.GONE);
				ret = true;
			}else if(this.wv.canGoBack()){
				this.wv.goBack();
				ret = true;
			}else{
				this.finish();
			}
		}

		// Other keys, and the back press that finished the activity, go to the base handler.
		if (!ret) { 
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
