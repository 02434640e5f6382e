/*
 * Starts the push page with a url extra and uses the base class's loadedUrl to check that an https
 * url is loaded, with its alert answered, and that javascript, file and content urls leave nothing
 * loaded.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The push page loads the web url it is given, and nothing else. */
public class PushNotificationURLActivityTest extends AppTestBase {

	private static PushNotificationURLActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushNotificationURLActivity.class).putExtra("url", url);
		return start(PushNotificationURLActivity.class, intent);
	}

	private static String loaded(String url) {
		return loadedUrl(open(url));
	}

	@Test
	public void webUrlIsLoaded() {
		PushNotificationURLActivity page = open("https://m.taobao.com/sale.htm?id=7");
		assertEquals("https://m.taobao.com/sale.htm?id=7", loadedUrl(page));
		assertTrue(alertAnswered(page));
	}

	@Test
	public void nonWebUrlsAreNotLoaded() {
		// A null result means the page loaded no url at all.
		assertNull(loaded("javascript:alert(document.cookie)"));
		assertNull(loaded("file:///data/data/com.telvodor.taobaoshow.ui.client50/files/collection.txt"));
		assertNull(loaded("content://sms/inbox"));
	}
}
