/*
 * Gives an ActivityGroup the same back button as BaseActivity by calling its shared static helper.
 */
package com.telvodor.taobaoshow.ui.common;

import android.app.ActivityGroup;

/**
 * 带标题栏返回按钮的ActivityGroup
 */
@SuppressWarnings("deprecation")
public class BaseActivityGroup extends ActivityGroup {

	public void setBackButton() {
		BaseActivity.setBackButton(this);
	}
}
