/*
 * Runs the main activity under Robolectric with external storage mounted and waits about three
 * seconds of real time for a dialog. It then prints the dialog's visible text line by line, with
 * button labels in brackets.
 */
package com.telvolio.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvolio.webapp.activity.MainActivityFixup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part of a start: launches the app and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	@Test
	public void run() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(MainActivityFixup.class).setup();
		// Up to 300 rounds, each advancing the main looper by 10 ms and sleeping 10 ms of real
		// time, so that work on other threads can finish and post back.
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null) {
			System.out.println("No dialog shows.");
		} else {
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		// A hidden view's whole subtree is skipped, so a GONE cancel button prints nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			// Only non-empty text views reach this line; a Button is also a TextView, so it is
			// matched here and printed in brackets.
			String text = ((TextView) view).getText().toString();
			System.out.println(view instanceof Button ? "[" + text + "]" : text);
		}
	}
}
