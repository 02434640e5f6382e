/*
 * Downloads an install package by its full address as a file request through the HTTP service.
 * When the matching answer arrives, it writes the bytes into the app's files directory and starts
 * a view intent for that file as a package archive. update must run first: it sets both the file
 * name and the request id that the callback checks.
 */
package com.telvodor.taobaoshow.service.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvodor.taobaoshow.log.Log;
import com.telvodor.taobaoshow.log.LogFactory;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 软件升级：下载新版本的安装包，交给系统安装程序
 */
public class AppUpdateService implements HttpRequesterIntf {

	private Context context;
	private HttpServiceIntf httpService;
	/**
	 * Stays null until update runs. Callbacks for any other id are ignored, and ids are compared
	 * by their text.
	 */
	private Object dataId = null;
	private String fileName;
	private Log log = LogFactory.getLog(AppUpdateService.class);

	public AppUpdateService(Context context, HttpServiceIntf httpService) {
		this.context = context;
		this.httpService = httpService;
	}

	public void update(String url, int method, String ver, long size) {
		// For example, ver "5.1" gives taobaoshow_5.1.apk. The file is written under this name and
		// opened again below.
		fileName = "taobaoshow_" + ver + ".apk";
		dataId = httpService.addRequest(this, new String[] { url }, "REQUEST_TYPE_FILE", "SERVER_TYPE_NORMAL");
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
		if (dataId == null || !dataId.toString().equals(id.toString())) {
			return;
		}
		@SuppressWarnings("deprecation")
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
		try {
			out.write(Util.readDataFromIS(data));
		} finally {
			out.close();
		}
		File apk = new File(context.getFilesDir(), fileName);
		log.debug("downloaded " + apk);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because the context passed in need not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * This service only makes file requests, so data answers are ignored.
	 */
	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
	}
}
