/*
 * Stores and reads string values in the app-private share_data preferences file.
 */
package com.telvolio.webapp.utils;

import android.content.Context;

public class SPUtils {
	private static final String FILE_NAME = "share_data";

	public static void put(Context context, String key, String value) {
		// apply writes to disk asynchronously, but a get made right afterwards already sees the
		// new value.
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, value).apply();
	}

	public static String get(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
				.getString(key, defaultValue);
	}
}
