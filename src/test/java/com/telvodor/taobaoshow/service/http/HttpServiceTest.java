/*
 * Tests the shared HTTP service against the shop server through a requester that records "id body"
 * strings. It checks that ids are distinct and come back before any answer, that answers arrive in
 * the order asked, and that a stopped server produces connection-error events only for listeners
 * still registered.
 */
package com.telvodor.taobaoshow.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.event.EventCenter;
import com.telvodor.taobaoshow.service.event.EventListener;
import com.telvodor.taobaoshow.ui.client50.AppTestBase;
import com.telvodor.taobaoshow.util.Util;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The request queue: ids at once, answers in the order asked, connection errors as events. */
public class HttpServiceTest extends AppTestBase {

	/**
	 * Copy-on-write because the worker thread appends while the test thread reads.
	 */
	private final List<String> answers = new CopyOnWriteArrayList<String>();

	private final HttpRequesterIntf requester = new HttpRequesterIntf() {
		public void onReponse(Object id, InputStream data) throws java.io.IOException {
			// The id comes first, so each assertion can tie an answer to the id returned by ask.
			answers.add(id + " " + new String(Util.readDataFromIS(data), "UTF-8"));
		}

		public void onFileDownloaded(Object id, InputStream data) {
		}
	};

	/**
	 * A data request; a null params value adds nothing to the address.
	 */
	private Object ask(String url, String params) {
		return ServicePool.getinstance().getHttpService().addRequest(requester, new String[] { url, params },
				"REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
	}

	@Test
	public void answersComeInTheOrderAsked() {
		Object a = ask("items.search.php?", "q=%E8%A2%9C%E5%AD%90&page_size=20"), b = ask("sellercats.list.php?", null),
				c = ask("item.get.php?", "num_iid=10000010");
		// Still empty: the requests are queued only when the main looper runs, and only waitFor
		// turns it.
		assertTrue(answers.isEmpty() && !a.equals(b) && !b.equals(c) && !a.equals(c));
		// The single worker thread fetches in queue order, so index 0 belongs to a, 1 to b and 2
		// to c.
		waitFor(() -> answers.size() == 3);
		assertTrue(answers.get(0), answers.get(0).startsWith(a + " {\"total_results\":22,"));
		assertTrue(answers.get(1), answers.get(1).startsWith(b + " {\"seller_cats\""));
		assertTrue(answers.get(2), answers.get(2).startsWith(c + " {\"item\":{\"num_iid\":10000010,"));
	}

	@Test
	public void connectionErrorReachesRegisteredListenersOnly() {
		List<String> heard = new CopyOnWriteArrayList<String>();
		EventListener kept = (source, event) -> heard.add("kept " + event);
		EventListener removed = (source, event) -> heard.add("removed " + event);
		EventCenter center = ServicePool.getinstance().getEventCenter();
		center.registerListener(kept, "com.jiayuan.http.ConnectionError");
		center.registerListener(removed, "com.jiayuan.http.ConnectionError");
		center.removeListener(removed, "com.jiayuan.http.ConnectionError");
		// With the server down, every fetch fails and fires the event instead of calling the
		// requester.
		server.stop();
		ask("sellercats.list.php?", null);
		// Waits for the first event before asking again, so exactly two events are expected. Each
		// comes only from the kept listener.
		waitFor(() -> !heard.isEmpty());
		ask("sellercats.list.php?", null);
		waitFor(() -> heard.size() == 2);
		assertEquals("[kept com.jiayuan.http.ConnectionError, kept com.jiayuan.http.ConnectionError]", heard.toString());
		// Failed requests never reach onReponse.
		assertTrue(answers.isEmpty());
	}
}
