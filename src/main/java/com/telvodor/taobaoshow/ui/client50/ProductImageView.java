/*
 * An ImageView with only the Context constructor, so it is built in code rather than inflated from
 * layout XML.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.content.Context;
import android.widget.ImageView;

/**
 * 大图浏览中ImageSwitcher显示的图片
 */
public class ProductImageView extends ImageView {

	public ProductImageView(Context context) {
		super(context);
	}
}
