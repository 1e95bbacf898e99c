/*
 * Small helpers: empty checks for strings and arrays, the active connection's type name, and MD5
 * hex digests of UTF-8 text built on toHex.
 */
package com.alterio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	/**
	 * The name of the active connection, such as WIFI or MOBILE, or "" without one.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that exists but is not connected gives the empty result too.
		return info != null && info.isConnected() ? info.getTypeName() : "";
	}

	/**
	 * The MD5 of the text's UTF-8 bytes as lower-case hex.
	 */
	public static String md5(String content) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] digest) {
		// A width of two digits per byte pads back the leading zeros that BigInteger drops: a
		// 16-byte digest whose first byte is 0x0a prints as 32 characters starting with "0a".
		return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
	}
}
