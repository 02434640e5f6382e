/*
 * The device's stand-in, not a test: starts the shop server stand-in, resolves the MAIN/LAUNCHER
 * activity from the manifest, runs it under Robolectric (the host), lets the start-up request
 * finish and prints what the first screen shows: the visible tabs and the home list's rows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telvodor.taobaoshow.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvodor.taobaoshow.ui.client50.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static final int[] TABS = { R.id.selectionLL, R.id.catsLL, R.id.barcodeLL, R.id.searchLL, R.id.myTaobaoLL };

	@Test
	public void start() throws Exception {
		ShopServer server = ShopServer.start(ShopServer.PORT);
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
			launch.setClassName(context, info.activityInfo.name);
			Activity main = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
					launch).setup().get();

			Activity home = ((ActivityGroup) main).getLocalActivityManager().getActivity("selection");
			ListView list = (ListView) home.findViewById(R.id.recommented_listview);
			long deadline = System.currentTimeMillis() + 20000;
			while ((main.findViewById(R.id.selectionLL).getVisibility() != View.VISIBLE || list.getAdapter() == null)
					&& System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}

			StringBuilder tabs = new StringBuilder("Tabs:");
			for (int id : TABS) {
				if (main.findViewById(id).getVisibility() == View.VISIBLE) {
					tabs.append(' ').append(context.getResources().getResourceEntryName(id).replace("LL", ""));
				}
			}
			System.out.println(tabs);
			Adapter rows = list.getAdapter();
			for (int i = 1; rows != null && i < rows.getCount(); i++) {
				View row = rows.getView(i, null, list);
				System.out.println("[" + ((TextView) row.findViewById(R.id.title)).getText() + "]");
				Adapter pages = ((android.widget.AdapterView<?>) row.findViewById(R.id.gallery)).getAdapter();
				for (int p = 0; p < pages.getCount(); p++) {
					ViewGroup page = (ViewGroup) pages.getView(p, null, list);
					printItem(page, R.id.galleryTitleTextView1, R.id.galleryPriceTextView1);
					printItem(page, R.id.galleryTitleTextView2, R.id.galleryPriceTextView2);
					printItem(page, R.id.galleryTitleTextView3, R.id.galleryPriceTextView3);
				}
			}
		} finally {
			server.stop();
		}
	}

	private static void printItem(View page, int titleId, int priceId) {
		CharSequence title = ((TextView) page.findViewById(titleId)).getText();
		if (title.length() > 0) {
			System.out.println("  " + title + "  " + ((TextView) page.findViewById(priceId)).getText());
		}
	}
}
