package com.syridor.qeasy.constants;

/**
 * Broadcast action and preference keys shared by the screens and the device service.
 */
public class ActionConstants {
	/** 设备状态广播，Broadcaster 发送的唯一 action */
	public static final String BROADCAST_ACTION = "com.syridor.qeasy.action.DEVICE_STATE";
	/** 自动检查更新，UpdateChecker 的"不再提示"写入同一个键 */
	public static final String KEY_AUTO_CHECK_UPDATE = "isCheckUpdate";
	/** 上次检查更新的日期 yyyy-MM-dd */
	public static final String KEY_LAST_UPDATE_CHECK_DATE = "lastUpdateCheckDate";
}
