/*
 * Launches the main screen the way the launcher would and waits for the tabs. It then checks what
 * the start answer decides: which tabs show, whether an update prompt appears, and what accepting
 * it does. The server's "version" and "scanner_channels" data are edited before launch to pick
 * each case.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start request, the tab bar, the barcode tab and the update prompt. */
public class MainActivityTest extends AppTestBase {

	private MainActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Resolving the launcher intent checks that the manifest makes MainActivity the launcher
		// entry.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);
		MainActivity main = start(MainActivity.class, intent);
		// The home tab turns visible only once the start answer has arrived.
		waitFor(() -> main.findViewById(R.id.selectionLL).getVisibility() == View.VISIBLE);
		return main;
	}

	/**
	 * The loading dialog is also an AlertDialog (ProgressDialog extends it), so it is skipped.
	 * This returns the last other one shown, or null.
	 */
	private static AlertDialog updatePrompt() {
		AlertDialog prompt = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				prompt = (AlertDialog) d;
			}
		}
		return prompt;
	}

	@Test
	public void launcherShowsTabsAfterTheInitAnswer() throws Exception {
		MainActivity main = launch();
		for (int tab : new int[] { R.id.catsLL, R.id.barcodeLL, R.id.searchLL, R.id.myTaobaoLL }) {
			assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
		}
		assertNull("no update prompt for the current version", updatePrompt());
	}

	@Test
	public void barcodeTabHiddenWhereTheChannelHasNoScanner() throws Exception {
		// An empty channel list means no scanner, so the barcode tab is GONE.
		server.data.put("scanner_channels", new org.json.JSONArray());
		MainActivity main = launch();
		assertEquals(View.GONE, main.findViewById(R.id.barcodeLL).getVisibility());
	}

	@Test
	public void acceptedUpdateDownloadsThePackageForTheInstaller() throws Exception {
		// A newest version above the installed one gives an optional prompt that keeps its
		// negative button.
		server.data.getJSONObject("version").put("newest", "5.1");
		MainActivity main = launch();
		AlertDialog prompt = updatePrompt();
		assertTrue(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] installer = new Intent[1];
		// The package downloads on the HTTP worker before the installer starts. The lambda keeps
		// the intent because nextStarted removes it.
		waitFor(() -> (installer[0] = nextStarted()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// Fetches the same package from the server to compare it byte for byte with the saved
		// file.
		byte[] served = new URL("http://localhost:18080/update/taobaoshow_5.1.apk").openStream().readAllBytes();
		assertArrayEquals(served, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
		// An optional update leaves the main screen open.
		assertFalse(main.isFinishing());
	}

	@Test
	public void forcedUpdateClosesTheAppWhenAccepted() throws Exception {
		// An oldest version above the installed one forces the update: there is no negative
		// button, and accepting closes the main screen.
		server.data.getJSONObject("version").put("newest", "5.2").put("oldest", "5.1");
		Activity main = launch();
		AlertDialog prompt = updatePrompt();
		assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
	}
}
