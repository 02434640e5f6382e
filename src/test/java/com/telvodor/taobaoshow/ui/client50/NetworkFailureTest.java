/*
 * Checks that screens report failed requests with a toast they raised themselves while nothing
 * answers at the server address. The first test stops the server before MainActivity starts, then
 * goes through the home and category tabs, switches tabs away and back so they pause and resume,
 * and finally starts the product list from the search intent it kept. The second test stops the
 * server only after the product page has been set up, paused and resumed, and then asks it for
 * comments.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** With nothing listening at the server address each screen shows the network-error toast. */
public class NetworkFailureTest extends AppTestBase {

	/** Waits until the latest toast is one the screen itself made, and checks its text. */
	private static void waitForToast(Activity screen) {
		// Comparing the toast's mContext, read by reflection, with the screen means a toast raised
		// by another tab or an earlier screen does not end the wait.
		waitFor(() -> {
			Toast t = ShadowToast.getLatestToast();
			return t != null && ReflectionHelpers.getField(t, "mContext") == screen;
		});
		assertEquals(screen.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screensShowTheNetworkErrorToast() throws Exception {
		// Stopped before the first screen starts, so even the requests made while MainActivity and
		// its home tab start up already fail.
		server.stop();
		List<Activity> paused = pausedActivities();
		MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity home = main.getLocalActivityManager().getActivity("selection");
		waitForToast(home);

		((EditText) home.findViewById(R.id.searchWordEditText)).setText("袜子");
		home.findViewById(R.id.searchButton).performClick();
		// The search intent is only kept here; its product list is started and checked at the end.
		Intent search = nextStarted();

		main.findViewById(R.id.catsLL).performClick();
		Activity cats = main.getLocalActivityManager().getActivity("cats");
		waitForToast(cats);

		// a tab switched away from pauses, and hears the errors again once it is back
		main.findViewById(R.id.searchLL).performClick();
		Activity searchTab = main.getLocalActivityManager().getActivity("search");
		main.findViewById(R.id.catsLL).performClick();
		assertTrue(paused.contains(cats) && paused.contains(searchTab));
		// Cleared so that the next wait on the category tab can only be met by a toast raised
		// after the tab came back, not by the one from its first load, which has the same context.
		ShadowToast.reset();
		cats.findViewById(R.id.right_btn).performClick();
		waitForToast(cats);
		main.findViewById(R.id.searchLL).performClick();
		searchTab.findViewById(R.id.hotHistoryTextView).performClick();
		waitForToast(searchTab);

		waitForToast(start(ProductListActivity.class, search));
	}

	@Test
	public void productPagePausedAndResumedStillShowsTheNetworkError() {
		List<Activity> paused = pausedActivities();
		ActivityController<ProductActivity> page = Robolectric.buildActivity(ProductActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("num_iid", "10000001")).setup();
		ProductActivity product = page.get();
		// Waits until the intro tab exists before the page is paused, so the page is fully set up
		// first.
		waitFor(() -> product.getLocalActivityManager().getActivity("ProductIntroductionActivity") != null);
		// a screen that does not fill the display comes over the page and goes again
		page.pause().resume();
		assertTrue(paused.contains(product));
		// Stopped only now, so only requests made after the pause and resume can fail.
		server.stop();
		product.findViewById(R.id.evaluationTextView).performClick();
		// Searches every shown toast instead of only the latest one, so a later toast from another
		// context cannot hide the page's own toast.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.anyMatch(t -> ReflectionHelpers.getField(t, "mContext") == product));
	}
}
