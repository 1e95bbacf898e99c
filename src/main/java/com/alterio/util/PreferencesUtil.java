/*
 * Reads and writes single values in one private SharedPreferences file, opened through the
 * activity SDKManager holds, so that activity must be set before any call. Missing keys give null,
 * false or 0, and each save commits synchronously before it returns.
 */
package com.alterio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterio.common.inface.SDKManager;

/**
 * The app's own settings file.
 */
public class PreferencesUtil {

	private static final String NAME = "ddl_preferences";

	private static SharedPreferences preferences() {
		return SDKManager.currentActivity.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String get(String key) {
		return preferences().getString(key, null);
	}

	public static void save(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key) {
		return preferences().getBoolean(key, false);
	}

	public static void saveBoolean(String key, boolean value) {
		preferences().edit().putBoolean(key, value).commit();
	}

	public static long getLong(String key) {
		return preferences().getLong(key, 0);
	}

	public static void saveLong(String key, long value) {
		preferences().edit().putLong(key, value).commit();
	}
}
