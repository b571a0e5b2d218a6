/*
 * Robolectric tests of app launch through Phone.launch: with Bluetooth on and LE supported the
 * splash opens and the massage screen follows after one second, with the BLE service running a
 * scan; with Bluetooth off the app asks to enable it first; without LE it toasts and finishes.
 */
package com.syridor.qeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.syridor.qeasy.services.API18Service;
import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Launch: Bluetooth check, splash, massage screen, BLE service and its scan. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void bluetoothOnOpensTheMassageScreenAfterOneSecondAndTheServiceScans() {
		Phone.setUp(true, true);
		Phone.launch();
		assertTrue(Phone.next() instanceof SplashActivity);
		// No next activity at 900 ms and the massage screen at 1000 ms, so the splash lasts one
		// second.
		Phone.idle(900);
		assertNull(Phone.next());
		Phone.idle(100);
		Activity massage = Phone.next();
		assertTrue(massage instanceof MassageActivity);
		Phone.idle(0);
		// The intensity bar and start button must be fully on screen, not only laid out.
		assertInsideWindow(massage, R.id.sb_intensity);
		assertInsideWindow(massage, R.id.btn_start_stop);
		assertTrue(AbstractDeviceService.instance instanceof API18Service);
		assertTrue(AbstractDeviceService.instance.scanning);
		assertEquals(1, shadowOf(Phone.adapter()).getLeScanCallbacks().size());
	}

	/** What the user must touch lies wholly inside the window, not only in the view tree. */
	private static void assertInsideWindow(Activity activity, int id) {
		View view = activity.findViewById(id);
		View window = activity.getWindow().getDecorView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Size must be positive and both corners inside the decor view; a 100 by 50 view at (10,
		// 20) in a 320 by 470 window passes because 110 <= 320 and 70 <= 470.
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
				&& at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndOkGoesOn() {
		Phone.setUp(false, true);
		Activity main = Phone.launch();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// Returns RESULT_OK as if the user accepted the system dialog.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(Phone.next() instanceof SplashActivity);
	}

	@Test
	public void noBluetoothLeSaysSoAndGoesNoFurther() {
		Phone.setUp(true, false);
		Activity main = Phone.launch();
		assertEquals(main.getString(R.string.can_not_support), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertNull(Phone.next());
	}
}
