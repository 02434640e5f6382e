/*
 * Title-bar helpers for activities whose layout holds left_btn, right_btn and title_text.
 */
package com.telvodor.taobaoshow.ui.common;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telvodor.taobaoshow.ui.client50.R;

/**
 * 带标题栏的界面：返回按钮、右侧按钮和标题
 */
public class BaseActivity extends Activity {

	public void setBackButton() {
		setBackButton(this);
	}

	/**
	 * Static and package-private so BaseActivityGroup can share it. left_btn must be in the
	 * content view, so call this after setContentView; the button finishes the given activity.
	 */
	static void setBackButton(final Activity activity) {
		View back = activity.findViewById(R.id.left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	public void setRightButton(View.OnClickListener listener) {
		// right_btn must exist; it is made visible and given the caller's listener.
		View right = findViewById(R.id.right_btn);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(listener);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// title_text is optional; layouts without it keep only the window title.
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
	}
}
