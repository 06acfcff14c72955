package com.telvolio.webapp.browser;

import android.content.Context;

import java.io.File;

public class Browser {
	/** Deletes, depth first, what under dir was last modified before time; returns how many. */
	public static int clearCacheFolder(Context context, File dir, long time) {
		int deleted = 0;
		File[] children = dir.listFiles();
		if (children == null) {
			return 0;
		}
		for (File child : children) {
			// Read before recursing, since deleting entries updates a directory's own modification
			// time.
			boolean old = child.lastModified() < time;
			if (child.isDirectory()) {
				deleted += clearCacheFolder(context, child, time);
			}
			// A directory that is not yet empty fails to delete and is not counted.
			if (old && child.delete()) {
				deleted++;
			}
		}
		return deleted;
	}
}
