/*
 * Exercises the home, category and search tabs, and the product list they open, against the shop
 * server. Before a screen loads, the tests edit the server's JSON data or the stored
 * search-history preference to steer what it shows. Helpers launch the main screen, wait for the
 * loading dialog to close, and flatten lists into strings, so each check compares one line.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home tab, the categories tab, the search tab and the product list they open. */
public class BrowseTest extends AppTestBase {

	/** Launches the app and clicks a tab once the tabs appear; returns the tab's screen. */
	private static Activity tab(int tab, String id) {
		// Builds a fresh main activity on each call.
		MainActivity main = start(MainActivity.class, new Intent());
		View v = main.findViewById(tab);
		// The tab becomes visible only after the start answer, so clicking earlier would do
		// nothing.
		waitFor(() -> v.getVisibility() == View.VISIBLE);
		v.performClick();
		// The tab's screen is the embedded child registered under id.
		return main.getLocalActivityManager().getActivity(id);
	}

	/** Waits until the latest spinner is gone: the screen has its answer. */
	private static void loaded() {
		// Assumes the latest dialog is the loading dialog; it must exist, or this throws.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * History is one string in the preferences file "searchHistory", under the key of the same
	 * name, with words between '#' signs and the newest first. For example, "#袜子#T恤#" lists 袜子,
	 * then T恤.
	 */
	private static SharedPreferences history() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("searchHistory", 0);
	}

	private static String rows(ListView lv) {
		List<String> r = new ArrayList<>();
		// Reads each row's keyword text, in adapter order.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(text(lv.getAdapter().getView(i, null, lv).findViewById(R.id.keywordItem)));
		return r.toString();
	}

	private static Activity cats() {
		Activity c = tab(R.id.catsLL, "cats");
		loaded();
		return c;
	}

	/** The category list as shown: group[child,child]... */
	private static String tree(ExpandableListView lv) {
		// For example, "茶叶[]" is a group with no children.
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		StringBuilder b = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			b.append(text(a.getGroupView(g, false, null, lv).findViewById(R.id.cats_group_item))).append('[');
			// A comma goes before every child except the first.
			for (int c = 0; c < a.getChildrenCount(g); c++)
				b.append(c > 0 ? "," : "").append(text(a.getChildView(g, c, false, null, lv).findViewById(R.id.cats_child_item)));
			b.append(']');
		}
		return b.toString();
	}

	private static Intent openChild(ExpandableListView lv, int g, int c) {
		// Expands the group first so the child has a position in the flat list for the click.
		lv.expandGroup(g);
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		return nextStarted();
	}

	@Test
	public void homeRowsOpenProductsAndListsAndTheSearchIsStoredFirst() throws Exception {
		// Seeds one earlier search so the new one can be checked to land in front of it.
		history().edit().putString("searchHistory", "#T恤#").commit();
		Activity home = tab(R.id.selectionLL, "selection");
		loaded();
		ListView lv = home.findViewById(R.id.recommented_listview);
		ListAdapter a = lv.getAdapter();
		// Four rows: row 0 holds the top gallery, and the later rows are titled galleries.
		assertEquals(4, a.getCount());
		Gallery top = a.getView(0, null, lv).findViewById(R.id.gallery);
		assertEquals(3, top.getAdapter().getCount());
		// Clicking the second top page opens a product list for category 202.
		top.getAdapter().getView(1, null, top).findViewById(R.id.topGalleryImageView1).performClick();
		Intent i = nextStarted();
		assertEquals(ProductListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("202", i.getStringExtra("cid"));
		View row = a.getView(1, null, lv);
		assertEquals("热销服饰", text(row.findViewById(R.id.title)));
		Gallery g = row.findViewById(R.id.gallery);
		assertEquals(2, g.getAdapter().getCount());
		// Each page shows two products. This page has only a first one, so the second title is
		// empty.
		View page = g.getAdapter().getView(1, null, g);
		assertEquals("羊毛针织开衫 女款", text(page.findViewById(R.id.galleryTitleTextView1)));
		assertEquals("", text(page.findViewById(R.id.galleryTitleTextView2)));
		page.findViewById(R.id.galleryImageView1).performClick();
		i = nextStarted();
		assertEquals(ProductActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("10000004", i.getStringExtra("num_iid"));
		((EditText) home.findViewById(R.id.searchWordEditText)).setText(" 袜子 ");
		// The padded text " 袜子 " is searched trimmed and put in front of the seeded history.
		home.findViewById(R.id.searchButton).performClick();
		assertEquals("袜子", nextStarted().getStringExtra("keyword"));
		assertEquals("#袜子#T恤#", history().getString("searchHistory", null));
	}

	@Test
	public void catsTabShowsTheTreeOpensAChildAndRefreshes() throws Exception {
		Activity c = cats();
		ExpandableListView lv = c.findViewById(R.id.catslist);
		// Groups are top-level categories, each followed by its children in the server's order.
		assertEquals("服饰[男装,女装,袜子]数码配件[手机壳,耳机]茶叶[]", tree(lv));
		// Group 0, child 2 is 袜子, which has cid 103.
		Intent i = openChild(lv, 0, 2);
		assertEquals(ProductListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("103", i.getStringExtra("cid"));
		assertEquals("袜子", i.getStringExtra("title"));
		// A new top-level category added on the server appears after the refresh as a group
		// without children.
		server.data.getJSONArray("categories").put(new JSONObject("{cid:400,parent_cid:0,name:'文具'}"));
		c.findViewById(R.id.right_btn).performClick();
		loaded();
		assertEquals("服饰[男装,女装,袜子]数码配件[手机壳,耳机]茶叶[]文具[]", tree(lv));
	}

	@Test
	public void childBeforeItsParentStillGoesUnderTheParentsName() throws Exception {
		// 手机壳 comes before its parent in the array. The tree still files it under 数码配件, and that
		// group is listed before 服饰.
		server.data.put("categories", new JSONArray("[{cid:201,parent_cid:200,name:'手机壳'},"
				+ "{cid:100,parent_cid:0,name:'服饰'},{cid:200,parent_cid:0,name:'数码配件'},{cid:202,parent_cid:200,name:'耳机'}]"));
		ExpandableListView lv = cats().findViewById(R.id.catslist);
		assertEquals("数码配件[手机壳,耳机]服饰[]", tree(lv));
		// Child 1 of group 0 is 耳机 (cid 202), so the order within the group follows the array.
		assertEquals("202", openChild(lv, 0, 1).getStringExtra("cid"));
	}

	@Test
	public void searchTabListsReusesAndClearsHistoryAndShowsHotKeywords() throws Exception {
		history().edit().putString("searchHistory", "#耳机#T恤#").commit();
		Activity s = tab(R.id.searchLL, "search");
		ListView lv = s.findViewById(R.id.searchHistoryListView);
		assertEquals("[耳机, T恤]", rows(lv));
		// Clicking row 1 searches for T恤 and opens the product list for that word.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Activity list = start(ProductListActivity.class, nextStarted());
		loaded();
		assertEquals("搜索:T恤", text(list.findViewById(R.id.title_text)));
		ListView pl = list.findViewById(R.id.productsListView);
		assertEquals(2, pl.getAdapter().getCount());
		assertEquals("纯棉圆领T恤 男款", text(pl.getAdapter().getView(0, null, pl).findViewById(R.id.titleTextView)));
		s.findViewById(R.id.clearButton).performClick();
		assertEquals("[]", rows(lv));
		// Clearing leaves the string "#", not an absent key.
		assertEquals("#", history().getString("searchHistory", null));
		// The hot-keyword view replaces the rows with the server's hot words.
		s.findViewById(R.id.hotHistoryTextView).performClick();
		loaded();
		assertEquals("[T恤, 耳机, 手机壳, 袜子, 连衣裙, 龙井]", rows(lv));
	}

	@Test
	public void searchingAWordAgainMovesItFirstOnce() throws Exception {
		Activity s = tab(R.id.searchLL, "search");
		// Searching 袜子, 耳机, 袜, 袜子 gives [袜子, 袜, 耳机]. The repeated 袜子 moves to the front once. 袜 is
		// its own entry even though it is a prefix of 袜子.
		for (String w : new String[] { "袜子", "耳机", "袜", "袜子" }) {
			((EditText) s.findViewById(R.id.searchWordEditText)).setText(w);
			s.findViewById(R.id.searchButton).performClick();
		}
		// Switches the list back to history so the rows can be read.
		s.findViewById(R.id.searchHistoryTextView).performClick();
		assertEquals("[袜子, 袜, 耳机]", rows(s.findViewById(R.id.searchHistoryListView)));
	}

	@Test
	public void productListPagesByTwentyShowsPicturesOpensRowsAndGoesBack() throws Exception {
		Activity list = start(ProductListActivity.class, openChild(cats().findViewById(R.id.catslist), 0, 2));
		loaded();
		ListView lv = list.findViewById(R.id.productsListView);
		ListAdapter a = lv.getAdapter();
		View foot = a.getView(a.getCount() - 1, null, lv), more = foot.findViewById(R.id.moreTextView);
		// Twenty products plus the footer row that holds "more".
		assertEquals(21, a.getCount());
		assertEquals(View.VISIBLE, more.getVisibility());
		View row = a.getView(0, null, lv);
		assertEquals("纯棉袜子 22号", text(row.findViewById(R.id.titleTextView)));
		ImageView iv = row.findViewById(R.id.image);
		// Waits for the worker to fetch the picture; the served image is 90 pixels wide.
		waitFor(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 90);
		more.performClick();
		waitFor(() -> foot.findViewById(R.id.loadingLinearLayout).getVisibility() == View.GONE);
		// The second page adds two products (23 = 22 products + footer). With nothing left to
		// load, "more" is hidden.
		assertEquals(23, a.getCount());
		assertEquals("纯棉袜子 01号", text(a.getView(21, null, lv).findViewById(R.id.titleTextView)));
		assertEquals(View.GONE, more.getVisibility());
		// Row 0 keeps its product id after paging, so it opens item 10000122.
		lv.performItemClick(row, 0, 0);
		Intent i = nextStarted();
		assertEquals(ProductActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("10000122", i.getStringExtra("num_iid"));
		// The left title button finishes the list screen.
		list.findViewById(R.id.left_btn).performClick();
		assertTrue(list.isFinishing());
	}
}
