package com.syridor.qeasy.ble;

import java.util.UUID;

/**
 * GATT identifiers of the massager: the serial-over-BLE service, its one characteristic (writes and
 * notifications) and the Client Characteristic Configuration descriptor.
 */
public class GattUuids {
	/**
	 * Each identifier is a 16-bit value placed on the standard Bluetooth base UUID.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * 0x2902 is the Client Characteristic Configuration descriptor; notifications on the
	 * characteristic are switched on by writing to it.
	 */
	public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
