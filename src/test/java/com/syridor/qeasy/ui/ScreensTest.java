package com.syridor.qeasy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.KeyEvent;

import com.syridor.qeasy.stubs.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, About and Instruction, the back key, the app's folders. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private MassageActivity massage;

	private SettingActivity openSettings() {
		massage.findViewById(R.id.ll_right).performClick();
		return Phone.next();
	}

	private int switchIcon(SettingActivity settings) {
		return shadowOf(settings.findViewById(R.id.ib_rings_remind).getBackground()).getCreatedFromResId();
	}

	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void settingsFlipTheAlertKeepItAndShowTheVersion() throws Exception {
		Phone.setUp(true, true);
		massage = Phone.start();
		SettingActivity settings = openSettings();
		assertEquals(R.drawable.ic_switch_on, switchIcon(settings));
		settings.findViewById(R.id.ib_rings_remind).performClick();
		assertEquals(R.drawable.ic_switch_off, switchIcon(settings));
		assertFalse(settings.getSharedPreferences("Qeasy", 0).getBoolean("RingsRemind", true));
		settings.findViewById(R.id.tv_left).performClick();
		assertTrue(settings.isFinishing());
		settings = openSettings();
		assertEquals(R.drawable.ic_switch_off, switchIcon(settings));
		String versionName = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
		assertEquals(settings.getString(R.string.current_version, versionName), Phone.text(settings, R.id.tv_version_name));
	}

	@Test
	public void aboutAndInstructionShowTheirTexts() {
		Phone.setUp(true, true);
		massage = Phone.start();
		SettingActivity settings = openSettings();
		Phone.tap(settings, R.string.about);
		Activity about = Phone.next();
		assertTrue(Phone.text(about, R.id.tv_about_detial).contains("drives your Bluetooth LE massager"));
		Phone.tap(settings, R.string.instruction);
		Activity instruction = Phone.next();
		assertTrue(Phone.text(instruction, R.id.tv_instr_detial).startsWith("How to use\r\n"));
	}

	@Test
	public void backOnTheMassageScreenWarnsThenGoesHomeAndClosesOtherScreens() {
		Phone.setUp(true, true);
		massage = Phone.start();
		back(massage);
		assertEquals(massage.getString(R.string.click_again_go_desktop), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(massage).getNextStartedActivity());
		back(massage);
		Intent home = shadowOf(massage).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(massage.isFinishing());
		SettingActivity settings = openSettings();
		back(settings);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void withStorageMountedTheAppMakesItsFolders() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().onCreate();
		File root = new File(Environment.getExternalStorageDirectory(), "Qeasy");
		for (String folder : new String[] {"img", "record", "camera_photo"}) {
			assertTrue(folder, new File(root, folder).isDirectory());
		}
	}

	@Test
	public void turningThePhoneIsNoLanguageChange() {
		Phone.setUp(true, true);
		massage = Phone.start();
		Configuration turned = new Configuration(massage.getResources().getConfiguration());
		assertEquals(turned.locale.getDisplayName(), massage.getSharedPreferences("Qeasy", 0).getString("LANGUAGE", ""));
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.getApplication().onConfigurationChanged(turned);
		assertFalse(massage.isFinishing());
	}
}
