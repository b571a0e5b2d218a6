/*
 * STAND-IN: a massager, the BLE peripheral that the app drives, played on Robolectric's Bluetooth
 * shadows. While in range it advertises its name to the app's LE scan every half second; it takes
 * the app's GATT connection (the state BluetoothManager reports, and onConnectionStateChange to the
 * app's callback), offers the GattUuids service, characteristic and descriptor to discovery, keeps
 * every frame the app writes in order, can notify a frame to the app and can drop the link.
 */
package com.syridor.qeasy.stubs;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.Handler;
import android.os.Looper;

import com.syridor.qeasy.ble.GattUuids;
import com.syridor.qeasy.utils.BleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

public class Massager {
	private static final List<Massager> all = new ArrayList<>();
	public final String name;
	public final BluetoothDevice device;
	private final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic characteristic;
	private final Handler air = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private volatile boolean connected = false;
	private boolean inRange = false;
	private boolean seen = false;

	public Massager(String name, String address) {
		this.name = name;
		device = Phone.adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		service = new BluetoothGattService(GattUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(GattUuids.CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.DESCRIPTOR_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		synchronized (all) {
			all.add(this);
		}
	}

	/** Forgets the massagers of an earlier run of the phone. */
	static void clear() {
		synchronized (all) {
			all.clear();
		}
	}

	/** Starts advertising: each LE scan running now or later sees this massager. */
	public void inRange() {
		inRange = true;
		advertise();
	}

	private void advertise() {
		if (!inRange) {
			return;
		}
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(Phone.adapter()).getLeScanCallbacks())) {
			seen = true;
			scan.onLeScan(device, -50, new byte[0]);
		}
		air.postDelayed(this::advertise, 500);
	}

	public boolean seen() {
		return seen;
	}

	public boolean connected() {
		return connected;
	}

	/** Every frame written by the app so far, as hex such as "08 07 01 01 0A 80". */
	public List<String> frames() {
		synchronized (frames) {
			return new ArrayList<>(frames);
		}
	}

	/** Sends a notification on the characteristic. */
	public void notifyFrame(byte... value) {
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
	}

	/** The link drops without the app asking for it. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		shadow.setGattCallback(new Radio(shadow.getGattCallback()));
		air.post(() -> shadow.notifyConnection(device.getAddress()));
	}

	/** What BluetoothManager reports: the connected massagers. */
	private static void publish() {
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		synchronized (all) {
			ShadowBluetoothManager.reset();
			for (Massager massager : all) {
				if (massager.connected) {
					shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, massager.device);
				}
			}
		}
	}

	/** The massager's side of the link, between the GATT and the app's callback. */
	private class Radio extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Radio(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			publish();
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			frames.add(BleUtils.toHexString(c.getValue()).trim());
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			app.onCharacteristicChanged(g, c);
		}
	}
}
