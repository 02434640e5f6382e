/*
 * A Gallery that moves one item per fling by turning the fling into a left or right D-pad key
 * press instead of scrolling by velocity.
 */
package com.telvodor.taobaoshow.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 每次滑动只翻过一项的Gallery
 */
@SuppressWarnings("deprecation")
public class FlipOneItemEverytimeGallery extends Gallery {

	public FlipOneItemEverytimeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A finger moving right shows the previous item, and anything else shows the next; a null
		// start event counts as next. Returning true consumes the fling.
		if (e1 != null && e2.getX() > e1.getX()) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return true;
	}
}
