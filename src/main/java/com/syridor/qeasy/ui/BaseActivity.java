/*
 * Base for the app's screens. onCreate inflates the subclass layout, opens the "Qeasy" preferences
 * and sets the title. Back is routed through onBackKey to leftClick, which finishes the activity.
 * Subclasses supply the layout, title and data, and can override either back hook.
 */
package com.syridor.qeasy.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.utils.DialogToastHelper;

public abstract class BaseActivity extends Activity {

	protected abstract int getLayoutId();

	protected abstract void initData();
	
	/** 返回标题文字的资源 id */
	protected abstract int getTitleResId();
	
	protected SharedPreferences preferences;

	/**
	 * 设置标题栏文字
	 */
	protected void initTitle() {
		// The layout set in onCreate must contain a TextView with id tv_title.
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(getTitleResId());
	}

	protected void sendBytes(byte[] bytes){
		// Writes are dropped while the device service instance is null.
		if (!BleUtils.isServiceStopped()) {
			AbstractDeviceService.instance.writeData(bytes);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		preferences = getSharedPreferences("Qeasy", MODE_PRIVATE);
		// initTitle must run after setContentView, because the title view exists only once the
		// layout is inflated.
		initTitle();
	}

	@Override
	protected void onDestroy() {
		DialogToastHelper.releaseToast();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only Back is consumed; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackKey();
			result = true;
		}
		return result;
	}

	protected void onBackKey() {
		leftClick(null);
	}

	public void leftClick(View view) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

}
