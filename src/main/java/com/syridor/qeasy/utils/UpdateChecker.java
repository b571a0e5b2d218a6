/*
 * Asks a server whether a newer build exists and offers to download it. check() records the
 * running version code and requests version info by package name. The callback parses the JSON,
 * compares version codes, and posts either an update dialog or an up-to-date toast to a Handler.
 * Choosing to update starts UpdateService with the APK name and URL. In silent mode the checking
 * and up-to-date toasts are skipped, and the dialog gets a checkbox that turns automatic checking
 * off.
 */
package com.syridor.qeasy.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.syridor.qeasy.http.HttpCallback;
import com.syridor.qeasy.http.HttpClient;
import com.syridor.qeasy.config.ServerUrls;
import com.syridor.qeasy.constants.ActionConstants;
import com.syridor.qeasy.model.AppsVersion;
import com.syridor.qeasy.ui.MyApp;
import com.syridor.qeasy.ui.R;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class UpdateChecker {
	private CheckTask checkTask = new CheckTask();
	
	private Context context;
	private boolean silentMode;
	private AppsVersion latestVersion;
	
	private int currentVersionCode;
	private boolean initialized = false;
	/**
	 * Reused for each toast: the bundle is cleared before each use. A fresh Message is built every
	 * time, because one already handed to a Handler cannot be sent again.
	 */
	private Message message = new Message();
	private Bundle bundle = new Bundle();
	
	public static boolean isChecking = false;
	
	/**
	 * context must be an Activity, because the HTTP callback casts it. UI strings, dialogs and
	 * preferences are all taken from it.
	 */
	public UpdateChecker(Context context, boolean silentMode) {
		this.context = context;
		this.silentMode = silentMode;
	}
	
	private void runCheck() {
		requestVersionInfo();
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that built this checker. It shows
	 * toasts from "toastStr" messages and also runs the posted dialog code.
	 */
	@SuppressLint("HandlerLeak")
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String text = msg.getData().getString("toastStr");
			DialogToastHelper.showToast(context, text);
			super.handleMessage(msg);
		}
	};
	
	private void requestVersionInfo(){
		// The callback ignores error and acts only on a non-empty body whose "flag" is 1. Any
		// parse failure is printed and dropped.
		HttpCallback<String> httpCallback = new HttpCallback<String>((Activity)context) {
			@Override
			public void onResponse(String result, Exception error) {
				try {
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonResult = new JSONObject(result);
						int code = jsonResult.getInt("flag");
						if (code == 1) {
							// The nested "appsVersion" object is turned back into text and mapped
							// onto AppsVersion by Gson.
							String value = jsonResult.getJSONObject("appsVersion").
									toString();
							DialogToastHelper.logInfo("value:%s", value);
							Gson gson = new Gson();
							latestVersion = gson.fromJson(value, AppsVersion.class);
							// Updates only when the server version is strictly newer. Server 12
							// against running 11 gives 1 and shows the dialog; 11 against 11 falls
							// through to the up-to-date branch.
							if (latestVersion.versionCode - currentVersionCode > 0) {
								Runnable uiUpdate = new Runnable() {
									@Override
									public void run() {
										// An empty description uses the default text with
										// versionName filled in. Otherwise each literal
										// backslash-n from the server becomes a line break, so
										// Fix\nMore shows on two lines.
										String description = TextUtils.isEmpty(latestVersion.updateDescription)?
												String.format(
												context.getString(R.string.defalut_update_description), 
												latestVersion.versionName): latestVersion.updateDescription
												.replace("\\n", "\n");
										AlertDialog.Builder dialog = new AlertDialog.Builder(
												context);
										dialog.setTitle(
												context.getString(R.string.have_new_version));
										dialog.setMessage(description); 
										
										if (silentMode) {
											final SharedPreferences.Editor editor = context.
													getSharedPreferences("Qeasy",
															Context.MODE_PRIVATE).edit();
											final CheckBox forbidUpdateTip = new CheckBox(context);
											forbidUpdateTip.setText(
													context.getString(R.string.do_not_notice));
											forbidUpdateTip.setTextColor(Color.WHITE);
											dialog.setView(forbidUpdateTip);
											forbidUpdateTip
													.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

														@Override
														public void onCheckedChanged(
																CompoundButton buttonView,
																boolean isChecked) {
															// Checked writes KEY_AUTO_CHECK_UPDATE false and
															// unchecked writes true, committing at once to the
															// same "Qeasy" file that BaseActivity uses.
															if (isChecked) {
																editor.putBoolean(ActionConstants.KEY_AUTO_CHECK_UPDATE, false);
																editor.commit();
															} else {
																editor.putBoolean(ActionConstants.KEY_AUTO_CHECK_UPDATE, true);
																editor.commit();
															}
														}
													});
										}
										
										DialogInterface.OnClickListener updateNow = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												bundle.clear();
												bundle.putString("toastStr",
														context.getString(
																R.string.downloading_lastest));
												message = new Message();
												message.setData(bundle);
												toastHandler.sendMessage(message);
											    Intent updateIntent = new Intent(context, UpdateService.class);
											    String appName = latestVersion.appName;
											    // The download URL is APK_BASE_URL followed directly
											    // by appName, with no separator added.
											    String downloadUrl = ServerUrls.
											    		APK_BASE_URL + appName;
											    updateIntent.putExtra("Key_App_Name", appName);
											    updateIntent.putExtra("Key_Down_Url", downloadUrl);
											    context.startService(updateIntent);
											}
										};

										DialogInterface.OnClickListener updateLater = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										};

										dialog.setPositiveButton(
												context.getString(R.string.update_now),
												updateNow);
										dialog.setNegativeButton(
												context.getString(R.string.update_latter),
												updateLater);
										dialog.setIcon(R.drawable.app_logo);
										
										dialog.create().show();
									}
								};
								toastHandler.post(uiUpdate);
							} else {
								// An equal or older server version shows a toast only when the
								// user asked for the check.
								if (!silentMode) {
									bundle.clear();
									bundle.putString("toastStr",
											context.getString(
													R.string.lastest_version));
									message = new Message();
									message.setData(bundle);
									toastHandler.sendMessage(message);
								}
							}
						}
					}
				} catch (Exception e) {
			     e.printStackTrace();
				}
			}
		};
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("packageName", MyApp.packageName);
		HttpClient.request(httpCallback,
				ServerUrls.VERSION_URL, params);
	}
	
	public void check() {
		if (!silentMode) {
			DialogToastHelper.showToast(context, 
				context.getString(R.string.checking_update));
		}
		Log.v("Debug",String.format("isInitial=%b", initialized));
		initialized = true;
		// Read on each call, so the comparison uses MyApp.versionCode as it is at check time.
		currentVersionCode = MyApp.versionCode;
		// run() is called directly, so runCheck executes on the calling thread.
		checkTask.run();
	}
	
	class CheckTask implements Runnable {
		@Override
		public void run() {
			runCheck();
		}
	}
}
