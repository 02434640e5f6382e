/*
 * Holds the app's single set of services, which init builds and getinstance returns. The
 * constructor's order matters: config and the event center are created before the HTTP service
 * that takes them, and the HTTP service is created before the update service that takes it.
 * getinstance returns null until init has run. A second init replaces every service with new
 * objects.
 */
package com.telvodor.taobaoshow.service;

import android.content.Context;

import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.service.event.EventCenter;
import com.telvodor.taobaoshow.service.http.HttpService;
import com.telvodor.taobaoshow.service.http.HttpServiceIntf;
import com.telvodor.taobaoshow.service.params.ParamsManager;
import com.telvodor.taobaoshow.service.update.AppUpdateService;

/**
 * 应用的服务，由Application在任何界面之前创建
 */
public class ServicePool {

	private static ServicePool instance;

	private ConfigAccess config;
	private EventCenter eventCenter;
	private HttpService httpService;
	private ParamsManager paramsManager;
	private AppUpdateService appUpdateService;

	private ServicePool(Context context) {
		config = new ConfigAccess(context);
		eventCenter = new EventCenter();
		httpService = new HttpService(config, eventCenter);
		paramsManager = new ParamsManager();
		appUpdateService = new AppUpdateService(context, httpService);
	}

	public static void init(Context context) {
		instance = new ServicePool(context);
	}

	public static ServicePool getinstance() {
		return instance;
	}

	public ConfigAccess getConfig() {
		return config;
	}

	/**
	 * Callers see only HttpServiceIntf, so addRequest is the one operation they can reach.
	 */
	public HttpServiceIntf getHttpService() {
		return httpService;
	}

	public EventCenter getEventCenter() {
		return eventCenter;
	}

	public ParamsManager getParamsManager() {
		return paramsManager;
	}

	public AppUpdateService getAppUpdateService() {
		return appUpdateService;
	}
}
