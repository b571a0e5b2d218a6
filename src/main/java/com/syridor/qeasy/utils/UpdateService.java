/*
 * Downloads an APK in the background and shows progress in a notification. onStartCommand takes
 * the app name and URL and prepares the target file through ApkStorage. If storage is usable, it
 * shows the ongoing notification and starts DownloadThread. The thread writes the file, compares
 * its signing certificates with the installed app's, and sends message 1 or 0 to the handler. On 1
 * the handler makes the notification tap-to-install and opens the installer; on 0 it shows a
 * failure notice. Both cases stop the service.
 */
package com.syridor.qeasy.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.syridor.qeasy.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateService extends Service {
	/**
	 * Set from each start intent and read by DownloadThread.
	 */
	private static String downloadUrl;
	private String appName;
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder;
	private RemoteViews notificationView;

	/**
	 * Handler() binds to the thread that creates the service, so the final result from
	 * DownloadThread is handled on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Notification notification;
			switch (msg.what) {
			case 1:
				Uri uri = Uri.fromFile(ApkStorage.apkFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				// Tapping the finished notification opens the installer for the same file again.
				PendingIntent pi = PendingIntent.getActivity(
						UpdateService.this, 0, installIntent, 0);
				notificationBuilder.setContentTitle(appName
						+ getString(R.string.download_success));
				notificationBuilder.setContentIntent(pi);
				notificationView.setProgressBar(
						R.id.notificationProgress, 100, 100, false);
				notificationBuilder.setContent(notificationView);
				notification = notificationBuilder.build();
				// Auto-cancel replaces the ongoing flag so the user can clear the notice. The same
				// id as the progress notification is used, so this replaces it.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(
						R.layout.version_update_notification_item, notification);
				installApk();
				stopSelf();
				break;
			case 0:
				notificationBuilder.setContentTitle(appName + getString(R.string.download_fail));
				notificationBuilder.setContentIntent(null);
				notification = notificationBuilder.build();
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(
						R.layout.version_update_notification_item, notification);
				stopSelf();
				break;
			}
		}
	};
	
	 private void installApk() {
		    Uri uri = Uri.fromFile(ApkStorage.apkFile);
		    Intent it = new Intent(Intent.ACTION_VIEW );
		    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );// 从 Service 启动 Activity 需要新任务
		    it.setDataAndType(uri, "application/vnd.android.package-archive" );
		    startActivity(it);
		}

	/**
	 * 下载文件
	 * 
	 * @param savePath
	 *            保存路径
	 * @return 已下载的字节数
	 */
	public long downloadFile(String httpUrl, String savePath) throws Exception {
		long downloadedBytes = 0;
		int nextStepPercent = 0;
		InputStream is = null;
		OutputStream os = null;
		URL url = new URL(httpUrl);
		// Both timeouts are 10 seconds. Content length is read before the status, and only 404 is
		// turned into an exception here.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setRequestMethod("GET");
		conn.setReadTimeout(10 * 1000);
		int totalLen = conn.getContentLength();

		if (conn.getResponseCode() == 404) {
			throw new Exception("fail!");
		}
		is = conn.getInputStream();
		// Passing false overwrites any existing file instead of appending to it.
		os = new FileOutputStream(savePath, false);
		int len = -1;
		byte[] buffer = new byte[1024];

		try {
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				downloadedBytes += len;
				// 进度每增加 4% 更新一次通知
				if (nextStepPercent == 0
						|| ((downloadedBytes * 100 / totalLen) - 4) >= nextStepPercent) {
					// The first chunk always shows 4%. With totalLen 100000, reaching 8000 bytes
					// gives 8 - 4 = 4 >= 4, so it steps to 8%, then on in 4-point steps, at most
					// one step per chunk.
					nextStepPercent += 4;
					notificationView.setTextViewText(R.id.notificationPercent,
							nextStepPercent + "%");
					notificationView.setProgressBar(R.id.notificationProgress,
							100, nextStepPercent, false);
					notificationBuilder.setContent(notificationView);
					notificationManager.notify(
							R.layout.version_update_notification_item,
							notificationBuilder.build());
				}
			}
		} finally {
			// Runs when a read or write fails too, so no stream or connection is left open.
			if (conn != null) {
				conn.disconnect();
			}
			is.close();
			os.close();
		}

		// Counts bytes written; DownloadThread reports a result only when this is above 0.
		return downloadedBytes;
	}

	public void startDownload() {
		DownloadThread dt = new DownloadThread();
		dt.start();
	}

	/**
	 * The downloaded archive must carry the same signing certificates as the installed package. An
	 * unreadable archive or missing signatures count as different.
	 */
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			// Arrays.equals compares element by element, so the count and order of certificates
			// must match too.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private class DownloadThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			long fileSize = 0;
			try {
				fileSize = downloadFile(downloadUrl,
						ApkStorage.apkFile.toString());
				if (fileSize > 0) {
					// Success needs both a non-empty file and a matching signature; a mismatch is
					// reported as failure.
					message.what = hasSameSignature(ApkStorage.apkFile) ? 1 : 0;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				// Any exception, a 404 included, sends 0.
				e.printStackTrace();
				message.what = 0;
				handler.sendMessage(message);
			}
		}
	}

	public void showDownloadNotification() {
		// Must run before startDownload, because downloadFile updates notificationView and
		// notificationBuilder on every step.
		notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setContentTitle(appName + getString(R.string.downloading));
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationView = new RemoteViews(getPackageName(),
				R.layout.version_update_notification_item);
		notificationView.setTextViewText(R.id.notificationTitle, appName
				+ getString(R.string.downloading));
		notificationView.setTextViewText(R.id.notificationPercent, "0%");
		notificationView.setProgressBar(R.id.notificationProgress, 100, 0,
				false);
		notificationBuilder.setContent(notificationView);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = notificationBuilder.build();
		// Marked ongoing so it cannot be swiped away while the download runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(R.layout.version_update_notification_item,
				notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the system killed the service brings no intent, so nothing to download.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		appName = intent.getStringExtra("Key_App_Name");
		downloadUrl = intent.getStringExtra("Key_Down_Url");
		// Sets ApkStorage.apkFile and sdCardMounted, which both the download and the install read.
		ApkStorage.prepareApkFile(this, appName);
		if (ApkStorage.sdCardMounted) {
			showDownloadNotification();
			startDownload();
		} else {
			DialogToastHelper.showToast(this, getString(R.string.insert_sd_card));
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
