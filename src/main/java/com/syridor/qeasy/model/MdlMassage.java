/*
 * Mutable holder of one massage session's on/off flag, byte settings, run time and exit time, with
 * a toString that lists every field for logging.
 */
package com.syridor.qeasy.model;

/**
 * 蓝牙数据传输实体
 * 
 */
public class MdlMassage {
	public boolean startMassage;
	public byte massageTime;
	public float massageRunTime;
	public byte massageIntensity;
	public byte massageMode;
	public long exitMassageActivityTimeMillis;

	@Override
	public String toString() {
		return "MdlMassage{" + "startMassage=" + startMassage
				+ ", massageTime=" + massageTime + ", massageRunTime="
				+ massageRunTime + ", massageIntensity=" + massageIntensity
				+ ", massageMode=" + massageMode
				+ ", exitMassageActivityTimeMillis="
				+ exitMassageActivityTimeMillis + '}';
	}
}
