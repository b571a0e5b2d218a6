/*
 * Robolectric tests of the Bluetooth list screen, opened from the massage screen's left title
 * view, with Massager objects put in range. The helpers read the list through its adapter: rows
 * renders each row fresh and joins its name and status text, tap clicks the first row whose name
 * matches, and pullDown sends a down, move, up gesture to the pull-to-refresh frame. Each test
 * sets up the Phone first, then starts the massage screen before opening the list.
 */
package com.syridor.qeasy.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syridor.qeasy.services.API18Service;
import com.syridor.qeasy.stubs.Massager;
import com.syridor.qeasy.stubs.Phone;
import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.views.pull_view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth list, connecting from it, and Bluetooth switched off and on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothListTest {
	private MassageActivity massage;
	/**
	 * Set by openList to the activity it opened.
	 */
	private BluetoothListActivity list;

	private void openList() {
		massage.findViewById(R.id.tv_left).performClick();
		list = Phone.next();
	}

	private ListView listView() {
		return ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < listView().getAdapter().getCount(); i++) {
			// Rows are built with no view to reuse, so each call shows the adapter's current data.
			View row = listView().getAdapter().getView(i, null, listView());
			rows.add(((TextView) row.findViewById(R.id.tv_ble_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_ble_status)).getText());
		}
		return rows;
	}

	private void tap(String name) {
		int row = 0;
		// A name with no row runs past the end and fails with an IndexOutOfBoundsException from
		// rows().get.
		while (!rows().get(row).startsWith(name + " ")) {
			row++;
		}
		listView().performItemClick(listView().getAdapter().getView(row, null, listView()), row, row);
	}

	private void pullDown() {
		View view = list.findViewById(R.id.pull_refresh_list);
		long time = SystemClock.uptimeMillis();
		// Down at y 10, a move to 150 that passes the touch slop while the list is at its top,
		// then release 290 px below the down point.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/**
	 * Of two Massagers in range only the first is listed. A pull while the first scan still runs
	 * only toasts the scanning message; after 8 s idle a pull shows the searching dialog, empties
	 * the list and lists the first Massager again 600 ms later.
	 */
	@Test
	public void listsOnlyMassagersAndPullingDownRescans() {
		Phone.setUp(true, true);
		new Massager("Qeasy-01", "00:11:22:33:44:01").inRange();
		new Massager("Speaker", "00:11:22:33:44:02").inRange();
		massage = Phone.start();
		openList();
		Phone.idle(600);
		assertEquals(asList("Qeasy-01 disconnected"), rows());
		pullDown();
		assertEquals(list.getString(R.string.scanning), ShadowToast.getTextOfLatestToast());
		Phone.idle(8000);
		pullDown();
		assertEquals(list.getString(R.string.searching),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(Collections.emptyList(), rows());
		Phone.idle(600);
		assertEquals(asList("Qeasy-01 disconnected"), rows());
	}

	@Test
	public void pullDownHintShowsOnceAndHidesAfterThreeSeconds() {
		Phone.setUp(true, true);
		massage = Phone.start();
		openList();
		Phone.idle(2900);
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_pull_down_notice).getVisibility());
		Phone.idle(100);
		assertEquals(View.GONE, list.findViewById(R.id.tv_pull_down_notice).getVisibility());
		list.findViewById(R.id.tv_left).performClick();
		openList();
		assertEquals(View.GONE, list.findViewById(R.id.tv_pull_down_notice).getVisibility());
	}

	@Test
	public void tappingConnectsAndDisconnectsAndALaterScanReconnectsTheSavedMassager() {
		Phone.setUp(true, true);
		Massager massager = new Massager("Qeasy-01", "00:11:22:33:44:01");
		massager.inRange();
		massage = Phone.start();
		openList();
		Phone.idle(600);
		tap("Qeasy-01");
		Phone.waitFor(() -> rows().equals(asList("Qeasy-01 connected")));
		assertEquals("[connected]", Phone.text(massage, R.id.tv_left));
		tap("Qeasy-01");
		Phone.waitFor(() -> rows().equals(asList("Qeasy-01 disconnected")));
		assertEquals("[disconnected]", Phone.text(massage, R.id.tv_left));
		assertFalse(massager.connected());
		Phone.idle(8000);
		pullDown();
		Phone.waitFor(() -> massager.connected() && rows().equals(asList("Qeasy-01 connected")));
	}

	@Test
	public void tappingASecondMassagerDisconnectsTheFirst() {
		Phone.setUp(true, true);
		Massager first = new Massager("Qeasy-01", "00:11:22:33:44:01");
		Massager second = new Massager("H3102-02", "00:11:22:33:44:02");
		first.inRange();
		second.inRange();
		massage = Phone.start();
		openList();
		Phone.idle(600);
		tap("Qeasy-01");
		Phone.waitFor(first::connected);
		Phone.idle(600);
		tap("H3102-02");
		Phone.waitFor(() -> second.connected() && rows().contains("H3102-02 connected"));
		assertEquals(Collections.singletonList("Qeasy-01 disconnected"),
				rows().subList(0, rows().indexOf("H3102-02 connected")));
		assertFalse(first.connected());
		for (BluetoothGatt gatt : shadowOf(first.device).getBluetoothGatts()) {
			assertTrue(shadowOf(gatt).isClosed());
		}
	}

	@Test
	public void bluetoothOffEmptiesTheListAndDisconnectsAndOnStartsTheServiceAgain() {
		Phone.setUp(true, true);
		Massager massager = new Massager("Qeasy-01", "00:11:22:33:44:01");
		BleUtils.saveMac(massager.device, RuntimeEnvironment.getApplication().getSharedPreferences("Qeasy", 0));
		massager.inRange();
		massage = Phone.start();
		Phone.waitFor(() -> "[connected]".equals(Phone.text(massage, R.id.tv_left)));
		openList();
		assertEquals(asList("Qeasy-01 connected"), rows());
		Phone.switchBluetooth(false);
		Phone.idle(0);
		assertEquals(Collections.emptyList(), rows());
		assertEquals("[disconnected]", Phone.text(massage, R.id.tv_left));
		Phone.switchBluetooth(true);
		ShadowLooper.idleMainLooper();
		assertEquals(API18Service.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
	}
}
