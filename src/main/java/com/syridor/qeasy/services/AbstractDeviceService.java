/*
 * Base Android service holding the state shared by device back ends: the static instance, the set
 * of scanned addresses, the "Qeasy" preferences, the scanning flag and a one-stream SoundPool used
 * as an alarm. onCreate sets these up, onStartCommand empties the scanned set, and onDestroy
 * releases the sound. Binding returns whatever getBinder supplies. Scanning, writing and
 * connection control are left to subclasses.
 */
package com.syridor.qeasy.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;

import com.syridor.qeasy.ui.R;

import java.util.HashSet;
import java.util.List;

public abstract class AbstractDeviceService extends Service {

	/**
	 * API18Service sets this in its onCreate and clears it in its onDestroy.
	 */
	public static AbstractDeviceService instance = null;
	public HashSet<String> scannedDevices;// 已扫描到的设备
	protected SharedPreferences preferences;
	public boolean scanning = false;// 是否正在扫描
	private SoundPool soundPool = null;// 声音池
	private int soundId = 0;//音频id
	private int streamId = 0;//流id
	/**
	 * Set by disconnect and cleared by connect in API18Service; while it is true, a lost
	 * connection plays no alarm.
	 */
	protected boolean userDisconnected = false;

    private void initSoundPool() {
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		soundId = soundPool.load(this, R.raw.stargaze, 1);
	}

	private void releaseSoundPool() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	/**
	 * 启动或停止扫描，8s超时
	 */
	public void setScanning(boolean doScanning) {
		// Example: setScanning(true) ends the scan after 8000 ms unless it is stopped earlier.
		setScanning(doScanning,8000);
	}

    protected abstract void setScanning(boolean doScanning, int timeoutMillis);

    /**
     * 发送数据
     */
	public abstract void writeData(byte[] values);

    /**
     * 设备是否已连接
     */
	public abstract boolean isConnected(String deviceAddress);

    /**
     * 服务连接
     */
	public abstract IBinder getBinder();

    /**
     * 进行连接
     */
	public abstract boolean connect(String deviceAddress);

	public abstract List<BluetoothDevice> getConnectedDevices();

	public abstract void disconnect(String deviceAddress);

	public abstract boolean isConnectedToDevice();
	
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		scannedDevices = new HashSet<>();
		initSoundPool();
		preferences = getSharedPreferences("Qeasy", Context.MODE_PRIVATE);
	}

	@Override
	public void onDestroy() {
		releaseSoundPool();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		scannedDevices.clear();
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * 默认铃声
     */
	protected void playRingtone() {
		// Plays only when no alarm stream is recorded; loop 3 plays the sound four times. streamId
		// is reset only by stopRingtone, so a new alarm needs a stopRingtone call first.
		if (soundPool != null && soundId != 0 && streamId == 0) {
			streamId = soundPool.play(soundId, 1.0f, 1.0f, 0, 3, 1.0f);
		}
	}

	protected void stopRingtone() {
		if (streamId != 0) {
			soundPool.stop(streamId);
			streamId = 0;
		}
	}
}
