/*
 * Walks from the main screen into the scanner tab and checks each way a code gets in. It feeds the
 * camera's preview callback a blank frame, then a drawn EAN-13 image, then uses the manual-input
 * dialog, checking the intent each path starts. Finally it opens the product list from the scanned
 * intent and checks that the list loads that code's rows.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The barcode tab scans or takes a typed code and opens that item's product list. */
public class BarcodeActivityTest extends AppTestBase {

	/** Types a code into the manual-input dialog and confirms; returns what it started. */
	private static Intent type(Activity scan, String code) {
		// The click opens the dialog, which is then taken as the latest one shown.
		scan.findViewById(R.id.manualInputTextView).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.barcodeEditText)).setText(code);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs posted main-looper work so any start caused by the confirm is recorded. nextStarted
		// returns null if nothing started.
		shadowOf(Looper.getMainLooper()).idle();
		return nextStarted();
	}

	@Test
	public void scannedOrTypedCodeOpensThatItemsList() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		View tab = main.findViewById(R.id.barcodeLL);
		// The tab becomes visible only after the start answer arrives.
		waitFor(() -> tab.getVisibility() == View.VISIBLE);
		tab.performClick();
		Activity scan = followNext();
		FakeSurfaceHolder h = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback makes the activity open its camera,
		// as a real surface would.
		for (SurfaceHolder.Callback c : h.getCallbacks())
			c.surfaceCreated(h);
		// Reads the activity's private field named camera.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size s = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame: width*height luminance bytes, then half as many chroma bytes. For
		// example, 480x320 gives 153600 + 76800 = 230400 bytes.
		byte[] frame = new byte[s.width * s.height * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		// An all-zero frame holds no code, so nothing starts.
		assertNull("a frame without a code opens nothing", nextStarted());
		// Scales the barcode to the full preview size, so each matrix cell maps to one luminance
		// byte.
		BitMatrix m = new EAN13Writer().encode("6901234500035", BarcodeFormat.EAN_13, s.width, s.height);
		for (int i = 0; i < s.width * s.height; i++)
			frame[i] = m.get(i % s.width, i / s.width) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);
		Intent scanned = nextStarted();
		assertEquals("CaptureActivity", scanned.getStringExtra("preActivity"));
		assertEquals("6901234500035", scanned.getStringExtra("barcode"));

		// A code of one space starts nothing and shows the empty-input toast.
		assertNull(type(scan, " "));
		assertEquals(scan.getString(R.string.input_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		Intent typed = type(scan, "6901234500097");
		assertEquals(ProductListActivity.class.getName(), typed.getComponent().getClassName());
		assertEquals("CaptureActivity", typed.getStringExtra("preActivity"));
		assertEquals("6901234500097", typed.getStringExtra("barcode"));

		// Starting the list from the scanned intent checks that it searches by the scanned
		// barcode.
		Activity list = start(ProductListActivity.class, scanned);
		ListView lv = list.findViewById(R.id.productsListView);
		// Waits for the worker's answer to fill the adapter with two rows.
		waitFor(() -> lv.getAdapter().getCount() == 2);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("碎花连衣裙 夏季新款", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("条码:6901234500035", ((TextView) list.findViewById(R.id.title_text)).getText().toString());
	}
}
