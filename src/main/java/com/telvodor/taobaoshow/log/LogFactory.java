/*
 * Creates a Log tagged with the class's simple name; for example, BarcodeActivity.class gives the
 * tag "BarcodeActivity".
 */
package com.telvodor.taobaoshow.log;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return new Log(clazz.getSimpleName());
	}
}
