/*
 * Scans for BLE peripherals whose names contain "H3102" or "Qeasy", keeps one GATT connection at a
 * time, and exchanges bytes with it through one characteristic. Each new scan result goes into
 * scannedDevices and is broadcast, and a result whose address matches the saved MAC is passed to
 * connect, which opens an auto-connecting GATT. On connection gattCallback starts service
 * discovery; enableNotifications then subscribes, stores the GATT and characteristic for
 * writeData, and the MAC is saved. A drop not requested through disconnect plays the ringtone if
 * the "RingsRemind" preference allows it.
 */
package com.syridor.qeasy.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.syridor.qeasy.ble.GattUuids;
import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.utils.Broadcaster;
import com.syridor.qeasy.utils.DialogToastHelper;
import com.syridor.qeasy.utils.UiHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class API18Service extends AbstractDeviceService {
	/**
	 * Set by initBluetooth during onCreate; isConnected, connect, disconnect and
	 * getConnectedDevices all query it for GATT connection states.
	 */
	private BluetoothManager bluetoothManager;

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * The one GATT this service drives. connect replaces it when another device is chosen, and
	 * enableNotifications sets it to the GATT whose services were found. It is null until the
	 * first connect.
	 */
	private BluetoothGatt bluetoothGatt = null;
	/**
	 * The characteristic enableNotifications subscribed to; writeData writes to this same object,
	 * so nothing is sent before discovery has succeeded.
	 */
	private BluetoothGattCharacteristic writeCharacteristic = null;

	/**
	 * Saved MAC, read again for each accepted scan result; when it is empty, no device is
	 * connected automatically.
	 */
	private String lastDeviceAddress = "";

	/**
	 * 获得服务
	 */

	private void startServiceDiscovery(final BluetoothGatt gatt) {
		// discoverServices runs on a fresh thread rather than on the GATT callback thread that
		// called this; its result comes back through onServicesDiscovered.
		new Thread() {
			@Override
			public void run() {
				gatt.discoverServices();
			}
		}.start();
	}

	/**
	 * Declares no members, so a client that binds cannot reach the service's methods through it.
	 */
	public class LocalBinder extends Binder {
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder getBinder() {
		return this.binder;
	}

	/**
	 * GATT链接的所有相关回调，例如连接/断开时调用onConnectionStateChange，发现新服务时
	 * 调用onServicesDiscovered，读写特征值时对应调用onCharacteristicRead和onCharacteristicWrite
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		// Only logs most notifications. A frame whose first byte is 0x09 and third byte is 0x90
		// sends one of two broadcasts chosen by its middle byte: 09 00 90 sends 160, 09 01 90
		// sends 161, and 09 02 90 sends nothing. The 0x90 check goes through BleUtils.intToByte
		// because a Java byte holding 0x90 is negative and never equals the int 0x90.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			DialogToastHelper.logInfo("回调通知onCharacteristicChanged()->uuid:%s;value:%s",
					characteristic.getUuid().toString(), BleUtils.toHexString(characteristic.getValue()));

			byte[] valueByteArray = characteristic.getValue();

			// Only a notification of three bytes or more is read as a stop frame.
			if (valueByteArray.length >= 3 && valueByteArray[0] == 0x09
					&& valueByteArray[2] == BleUtils.intToByte(0x90)) {
				if (valueByteArray[1] == 0) {
					Broadcaster.sendEnumBroadcast(160);
				} else if (valueByteArray[1] == 1) {
					Broadcaster.sendEnumBroadcast(161);
				}
			}

		}

		// This class never requests a characteristic read, so nothing arrives here to handle.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

        // Only logs the written value. The status is not checked, and no state changes here.
        @Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			DialogToastHelper.logInfo("回调onCharacteristicWrite()->uuid:%s;value:%s",
					characteristic.getUuid().toString(), BleUtils.toHexString(characteristic.getValue()));
		}

		// Runs two separate checks. First, any state other than connected rings the alarm unless
		// the user asked for the drop. Then status 133, connected and disconnected are handled, in
		// that order of priority. Example: a drop with status 133 rings and broadcasts status 2,
		// but skips the scannedDevices removal and the close that a plain disconnect gets.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			DialogToastHelper.logInfo("回调onConnectionStateChange->status:%s;newState:%s",status,newState);

			if (newState != BluetoothProfile.STATE_CONNECTED
					&& !API18Service.this.userDisconnected) {
				// The preference defaults to true, so the alarm sounds unless false was stored
				// under "RingsRemind".
				if(preferences.getBoolean("RingsRemind", true)){
					UiHandler.sharedInstance.post(new Runnable() {
						@Override
						public void run() {
							playRingtone();
						}
					});
				}
			}

			if (status == 133) {
				Broadcaster.sendDeviceBroadcast(gatt.getDevice(), 2);
				if (scanning) {
					BleUtils.stopScan();
				}
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Blocks the callback thread for 200 ms before discovery starts; stopRingtone then
				// silences any alarm left over from an earlier drop.
				BleUtils.sleepQuietly(200L);
				startServiceDiscovery(gatt);
				stopRingtone();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				DialogToastHelper.logInfo("连接断开...");
				Broadcaster.sendDeviceBroadcast(gatt.getDevice(), 2);
				// Removing the address lets the next scan report this device again, since onLeScan
				// skips any address already in the set.
				scannedDevices.remove(gatt.getDevice().getAddress());
				// A GATT that a connection to another device replaced is closed once it is down.
				if (gatt != bluetoothGatt) {
					gatt.close();
				}

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			DialogToastHelper.logInfo("回调onServicesDiscovered()->status:%s", status);

			// On any other status nothing is subscribed, stored or saved, so writeData still has
			// no characteristic for this GATT.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DialogToastHelper.logInfo("成功发现服务...mac地址:%s", gatt.getDevice().getAddress());
				enableNotifications(gatt);
				Broadcaster.sendDeviceBroadcast(gatt.getDevice(), 1);
				BleUtils.saveMac(gatt.getDevice(), preferences);
			}
		}
	};


	// 优先使用当前GATT所连接的设备
	private BluetoothDevice getBluetoothDevice(final String deviceAddress) {
		// Addresses are compared case-insensitively, so the current GATT's device is returned even
		// when the caller's address differs only in letter case. Otherwise the adapter builds a
		// device from the address, and getRemoteDevice throws IllegalArgumentException for a
		// malformed one.
		BluetoothDevice device = null;

		if (bluetoothGatt == null || !bluetoothGatt.getDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		} else {
			device = bluetoothGatt.getDevice();
		}

		return device;
	}

	/**
	 * Disconnects before closing; onDestroy calls this on shutdown.
	 */
	private void closeGatt() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
		}
	}

    /**
     * Every scan and connection method depends on these two handles. onCreate calls this after the
     * base class has set up preferences and scannedDevices.
     */
    protected void initBluetooth() {
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * 打开蓝牙数据执行
	 */
	public void enableNotifications(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(GattUuids.SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(GattUuids.CHARACTERISTIC_UUID);

		// Turning notifications on takes two steps: this call registers the characteristic
		// locally, and the descriptor write below tells the peripheral. If the descriptor is
		// missing, only the local step happens, but the GATT and characteristic are still stored
		// for writing.
		gatt.setCharacteristicNotification(characteristic, true);

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(GattUuids.DESCRIPTOR_UUID);
		if (descriptor != null) {
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
			DialogToastHelper.logInfo("已打开开关，现在可以进行数据传输了。");
		} else {
			DialogToastHelper.logInfo("通知特征为空");
		}

		// The GATT is stored here as well as in connect, so the GATT whose services were just
		// found becomes the one writeData uses.
		bluetoothGatt = gatt;
		writeCharacteristic = characteristic;


		// Once a device is ready, any scan still running is stopped.
		BleUtils.stopScan();

	}

	/**
	 * 蓝牙扫描设备，超时后停止扫描
	 */
	@Override
	public synchronized void setScanning(boolean doScanning, int timeoutMillis) {
		// Synchronized and compared with the current flag, so a repeated start or stop does
		// nothing. Example: setScanning(true, 8000) queues a runnable and then starts the LE scan;
		// after 8000 ms the runnable stops the scan, broadcasts 4 and clears scanning.
		if (doScanning != scanning) {
			scanning = doScanning;

			if (doScanning) {
				Message message = UiHandler.sharedInstance.obtainMessage();
				// The timeout runnable travels in message.obj, so UiHandler must run it; a stop
				// before it fires comes through BleUtils.stopScan, which removes it first.
				message.what = 352392449;
				message.obj = new Runnable() {
					@Override
					public void run() {
						bluetoothAdapter.stopLeScan(scanCallback);
						Broadcaster.sendEnumBroadcast(4);
						scanning = false;
					}
				};
				UiHandler.sharedInstance.sendMessageDelayed(message,timeoutMillis);

				bluetoothAdapter.startLeScan(scanCallback);
				DialogToastHelper.logInfo("扫描设备...");
			} else {
				DialogToastHelper.logInfo("停止扫描设备...");
				bluetoothAdapter.stopLeScan(scanCallback);//停止扫描
			}
		}
	}

	/**
	 * 发送数据
	 */
	@Override
    public void writeData(byte[] data) {
		// Until enableNotifications has stored both the GATT and the characteristic, this only
		// logs. The boolean returned by writeCharacteristic is ignored, and the outcome is only
		// logged in onCharacteristicWrite.
		if (bluetoothGatt != null && writeCharacteristic != null) {
			writeCharacteristic.setValue(data);
			bluetoothGatt.writeCharacteristic(writeCharacteristic);
		} else {
			DialogToastHelper.logInfo("writeData为空");
		}
	}

	/**
	 * 扫描外围设备回调，从中找到已存在SP的设备
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		// Each address is reported once for as long as it stays in scannedDevices. A null name
		// becomes empty and is therefore rejected. With no saved MAC, a new device is only
		// broadcast with status 0 and logged.
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			DialogToastHelper.logInfo("外围设备->mac地址:%s;名称:%s",
					device.getAddress(), device.getName());

			String name = device.getName() == null?"":device.getName();

			if (scannedDevices.contains(device.getAddress())//去重
					|| (!name.contains("H3102") && !name.contains("Qeasy"))//如果设备名称不对
					) {
				return;
			}

			scannedDevices.add(device.getAddress());
			Broadcaster.sendDeviceBroadcast(device, 0);
			// The saved MAC is read again for each new result, so a MAC saved after the scan began
			// is still matched.
			lastDeviceAddress = BleUtils.getSavedMac(preferences);

			if (!TextUtils.isEmpty(lastDeviceAddress)) {
				DialogToastHelper.logInfo("不为空，连接:%s",lastDeviceAddress);
				// The comparison is exact and case-sensitive. connect then stops the scan.
				if (lastDeviceAddress.equals(device.getAddress())) {
					connect(lastDeviceAddress);
				}
			} else {
				DialogToastHelper.logInfo("SP为空，连接:%s",device.getAddress());
			}
		}
	};

	/**
	 * 是否已连接
	 */
	@Override
    public boolean isConnected(String deviceAddress) {
		// The answer comes from the system's GATT profile state, not from any flag in this class,
		// so a device that is connecting or disconnecting counts as not connected.
		BluetoothDevice device = getBluetoothDevice(deviceAddress);
		int state = bluetoothManager.getConnectionState(device,
                BluetoothProfile.GATT);
		boolean isConnected = (state == BluetoothProfile.STATE_CONNECTED);
		if (isConnected) {
			DialogToastHelper.logInfo("getProfileState检测->设备已连接上！->:%s",deviceAddress);
		} else {
			DialogToastHelper.logInfo("getProfileState检测->设备未连接！->:%s",deviceAddress);
		}
		return isConnected;
	}

	@Override
    public boolean connect(String deviceAddress) {
		// Returns false for a null adapter or address. Only a device the system reports as
		// disconnected is acted on; any other state returns false with nothing changed.
		if (bluetoothAdapter == null || deviceAddress == null) {
			return false;
		}
		// Cleared before any state check, so a later drop not requested through disconnect rings
		// the alarm again.
		userDisconnected = false;

		// Scanning stops on every call that gets past the null check, even when the connection
		// attempt then returns false.
		BleUtils.stopScan();

		boolean result = true;
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		final int connectionState = bluetoothManager.getConnectionState(device,
                BluetoothProfile.GATT);
		if (device == null) {
			result = false;
		} else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
			if (bluetoothGatt != null) {
				// When the device is the current GATT's device, that GATT is reused through
				// connect() instead of opening a second client, and its result is returned at
				// once.
				if (bluetoothGatt.getDevice().equals(device)) {
					result = bluetoothGatt.connect();
					if (result) {
						DialogToastHelper.logInfo("GATT re-connect success.:%s",device.getAddress());
					} else {
						DialogToastHelper.logInfo("GATT re-connect failed.:%s",device.getAddress());
					}
					return result;
				} else {
					// A different device that is still connected is disconnected before the new
					// GATT replaces it, and its GATT is closed when the disconnect is reported; one
					// not connected is closed now, so it stops auto-connecting.
					if(bluetoothManager.getConnectionState(bluetoothGatt.getDevice(),
                            BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
					bluetoothGatt.disconnect();
					else
					bluetoothGatt.close();
				}
			}
			// With autoConnect set to true, the system connects whenever the device becomes
			// available, and every event goes to gattCallback.
			bluetoothGatt = device.connectGatt(API18Service.this, true,
					gattCallback);
		} else {
			// Example: calling connect for the device that is already connected lands here and
			// returns false.
			result = false;
			DialogToastHelper.logInfo("Attempt to connect in state: "+connectionState);
		}
		return result;
	}

	@Override
    public List<BluetoothDevice> getConnectedDevices() {
		// The system list of GATT-connected devices is copied into a new ArrayList, which the
		// filter below edits and the caller receives. A device stays in it only if its name is
		// non-empty and contains "H3102" or "Qeasy".
		List<BluetoothDevice> list = new ArrayList<>(bluetoothManager.getConnectedDevices(
                BluetoothProfile.GATT));
		if (list != null && list.size() > 0) {
			Iterator<BluetoothDevice> itr = list.iterator();

			while (itr.hasNext()) {
				BluetoothDevice device = itr.next();
				if(TextUtils.isEmpty(device.getName()))
				{
					itr.remove();
				}else if(!device.getName().contains("H3102") && !device.getName().contains("Qeasy")){
					itr.remove();
				}
			}
		}

		return list;
	}

	@Override
    public void disconnect(String deviceAddress) {
		DialogToastHelper.logInfo("执行断开..");
		// Set before anything else, so the state change that follows does not ring the alarm.
		this.userDisconnected = true;
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		final int connectionState = bluetoothManager.getConnectionState(device,
                BluetoothProfile.GATT);
		if (bluetoothGatt != null
				&& connectionState == BluetoothProfile.STATE_CONNECTED) {
			bluetoothGatt.disconnect();
		} else {

			// Without a connected device, no GATT callback will follow, so status 2 is broadcast
			// directly: for the current GATT's device, or for the given address when no GATT
			// exists.
			if (bluetoothGatt != null) {
				Broadcaster.sendDeviceBroadcast(bluetoothGatt.getDevice(), 2);
			} else {
				Broadcaster.sendDeviceBroadcast(getBluetoothDevice(deviceAddress), 2);
			}
		}
	}

	@Override
    public boolean isConnectedToDevice() {
		// True only when a GATT exists and the system reports its device as connected; the check
		// also logs through isConnected.
		return bluetoothGatt != null
				&& isConnected(bluetoothGatt.getDevice().getAddress());
	}
	
	@Override
	public void onCreate() {
		// The base class runs first so preferences, scannedDevices and the sound pool exist before
		// the Bluetooth handles are set up.
		super.onCreate();
		instance = this;
		initBluetooth();
	}
	
	@Override
	public void onDestroy() {
		// instance is cleared and any foreground notification removed; the GATT is then closed
		// before the base class releases the sound pool.
		instance = null;
		stopForeground(true);
		closeGatt();
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command broadcasts 3. Through the base class it also empties scannedDevices,
		// so devices already seen are reported again.
		Broadcaster.sendEnumBroadcast(3);
		return super.onStartCommand(intent, flags, startId);
	}



}
