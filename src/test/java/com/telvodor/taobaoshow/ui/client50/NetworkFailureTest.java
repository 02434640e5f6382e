package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J14: with nothing listening at the server address each screen shows the network-error toast. */
public class NetworkFailureTest extends AppTestBase {

	/** Waits until the latest toast is one the screen itself made, and checks its text. */
	private static void waitForToast(Activity screen) {
		waitFor(() -> {
			Toast t = ShadowToast.getLatestToast();
			return t != null && ReflectionHelpers.getField(t, "mContext") == screen;
		});
		assertEquals(screen.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screensShowTheNetworkErrorToast() throws Exception {
		server.stop();
		MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity home = main.getLocalActivityManager().getActivity("selection");
		waitForToast(home);

		((EditText) home.findViewById(R.id.searchWordEditText)).setText("袜子");
		home.findViewById(R.id.searchButton).performClick();
		Intent search = nextStarted();

		main.findViewById(R.id.catsLL).performClick();
		waitForToast(main.getLocalActivityManager().getActivity("cats"));

		waitForToast(start(ProductListActivity.class, search));
	}
}
