package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J13: the push page loads the web url it is given, and nothing else. */
public class PushNotificationURLActivityTest extends AppTestBase {

	private static String loaded(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushNotificationURLActivity.class).putExtra("url", url);
		return shadowOf((WebView) start(PushNotificationURLActivity.class, intent).findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void webUrlIsLoaded() {
		assertEquals("https://m.taobao.com/sale.htm?id=7", loaded("https://m.taobao.com/sale.htm?id=7"));
	}

	@Test
	public void nonWebUrlsAreNotLoaded() {
		assertNull(loaded("javascript:alert(document.cookie)"));
		assertNull(loaded("file:///data/data/com.telvodor.taobaoshow.ui.client50/files/collection.txt"));
		assertNull(loaded("content://sms/inbox"));
	}
}
