/*
 * Small lookups about the running app: the kind of active network, the package name and the
 * installed version code.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
	/** 0: no connected network, 1: wifi, 2: any other network. */
	public static int isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Also gives 0 when a network exists but is not yet connected.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	public static long longVersionCode(Context context) {
		try {
			// The int versionCode field is widened to long.
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Gives 0 if the package manager does not know this package.
			return 0;
		}
	}
}
