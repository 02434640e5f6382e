/*
 * Application.onCreate runs before any activity, so calling ServicePool.init here makes
 * getinstance non-null for the screens.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.Application;

import com.telvodor.taobaoshow.service.ServicePool;

/**
 * 在任何界面之前创建应用的服务
 */
public class TaobaoShowApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ServicePool.init(this);
	}
}
