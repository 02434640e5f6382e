/*
 * Shows a web page whose address comes in the "url" intent extra, loading it in a WebView only
 * when its scheme is http or https. onCreate binds the views and reads the address, then onStart
 * configures the WebView and starts the load. The chrome client drives a progress overlay that
 * hides once loading reaches 100. The back key first dismisses that overlay, then steps back
 * through WebView history, and finally returns to MainActivity.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.content.Intent;
import android.net.Uri;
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

public class PushNotificationURLActivity extends BaseActivity {

	protected WebView wv = null;
	protected WebSettings ws = null;

	private String url = null;

	protected View mRefreshView;
	protected ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.push_notification_url_activity);
		this.setTitleView();
		// binding web content
		wv = (WebView) this.findViewById(R.id.webview);
		mRefreshView = findViewById(R.id.service_progressbar);
		// Returning true consumes every touch on the progress overlay, so taps on it go no further
		// while it is showing.
		mRefreshView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		pb = (ProgressBar) mRefreshView
				.findViewById(R.id.about_dialog_webview_progress);

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
	}

	private void setTitleView() {
		this.setBackButton();
	}

	private static boolean isWebUrl(String value) {
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The order matters: the overlay is dismissed before history is walked, so one press
			// never does both.
			if (mRefreshView.isShown()) {
				mRefreshView.setVisibility(View.GONE);
				return true;
			} else if (wv.canGoBack()) {
				wv.goBack();
				return true;
			} else {
				// go to main activity
				Intent intent = new Intent(this, MainActivity.class);
				// With CLEAR_TOP, an existing MainActivity is brought forward and the activities
				// above it are removed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible again, so the settings are reapplied
		// and the page reloads every time.
		startLoadWebPage();
	}

	private void startLoadWebPage() {
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		ws = wv.getSettings();
		ws.setAllowFileAccess(true); // 文件系统
		ws.setJavaScriptEnabled(true); // js
		ws.setBuiltInZoomControls(true); // zoom
		ws.setSupportZoom(true);
		ws.setSavePassword(false); // 不记住密码

		// 进行该设置才可以满屏显示
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// This scales the page so a 480-pixel-wide layout fills the screen. For example, a
		// 720-pixel display gives 100 * 1.5 = 150.
		int scale = (int) (100 * (dm.widthPixels / 480f));
		wv.setInitialScale(scale);

		if (isWebUrl(url)) {
			wv.loadUrl(url);
		}

		System.out.println(url);

		// webview client
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("service url=" + url);
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		        handler.cancel();
		    }
		});

		// chrome client
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				result.confirm();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				mRefreshView.setVisibility(View.VISIBLE);
				// Resetting to 0 and then incrementing by progress leaves the bar at exactly
				// progress. The window progress is multiplied by 1000 to turn 0–100 into 0–10000.
				pb.setProgress(0);
				PushNotificationURLActivity.this.setProgress(progress * 1000);
				pb.incrementProgressBy(progress);
				// After the overlay hides at 100, any later progress callback shows it again.
				if (progress == 100) {
					if (mRefreshView.isShown()) {
						mRefreshView.setVisibility(View.GONE);
					}
				}
			}

		});
	}
}
