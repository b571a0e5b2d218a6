/*
 * Works out where a downloaded APK goes on external storage, in a folder named after the app. It
 * creates the folder and an empty file, then reports through sdCardMounted whether the file can be
 * used. The download service reads apkFile afterwards.
 */
package com.syridor.qeasy.utils;

import android.content.Context;
import android.os.Environment;

import com.syridor.qeasy.ui.R;

import java.io.File;
import java.io.IOException;

public class ApkStorage {

	public static boolean sdCardMounted;
	public static File appDir = null;
	public static File apkFile = null;
	
	public static void prepareApkFile(Context context, String appName){
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdCardMounted = true;
			appDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/");
			String apkFilePath = null;
			// A name such as "update" becomes "update.apk"; a name already ending in .apk is kept
			// as is.
			if (appName.endsWith(".apk")) {
				apkFilePath = appDir + "/" + appName;
			} else {
				apkFilePath = appDir + "/" + appName + ".apk";
			}
			apkFile = new File(apkFilePath);
			try {
				String dirPath = appDir.getCanonicalPath() + File.separator;
				// A name whose canonical path leaves appDir, for example one containing "../", is
				// refused by clearing sdCardMounted before anything is created.
				if (!apkFile.getCanonicalPath().startsWith(dirPath)) {
					sdCardMounted = false;
					return;
				}
			} catch (IOException e) {
				sdCardMounted = false;
				e.printStackTrace();
				return;
			}
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			if (!apkFile.exists()) {
				try {
					apkFile.createNewFile();
				} catch (IOException e) {
					sdCardMounted = false;
					e.printStackTrace();
				}
			}
		} else {
			sdCardMounted = false;
		}
	}
	
}
