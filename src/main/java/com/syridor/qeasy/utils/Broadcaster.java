/*
 * Sends app-wide broadcasts with action BROADCAST_ACTION through the application instance.
 * Receivers read the int extra "enumBroadcastValue" and, from sendDeviceBroadcast, the
 * BluetoothDevice extra "device".
 */
package com.syridor.qeasy.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.syridor.qeasy.constants.ActionConstants;
import com.syridor.qeasy.ui.MyApp;

public class Broadcaster {
	
	/**
	 * 向广播接收器发送用于传递枚举型值的广播
	 * @param enumValue
	 *            枚举类型的值
	 */
	public static void sendEnumBroadcast(int enumValue) {
		Intent intent = new Intent();
		intent.setAction(ActionConstants.BROADCAST_ACTION);
		intent.putExtra("enumBroadcastValue", enumValue);
		MyApp.instance.sendBroadcast(intent);
	}

	/**
	 * 向广播接收器发送用于传递枚举型值以及一个 BluetoothDevice 对象的广播
	 * @param device
	 *            要传递的 BluetoothDevice 对象
	 * @param enumValue
	 *            枚举类型的值
	 */
	public static void sendDeviceBroadcast(BluetoothDevice device, int enumValue) {
		Intent intent = new Intent();
		intent.setAction(ActionConstants.BROADCAST_ACTION);
		// BluetoothDevice is Parcelable, so it travels in the intent as an extra.
		intent.putExtra("device", device);
		intent.putExtra("enumBroadcastValue", enumValue);
		MyApp.instance.sendBroadcast(intent);
	}
}
