/*
 * Shows network images in ImageViews and ImageSwitchers, putting the default image in at once and
 * the downloaded bitmap in later. show records which URL each view now wants and uses the shared
 * cache on a hit. On a miss it asks the HTTP service for the file, once per URL per helper.
 * onFileDownloaded maps the request ID back to its URL, decodes the bitmap off the UI thread and
 * posts the cache insert and view updates to the main looper. setResource and startDownload must
 * be called before show and before any download completes.
 */
package com.telvodor.taobaoshow.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.http.HttpRequesterIntf;
import com.telvodor.taobaoshow.ui.client50.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 在ImageView或ImageSwitcher中显示网络图片：先显示默认图片，下载完成后在UI线程中换上
 */
public class ShowNetworkImageHelper implements HttpRequesterIntf {

	// 已下载的图片，各界面共用
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(100);
	// 每个View现在要显示的地址（列表的行会被重用），只在UI线程中访问
	private static Map<View, String> wanted = new WeakHashMap<View, String>();

	/**
	 * Used to build drawables both in show and on the UI thread after a download.
	 */
	private Resources res;
	/**
	 * URLs with a download in flight from this helper. A URL leaves the set even when decoding
	 * fails, so a later show can retry it.
	 */
	private Set<String> loading = new HashSet<String>();
	private Handler handler;
	/**
	 * Maps request IDs to URLs; it is locked on itself because show writes it and onFileDownloaded
	 * reads it.
	 */
	private Map<Object, String> requests = new HashMap<Object, String>();

	public void setResource(Resources res) {
		this.res = res;
	}

	public void startDownload() {
		// Bound to the main looper, so the Runnable in onFileDownloaded runs on the UI thread
		// whatever thread called startDownload.
		handler = new Handler(Looper.getMainLooper());
	}

	public void updateImageView(ImageView view, String url) {
		show(view, url);
	}

	public void updateImageView(ImageSwitcher switcher, String url) {
		show(switcher, url);
	}

	@SuppressWarnings("deprecation")
	private void show(View view, String url) {
		// Recorded before the cache lookup. A reused row that now shows a new URL overwrites its
		// old entry, so a late download of the old URL no longer reaches it.
		wanted.put(view, url);
		Bitmap bm = cache.get(url);
		Drawable d = bm == null ? res.getDrawable(R.drawable.image_default) : new BitmapDrawable(res, bm);
		// For a switcher this changes to its next view; the download path instead replaces the
		// drawable of the current view in place.
		if (view instanceof ImageSwitcher) {
			((ImageSwitcher) view).setImageDrawable(d);
		} else {
			setImage(view, d);
		}
		// add returns false while the URL is already loading, so only the first miss sends a
		// request.
		if (bm == null && loading.add(url)) {
			Object id = ServicePool.getinstance().getHttpService().addRequest(this, new String[] { url },
					"REQUEST_TYPE_FILE", "SERVER_TYPE_NORMAL");
			synchronized (requests) {
				requests.put(id, url);
			}
		}
	}

	private static void setImage(View view, Drawable d) {
		// The switcher's current child must be an ImageView or the cast fails.
		if (view instanceof ImageSwitcher) {
			view = ((ImageSwitcher) view).getCurrentView();
		}
		((ImageView) view).setImageDrawable(d);
	}

	@Override
	public void onFileDownloaded(Object id, InputStream data) throws IOException {
		final String url;
		synchronized (requests) {
			url = requests.remove(id);
		}
		// An ID not issued by this helper, or one already handled, maps to null and is ignored.
		if (url == null) {
			return;
		}
		// Decoded on the calling thread; decodeStream gives null for data it cannot read as an
		// image.
		final Bitmap bm = BitmapFactory.decodeStream(data);
		handler.post(new Runnable() {
			public void run() {
				loading.remove(url);
				if (bm == null) {
					return;
				}
				cache.put(url, bm);
				// Every view whose latest wanted URL equals this one gets the bitmap, so several
				// rows showing the same image all update; views that have moved on to another URL
				// are skipped.
				for (Map.Entry<View, String> e : wanted.entrySet()) {
					if (url.equals(e.getValue())) {
						setImage(e.getKey(), new BitmapDrawable(res, bm));
					}
				}
			}
		});
	}

	@Override
	public void onReponse(Object id, InputStream data) throws IOException {
	}
}
