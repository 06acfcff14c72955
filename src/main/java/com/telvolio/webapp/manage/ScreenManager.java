/*
 * Keeps one process-wide list of activities that callers push and pop, so that AppExit can finish
 * all of them at once.
 */
package com.telvolio.webapp.manage;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ScreenManager {
	private static final ScreenManager screenManager = new ScreenManager();
	private final List<Activity> activities = new ArrayList<>();

	public static ScreenManager getScreenManager() {
		return screenManager;
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public void popActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes every registered activity. */
	public void AppExit() {
		// Iterating over a copy means popActivity calls made during the loop cannot disturb the
		// iteration.
		for (Activity activity : new ArrayList<>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
