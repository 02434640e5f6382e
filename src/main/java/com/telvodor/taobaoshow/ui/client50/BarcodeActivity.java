/*
 * Scans a product barcode from the camera preview, or takes one typed into a dialog, and opens
 * ProductListActivity with it. The camera is opened from surfaceCreated, or from onResume when the
 * surface already exists, and it is released in onPause. Each preview frame goes to ZXing. The
 * first barcode decoded stops the camera, is shown in txtResult and opens the list.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 条码扫描：用摄像头扫描商品条码，或手工输入条码，然后显示该条码的商品列表
 */
@SuppressWarnings("deprecation")
public class BarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView previewView;
	private TextView txtResult;
	private Camera camera;
	/**
	 * Set in startCamera and read on every frame to size the luminance source.
	 */
	private Camera.Size previewSize;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume knows whether it can start the
	 * preview now or must wait for surfaceCreated.
	 */
	private boolean hasSurface = false;
	/**
	 * One reader is reused for all frames and is reset after each decode attempt.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.barcode);

		previewView = (SurfaceView) findViewById(R.id.preview_view);
		txtResult = (TextView) findViewById(R.id.txtResult);
		// The push-buffer type is required for camera preview on older Android versions and is
		// ignored on newer ones.
		previewView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewView.getHolder().addCallback(this);

		findViewById(R.id.manualInputTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInputDialog();
			}
		});
		findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			startCamera(previewView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the camera whenever the activity leaves the foreground; it opens again on
		// resume or when the surface is created.
		stopCamera();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startCamera(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void startCamera(SurfaceHolder holder) {
		// Both onResume and surfaceCreated can call this, and the check keeps the camera from
		// being opened twice.
		if (camera != null) {
			return;
		}
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// If the preview cannot attach to the surface, the camera is released and no preview
			// starts.
			stopCamera();
			return;
		}
		// Read after opening, so the frame size matches the buffers that onPreviewFrame receives.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	private void stopCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no more frames reach onPreviewFrame.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 在每一帧预览图像中查找条码，找到后显示该条码的商品
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Uses the frame's first width*height bytes as luminance (the Y plane of the default NV21
		// preview format), covering the full frame with no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		try {
			// decode throws NotFoundException when the frame holds no barcode, which skips the
			// steps below.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Stopping first means only the first decoded barcode opens the list.
			stopCamera();
			txtResult.setText(result.getText());
			showProducts(result.getText());
		} catch (NotFoundException e) {
			// 这一帧中没有条码，继续下一帧
		} finally {
			// Runs whether or not a barcode was found, so no state carries over into the next
			// frame.
			reader.reset();
		}
	}

	private void showInputDialog() {
		View view = getLayoutInflater().inflate(R.layout.barcode_input_dialog, null);
		final EditText barcodeEditText = (EditText) view.findViewById(R.id.barcodeEditText);
		new AlertDialog.Builder(this)
				.setTitle(R.string.manual_input)
				.setView(view)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Input is trimmed, so whitespace alone counts as empty and only shows a
						// toast; the dialog closes in either case.
						String barcode = barcodeEditText.getText().toString().trim();
						if (barcode.equals("")) {
							Toast.makeText(BarcodeActivity.this, R.string.input_cannot_be_empty, Toast.LENGTH_SHORT).show();
						} else {
							showProducts(barcode);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void showProducts(String barcode) {
		Intent intent = new Intent(this, ProductListActivity.class);
		// The list gets the barcode under "barcode" and "CaptureActivity" under "preActivity".
		intent.putExtra("preActivity", "CaptureActivity");
		intent.putExtra("barcode", barcode);
		startActivity(intent);
	}
}
