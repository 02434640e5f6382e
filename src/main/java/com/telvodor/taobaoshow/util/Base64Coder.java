/*
 * Encodes a string's UTF-8 bytes as Base64 on one line with no breaks; for example, "ab" gives
 * "YWI=".
 */
package com.telvodor.taobaoshow.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {

	/**
	 * 字符串UTF-8字节的Base64编码
	 */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
