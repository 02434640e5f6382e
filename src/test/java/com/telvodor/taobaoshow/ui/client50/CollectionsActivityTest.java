/*
 * Writes a JSON array of favourites straight into the app's collection.txt, then opens the
 * favourites screen. It checks the rows, opening one, and edit mode, where taps tick rows and
 * delete removes them from both the list and the file. The file is read back with java.nio, so the
 * assertions see what the activity saved.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The favourites list, opening one, and edit → tick → delete, kept in collection.txt. */
public class CollectionsActivityTest extends AppTestBase {

	/**
	 * num_iid and title pairs; open(n) uses the first n.
	 */
	private static final String[][] FAVOURITES = { { "10000001", "纯棉圆领T恤 男款" }, { "10000002", "修身牛仔裤 男款" },
			{ "10000009", "西湖龙井 绿茶 250g" } };

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The file the favourites screen reads and rewrites, in the app's files directory.
	 */
	private final File file = new File(app.getFilesDir(), "collection.txt");
	private CollectionsActivity favourites;
	private ListView list;

	/** Stores favourites as the product page does, then opens the list with My Taobao's intent. */
	private void open(int count) throws Exception {
		JSONArray stored = new JSONArray();
		for (int i = 0; i < count; i++) {
			// Entry i gets the price "1" + i + ".00", so the entries cost 10.00, 11.00 and 12.00.
			stored.put(new JSONObject().put("num_iid", FAVOURITES[i][0]).put("title", FAVOURITES[i][1])
					.put("pic_url", "http://localhost:18080/pic/f" + i + ".jpg").put("price", "1" + i + ".00"));
		}
		// Written before the activity starts so that its startup sees these entries.
		Files.write(file.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
		favourites = start(CollectionsActivity.class, new Intent(app, CollectionsActivity.class));
		list = favourites.findViewById(R.id.myCollecionsListView);
	}

	private String titles() {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row reads as "title price;", and the price view adds a "￥ " prefix.
			s += ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText() + ";";
		}
		return s;
	}

	private void tap(int position) {
		// Passes the position as both the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private JSONArray stored() throws Exception {
		return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void favouritesOpenAndTickedOnesAreDeleted() throws Exception {
		open(3);
		assertEquals("纯棉圆领T恤 男款 ￥ 10.00;修身牛仔裤 男款 ￥ 11.00;西湖龙井 绿茶 250g ￥ 12.00;", titles());
		// Outside edit mode, a tap opens the product page for that row.
		tap(1);
		Activity product = followNext();
		assertEquals("10000002", product.getIntent().getStringExtra("num_iid"));
		assertEquals("修身牛仔裤 男款", ((TextView) product.findViewById(R.id.title_text)).getText().toString());

		// The right button enters edit mode and shows the delete button.
		favourites.findViewById(R.id.right_btn).performClick();
		View delete = favourites.findViewById(R.id.deleteBtn);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Ticks rows 0 and 2, so the delete leaves only the middle entry.
		tap(0);
		tap(2);
		delete.performClick();
		assertEquals("修身牛仔裤 男款 ￥ 11.00;", titles());
		assertEquals(1, stored().length());
		assertEquals("10000002", stored().getJSONObject(0).getString("num_iid"));

		// Deleting the last entry empties the file, shows the empty toast, hides delete and ends
		// edit mode.
		tap(0);
		delete.performClick();
		assertEquals(0, stored().length());
		assertEquals("暂无收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, delete.getVisibility());
		assertEquals("编辑", ((TextView) favourites.findViewById(R.id.right_btn)).getText().toString());
	}

	@Test
	public void cancelledEditClearsTicksAndNoFileShowsNone() throws Exception {
		open(2);
		TextView edit = favourites.findViewById(R.id.right_btn);
		// The second click leaves edit mode and the third enters it again. If leaving had kept the
		// tick on row 0, the delete below would shorten the file.
		edit.performClick();
		tap(0);
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		edit.performClick();
		favourites.findViewById(R.id.deleteBtn).performClick();
		assertEquals(2, stored().length());

		// With no file at all, the screen shows the empty toast.
		file.delete();
		start(CollectionsActivity.class, new Intent(app, CollectionsActivity.class));
		assertEquals("暂无收藏", ShadowToast.getTextOfLatestToast());
	}
}
