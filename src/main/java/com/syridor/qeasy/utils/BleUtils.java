/*
 * Static helpers shared by the screens. They cover byte and int conversion, hex dumps, and
 * Bluetooth LE adapter lookup that finishes the calling activity when LE is unsupported. They also
 * read assets, store the last device as "name;mac" under BleNameMac, and stop scanning or the
 * whole app through the AbstractDeviceService singleton, whose null instance means the service is
 * stopped.
 */
package com.syridor.qeasy.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.ui.MassageActivity;
import com.syridor.qeasy.ui.MyApp;
import com.syridor.qeasy.ui.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BleUtils {

	public static byte intToByte(int i) {
		// Keeps the low 8 bits, so 300 becomes 44 and 255 becomes -1.
		return (byte) (i & 0xFF);
	}

	public static int byteToInt(byte b) {
		// Reads the byte as unsigned, so -1 gives 255.
		return ((int) b) & 0xFF;
	}

	/**
	 * 获取 BluetoothAdapter
	 * 
	 * @return BluetoothAdapter 对象
	 */
	public static BluetoothAdapter getBluetoothAdapter(Activity context) {
		BluetoothAdapter bluetoothAdapter = null;
		// Below API 18 the activity is finished and null is returned, so callers must handle a
		// null adapter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			DialogToastHelper.showToast(context,
					context.getString(R.string.can_not_support));
			context.finish();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothAdapter = getLeBluetoothAdapter(context);
		}
		return bluetoothAdapter;
	}

	@SuppressLint("NewApi")
	private static BluetoothAdapter getLeBluetoothAdapter(Activity context) {
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);

		// Checks if Bluetooth LE is supported on the device.
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Same outcome as an old API level: a toast, the activity finished, and null returned.
			DialogToastHelper.showToast(context,
					context.getString(R.string.can_not_support));
			context.finish();
			return null;
		}

		return bluetoothManager.getAdapter();
	}

	public static String readAssetFile(Context context, String fileName) {
		String result = "";
		try {
			InputStream is = context.getAssets().open(fileName);
			StringBuffer sb = new StringBuffer();
			String line = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				// Every line, the last included, ends with CRLF. On any failure the result stays
				// "" and the error is logged only in debug mode.
				sb.append("\r\n");
			}
			reader.close();
			result = sb.toString();
		} catch (Exception e) {
			if (MyApp.debugMode) {
				DialogToastHelper.logInfo("%s的Utility.getStrFromAssets异常 结束: \r\n%s",
						"Qeasy", e.toString());
			}
		}
		return result;
	}
	
	public static String getSavedMac(SharedPreferences preferences){
		String mac = "";
		String data = preferences.getString("BleNameMac", "");
		// saveMac writes the value as "name;mac", so index 1 is the address:
		// "Lamp;AA:BB:CC:DD:EE:FF" gives "AA:BB:CC:DD:EE:FF".
		if (!TextUtils.isEmpty(data)){
			String[] datas = data.split(";");
			mac = datas[1];
		}
		return mac;
	}

	public static String toHexString(byte[] bytes) {
		String result = "";
		if (bytes == null) {
			result = "";
		} else {
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				// Each byte gives two uppercase hex digits and a space, so {0x0A, -1} yields "0A
				// FF " with a trailing space.
				builder.append(String.format("%02X ", byteToInt(b)));
			}
			result = builder.toString();
		}
		return result;
	}
	
	public static void sleepQuietly(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void saveMac(BluetoothDevice device, SharedPreferences preferences){
		 SharedPreferences.Editor editor = preferences.edit();
		 String data = "";
		 // A null device stores "", which getSavedMac then reads as no saved address.
		 if (device != null) {
			 data = String.format("%s;%s", device.getName(), device.getAddress());
		 }
	     editor.putString("BleNameMac", data);
	     editor.commit();
	}

	public static void goToHome(Context context){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Sends the user to the launcher home screen; the app's activities are not finished here.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	public static boolean isServiceStopped() {
		return AbstractDeviceService.instance == null;
	}
	
	public static void stopScan() {
		if (!isServiceStopped()) {
			// API18Service.setScanning 的扫描超时消息
			UiHandler.sharedInstance.removeMessages(352392449);
			// Scanning is switched off only when a scan is running.
			if (AbstractDeviceService.instance.scanning) {
				AbstractDeviceService.instance.setScanning(false);
			}
		}
	}
	
	public static void stopApp() {
		try {
			if (!isServiceStopped()) {
				// The service and the massage screen are stopped first, then the process itself is
				// killed. Exceptions are only logged in debug mode.
				AbstractDeviceService.instance.stopSelf();
			}
			if (MassageActivity.instance != null) {
				MassageActivity.instance.finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		} catch (Exception ex) {
			if (MyApp.debugMode) {
				DialogToastHelper.logInfo("%s->stopApp异常 结束: \r\n%s", "Qeasy",
						ex.toString());
			}
		}
	}
}
