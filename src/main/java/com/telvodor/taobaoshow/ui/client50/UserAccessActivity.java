/*
 * Signs the user in through the Taobao OAuth authorize page shown in a WebView and hands the
 * outcome back to the launching activity. onCreate inflates the layout and finds the web view and
 * a progress overlay. onStart then builds the authorize URL from config values and sets up the web
 * view and its clients. The WebViewClient watches each navigation for the configured callback
 * address. On a token redirect it saves access_token, refresh_token and taobao_user_nick to the
 * default shared preferences and finishes with login_successful true; a rejected-test-account
 * error or the back key finishes with it false.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.ui.common.BaseActivity;
import com.telvodor.taobaoshow.util.Util;

import java.util.HashMap;

public class UserAccessActivity extends BaseActivity{
	protected WebView wv = null;
	protected View 		mRefreshView	= null;
	protected ProgressBar pb = null;
	protected WebSettings ws = null;
	protected String currentUrl = null;
	public UserAccessActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_access);

		this.setTitleView();

		wv = (WebView)this.findViewById(R.id.webview);
		this.mRefreshView = this.findViewById(R.id.service_progressbar);
		// Consuming every touch on the overlay keeps taps from reaching the page underneath while
		// it is showing.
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
	 * Called from each onStart, so the authorize page is rebuilt and reloaded every time the
	 * activity comes back to the foreground.
	 */
	public void startLoadWebPage() {
		ConfigAccess ca = ServicePool.getinstance().getConfig();
		StringBuffer url = new StringBuffer("");
		url.append("https://oauth.taobao.com/authorize?");
		url.append("response_type=").append("token");
		url.append("&client_id=").append(ca.getConfig("appkey"));
		url.append("&redirect_uri=").append(ca.getConfig("callbackUrl"));
		url.append("&state=").append("1212");
		url.append("&scope=").append("item");
		url.append("&view=").append("wap");
		// The ttid value is a fixed prefix followed by appkey, a fixed tag, softver and channelID.
		url.append("&ttid=").append("400000_");
		url.append(ca.getConfig("appkey"));
		url.append("@ZSWDMJZY_Android_");
		url.append(ca.getConfig("softver"));
		url.append("_");
		url.append(ca.getConfig("channelID"));

		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.ws = wv.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);// 支持js
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setSavePassword(false);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Scales the page so a 480-pixel-wide layout fills the screen: 720 px gives 150, 480 gives
		// 100, and 320 gives 66 because the int cast drops the .67.
		int scale = (int)(dm.widthPixels / 480f * 100); 
		wv.setInitialScale(scale); 
		wv.loadUrl(url.toString());
		System.out.println(url.toString());
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 不打印带有令牌的回调地址
				if (-1 == url.indexOf("access_token=")) {
					System.out.println("service url="+url);
				}
				// Only redirects to the configured callback address are inspected; any other URL
				// just loads.
				if (url.startsWith(ServicePool.getinstance().getConfig().getConfig("callbackUrl"))) {
					// The substring checks gate the parse: there must be no error parameter and
					// all three token parameters must be present.
					if ((-1 == url.indexOf("error="))
							&& (-1 != url.indexOf("access_token=")) && (-1 != url.indexOf("refresh_token="))
							&& (-1 != url.indexOf("taobao_user_nick="))){
						HashMap<String, String> map = Util.getUrlParams(url);
						System.out.println("map=="+map.keySet());
						if (map != null) {
							// Each value is checked again after parsing, so a redirect missing any
							// of the three writes nothing and leaves the activity open.
							if ((null != map.get("access_token")) && (null != map.get("refresh_token")) && (null != map.get("taobao_user_nick"))) {
								SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(UserAccessActivity.this);
								SharedPreferences.Editor e = spf.edit();
								e.putString("access_token", map.get("access_token"));
								e.putString("refresh_token", map.get("refresh_token"));
								e.putString("taobao_user_nick", map.get("taobao_user_nick"));
								// commit writes synchronously, so the tokens are stored before the
								// caller receives the result.
								e.commit();

								Intent it = getIntent();
								// The launching intent is reused as the result, and success or
								// failure is told apart only by this extra, since every exit path
								// sends RESULT_OK.
								it.putExtra("login_successful", true);
								setResult(Activity.RESULT_OK, it);
								UserAccessActivity.this.finish();
							}
						}
					}else if((-1 != url.indexOf("error=invalid_client"))&&(-1 != url.indexOf("error_description=The%20Application%20must%20be%20authorized%20by%20these%20user"))){
						new AlertDialog.Builder(UserAccessActivity.this).setMessage("测试程序，您的账户没有被添加到测试账户中，请联系开发人员").setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent it = getIntent();
								it.putExtra("login_successful", false);
								setResult(Activity.RESULT_OK, it);
								UserAccessActivity.this.finish();
							}
						}).show();
						
					}
				}
				
				// Every URL, callback or not, is loaded and recorded in currentUrl.
				view.loadUrl(url);
				currentUrl = url;
				return false;
			}
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
                // Any certificate error cancels that load rather than continuing it.
                handler.cancel();  
            }
		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Alerts are acknowledged at once and never shown, so page scripts carry on
				// without waiting.
				result.confirm();
				return true;
			}
			public void onProgressChanged(WebView view, int progress) {
				// Each update shows the overlay, then zeroes the bar and adds the new value, so
				// the bar always equals the latest progress.
				mRefreshView.setVisibility(View.VISIBLE);
				pb.setProgress(0);
				setProgress(progress * 1000);
				pb.incrementProgressBy(progress);
				// At 100 the overlay hides; the next load's first update shows it again.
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
		// Back first dismisses a visible overlay, then steps back through page history, and only
		// on the first page finishes with login_successful false.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (this.mRefreshView.isShown()) {
				this.mRefreshView.setVisibility(View.GONE);
				ret = true;
			}else if(this.wv.canGoBack()){
				this.wv.goBack();
				ret = true;
			}else{
				Intent it = getIntent();
				it.putExtra("login_successful", false);
				setResult(Activity.RESULT_OK, it);
				this.finish();
			}
		}

		// Other keys, and the back press that finished the activity, fall through to the base
		// handler.
		if (!ret) { 
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
