/*
 * Opens the product page for items in the shop server's data and checks what its tab children
 * show: the intro fields, the comment list with its three filters, the HTML description, and the
 * favourite as CollectionsActivity later lists it. Other tests cover fees paid by the buyer, an
 * item without comments, the image gallery with a tap and a swipe, and the buy and chat pages with
 * the URLs they load. intro sets the product field, and child reads its tabs from that field, so
 * intro must run before child.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The product page, the big-image gallery, the buy and chat pages. */
public class ProductActivityTest extends AppTestBase {

	private static final String TSHIRT = "纯棉圆领T恤 男款";

	private ProductActivity product;

	/**
	 * The one-element array lets the lambda pass out the child it found; the wait ends as soon as
	 * the LocalActivityManager has an activity under that id.
	 */
	private Activity child(String id) {
		Activity[] a = new Activity[1];
		waitFor(() -> (a[0] = product.getLocalActivityManager().getActivity(id)) != null);
		return a[0];
	}

	/** The product page opened with the intent a product list sends; returns its intro child. */
	private Activity intro(String numIid, String title) {
		product = start(ProductActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
				.putExtra("num_iid", numIid).putExtra("title", title));
		return child("ProductIntroductionActivity");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static int rows(ListView list) {
		// Counts data rows only, leaving out the footer views that the adapter also counts.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static boolean downloaded(ImageSwitcher s) {
		Drawable d = ((ImageView) s.getCurrentView()).getDrawable();
		// The server sends every picture as a 90-pixel square, so this is true only once the
		// downloaded picture is showing in the switcher.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 90;
	}

	@Test
	public void productPageShowsIntroCommentsDetailsAndStoresFavourite() throws Exception {
		Activity intro = intro("10000001", TSHIRT);
		assertEquals(TSHIRT, text(intro, R.id.titleTextView));
		assertEquals("telvodor", text(intro, R.id.sellerNick));
		assertEquals("￥59.00", text(intro, R.id.price));
		assertEquals("120", text(intro, R.id.num));
		assertEquals("(卖家承担运费)", text(intro, R.id.postFee));
		assertEquals("全新", text(intro, R.id.stuff_status));
		assertEquals("浙江 杭州", text(intro, R.id.location));

		product.findViewById(R.id.evaluationTextView).performClick();
		Activity comments = child("ProductEvaluationActivity");
		ListView list = comments.findViewById(R.id.evaluationListView);
		// Five rows in all; the good, neutral and bad filters then give 3, 1 and 1, which add back
		// up to 5.
		waitFor(() -> rows(list) == 5);
		assertEquals("buyer_wang:", text(list.getAdapter().getView(0, null, list), R.id.rated_nick));
		int[][] filters = { { R.id.goodTextView, 3 }, { R.id.neutralTextView, 1 }, { R.id.badTextView, 1 } };
		for (int[] f : filters) {
			comments.findViewById(f[0]).performClick();
			waitFor(() -> rows(list) == f[1]);
		}
		// The bad filter was the last one applied in the loop, so row 0 is its single comment.
		assertEquals("洗了一次就缩水了。", text(list.getAdapter().getView(0, null, list), R.id.content));

		product.findViewById(R.id.detailsTextView).performClick();
		WebView details = child("ProductDetailsActivity").findViewById(R.id.detailsWebView);
		assertEquals("<h3>纯棉圆领T恤</h3><p>100%棉，舒适透气，黑白灰三色。</p>",
				shadowOf(details).getLastLoadDataWithBaseURL().data);

		product.findViewById(R.id.collectionTextView).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// A fresh CollectionsActivity listing the item shows the favourite was stored, not only
		// toasted.
		CollectionsActivity favourites = start(CollectionsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CollectionsActivity.class));
		ListView favList = favourites.findViewById(R.id.myCollecionsListView);
		assertEquals(1, favList.getAdapter().getCount());
		assertEquals(TSHIRT, text(favList.getAdapter().getView(0, null, favList), R.id.title));
		// Reopening the same item replaces the product field; the favourite button of the new page
		// is no longer clickable.
		intro("10000001", TSHIRT);
		assertFalse("already a favourite", product.findViewById(R.id.collectionTextView).isClickable());
	}

	@Test
	public void buyerPaidFeesAndAnItemWithoutComments() {
		Activity intro = intro("10000006", "真皮翻盖手机壳 二手");
		assertEquals("(买家承担运费)EMS 20.00元; 平邮 6.00元; 快递 10.00元", text(intro, R.id.postFee));
		assertEquals("二手", text(intro, R.id.stuff_status));
		assertEquals("广东 深圳", text(intro, R.id.location));

		intro("10000010", "安溪铁观音 乌龙茶 500g");
		product.findViewById(R.id.evaluationTextView).performClick();
		ListView list = child("ProductEvaluationActivity").findViewById(R.id.evaluationListView);
		// With no comments, the wait is on the empty-list toast, and the list keeps zero rows.
		waitFor(() -> "暂无评价".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list));
	}

	@Test
	public void galleryTapSwitchesTheBigImageAndASwipeMovesToTheNext() throws Exception {
		Gallery intro = intro("10000001", TSHIRT).findViewById(R.id.gallery);
		intro.performItemClick(intro.getAdapter().getView(0, null, intro), 0, 0);
		Activity gallery = followNext();
		ImageSwitcher switcher = gallery.findViewById(R.id.profile_photo_switcher);
		Gallery thumbs = gallery.findViewById(R.id.profile_photo_gallery);
		assertEquals(3, thumbs.getAdapter().getCount());
		waitFor(() -> downloaded(switcher));

		View first = switcher.getCurrentView();
		thumbs.performItemClick(thumbs.getAdapter().getView(1, null, thumbs), 1, 1);
		// selectedIndex is a static field, so it is read straight from
		// ProductImageGalleryActivity.
		assertEquals(1, ProductImageGalleryActivity.selectedIndex);
		View second = switcher.getCurrentView();
		// Selecting another thumbnail swaps the switcher's current view, so the view seen before
		// differs from the one now.
		assertNotSame(first, second);
		waitFor(() -> downloaded(switcher));

		// Down at x 250, then move and up at x 100, all at y 200: a 150-pixel drag to the left,
		// which moves on from image 1 to image 2.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 100 },
				{ MotionEvent.ACTION_UP, 100 } }) {
			second.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 200, 0));
		}
		assertEquals(2, ProductImageGalleryActivity.selectedIndex);
		assertEquals(2, thumbs.getSelectedItemPosition());
		assertNotSame(second, switcher.getCurrentView());
		waitFor(() -> downloaded(switcher));
	}

	@Test
	public void buyAndContactOpenTaobaoPagesForTheItemAndItsSeller() throws Exception {
		server.data.getJSONObject("seller").put("nick", "泰尔沃多");
		Activity intro = intro("10000001", TSHIRT);
		intro.findViewById(R.id.buyLinearLayout).performClick();
		Activity buy = followNext();
		assertEquals("https://a.m.taobao.com/i10000001.htm", loadedUrl(buy));
		assertTrue(alertAnswered(buy));
		intro.findViewById(R.id.contactLinearLayout).performClick();
		Activity chat = followNext();
		assertEquals("https://im.m.taobao.com/ww/ad_ww_dialog.htm?item_num_id=10000001&to_user=5rOw5bCU5rKD5aSa",
				loadedUrl(chat));
		assertTrue(alertAnswered(chat));
	}
}
