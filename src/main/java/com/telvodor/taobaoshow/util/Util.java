/*
 * Static helpers for screen size in pixels, a device identifier, the OS release string, building
 * and parsing URL parameters, and reading a stream fully into bytes.
 */
package com.telvodor.taobaoshow.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Util {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 设备串号；系统不给时用ANDROID_ID
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceIMEI(Context context) {
		// getDeviceId may return null, or throw SecurityException without the phone permission;
		// both cases fall back to ANDROID_ID.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (imei != null) {
				return imei;
			}
		} catch (SecurityException e) {
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getSysVer() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 把参数拼成 k=v&k2=v2，值经过URL编码
	 */
	public static String getRequestParams(JSONObject params) {
		// For example, {"q":"a b","n":1} gives q=a+b&n=1 in the object's key order, since
		// URLEncoder turns spaces into '+'. An empty object gives "".
		StringBuilder sb = new StringBuilder();
		try {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A JSON null value becomes the text "null".
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(params.opt(key).toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is never reached.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static byte[] readDataFromIS(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks until read returns -1; the stream is left open for the caller
		// to close.
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}

	/**
	 * 地址中 ? 或 # 之后的参数，已URL解码
	 */
	public static HashMap<String, String> getUrlParams(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		int start = url.indexOf('?');
		int hash = url.indexOf('#');
		// Parameters start at whichever of '?' or '#' comes first; if neither is present the map
		// is empty.
		if (start == -1 || (hash != -1 && hash < start)) {
			start = hash;
		}
		if (start == -1) {
			return map;
		}
		try {
			// Splitting on ?, # and & collects both query and fragment pairs; for example,
			// "/a?x=1&y=%20#z=2" gives x="1", y=" " and z="2".
			for (String pair : url.substring(start + 1).split("[?#&]")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs with no '=' or an empty key. A later duplicate key overwrites
				// an earlier one, and the value keeps any further '='.
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return map;
	}
}
