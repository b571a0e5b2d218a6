/*
 * Serializable holder of one app release: name, version name, version code, package name and
 * description, all as public mutable fields.
 */
package com.syridor.qeasy.model;

import java.io.Serializable;

/**
 * 版本更新实体类
 * 
 */
public class AppsVersion implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps already serialized instances readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = -7963396579691146893L;
	/** 软件名称 **/
	public String appName;
	/** APK版本名称 **/
	public String versionName;
	/** 版本号 **/
	public Integer versionCode;
	/** 包名 **/
	public String packageName;
	/** 描述信息 **/
	public String updateDescription;
	
}
