/*
 * Receives the stream returned for a request, tagged with the ID that addRequest gave; both
 * callbacks may throw IOException while reading it.
 */
package com.telvodor.taobaoshow.service.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * 请求的发起者，接收HttpService返回的数据
 */
public interface HttpRequesterIntf {

	void onReponse(Object id, InputStream data) throws IOException;

	void onFileDownloaded(Object id, InputStream data) throws IOException;
}
