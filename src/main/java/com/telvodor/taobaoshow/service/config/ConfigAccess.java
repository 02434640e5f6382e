/*
 * Loads two raw resources in Java properties format, read as UTF-8, into one Properties object and
 * returns values by key. common loads first, so a key that also appears in http_config takes that
 * file's value. A key found in neither file gives null.
 */
package com.telvodor.taobaoshow.service.config;

import android.content.Context;

import com.telvodor.taobaoshow.ui.client50.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 应用的设置，从res/raw下的common和http_config读取
 */
public class ConfigAccess {

	private Properties config = new Properties();

	public ConfigAccess(Context context) {
		load(context, R.raw.common);
		load(context, R.raw.http_config);
	}

	private void load(Context context, int rawId) {
		try {
			InputStream is = context.getResources().openRawResource(rawId);
			try {
				config.load(new InputStreamReader(is, "UTF-8"));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// Any read error fails construction, and with it the creation of ServicePool.
			throw new IllegalStateException("cannot read settings " + rawId, e);
		}
	}

	public String getConfig(String key) {
		return config.getProperty(key);
	}
}
