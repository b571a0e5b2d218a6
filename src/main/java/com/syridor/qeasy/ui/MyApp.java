/*
 * Sets up process-wide state when the app starts: static version and storage-path fields, the
 * "Qeasy" preferences, a record of the current display language, a crash handler, and a receiver
 * that forwards Bluetooth adapter changes as the app's own broadcasts. onCreate's order matters,
 * because the date format and preferences are created before the crash handler and the
 * configuration callback use them. A crash or a change of display language ends the process
 * instead of leaving it running.
 */
package com.syridor.qeasy.ui;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.utils.Broadcaster;
import com.syridor.qeasy.utils.DialogToastHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyApp extends Application
{
    public static MyApp instance;
    public static int versionCode = 1;
    public static String packageName = "";
    public static Bitmap cachedBitmap = null;
    public static boolean debugMode = false;
    public static String imageDir = null;
    public static String recordDir = null;
    public static String cameraPhotoDir = null;
    private SharedPreferences prefs = null;
    private SimpleDateFormat dateFormat = null;
    public String versionName = "";

    /**
     * Creates three folders under a Qeasy root, but only when external storage is mounted;
     * otherwise the three path fields stay null. The results of mkdirs are not checked.
     */
    public static void createAppDirs() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Doubled slashes are collapsed and a trailing slash is removed, so each sub-path
            // joins with exactly one slash.
            String rootPath = (Environment.getExternalStorageDirectory().toString() + "/Qeasy").replace("//", "/");
            if (rootPath.endsWith("/")) {
                rootPath = rootPath.substring(0, rootPath.length() - 1);
            }

            imageDir = rootPath + "/img";
            File imageCacheFile = new File(imageDir);
            if (!imageCacheFile.exists()) {
                imageCacheFile.mkdirs();
            }

            recordDir = rootPath + "/record";
            File recordCacheFile = new File(recordDir);
            if (!recordCacheFile.exists()) {
                recordCacheFile.mkdirs();
            }

            cameraPhotoDir = rootPath + "/camera_photo";
            File cameraCacheFile = new File(cameraPhotoDir);
            if (!cameraCacheFile.exists()) {
                cameraCacheFile.mkdirs();
            }
        }
    }

    /**
     * Builds the header of the crash report, one CRLF-ended line each. It needs dateFormat, which
     * onCreate sets before installing the handler.
     */
    private void appendDeviceInfo(final StringBuilder builder) {
        builder.append(String.format("Android版本: %s\r\n", Build.VERSION.RELEASE));
        builder.append(String.format("设备型号: %s\r\n", Build.MODEL));
        builder.append(String.format("设备Id: %s\r\n", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID)));
        builder.append(String.format("%s版本: %s\r\n", "Qeasy", this.versionName));
        builder.append(String.format("Android系统制作 %s\r\n", Build.BRAND));
        builder.append(String.format("时间: %s\r\n", this.dateFormat.format(new Date())));
    }

    /**
     * On failure the defaults stay: versionName empty, versionCode 1 and packageName empty.
     */
    private void loadPackageInfo() {
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            this.versionName = info.versionName;
            MyApp.versionCode = info.versionCode;
            MyApp.packageName = info.packageName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored value defaults to 1, so upgradeDb runs only when a value below 1 was saved. The
     * current versionCode is then written on every start.
     */
    private void checkDbVersion() {
        final int dbVersion = this.getDbVersion();
        final SharedPreferences.Editor editor = this.prefs.edit();
        if (dbVersion < 1) {
            this.upgradeDb();
        }
        editor.putInt("DBVersion", MyApp.versionCode);
        editor.commit();
    }

    private int getDbVersion() {
        return this.prefs.getInt("DBVersion", 1);
    }

    private void upgradeDb() {
    }

    private void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            private int crashCount = 0;

            @SuppressWarnings("unused")
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                // A crash while a first one is being handled exits at once instead of building
                // another report.
                if (this.crashCount > 0) {
                    MyApp.this.exitApp();
                    return;
                }
                ++this.crashCount;
                ex.printStackTrace();
                final StringWriter info = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(info);
                ex.printStackTrace(printWriter);
                printWriter.close();
                // The report is the device details followed by the full stack trace; it is logged
                // only in debugMode, before the process is ended.
                final StringBuilder builder = new StringBuilder();
                MyApp.this.appendDeviceInfo(builder);
                builder.append(info.toString());
                try {
                    // First stack frame that belongs to the app
                    for (final StackTraceElement stackTraceElement : ex.getStackTrace()) {
                        final String className = stackTraceElement.getClassName();
                        if (className.contains("syridor")) {
                            String shortName = className;
                            final int indexOfDot = shortName.lastIndexOf(".");
                            if (indexOfDot != -1) {
                                shortName = shortName.substring(indexOfDot + 1);
                            }
                            String.format(Locale.US, "%s:%d %s.%s", stackTraceElement.getFileName(), stackTraceElement.getLineNumber(), shortName, stackTraceElement.getMethodName());
                            break;
                        }
                    }
                    final String exception = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                    if (MyApp.debugMode) {
                        DialogToastHelper.logInfo("%s异常 结束: \r\n%s", "Qeasy", builder.toString());
                    }
                    MyApp.this.exitApp();
                    return;
                }
                catch (Exception e) {
                    // If building the report throws, the error is logged and the handler returns
                    // without calling exitApp.
                    DialogToastHelper.logInfo("异常结束处理出错: \r\n%s", e);
                }
            }
        });
    }

    /**
     * Stops the device service when BleUtils reports it running, then ends the process; any
     * exception along the way is ignored.
     */
    private void exitApp() {
        try {
            if (!BleUtils.isServiceStopped()) {
                AbstractDeviceService.instance.stopSelf();
            }
            this.killProcess();
        }
        catch (Exception ex) {}
    }

    private void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detects a locale change by comparing display names with the value saved in onCreate. A
        // different name is saved and the app is stopped through BleUtils.stopApp.
        final String oldLanguage = this.prefs.getString("LANGUAGE", "");
        final String newLanguage = newConfig.locale.getDisplayName();
        DialogToastHelper.logInfo("oldLanguage:%s newLanguage:%s", oldLanguage, newLanguage);
        if (!oldLanguage.equalsIgnoreCase(newLanguage)) {
            final SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("LANGUAGE", newLanguage);
            editor.commit();
            BleUtils.stopApp();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApp.instance = this;
        // Created first, because the crash report's time line formats with it.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault());
        this.prefs = this.getSharedPreferences("Qeasy", Context.MODE_PRIVATE);
        // The language the app starts in, which onConfigurationChanged compares against.
        this.prefs.edit().putString("LANGUAGE", this.getResources().getConfiguration().locale.getDisplayName()).commit();
        this.loadPackageInfo();
        this.checkDbVersion();
        this.installCrashHandler();
        createAppDirs();
        // Bluetooth switched on or off reaches the screens as its adapter state (12 on, 10 off).
        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Broadcaster.sendEnumBroadcast(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
