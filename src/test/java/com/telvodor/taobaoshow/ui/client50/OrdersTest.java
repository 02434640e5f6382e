/*
 * Drives the three order lists on the My Taobao screen against the shop server. The buyer's nick
 * and token are already stored both in the server's tokens and in the app's preferences. Each list
 * is checked for the filter extra on its intent, its title and the row count of its first answer.
 * The bought list is then paged twice: once with the server down, and again after a restart that
 * gets the test's data back. Last, one order is opened to check its status, refund, receiver and
 * the intent behind its contact button.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvodor.taobaoshow.stubs.ShopServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The three order lists from My Taobao, paging, the order page and its contact button. */
public class OrdersTest extends AppTestBase {

	private static ListView list(Activity a, int id) {
		return a.findViewById(id);
	}

	/** Opens the list behind one My Taobao item and waits for its first answer. */
	private static Activity orders(Activity myTaobao, int item, String filter, String value, int count) throws Exception {
		myTaobao.findViewById(item).performClick();
		Intent sent = nextStarted();
		assertEquals("buyer_wang", sent.getStringExtra("buyer_nick"));
		assertEquals(value, sent.getStringExtra(filter));
		Activity a = start(OrderListActivity.class, sent);
		// The first answer is treated as handled once the latest dialog is no longer showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// the footer is counted by the list's adapter
		assertEquals(count + 1, list(a, R.id.ordersListView).getAdapter().getCount());
		assertEquals(sent.getStringExtra("title"), MyTaobaoTest.text(a, R.id.title_text));
		return a;
	}

	@Test
	public void orderListsFilterPageAndOpenTheOrder() throws Exception {
		server.data.put("tokens", new JSONObject("{buyer_wang:{access_token:t1}}"));
		server.data.getJSONObject("seller").put("nick", "淘宝小店");
		// Sixteen extra finished trades for buyer_wang, with tids 2023010100010 to 2023010100025,
		// make the bought list longer than its first page.
		for (int i = 0; i < 16; i++) {
			server.data.getJSONArray("trades").put(new JSONObject("{tid:20230101000" + (10 + i)
					+ ",buyer_nick:buyer_wang,status:TRADE_FINISHED,orders:[{num_iid:10000001,buyer_rate:true}]}"));
		}
		// Uses the same nick and token as the server's tokens entry, so the session lookup accepts
		// them.
		MyTaobaoTest.prefs().edit().putString("taobao_user_nick", "buyer_wang").putString("access_token", "t1").commit();
		MainActivity main = MyTaobaoTest.launch();
		main.findViewById(R.id.myTaobaoLL).performClick();
		Activity myTaobao = MyTaobaoTest.myTaobao(main);

		orders(myTaobao, R.id.item3, "status", "wait_buyer_pay", 1);
		orders(myTaobao, R.id.item4, "rate_status", "rate_unbuyer", 4);
		Activity bought = orders(myTaobao, R.id.item2, "title", "已买到的宝贝", 20);
		ListView rows = list(bought, R.id.ordersListView);
		View more = bought.findViewById(R.id.moreTextView);
		assertEquals(View.VISIBLE, more.getVisibility());
		// a further page that fails gives the more button back, for the same page
		JSONObject data = server.data;
		server.stop();
		more.performClick();
		// With the server down, the extra page fails: the more button comes back and the loading
		// row is hidden again.
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, bought.findViewById(R.id.loadingLinearLayout).getVisibility());
		server = ShopServer.start(ShopServer.PORT);
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			server.data.put(key, data.get(key));
		}
		more.performClick();
		waitFor(() -> bought.findViewById(R.id.loadingLinearLayout).getVisibility() == View.GONE);
		// The second page brings the adapter from 21 entries to 23. With nothing left to load, the
		// more button stays hidden.
		assertEquals(23, rows.getAdapter().getCount());
		assertEquals(View.GONE, more.getVisibility());

		// row 5: 2024030100001, closed, its one order refunded
		rows.performItemClick(null, 5, 5);
		Activity order = followNext();
		ListView detail = list(order, R.id.singleOrderListView);
		// The order page's adapter holds the trade header at position 0, its single order row at 1
		// and the receiver block at 2, as the views looked up on each of them show.
		View top = detail.getAdapter().getView(0, null, detail);
		assertEquals("2024030100001", ((TextView) top.findViewById(R.id.tid)).getText().toString());
		assertEquals(order.getString(R.string.status_TRADE_CLOSED), ((TextView) top.findViewById(R.id.status)).getText());
		TextView refund = detail.getAdapter().getView(1, null, detail).findViewById(R.id.refund_status);
		assertEquals(View.VISIBLE, refund.getVisibility());
		assertEquals(order.getString(R.string.refundStatus_SUCCESS), refund.getText());
		String receiver = ((TextView) detail.getAdapter().getView(2, null, detail).findViewById(R.id.receiverInfo))
				.getText().toString();
		assertTrue(receiver, receiver.contains("杭州市西湖区文三路 100 号 3 幢 501 室") && receiver.contains("王小明"));

		top.findViewById(R.id.contactLinearLayout).performClick();
		Intent chat = nextStarted();
		assertEquals(UserWangwangActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the seller nick set above, Base64-encoded from its UTF-8 bytes.
		assertEquals(Base64.getEncoder().encodeToString("淘宝小店".getBytes(StandardCharsets.UTF_8)),
				chat.getStringExtra("to_user"));
	}
}
