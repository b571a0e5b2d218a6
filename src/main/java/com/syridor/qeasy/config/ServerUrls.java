package com.syridor.qeasy.config;

/**
 * Addresses of the update server, on this machine (stubs/UpdateServer.java serves them).
 */
public class ServerUrls {
	/**
	 * Ends in a slash because the paths below are appended with no separator of their own.
	 */
	private static final String SERVER = "http://localhost:8086/";
	/** 版本查询，参数 packageName */
	public static final String VERSION_URL = SERVER + "version";
	/** APK 下载地址前缀，后接 appName */
	public static final String APK_BASE_URL = SERVER + "apk/";
}
