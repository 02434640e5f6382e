/*
 * Shows the signed-in buyer's profile screen. On each start it creates a progress dialog and
 * queues a user.get.php request carrying the stored access token and nick. onReponse parses the
 * reply, stores the "user" object in userInfo and posts an integer code to the handler, which
 * changes the views. The codes are 0 for a read error toast, 1 to fill the avatar, nick and
 * credit, 2 to clear the stored tokens and open the login screen for a result, and 3 for a network
 * error raised by connection-error events. After a successful login result, a refresh-token upload
 * is queued and the profile is requested again.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvodor.taobaoshow.log.Log;
import com.telvodor.taobaoshow.log.LogFactory;
import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventListener;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.service.params.ParamsManager;
import com.telvodor.taobaoshow.ui.common.BaseActivity;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;
import com.telvodor.taobaoshow.util.Util;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTaobaoActivity extends BaseActivity implements
		HttpRequesterIntf, EventListener {

	/**
	 * Handle returned by addRequest for the latest profile request; onReponse matches incoming ids
	 * against it by toString. Each createAndSendRequest overwrites it, so a reply to an earlier
	 * profile request no longer matches.
	 */
	protected Object dataId = null;
	/**
	 * Handle of the latest refresh-token upload, matched the same way, so its reply is told apart
	 * from a profile reply.
	 */
	protected Object dataId_upload = null;

	protected Log log = LogFactory.getLog(MyTaobaoActivity.class);

	private ProgressDialog progressDialog;

	private ImageView userImageView;
	private TextView userNameTextView;
	private TextView userCredibilityTextView;
	private TextView logout;

	private View myCollections;
	private View buyed;
	private View waitPay;
	private View waitEvaluate;

	private JSONObject userInfo;

	protected ShowNetworkImageHelper imgHlp;

	/**
	 * Shares the what-space with the literal codes 0, 1 and 2 used by the handler, so a new code
	 * must avoid these values.
	 */
	protected static final int NETWORK_ERROR = 3;

	/**
	 * Every message dismisses progressDialog first, so initData must have run (it does in onStart)
	 * before any message is posted, or the dismiss call fails on a null dialog.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			switch (msg.what) {

			// Posted for a reply that is malformed, carries an error, or has no "user" object.
			case 0:
				progressDialog.dismiss();
				Toast.makeText(
						MyTaobaoActivity.this,
						MyTaobaoActivity.this
								.getString(R.string.reading_error),
						Toast.LENGTH_SHORT).show();
				break;

			// userInfo is set by onReponse just before code 1 is posted. A missing or empty avatar
			// leaves the current image; otherwise the URL gets the listImageSuffix config value
			// appended. A missing buyer_credit or total_num throws JSONException after the nick is
			// already shown.
			case 1:
				try {

					// 用户头像
					String img_url = userInfo.optString("avatar");
					if (img_url != null && !(img_url.equals(""))) {
						imgHlp.updateImageView(userImageView, img_url
								+ ServicePool
										.getinstance()
										.getConfig()
										.getConfig("listImageSuffix"));
					}
					// 用户昵称
					userNameTextView.setText(userInfo.optString("nick"));
					// 买家信用
					userCredibilityTextView.setText(getString(R.string.buyer_credit)
							+ userInfo.getJSONObject("buyer_credit")
									.getInt("total_num"));
				} catch (JSONException e) {
					Toast.makeText(
							MyTaobaoActivity.this,
							MyTaobaoActivity.this
									.getString(R.string.reading_error),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			// Reached on an invalid session or when an order entry finds no login. The request
			// code 135781 is what onActivityResult checks for.
			case 2:
				// access_token无效,清空,
				SharedPreferences spf = PreferenceManager
						.getDefaultSharedPreferences(MyTaobaoActivity.this);
				SharedPreferences.Editor e = spf.edit();

				e.putString("access_token", "");
				e.putString("refresh_token", "");
				e.putString("taobao_user_nick", "");

				e.commit();
				Intent intent = new Intent();
				intent.setClass(MyTaobaoActivity.this, UserAccessActivity.class);
				MyTaobaoActivity.this
						.startActivityForResult(
								intent,
								135781);
				break;
			case NETWORK_ERROR:

				Toast.makeText(MyTaobaoActivity.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * activity跳转之后回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, and results other than RESULT_OK, are ignored.
		if (135781 == requestCode) {
			switch (resultCode) {
			case RESULT_OK:
				// 获取返回样板登陆信息
				Bundle extras = data.getExtras();
				if (extras != null) {
					boolean login_succ = extras.getBoolean("login_successful");
					if (login_succ) {
						// 登陆成功，重新刷新taobao信息
						uploadRefreshToken();
						createAndSendRequest();
					} else {
						// On a failed login the main activity switches to the selection tab rather
						// than staying on a profile that cannot load.
						ParamsManager pmgr = ServicePool
								.getinstance().getParamsManager();

						pmgr.getMainActivity().switchActivity("selection",
								SelectionActivity.class);
						pmgr.getMainActivity().updateTabImage(MainActivity.TAB_SELECTION);
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytaobao_activity);

		// created ui instance
		setUpViews();

		// register ui listener
		setUpListeners();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every onStart, so each return to this screen builds a new image helper and
		// progress dialog, shows the dialog and fetches the profile again.
		initData();

		createAndSendRequest();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Connection-error events reach this screen only between onResume and onPause; the removal
		// in onPause must use the same event name.
		ServicePool.getinstance().getEventCenter()
				.registerListener(this, "com.jiayuan.http.ConnectionError");
	}

	@Override
	protected void onPause() {
		super.onPause();

		ServicePool.getinstance().getEventCenter()
				.removeListener(this, "com.jiayuan.http.ConnectionError");
	}

	/**
	 * Reads the access token and nick from default preferences (empty string when absent) and adds
	 * the seller nick, client agent, channel id and software version from config plus IMEI and
	 * system version. Util.getRequestParams then turns the object into the query string. If
	 * building the JSON throws, requestParam stays null and the request is still queued.
	 */
	private void createAndSendRequest() {

		HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();

		ConfigAccess ca = ServicePool.getinstance().getConfig();

		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(MyTaobaoActivity.this);
		String access_token = spf.getString("access_token", "");
		String taobao_user_nick = spf.getString("taobao_user_nick", "");

		String requestUrl = "user.get.php?";
		String requestParam = null;

		try {

			/**
			 * 带参数
			 */
			JSONObject params = new JSONObject();
			params.put("access_token", access_token);
			params.put("taobao_user_nick", taobao_user_nick);
			params.put("seller_nick",
					ca.getConfig("sellerNick"));
			params.put("imei", Util.getDeviceIMEI(this));
			params.put("client_agent",
					ca.getConfig("clientAgent"));
			
			params.put("channelid", ca.getConfig("channelID"));
			params.put("softver", ca.getConfig("softver"));
			// 获取手机系统版本
			params.put("sysver", Util.getSysVer());
			requestParam = Util.getRequestParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The reply comes back through onReponse under this id.
		dataId = hsi.addRequest(this, new String[] { requestUrl, requestParam },
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	/**
	 * Sends the same fields as createAndSendRequest plus refresh_token to the upload endpoint; its
	 * reply is only logged, apart from the empty-reply case in onReponse.
	 */
	private void uploadRefreshToken() {

		HttpServiceIntf hsi = ServicePool.getinstance().getHttpService();

		ConfigAccess ca = ServicePool.getinstance().getConfig();

		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(MyTaobaoActivity.this);
		String access_token = spf.getString("access_token", "");
		String refresh_token = spf.getString("refresh_token", "");
		String taobao_user_nick = spf.getString("taobao_user_nick", "");

		String requestUrl = "refresh.token.upload.php?";
		String requestParam = null;

		try {

			/**
			 * 带参数
			 */
			JSONObject params = new JSONObject();
			params.put("access_token", access_token);
			params.put("refresh_token", refresh_token);
			params.put("taobao_user_nick", taobao_user_nick);
			params.put("seller_nick",
					ca.getConfig("sellerNick"));
			params.put("imei", Util.getDeviceIMEI(this));
			params.put("client_agent",
					ca.getConfig("clientAgent"));
			
			params.put("channelid", ca.getConfig("channelID"));
			params.put("softver", ca.getConfig("softver"));
			// 获取手机系统版本
			params.put("sysver", Util.getSysVer());
			requestParam = Util.getRequestParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dataId_upload = hsi.addRequest(this, new String[] {
				requestUrl, requestParam }, "REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}

	private void setUpViews() {
		userImageView = (ImageView) findViewById(R.id.userImageView);
		userNameTextView = (TextView) findViewById(R.id.userName);
		userCredibilityTextView = (TextView) findViewById(R.id.userCredibility);
		logout = (TextView) findViewById(R.id.logout);

		myCollections = findViewById(R.id.item1);
		buyed = findViewById(R.id.item2);
		waitPay = findViewById(R.id.item3);
		waitEvaluate = findViewById(R.id.item4);

	}

	private void setUpListeners() {
		// Shows the dialog again before re-requesting; the next handler message dismisses it.
		setRightButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				createAndSendRequest();
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The negative button only closes the dialog. The positive button clears the nick
				// and access token, keeping the refresh token, and resets the views to the default
				// image and placeholder literals. It then switches to the selection tab.
				new AlertDialog.Builder(MyTaobaoActivity.this)
						.setMessage(getString(R.string.check_logout))
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {

										SharedPreferences spf = PreferenceManager
												.getDefaultSharedPreferences(MyTaobaoActivity.this);
										SharedPreferences.Editor e = spf
												.edit();

										e.putString(
												"taobao_user_nick",
												"");
										e.putString(
												"access_token",
												"");
										e.commit();

										// 清空个人中心显示信息
										userImageView
												.setImageResource(R.drawable.wangwang_big);
										userNameTextView.setText("\u6635\u79f0");
										userCredibilityTextView
												.setText("\u4e70\u5bb6\u4fe1\u7528");

										ParamsManager pmgr = ServicePool
												.getinstance()
												.getParamsManager();

										pmgr.getMainActivity().switchActivity(
												"selection",
												SelectionActivity.class);
										pmgr.getMainActivity().updateTabImage(
												MainActivity.TAB_SELECTION);
									}
								}).show();
			}
		});

		// Collections open without the login check used by the order entries.
		myCollections.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 直接进入我的收藏界面
				Intent intent = new Intent(MyTaobaoActivity.this,
						CollectionsActivity.class);
				startActivity(intent);
			}
		});

		buyed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 首先检查用户是否已经登陆,如未登陆,提示登陆后进入

				SharedPreferences spf = PreferenceManager
						.getDefaultSharedPreferences(MyTaobaoActivity.this);
				String access_token = spf.getString("access_token", "");
				String taobao_user_nick = spf.getString("taobao_user_nick", "");

				// Either value empty counts as not logged in; code 2 then clears the stored tokens
				// and opens the login screen.
				if (access_token == null || taobao_user_nick == null
						|| access_token.equalsIgnoreCase("")
						|| taobao_user_nick.equalsIgnoreCase("")) {
					handler.sendEmptyMessage(2);
					return;
				}

				Intent intent = new Intent(MyTaobaoActivity.this,
						OrderListActivity.class);
				// The three order entries send the same buyer_nick and title; they differ only by
				// filter extra: none here, status for unpaid, rate_status for unrated.
				intent.putExtra("buyer_nick", taobao_user_nick);
				intent.putExtra("title", getString(R.string.has_buyed));
				startActivity(intent);
			}
		});

		waitPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 首先检查用户是否已经登陆,如未登陆,提示登陆后进入

				SharedPreferences spf = PreferenceManager
						.getDefaultSharedPreferences(MyTaobaoActivity.this);
				String access_token = spf.getString("access_token", "");
				String taobao_user_nick = spf.getString("taobao_user_nick", "");

				if (access_token == null || taobao_user_nick == null
						|| access_token.equalsIgnoreCase("")
						|| taobao_user_nick.equalsIgnoreCase("")) {
					handler.sendEmptyMessage(2);
					return;
				}

				Intent intent = new Intent(MyTaobaoActivity.this,
						OrderListActivity.class);
				intent.putExtra("buyer_nick", taobao_user_nick);
				intent.putExtra("status", "wait_buyer_pay");
				// 该界面显示等待买家付款的订单
				intent.putExtra("title", getString(R.string.wait_pay));
				startActivity(intent);
			}
		});

		waitEvaluate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 首先检查用户是否已经登陆,如未登陆,提示登陆后进入

				SharedPreferences spf = PreferenceManager
						.getDefaultSharedPreferences(MyTaobaoActivity.this);
				String access_token = spf.getString("access_token", "");
				String taobao_user_nick = spf.getString("taobao_user_nick", "");

				if (access_token == null || taobao_user_nick == null
						|| access_token.equalsIgnoreCase("")
						|| taobao_user_nick.equalsIgnoreCase("")) {
					handler.sendEmptyMessage(2);
					return;
				}

				Intent intent = new Intent(MyTaobaoActivity.this,
						OrderListActivity.class);
				intent.putExtra("buyer_nick", taobao_user_nick);
				intent.putExtra("rate_status", "rate_unbuyer");
				intent.putExtra("title", getString(R.string.wait_evaluate));
				startActivity(intent);
			}
		});

	}

	private void initData() {

		// The helper's download is started here, before any avatar URL is handed to it in handler
		// code 1.
		imgHlp = new ShowNetworkImageHelper();

		imgHlp.setResource(getResources());
		imgHlp.startDownload();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.please_wait));
		progressDialog.setMessage(getString(R.string.reading));
		// Stays visible until the first handler message, whatever its code.
		progressDialog.show();
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {

		// A null dataId means no profile request has been queued yet, so nothing can match.
		if (dataId != null && dataId.toString().equals(id.toString())) {

			try {
				// 读取data数据
				String rtnData = new String(Util.readDataFromIS(data));
				// Each empty reply queues another identical profile request, and the dialog stays
				// up until a non-empty reply arrives.
				if (rtnData == null || rtnData.equals("")) {
					/**
					 * 创建并发送请求到服务器拉取用户数据
					 */
					createAndSendRequest();
					return;
				}

				// Text that is not a JSON object throws here and lands in the catch, which posts
				// code 0.
				JSONObject result = new JSONObject(rtnData);

				// A "user" object posts 1. Otherwise a nonzero code with non-empty msg posts 2
				// only when code is 27 and msg contains "Invalid session", else 0. Example:
				// {"code":27,"msg":"Invalid session key"} posts 2, {"code":15,"msg":"x"} posts 0,
				// and {"code":0} posts 0.
				if (result.optJSONObject("user") != null) {
					userInfo = result.getJSONObject("user");
					handler.sendEmptyMessage(1);
				} else if (result.optInt("code") != 0
						&& !result.optString("msg").equalsIgnoreCase("")) {
					if (27 == result.getInt("code")
							&& -1 != result.getString("msg").indexOf(
									"Invalid session")) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(0);
					}
				} else {
					handler.sendEmptyMessage(0);
				}

			} catch (JSONException e) {
				// 出错
				handler.sendEmptyMessage(0);
				System.out.println("split json data error : " + e);
			}
		}
		else if(dataId_upload != null && dataId_upload.toString().equals(id.toString())){
			// An empty upload reply triggers a profile request instead. Any exception here,
			// including a parse failure, is dropped without a handler message, so the screen state
			// is left as it was.
			try
			{
				//读取data数据
				String rtnData = new String(Util.readDataFromIS(data));
				if(rtnData == null || rtnData.equals(""))
				{
					//创建并发送请求到服务器拉取用户数据
					createAndSendRequest();
					return;
				}
				
				JSONObject result = new JSONObject(rtnData);
				
				log.debug("result=" + result.toString());
				
			}catch (Exception e) {
				
			}
		}
	}

	/**
	 * Downloaded files are ignored; images are loaded by the image helper instead.
	 */
	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {

	}

	@Override
	public void onEvent(Object source, String event) {
		// Source and event name are not checked, so any event registered for this listener posts
		// NETWORK_ERROR; only the connection-error event is registered.
		handler.sendEmptyMessage(NETWORK_ERROR);
	}
}
