/*
 * Drives UpDateControl through a local MockWebServer, queuing the update answer and then the APK
 * response in the order the app will request them. Each test either launches the main activity or
 * calls checkUpDate or checkUpDate1 directly. It then pumps the Robolectric main looper until a
 * dialog, notification or file state appears. Signatures are faked through the shadow package
 * manager, so a downloaded archive either matches the installed app or does not.
 */
package com.telvolio.webapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvolio.kbszqqg.R;
import com.telvolio.webapp.activity.MainActivityFixup;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UpDateControlTest {
	/**
	 * Package of the app under test; setUp sets its installed signature to 0a0b.
	 */
	private static final String PKG = "com.telvolio.kbszqqg";
	private final MockWebServer server = new MockWebServer();
	/**
	 * The download target the tests expect UpDateControl to write on external storage.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
	private ActivityController<MainActivityFixup> controller;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// This fixed port must be where the app sends its update query, since the first test
		// checks that request's path.
		server.start(8090);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain activity supplies a context and package manager until launch replaces it with
		// the real screen.
		activity = Robolectric.setupActivity(Activity.class);
		// An archive carrying this same signature counts as this app's update; a different one is
		// rejected.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).signatures = signatures("0a0b");
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void startSendsVersionAndForcedUpdateCannotBeCancelled() throws Exception {
		// Server version 2 against installed version 1 with force "1": the query carries
		// version=1, and the prompt can't be cancelled and hides its cancel button.
		launch(answer("1", 2, "1"));
		assertEquals("/api/update?package=" + PKG + "&version=1", server.takeRequest().getPath());
		Dialog dialog = awaitDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("msg", text(dialog, R.id.custom_msg));
		assertEquals(View.GONE, dialog.findViewById(R.id.custom_cancel).getVisibility());
	}

	@Test
	public void errorCodeShowsNoticeWhoseButtonExits() {
		// Code "0" sends msg, title, site and sign into the one-button notice instead of the
		// update prompt.
		launch(answer("0", 0, ""));
		Dialog dialog = awaitDialog();
		assertEquals("T|msg|S|G", text(dialog, R.id.single_title) + "|" + text(dialog, R.id.single_msg)
				+ "|" + text(dialog, R.id.single_site) + "|" + text(dialog, R.id.single_sign));
		// The notice's button is expected to finish the activity.
		dialog.findViewById(R.id.single_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void promptedUpdateDownloadsAndInstallsOnlyThisAppsSignature() throws Exception {
		// A cache file stamped 1000 ms after the epoch is expected to be gone once the prompted
		// update has run.
		File cached = new File(activity.getCacheDir(), "old");
		assertTrue(cached.createNewFile() && cached.setLastModified(1000));
		// With signature 0a0b the next started activity is an install view of the apk, in a new
		// task.
		Intent install = promptAndDownload("0a0b");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
		assertFalse(cached.exists());

		// With signature 0c0d no install starts, and the downloaded apk is deleted.
		assertNull(promptAndDownload("0c0d"));
		assertFalse(apk.exists());

		launch(answer("1", 2, "0"));
		// "apk bytes" is 9 bytes sent in 4-byte chunks and throttled to 9 bytes per second, so
		// progress can be read while the download is still running.
		server.enqueue(new MockResponse().setChunkedBody("apk bytes", 4).throttleBody(9, 1, TimeUnit.SECONDS));
		awaitDialog().findViewById(R.id.custom_ok).performClick();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 shows the downloading title while its progress still reads 0.
		await(() -> "正在下载...".equals(shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE)));
		assertEquals(0, shadowOf(nm).getNotification(0).extras.getInt(Notification.EXTRA_PROGRESS));
	}

	@Test
	public void backgroundDownloadOnWifiIsInstalledAtNextCheck() {
		// On wifi, a force "2" answer is expected to download straight away with no prompt.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		archive("0a0b");
		launch(answer("1", 2, "2"));
		server.enqueue(new MockResponse().setBody("apk bytes"));
		await(apk::exists);
		// The downloaded version is recorded under updateVersionCode, and no update_unfinish.apk
		// is left behind.
		assertEquals("2", SPUtils.get(activity, "updateVersionCode", ""));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "update_unfinish.apk").exists());

		// Same version 2 again: ok installs the stored apk without downloading, so the count stays
		// at three requests (first answer, apk, second answer).
		server.enqueue(answer("1", 2, "2"));
		new UpDateControl(activity).checkUpDate1();
		awaitDialog().findViewById(R.id.custom_ok).performClick();
		assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals(3, server.getRequestCount());

		// Version 3 makes the stored version-2 apk stale, so it is expected to be deleted; the 404
		// answers the new download attempt.
		server.enqueue(answer("1", 3, "2"));
		server.enqueue(new MockResponse().setResponseCode(404));
		new UpDateControl(activity).checkUpDate1();
		await(() -> !apk.exists());
	}

	@Test
	public void noNewerVersionShowsNothingAndDeletesLeftover() throws Exception {
		// A leftover apk is deleted, and no dialog appears, when the server offers only the
		// installed version 1.
		assertTrue(apk.createNewFile());
		launch(answer("1", 1, "1"));
		await(() -> !apk.exists());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void leavingTheScreenDismissesTheDialog() {
		launch(answer("1", 2, "0"));
		Dialog dialog = awaitDialog();
		// Destroying the activity must close the update prompt that is showing.
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Prompts for version 2 with force "0" via checkUpDate, checks the cancellable prompt's texts,
	 * taps update and waits for the progress notification to go away; returns the next started
	 * activity, or null.
	 */
	private Intent promptAndDownload(String signature) {
		archive(signature);
		// Clears the latest dialog so that awaitDialog waits for this run's prompt, not the
		// previous one.
		ShadowDialog.reset();
		server.enqueue(answer("1", 2, "0"));
		new UpDateControl(activity).checkUpDate();
		Dialog dialog = awaitDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals("title|发现最新版本\n|稍后再说|马上更新", text(dialog, R.id.custom_title) + "|"
				+ text(dialog, R.id.custom_msg) + "|" + text(dialog, R.id.custom_cancel) + "|" + text(dialog, R.id.custom_ok));
		server.enqueue(new MockResponse().setBody("apk bytes"));
		dialog.findViewById(R.id.custom_ok).performClick();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification exists right after the tap and disappears once the download has been
		// handled.
		assertTrue(shadowOf(nm).getNotification(0) != null);
		await(() -> shadowOf(nm).getNotification(0) == null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The answer is queued before launch because onCreate already starts the check.
	 */
	private void launch(MockResponse answer) {
		server.enqueue(answer);
		controller = Robolectric.buildActivity(MainActivityFixup.class).setup();
		activity = controller.get();
	}

	/**
	 * Builds the update JSON. Its path points to /app.apk on the same server, which answers with
	 * whatever response is queued next.
	 */
	private MockResponse answer(String code, int version, String force) {
		return new MockResponse().setBody("{\"code\":\"" + code + "\",\"msg\":\"msg\",\"datas\":{\"title\":\"T\",\"site\":\"S\","
				+ "\"sign\":\"G\",\"v_no\":" + version + ",\"force\":\"" + force + "\",\"path\":\"" + server.url("/app.apk") + "\"}}");
	}

	/**
	 * Makes the shadow package manager report this package and signature for the apk path, as if
	 * the downloaded file had been parsed.
	 */
	private void archive(String signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.signatures = signatures(signature);
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
	}

	private static Signature[] signatures(String signature) {
		return new Signature[] {new Signature(signature)};
	}

	/**
	 * Waits for any dialog and checks that it is showing before returning it.
	 */
	private static Dialog awaitDialog() {
		await(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Advances the main looper 10 ms at a time until the condition holds, failing after 5 s of
	 * real time; background threads keep running meanwhile.
	 */
	private static void await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
