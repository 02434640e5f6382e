package com.telvodor.taobaoshow.service.http;

public interface HttpServiceIntf {

	/**
	 * 把请求放入队列，立即返回请求ID
	 * @param requester 接收返回数据的对象
	 * @param urls REQUEST_TYPE_DATA: {接口地址, 参数}; REQUEST_TYPE_FILE: {完整地址}
	 * @param requestType "REQUEST_TYPE_DATA" 或 "REQUEST_TYPE_FILE"
	 * @param serverType 服务器类型，如 "SERVER_TYPE_NORMAL"
	 */
	Object addRequest(HttpRequesterIntf requester, String[] urls, String requestType, String serverType);
}
