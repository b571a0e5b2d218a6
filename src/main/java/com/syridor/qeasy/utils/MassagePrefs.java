/*
 * Saves and restores one massage session record per device in preferences, keyed "MASSAGE_DATA_"
 * plus the device address. The record holds six semicolon-separated fields: started flag, time,
 * run time, intensity, mode and exit time in milliseconds. The address comes from the first
 * connected device, or from the saved MAC when nothing is connected.
 */
package com.syridor.qeasy.utils;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syridor.qeasy.model.MdlMassage;
import com.syridor.qeasy.services.AbstractDeviceService;

import java.util.List;

public class MassagePrefs {
	public static void resetMassage(
			SharedPreferences preferences){
		String mac = getDeviceId(preferences);
        SharedPreferences.Editor editor = preferences.edit();
		// Writes "false;0;0;0;0;0", which loadMassage parses back into a stopped session with all
		// values zero.
		editor.putString(String.format("MASSAGE_DATA_%s", mac), 
				String.format("%s;%s;%s;%s;%s;%s", false, 0, 0, 0, 0, 0));
		editor.commit();
	}
	
	public static void saveMassage(SharedPreferences preferences,
			MdlMassage massage){
		String mac = getDeviceId(preferences);
        SharedPreferences.Editor editor = preferences.edit();
		editor.putString(String.format("MASSAGE_DATA_%s", mac), 
				String.format("%s;%s;%s;%s;%s;%s", 
						massage.startMassage, massage.massageTime,
						massage.massageRunTime, massage.massageIntensity,
						massage.massageMode, massage.exitMassageActivityTimeMillis));
		editor.commit();
	}
	
	public static MdlMassage loadMassage(SharedPreferences preferences){
		MdlMassage result = null;
		String mac = getDeviceId(preferences);
		String massageString = preferences.getString(String.format("MASSAGE_DATA_%s", mac), "");
		// A missing record gives null. Fields are read in the order saveMassage writes them, and
		// time, intensity and mode must fit a byte (-128 to 127).
		if (!TextUtils.isEmpty(massageString)) {
			result = new MdlMassage();
			String[] datas = massageString.split(";");
			result.startMassage = Boolean.valueOf(datas[0]);
			result.massageTime = Byte.valueOf(datas[1]);
			result.massageRunTime = Float.valueOf(datas[2]);
			result.massageIntensity = Byte.valueOf(datas[3]);
			result.massageMode = Byte.valueOf(datas[4]);
			result.exitMassageActivityTimeMillis = Long.valueOf(datas[5]);
		}
		return result;
	}
	
	private static String getDeviceId(SharedPreferences preferences) {
		String id = "";
		if (AbstractDeviceService.instance != null) {
			List<BluetoothDevice> devices = AbstractDeviceService.instance.getConnectedDevices();
			// Falls back to the saved MAC. If none was saved the id is "", and the key is plain
			// "MASSAGE_DATA_".
			if (AbstractDeviceService.instance == null || devices.size() <= 0 ) {
				id = BleUtils.getSavedMac(preferences);
			} else {
				id = devices.get(0).getAddress();
			}
		} else {
			id = BleUtils.getSavedMac(preferences);
		}
		return id;
	}
}
