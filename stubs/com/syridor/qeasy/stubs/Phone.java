/*
 * STAND-IN: the phone. Robolectric plays an Android phone with Bluetooth present and on, LE
 * supported and external storage mounted, and a massager stand-in in range. It launches the app
 * from its launcher activity, starts what the app asks the system to start (activities, services),
 * and its main() prints what the massage screen shows. Run: mvn -q test-compile exec:exec
 * Tests use the same phone through its static helpers.
 */
package com.syridor.qeasy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.ui.MainActivity;
import com.syridor.qeasy.ui.MassageActivity;
import com.syridor.qeasy.ui.R;
import com.syridor.qeasy.utils.DialogToastHelper;
import com.syridor.qeasy.views.wheel.WheelView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Bluetooth present (on or off), LE supported or not, storage mounted; no service running yet. */
	public static void setUp(boolean bluetoothOn, boolean leSupported) {
		services.clear();
		activities.clear();
		Massager.clear();
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, leSupported);
		shadowOf(adapter()).setEnabled(bluetoothOn);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A phone starts the app in a new process: the app's static state begins empty. */
	private static void freshProcess() {
		AbstractDeviceService.instance = null;
		MassageActivity.instance = null;
		DialogToastHelper.releaseToast();
		DialogToastHelper.dialogStacks = null;
		try {
			Field clickCount = MassageActivity.class.getDeclaredField("clickCount");
			clickCount.setAccessible(true);
			clickCount.setInt(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Taps the launcher icon. */
	public static Activity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the activity the app asked for last, as the system would; null when none was asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(load(intent), intent);
		T activity = controller.setup().get();
		activities.put(activity, controller);
		startServices();
		return activity;
	}

	/** From the launcher icon through the splash to the massage screen. */
	public static <T extends Activity> T start() {
		launch();
		next();
		idle(1000);
		return next();
	}

	/** The user leaves the screen and the system destroys it. */
	public static void close(Activity activity) {
		activities.remove(activity).pause().stop().destroy();
	}

	/** The user switches Bluetooth in the system settings; the system tells every app. */
	public static void switchBluetooth(boolean on) {
		shadowOf(adapter()).setEnabled(on);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
	}

	/** Creates, or hands the start command to, each service the app asked to start. */
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = load(intent);
			Service service = services.get(type);
			if (service == null) {
				service = Robolectric.buildService(type, intent).create().get();
				services.put(type, service);
			}
			service.onStartCommand(intent, 0, services.size());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> load(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the phone run for the given time: the main looper's due tasks and the app's services. */
	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		startServices();
	}

	/** Runs the phone, real threads included, until the condition holds (5 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle(20);
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the phone never reached the expected state");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The user taps what shows that text on the screen. */
	public static void tap(Activity activity, int textId) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
		if (view == null) {
			throw new AssertionError("nothing on the screen shows " + activity.getString(textId));
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showMassageScreen() {
		setUp(true, true);
		Massager massager = new Massager("Qeasy-H3102", "00:11:22:33:44:55");
		massager.inRange();
		Activity massage = start();
		idle(1000);
		String[] modes = massage.getResources().getStringArray(R.array.massage_item_array);
		System.out.println("screen:      " + massage.getClass().getSimpleName());
		System.out.println("title:       " + text(massage, R.id.tv_title));
		System.out.println("connection:  " + text(massage, R.id.tv_left));
		System.out.println("times:       " + text(massage, R.id.tv_time5) + " | " + text(massage, R.id.tv_time10)
				+ " | " + text(massage, R.id.tv_time20) + " | " + text(massage, R.id.tv_time));
		System.out.println("mode:        " + modes[((WheelView) massage.findViewById(R.id.wheel_view)).getCurrentItem()]);
		System.out.println("intensity:   " + (((SeekBar) massage.findViewById(R.id.sb_intensity)).getProgress() + 1));
		System.out.println("button:      " + text(massage, R.id.btn_start_stop));
		System.out.println("in range:    " + massager.name + " seen by the app's scan: " + massager.seen());
	}
}
