package com.syridor.qeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.syridor.qeasy.services.API18Service;
import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J1: launch, Bluetooth check, splash, massage screen, BLE service and its scan. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void bluetoothOnOpensTheMassageScreenAfterOneSecondAndTheServiceScans() {
		Phone.setUp(true, true);
		Phone.launch();
		assertTrue(Phone.next() instanceof SplashActivity);
		Phone.idle(900);
		assertNull(Phone.next());
		Phone.idle(100);
		assertTrue(Phone.next() instanceof MassageActivity);
		Phone.idle(0);
		assertTrue(AbstractDeviceService.instance instanceof API18Service);
		assertTrue(AbstractDeviceService.instance.scanning);
		assertEquals(1, shadowOf(Phone.adapter()).getLeScanCallbacks().size());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndOkGoesOn() {
		Phone.setUp(false, true);
		Activity main = Phone.launch();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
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
