/*
 * Shows spinner progress dialogs and toasts. Each progress dialog is pushed onto a stack kept per
 * context class, and dismissProgress pops the newest one for that class, so show and dismiss calls
 * must pair up. One toast object is reused while the same context keeps asking, and releaseToast
 * cancels it and clears both references.
 */
package com.syridor.qeasy.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.syridor.qeasy.ui.MyApp;

import java.util.HashMap;
import java.util.Stack;

public class DialogToastHelper {

	public static ProgressDialog showProgress(Context context, String message) {
		return showProgressCancelable(context, message, true);
	}

	public static ProgressDialog showProgressCancelable(Context context,
			String message, boolean cancelable) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(cancelable);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		// The cancelable flag controls both Back and taps outside the dialog.
		progressDialog.setCancelable(cancelable);

		progressDialog.show();
		if (dialogStacks == null) {
			dialogStacks = new HashMap<Class<?>, Stack<ProgressDialog>>();
		}
		// Keyed by class rather than instance, so two open instances of the same activity class
		// share one stack.
		Stack<ProgressDialog> dialogs = dialogStacks.get(context.getClass());
		if (dialogs == null) {
			dialogs = new Stack<ProgressDialog>();
			dialogStacks.put(context.getClass(), dialogs);
		}
		dialogs.push(progressDialog);
		return progressDialog;
	}

	public static void releaseToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		if (toastContext != null) {
			toastContext = null;
		}
	}

	public static void showOnUiThread(final Activity context, final String text,
			final Object... args) {
		// A toast must be made on the UI thread, so callers on other threads post a ToastTask that
		// runs showToast there.
		context.runOnUiThread(new ToastTask(context, text, args));
	}

	public static void dismissProgress(Context context) {
		try{
			if (dialogStacks != null) {
				Stack<ProgressDialog> dialogs = dialogStacks.get(context.getClass());
				if (dialogs != null && dialogs.size() > 0) {
					ProgressDialog dialog = dialogs.pop();
					if (dialog.isShowing()) {
						// Uses cancel rather than dismiss, so an OnCancelListener set on the
						// dialog also fires.
						dialog.cancel();
					}
					// An emptied stack is removed, so the map holds only classes that still have
					// dialogs.
					if (dialogs.size() == 0 && context != null) {
						dialogStacks.remove(context.getClass());
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static HashMap<Class<?>, Stack<ProgressDialog>> dialogStacks;

	public static Toast toast;
	public static Context toastContext;

	public static void showToastWithDuration(Context context, String text,
			int duration, Object... args) {
		String message = String.format(text, args);
		// A new toast is made only when the context changes, and the duration is applied only
		// then. Later calls from the same context keep the first duration.
		if (!context.equals(toastContext)) {
			toastContext = context;
			toast = Toast.makeText(context, "", duration);
			toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		// The same toast object gets the new text and is shown again, rather than a second toast
		// being made.
		toast.setText(message);
		toast.show();
	}

	public static void showToast(Context context, String text, Object... args) {
		showToastWithDuration(context, text, Toast.LENGTH_SHORT, args);
	}

	static class ToastTask implements Runnable {

		private Context context;
		private String text;
		private Object[] args;

		public ToastTask(Context context, String text, Object... args) {
			this.context = context;
			this.text = text;
			this.args = args;
		}

		@Override
		public void run() {
			showToast(context, text, args);
		}

	}

	public static void logInfo(String info, Object... args) {
		if (MyApp.debugMode) {
			String message = info;
			// Without args the text is logged as given and never passes through String.format.
			if (args != null && args.length > 0) {
				message = String.format(info, args);
			}
			Log.i("智能灯泡", message);
		}
	}
}
