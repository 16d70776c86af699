package com.dorretix.utils;

import java.io.IOException;

/**
 * Base64 for the protocol lines. Every encoded result is sent as one line, so no output holds a
 * line break.
 */
public class Base64 {

	public static byte[] decode(String source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, android.util.Base64.NO_WRAP);
	}

	public static String encodeBytes(byte[] source, int options) {
		return android.util.Base64.encodeToString(source, options | android.util.Base64.NO_WRAP);
	}
}
