/*
 * Robolectric tests of a massage session against a Massager object: startConnected saves its
 * address so the service connects at start, controls are clicked or dragged, and lastFrame reads
 * what the Massager received as hex text. Private state, such as the arc's sweep, the activity's
 * timer and the service's sound pool and stream id, is read through reflection. Leaving and
 * resuming is done by moving the saved exit time back, since the session is restored from
 * preferences.
 */
package com.syridor.qeasy.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.syridor.qeasy.model.MdlMassage;
import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.stubs.Massager;
import com.syridor.qeasy.stubs.Phone;
import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.utils.MassagePrefs;
import com.syridor.qeasy.views.MassageTimeCircleView;
import com.syridor.qeasy.views.wheel.WheelView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Session control, the massager's stop, resuming a session, the disconnect alert. */
@RunWith(RobolectricTestRunner.class)
public class MassageSessionTest {
	/**
	 * The frame the tests expect whenever a session stops.
	 */
	private static final String STOP = "08 07 00 00 00 80";
	private Massager massager;
	private MassageActivity screen;

	private void startConnected() {
		Phone.setUp(true, true);
		massager = new Massager("Qeasy-01", "00:11:22:33:44:01");
		BleUtils.saveMac(massager.device, RuntimeEnvironment.getApplication().getSharedPreferences("Qeasy", 0));
		massager.inRange();
		screen = Phone.start();
		Phone.waitFor(() -> "[connected]".equals(Phone.text(screen, R.id.tv_left)));
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private String lastFrame() {
		List<String> frames = massager.frames();
		return frames.get(frames.size() - 1);
	}

	private float arc() {
		try {
			// The view has no getter, so the sweep is read from its private field.
			Field sweep = MassageTimeCircleView.class.getDeclaredField("sweepDegree");
			sweep.setAccessible(true);
			return sweep.getFloat(screen.findViewById(R.id.circle_view));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts a session of the given time, leaves the screen and comes back after that long. */
	private void leaveAndComeBack(int timeId, long millis) {
		click(timeId);
		click(R.id.btn_start_stop);
		Phone.close(screen);
		away(millis);
		screen = Phone.start();
	}

	private void dragWheelUpOneItem() {
		WheelView wheel = screen.findViewById(R.id.wheel_view);
		// From two thirds of the height to one third is one item height at three items per wheel;
		// the 20 px first move passes the touch slop, so the second move completes the step and
		// release adds none.
		float from = wheel.getHeight() * 2 / 3f;
		float to = from - wheel.getHeight() / 3f;
		long time = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, from, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 10, from - 20, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 10, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 10, to, 0));
	}

	/** The phone's clock moves on while the screen is closed; the saved session only knows the clock. */
	private void away(long millis) {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Qeasy", 0);
		MdlMassage saved = MassagePrefs.loadMassage(preferences);
		// Lowering the saved exit time by millis makes the reopened screen see that much time
		// gone.
		saved.exitMassageActivityTimeMillis -= millis;
		MassagePrefs.saveMassage(preferences, saved);
	}

	private Object service(String field) throws ReflectiveOperationException {
		Field f = AbstractDeviceService.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(AbstractDeviceService.instance);
	}

	/**
	 * The alert counts as played when the service's SoundPool played that raw sound.
	 */
	private boolean alertPlayed() throws ReflectiveOperationException {
		return shadowOf((SoundPool) service("soundPool")).wasResourcePlayed(R.raw.stargaze);
	}

	/**
	 * Choosing 10 minutes draws a half ring. A drag before start, an intensity change, a drag
	 * while running and a switch to 20 minutes each send a frame; the test waits until the arc
	 * reads between 265 and 270, and stopping then sends STOP twice and empties the arc.
	 */
	@Test
	public void eachControlSendsItsFrameAndTheArcCountsDown() {
		startConnected();
		click(R.id.tv_time10);
		assertEquals(180f, arc(), 0f);
		dragWheelUpOneItem();
		click(R.id.btn_start_stop);
		assertEquals("08 07 02 01 0A 80", lastFrame());
		assertEquals(screen.getString(R.string.stop), Phone.text(screen, R.id.btn_start_stop));
		SeekBar intensity = screen.findViewById(R.id.sb_intensity);
		intensity.setProgress(2);
		shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
		assertEquals("08 02 02 03 0A 80", lastFrame());
		dragWheelUpOneItem();
		assertEquals("08 03 03 01 0A 80", lastFrame());
		click(R.id.tv_time20);
		assertEquals("08 04 03 01 14 80", lastFrame());
		Phone.waitFor(() -> arc() > 265 && arc() < 270);
		click(R.id.btn_start_stop);
		List<String> frames = massager.frames();
		assertEquals(asList(STOP, STOP), frames.subList(frames.size() - 2, frames.size()));
		assertEquals(screen.getString(R.string.start), Phone.text(screen, R.id.btn_start_stop));
		assertEquals(0f, arc(), 0f);
	}

	@Test
	public void startingWithoutAMassagerOrATimeOnlyWarns() {
		Phone.setUp(true, true);
		screen = Phone.start();
		click(R.id.tv_time5);
		click(R.id.btn_start_stop);
		assertEquals(screen.getString(R.string.device_null), ShadowToast.getTextOfLatestToast());
		startConnected();
		click(R.id.btn_start_stop);
		assertEquals(screen.getString(R.string.massage_time_need_set), ShadowToast.getTextOfLatestToast());
		assertEquals(screen.getString(R.string.start), Phone.text(screen, R.id.btn_start_stop));
		assertTrue(massager.frames().isEmpty());
	}

	@Test
	public void theMassagerStoppingEndsTheSession() {
		startConnected();
		click(R.id.tv_time5);
		click(R.id.btn_start_stop);
		massager.notifyFrame((byte) 0x09, (byte) 0x01);
		assertEquals(screen.getString(R.string.stop), Phone.text(screen, R.id.btn_start_stop));
		massager.notifyFrame((byte) 0x09, (byte) 0x01, (byte) 0x90);
		Phone.idle(0);
		assertEquals(STOP, lastFrame());
		assertEquals(screen.getString(R.string.start), Phone.text(screen, R.id.btn_start_stop));
	}

	@Test
	public void aSessionLeftForAWhileResumesByTheTimeThatPassed() throws Exception {
		startConnected();
		MassageActivity left = screen;
		leaveAndComeBack(R.id.tv_time10, 3 * 60 * 1000);
		Field timer = MassageActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertNull(timer.get(left));
		assertEquals(screen.getString(R.string.stop), Phone.text(screen, R.id.btn_start_stop));
		assertEquals(126f, arc(), 1f);
		click(R.id.btn_start_stop);
	}

	@Test
	public void aLongSessionLeftPastItsSwitchToTheLastTenMinutesResumesOnThatScale() {
		startConnected();
		leaveAndComeBack(R.id.tv_time20, 12 * 60 * 1000);
		assertEquals(144f, arc(), 1f);
		Phone.close(screen);
		screen = Phone.start();
		assertEquals(144f, arc(), 1f);
		click(R.id.btn_start_stop);
	}

	@Test
	public void aSessionEndsByItselfAndOneWhoseTimeRanOutIsReset() {
		// Left 500 ms before its end, the session resumes, ends without a click and sends STOP;
		// left for the full five minutes, it reopens already reset with an empty arc.
		startConnected();
		leaveAndComeBack(R.id.tv_time5, 5 * 60 * 1000 - 500);
		Phone.waitFor(() -> screen.getString(R.string.start).equals(Phone.text(screen, R.id.btn_start_stop)));
		assertEquals(STOP, lastFrame());
		leaveAndComeBack(R.id.tv_time5, 5 * 60 * 1000);
		assertEquals(screen.getString(R.string.start), Phone.text(screen, R.id.btn_start_stop));
		assertEquals(0f, arc(), 0f);
	}

	@Test
	public void aDroppedLinkSoundsTheAlertUntilTheMassagerIsBack() throws Exception {
		startConnected();
		massager.dropLink();
		Phone.idle(0);
		assertTrue(alertPlayed());
		click(R.id.tv_left);
		Phone.next();
		Phone.waitFor(massager::connected);
		assertEquals(0, service("streamId"));
	}

	@Test
	public void noAlertWhenTheUserDisconnectsOrTurnedTheAlertOff() throws Exception {
		startConnected();
		AbstractDeviceService.instance.disconnect(massager.device.getAddress());
		Phone.idle(0);
		assertFalse(alertPlayed());
		click(R.id.ll_right);
		SettingActivity settings = Phone.next();
		settings.findViewById(R.id.ib_rings_remind).performClick();
		AbstractDeviceService.instance.connect(massager.device.getAddress());
		Phone.waitFor(() -> "[connected]".equals(Phone.text(screen, R.id.tv_left)));
		massager.dropLink();
		Phone.idle(0);
		assertFalse(alertPlayed());
	}
}
