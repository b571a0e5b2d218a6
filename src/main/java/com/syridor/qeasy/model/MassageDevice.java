/*
 * Holds one scanned device's Bluetooth name, address, custom name and status as public fields,
 * with its identity defined by the address alone.
 */
package com.syridor.qeasy.model;

/**
 * 所扫描到的按摩器设备
 * 
 */
public class MassageDevice {
	public MassageDevice() {

	}
	
	/**
	 * Stores the values as given, with no checks, so a null passed here replaces the empty-string
	 * defaults.
	 */
	public MassageDevice(String deviceName, String deviceAddress,
			String customName, int status) {
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.customName = customName;
		this.status = status;
	}

	/** 蓝牙名称 */
	public String deviceName = "";
	/** 蓝牙设备地址 */
	public String deviceAddress = "";
	/** 设备自定义名称 */
	public String customName = "";
	/** 设备当前状态:0扫描到；1已连接；2未连接 **/
	public int status = 2;

	/**
	 * Only deviceAddress is compared. Two entries with the same address but different names or
	 * status are equal and share a hash code, and two null addresses also count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MassageDevice that = (MassageDevice) o;

		if (deviceAddress != null ? !deviceAddress.equals(that.deviceAddress)
				: that.deviceAddress != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return deviceAddress != null ? deviceAddress.hashCode() : 0;
	}

}
