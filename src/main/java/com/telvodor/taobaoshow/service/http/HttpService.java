/*
 * Runs HTTP GET requests one at a time on a single daemon worker thread and hands each response
 * body to the requester that asked for it. addRequest gives each request an increasing id under
 * the object lock and posts the enqueue to the main looper, so the caller holds the id before the
 * worker can take the request. The worker builds the address, reads the whole body with get, and
 * calls the requester on the worker thread with an in-memory stream. A failed fetch is logged and
 * announced on the event center, and that requester is not called back.
 */
package com.telvodor.taobaoshow.service.http;

import android.os.Handler;
import android.os.Looper;

import com.telvodor.taobaoshow.log.Log;
import com.telvodor.taobaoshow.log.LogFactory;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventCenter;
import com.telvodor.taobaoshow.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 请求队列：一个工作线程按顺序完成请求，把返回的数据交给请求者；
 * 连接失败或应答不是200时通过事件中心发出 "com.jiayuan.http.ConnectionError"。
 * 请求经UI线程放入队列，这样请求者在收到返回数据之前已经保存了addRequest返回的ID。
 */
public class HttpService implements HttpServiceIntf, Runnable {

	/**
	 * Fired with this service as the source whenever get throws, including for a non-200 status.
	 */
	public static final String CONNECTION_ERROR = "com.jiayuan.http.ConnectionError";

	private ConfigAccess config;
	private EventCenter eventCenter;
	/**
	 * Unbounded, so add never blocks. It is filled only by main-looper posts and drained only by
	 * the worker.
	 */
	private LinkedBlockingQueue<Request> queue = new LinkedBlockingQueue<Request>();
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read and incremented only inside the synchronized addRequest, so each id is distinct.
	 */
	private int nextId = 0;
	private Log log = LogFactory.getLog(HttpService.class);

	/**
	 * One queued call: data requests use urls as {path, params}, file requests use urls[0] as the
	 * full address.
	 */
	private static class Request {
		Integer id;
		HttpRequesterIntf requester;
		String[] urls;
		String requestType;
		String serverType;
	}

	/**
	 * Starts the worker at once. As a daemon thread it does not keep the process alive.
	 */
	public HttpService(ConfigAccess config, EventCenter eventCenter) {
		this.config = config;
		this.eventCenter = eventCenter;
		Thread worker = new Thread(this, "HttpService");
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public synchronized Object addRequest(HttpRequesterIntf requester, String[] urls, String requestType, String serverType) {
		final Request r = new Request();
		// Pre-increment, so the first request gets 1 and the second gets 2.
		r.id = Integer.valueOf(++nextId);
		r.requester = requester;
		r.urls = urls;
		r.requestType = requestType;
		r.serverType = serverType;
		// The request is queued only when the main looper runs this post, so nothing is fetched
		// until the main looper turns.
		handler.post(new Runnable() {
			public void run() {
				queue.add(r);
			}
		});
		return r.id;
	}

	@Override
	public void run() {
		while (true) {
			Request r;
			try {
				// Blocks until a request is queued. An interrupt ends the worker for good.
				r = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			boolean isFile = "REQUEST_TYPE_FILE".equals(r.requestType);
			// Data requests must pass two elements because urls[1] is always read. For example, a
			// base of B, the path "sellercats.list.php?" and null params give the address B +
			// "sellercats.list.php?".
			String url = isFile ? r.urls[0]
					: config.getConfig(r.serverType) + r.urls[0] + (r.urls[1] == null ? "" : r.urls[1]);
			byte[] body;
			try {
				body = get(url);
			} catch (IOException e) {
				log.debug("request failed: " + url + " : " + e);
				eventCenter.fireEvent(this, CONNECTION_ERROR);
				// Skips the callback, so the requester gets no answer for this id.
				continue;
			}
			try {
				// The body is fully read already, so the callback reads memory, not the network.
				InputStream data = new ByteArrayInputStream(body);
				if (isFile) {
					r.requester.onFileDownloaded(r.id, data);
				} else {
					r.requester.onReponse(r.id, data);
				}
			} catch (Exception e) {
				log.debug("requester failed: " + e);
			}
		}
	}

	/**
	 * Waits up to 15 s to connect and 30 s per read. A non-200 status becomes an IOException so
	 * that run treats it like a lost connection. The finally blocks close the stream and
	 * disconnect on every path.
	 */
	private byte[] get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			try {
				return Util.readDataFromIS(is);
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
