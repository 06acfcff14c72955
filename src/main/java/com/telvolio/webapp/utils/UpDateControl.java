/*
 * Checks a server for a newer build of this app and drives its download and install. The two check
 * methods send the package name and installed version code through the shared server API. From the
 * reply they either show a blocking error dialog that exits the app, offer an update dialog, fetch
 * the package silently, or discard a stale one. upDate downloads with a progress notification and
 * installs at once, while downloadApp fetches quietly into a temporary file that is renamed to
 * update.apk only on success. installAPK refuses any package whose name and signatures differ from
 * the installed app's.
 */
package com.telvolio.webapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telvolio.kbszqqg.R;
import com.telvolio.webapp.MainApplication;
import com.telvolio.webapp.activity.MainActivityFixup;
import com.telvolio.webapp.api.ServerAPI;
import com.telvolio.webapp.browser.Browser;
import com.telvolio.webapp.dialog.CustomDialog;
import com.telvolio.webapp.dialog.SingleButtonDialog;
import com.telvolio.webapp.manage.ScreenManager;
import com.telvolio.webapp.modes.UpdateMode;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance works on one Context; the dialog fields hold the last dialog shown so that its
 * click handler and destory can reach it.
 */
public class UpDateControl {
	/**
	 * One id is shared by setUpNotification and the upDate callbacks, so each progress update
	 * replaces the same notification and cancel removes it.
	 */
	private static final int NOTIFY_ID = 0;

	private Context context;

	private CustomDialog customDialog = null;
	private SingleButtonDialog singleButtonDialog = null;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private Notification mNotification;
	private String pathUrl = "";
	/**
	 * Temporary target of downloadApp; a partly downloaded file stays under this name, so that
	 * path never leaves a half-written update.apk.
	 */
	private String oldPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/update_unfinish.apk";
	/**
	 * Final name for a finished background download; it matches the update.apk path that
	 * checkUpDate1 and upDate build, which is how a quiet download is later found and offered for
	 * install.
	 */
	private String newPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/update.apk";

	public UpDateControl(Context context) {
		this.context = context;
	}

	public void checkUpDate() {
		// isNetworkAvailable returns an int; with 0 no request is sent and no callback runs.
		if (Utils.isNetworkAvailable(context) != 0) {
			ServerAPI serverAPI = MainApplication.getServerAPI();
			Call<UpdateMode> updateModeCall = serverAPI.getUpdateInfo(context
					.getResources().getString(R.string.api_updata), Utils
					.getAppPackageName(context), String.valueOf(Utils
					.longVersionCode(context)));
			updateModeCall.enqueue(new Callback<UpdateMode>() {
				@Override
				public void onResponse(Call<UpdateMode> call,
						final Response<UpdateMode> response) {
					// A null body, such as on an HTTP error status, is ignored silently, like a
					// transport failure.
					if (response.body() != null) {
						final UpdateMode updateMode = response.body();
						// An error code from the server blocks the app: the dialog's only button
						// hides it and exits through ScreenManager.
						if (TextUtils.equals(updateMode.getCode(),
								UpdateMode.ERROR_CODE)) {// 获取升级信息不成功
							singleButtonDialog = new SingleButtonDialog(
									context,
									updateMode.getMsg(),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											singleButtonDialog.hide();
											ScreenManager.getScreenManager()
													.AppExit();
										}
									});
							singleButtonDialog.show(updateMode.getDatas()
									.getTitle(), updateMode.getMsg(),
									updateMode.getDatas().getSite(),
									updateMode.getDatas().getSign(), " 确定");

						} else if (Utils.longVersionCode(context) < updateMode
								.getDatas().getV_no()) {
							// Reached only when the installed version code is lower than the
							// server's v_no, e.g. installed 5 and offered 6; an equal or higher
							// version does nothing here. Confirming hides the dialog and calls
							// upDate, which downloads with a notification and then installs.
							customDialog = new CustomDialog(context, "title",
									null, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											customDialog.hide();
											upDate(updateMode.getDatas()
													.getPath());
										}
									});
							// Only a force value of exactly "1" makes the prompt non-cancelable
							// and uses show2; any other value, including empty, gives the
							// two-button dialog that allows postponing.
							if (!TextUtils
									.isEmpty(updateMode.getDatas().getForce())
									&& "1".equals(updateMode.getDatas()
											.getForce())) {
								customDialog.setCanceledOnTouchOutside(false);
								customDialog.setCancelable(false);
								customDialog.show2("发现最新版本\n");
							} else {
								customDialog.show("发现最新版本\n", "稍后再说", "马上更新");
							}

						}
					}
				}

				@Override
				public void onFailure(Call<UpdateMode> call, Throwable t) {
					// Network or parsing failures are only logged; the user sees nothing.
					Log.d("update", t.toString());
				}
			});
		}
	}

	/**
	 * Variant of checkUpDate that treats an empty force or force "2" as a quiet path and reuses an
	 * already downloaded package recorded under the preference key updateVersionCode.
	 */
	public void checkUpDate1() {
		if (Utils.isNetworkAvailable(context) != 0) {
			ServerAPI serverAPI = MainApplication.getServerAPI();
			Call<UpdateMode> updateModeCall = serverAPI.getUpdateInfo(context
					.getResources().getString(R.string.api_updata), Utils
					.getAppPackageName(context), String.valueOf(Utils
					.longVersionCode(context)));
			updateModeCall.enqueue(new Callback<UpdateMode>() {
				@Override
				public void onResponse(Call<UpdateMode> call,
						final Response<UpdateMode> response) {
					if (response.body() != null) {
						final UpdateMode updateMode = response.body();
						if (TextUtils.equals(updateMode.getCode(),
								UpdateMode.ERROR_CODE)) {// 获取升级信息不成功
							singleButtonDialog = new SingleButtonDialog(
									context,
									updateMode.getMsg(),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											singleButtonDialog.hide();
											ScreenManager.getScreenManager()
													.AppExit();
										}
									});
							singleButtonDialog.show(updateMode.getDatas()
									.getTitle(), updateMode.getMsg(),
									updateMode.getDatas().getSite(),
									updateMode.getDatas().getSign(), " 确定");

						} else if (Utils.longVersionCode(context) < updateMode
								.getDatas().getV_no()) {// 需要升级
							// Any non-empty force other than "2" prompts the user; force "1" locks
							// the dialog and shows the server message, while other values allow
							// postponing.
							if (!TextUtils.isEmpty(updateMode.getDatas()
									.getForce())
									&& !"2".equals(updateMode.getDatas()
											.getForce())) {// 弹窗提示升级
								customDialog = new CustomDialog(context,
										"title", null, new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												customDialog.hide();
												upDate(updateMode.getDatas()
														.getPath());
											}
										});
								if ("1".equals(updateMode.getDatas().getForce())) {
									customDialog
											.setCanceledOnTouchOutside(false);
									customDialog.setCancelable(false);
									customDialog.show2(updateMode.getMsg());
								} else {
									customDialog.show("发现最新版本\n", "稍后再说",
											"马上更新");
								}

							} else {
								// An empty force or force "2" lands here. Only a network state of
								// 1 takes the download-without-asking path; every other nonzero
								// state asks the user first.
								if (Utils.isNetworkAvailable(context) == 1) {
									File downLoadFile = new File(
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath()
													+ "/update.apk");
									// A cached update.apk counts as current only when the saved
									// version string equals v_no; for v_no 6 the stored value must
									// be "6". Otherwise the file may belong to an older offer.
									if (downLoadFile.exists()
											&& ("" + updateMode.getDatas()
													.getV_no())
													.equals(SPUtils.get(
															context,
															"updateVersionCode",
															""))) {
										// Confirming installs the cached file directly without
										// downloading again; installAPK still checks its signature
										// first.
										customDialog = new CustomDialog(
												context, "title", null,
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														customDialog.hide();
														installAPK(downLoadFile);
													}
												});
										if (!TextUtils.isEmpty(updateMode
												.getDatas().getForce())
												&& "1".equals(updateMode
														.getDatas().getForce())) {
											customDialog
													.setCanceledOnTouchOutside(false);
											customDialog.setCancelable(false);
											customDialog.show2(updateMode
													.getMsg());
										} else {

											customDialog.show("发现最新版本\n",
													"稍后再说", "马上更新");
										}
									} else {
										// This fetches in the background without a prompt; the
										// version code is saved right after the download is
										// started, not when it completes, so the file left from the
										// older offer is deleted first.
										downLoadFile.delete();
										downloadApp(updateMode.getDatas()
												.getPath());
										SPUtils.put(
												context,
												"updateVersionCode",
												"" + updateMode.getDatas()
														.getV_no());
									}

								} else {
									// On other networks nothing is downloaded until the user
									// confirms, so the cached-package test is made at click time.
									customDialog = new CustomDialog(context,
											"title", null,
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													customDialog.hide();
													File downLoadFile = new File(
															Environment
																	.getExternalStorageDirectory()
																	.getAbsolutePath()
																	+ "/update.apk");
													// Same reuse test as the quiet path, evaluated at
													// click time, so it sees the file as it is when the
													// user confirms.
													if (downLoadFile.exists()
															&& ("" + updateMode
																	.getDatas()
																	.getV_no())
																	.equals(SPUtils
																			.get(context,
																					"updateVersionCode",
																					""))) {
														installAPK(downLoadFile);
													} else {
														upDate(updateMode
																.getDatas()
																.getPath());
														// Recording v_no here lets a later check reuse the
														// file that upDate writes to update.apk.
														SPUtils.put(
																context,
																"updateVersionCode",
																""
																		+ updateMode
																				.getDatas()
																				.getV_no());
													}

												}
											});

									if (!TextUtils.isEmpty(updateMode
											.getDatas().getForce())
											&& "1".equals(updateMode.getDatas()
													.getForce())) {
										customDialog
												.setCanceledOnTouchOutside(false);
										customDialog.setCancelable(false);
										customDialog.show2(updateMode.getMsg());
									} else {

										customDialog.show("发现最新版本\n", "稍后再说",
												"马上更新");
									}
								}
							}

						} else {// 不需升级删除文件
							// When no upgrade is needed, with the installed version equal to or
							// above v_no, any leftover package is removed so it cannot be offered
							// later.
							File downLoadFile = new File(
									Environment.getExternalStorageDirectory()
											.getAbsolutePath() + "/update.apk");
							if (downLoadFile.exists()) {
								downLoadFile.delete();
							}
						}
					}
				}

				@Override
				public void onFailure(Call<UpdateMode> call, Throwable t) {
					// Failures are only logged, as in checkUpDate.
					Log.d("update", t.toString());
				}
			});
		}
	}

	/**
	 * Silent background fetch with no notification and no install. It writes to oldPath and
	 * renames the file to newPath only after success, so a failed fetch leaves update.apk absent.
	 */
	public void downloadApp(String updatePath) {

		// Without mounted external storage nothing is done, and no callback or message follows.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			File downLoadFile = new File(oldPath);
			// A previous partial file is removed first so the download starts fresh.
			if (downLoadFile.exists()) {
				downLoadFile.delete();
			}

			HttpUtils http = new HttpUtils();
			// Timeout of 10,000 ms, i.e. 10 seconds.
			http.configTimeout(1000 * 10);
			http.download(updatePath, oldPath, new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					File oldFile = new File(oldPath);
					// If renameTo returns false, update.apk stays absent, so the next check's
					// reuse test fails and the package is fetched again.
					oldFile.renameTo(new File(newPath));
				}

				@Override
				public void onFailure(HttpException error, String msg) {

				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
					super.onLoading(total, current, isUploading);
				}

				@Override
				public void onStart() {
					super.onStart();
				}
			});
		}
	}

	/**
	 * Foreground download started after the user confirms: it shows a progress notification,
	 * writes straight to update.apk and launches the installer on success.
	 */
	public void upDate(String updatePath) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			String downloadPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/update.apk";
			File downLoadFile = new File(downloadPath);
			// Any old package is deleted first so a stale file is never handed to the installer.
			if (downLoadFile.exists()) {
				downLoadFile.delete();
			}

			// Must run before the download so that mNotificationManager and mBuilder exist when
			// the callbacks use them.
			this.setUpNotification();

			// 发送更新apk请求
			HttpUtils http = new HttpUtils();
			http.configTimeout(1000 * 10);
			http.download(updatePath, downloadPath, new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// The notification is removed before installing; responseInfo.result is the
					// downloaded file passed to installAPK.
					mNotificationManager.cancel(NOTIFY_ID);
					installAPK(responseInfo.result);
				}

				@Override
				public void onFailure(HttpException error, String msg) {

					// On failure only the notification is removed; the user is not told why.
					mNotificationManager.cancel(NOTIFY_ID);

				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {

					// The percentage fits the 0..100 progress range set in setUpNotification; for
					// example, 512 of 2048 bytes gives 25. An unknown length (total <= 0) gives 0.
					int progress = total > 0 ? (int) (current * 100 / total) : 0;
					mBuilder.setProgress(100, progress, false);
					mBuilder.setTicker("正在下载...");
					mBuilder.setContentTitle("正在下载...");
					mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

					super.onLoading(total, current, isUploading);
				}

				@Override
				public void onStart() {

					// The ticker changes from the initial text to a start message, and reusing
					// NOTIFY_ID replaces the earlier notification.
					mBuilder.setTicker("开始下载...");

					mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

					super.onStart();
				}
			});
		}
	}

	/**
	 * A null file just returns; a file that fails isSignedAsThisApp is deleted so the
	 * cached-package checks cannot offer it again.
	 */
	private void installAPK(File apk) {
		if (apk == null || !isSignedAsThisApp(apk)) {
			if (apk != null && apk.exists()) {
				apk.delete();
			}
			return;
		}
		// 安装新版本前清空缓存
		Browser.clearCacheFolder(context, context.getCacheDir(),
				System.currentTimeMillis());
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that may not
		// be an Activity; the installer opens a file URI with the package archive MIME type.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	/**
	 * Accepts the archive only if the package manager can parse it, it carries at least one
	 * signature, its package name equals this app's, and its signature array equals the installed
	 * app's element by element in the same order. Any missing information yields false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// A NameNotFoundException while looking up this app's own package also yields false.
			return false;
		}
	}

	/**
	 * Creates the notification manager and builder that upDate's callbacks reuse, and posts an
	 * initial notification with a progress bar at 0 of 100.
	 */
	private void setUpNotification() {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// True代表奔跑的进度条 false代表前进的进度条

		mBuilder = new NotificationCompat.Builder(context);// 新建Builder
		Intent nIntent = new Intent(context, MainActivityFixup.class);
		// Tapping opens MainActivityFixup; with request code 200 and FLAG_ONE_SHOT the pending
		// intent can be used only once.
		PendingIntent pIntent = PendingIntent.getActivity(context, 200, nIntent,
				PendingIntent.FLAG_ONE_SHOT);
		mBuilder.setContentIntent(pIntent).setTicker("准备下载...")
				// 点击后跳转Activity
				// 第一次提示
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
				.setAutoCancel(true)// 点击后自动取消
				.setOngoing(false).setSmallIcon(R.mipmap.ic_launcher)
				.setProgress(100, 0, false);// 同步更新进度条

		mNotificationManager.notify(NOTIFY_ID, mBuilder.build());// 通知！！！！
	}

	/**
	 * Dismisses and drops any held dialog; a later check creates new ones.
	 */
	public void destory() {
		if (customDialog != null) {
			customDialog.dismiss();
			customDialog = null;
		}
		if (singleButtonDialog != null) {
			singleButtonDialog.dismiss();
			singleButtonDialog = null;
		}
	}

}
