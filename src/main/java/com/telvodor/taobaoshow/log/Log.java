/*
 * Writes debug messages to android.util.Log under a tag that is fixed when the Log is constructed.
 */
package com.telvodor.taobaoshow.log;

/**
 * 日志，写到android.util.Log，标签为类名
 */
public class Log {

	private String tag;

	Log(String tag) {
		this.tag = tag;
	}

	public void debug(String msg) {
		android.util.Log.d(tag, msg);
	}
}
