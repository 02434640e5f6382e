/*
 * Holds a MainActivity reference for other screens to read; getMainActivity returns null until
 * SetMainActivity is called.
 */
package com.telvodor.taobaoshow.service.params;

import com.telvodor.taobaoshow.ui.client50.MainActivity;

/**
 * 在界面之间传递的参数
 */
public class ParamsManager {

	private MainActivity mainActivity;

	public void SetMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}
}
