/*
 * Runs each message's Runnable on the looper of the thread that first loads this class, through
 * one shared instance; every message's obj must be a Runnable.
 */
package com.syridor.qeasy.utils;

import android.os.Handler;
import android.os.Message;

public class UiHandler extends Handler {
	
	public static UiHandler sharedInstance = new UiHandler();
	
	public void postTask(long delayMillis, Runnable task){
		Message msg = new Message();
		msg.obj = task;
		if (delayMillis > 0) {
			sharedInstance.sendMessageDelayed(msg, delayMillis);
		} else {
			sharedInstance.sendMessage(msg);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		Runnable runnable = (Runnable)msg.obj;
		runnable.run();
		super.handleMessage(msg);
	}

}
