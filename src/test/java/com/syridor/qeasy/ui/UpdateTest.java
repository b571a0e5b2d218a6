package com.syridor.qeasy.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;
import com.syridor.qeasy.constants.ActionConstants;
import com.syridor.qeasy.stubs.Phone;
import com.syridor.qeasy.stubs.UpdateServer;
import com.syridor.qeasy.utils.UiHandler;
import com.syridor.qeasy.utils.UpdateService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Checking the update server, and downloading the update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final byte[] APK = "new release".getBytes(StandardCharsets.UTF_8);
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private Path apks;
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve(int versionCode, String description) throws Exception {
		Path releases = folder.newFolder("releases").toPath();
		apks = folder.newFolder("apk").toPath();
		Files.write(releases.resolve("com.syridor.qeasy.ui.properties"), ("appName=Qeasy.apk\nversionName=2.0\n"
				+ "versionCode=" + versionCode + "\npackageName=com.syridor.qeasy.ui\n"
				+ (description == null ? "" : "updateDescription=" + description)).getBytes(StandardCharsets.UTF_8));
		Files.write(apks.resolve("Qeasy.apk"), APK);
		server = UpdateServer.start(8086, releases, apks);
		Phone.setUp(true, true);
	}

	private AlertDialog checkFromSettings() {
		MassageActivity massage = Phone.start();
		massage.findViewById(R.id.ll_right).performClick();
		SettingActivity settings = Phone.next();
		Phone.tap(settings, R.string.check_update);
		assertEquals(app.getString(R.string.checking_update), ShadowToast.getTextOfLatestToast());
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void sign(String archive, String installed) {
		PackageManager pm = app.getPackageManager();
		PackageInfo info = new PackageInfo();
		info.signatures = new Signature[] {new Signature(archive)};
		shadowOf(pm).setPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(), "Qeasy/Qeasy.apk")
				.getAbsolutePath(), info);
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(installed)};
	}

	private void updateNow(String archiveSignature, String installedSignature) throws Exception {
		serve(2, "download");
		AlertDialog dialog = checkFromSettings();
		sign(archiveSignature, installedSignature);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private String notificationTitle() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.layout.version_update_notification_item);
		return notification == null ? "" : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void manualCheckOffersANewerReleaseWithItsDescription() throws Exception {
		serve(2, "Faster\\\\nscan");
		AlertDialog dialog = checkFromSettings();
		assertEquals(app.getString(R.string.have_new_version), shadowOf(dialog).getTitle());
		assertEquals("Faster\nscan", shadowOf(dialog).getMessage());
		assertNull(shadowOf(dialog).getView());
	}

	@Test
	public void aReleaseWithoutDescriptionGetsTheDefaultText() throws Exception {
		serve(2, null);
		assertEquals(app.getString(R.string.defalut_update_description, "2.0"),
				shadowOf(checkFromSettings()).getMessage());
	}

	@Test
	public void theSameVersionCodeIsTheLatestVersion() throws Exception {
		serve(1, "same");
		MassageActivity massage = Phone.start();
		massage.findViewById(R.id.ll_right).performClick();
		Phone.tap(Phone.next(), R.string.check_update);
		Phone.waitFor(() -> app.getString(R.string.lastest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theDailyCheckRunsOnceADayAndDoNotNotifyTurnsItOff() throws Exception {
		serve(2, "daily");
		MassageActivity massage = Phone.start();
		Phone.idle(8000);
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		CheckBox doNotNotify = (CheckBox) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		Phone.close(massage);
		Phone.start();
		assertFalse(UiHandler.sharedInstance.hasMessages(369169153));
		doNotNotify.setChecked(true);
		app.getSharedPreferences("Qeasy", 0).edit().putString(ActionConstants.KEY_LAST_UPDATE_CHECK_DATE, "2000-01-01").commit();
		Phone.start();
		assertFalse(UiHandler.sharedInstance.hasMessages(369169153));
	}

	@Test
	public void updateNowDownloadsTheReleaseAndOpensTheInstallerWhenSignaturesMatch() throws Exception {
		updateNow("0102", "0102");
		Phone.waitFor(() -> notificationTitle().equals("Qeasy.apk" + app.getString(R.string.download_success)));
		assertEquals(app.getString(R.string.downloading_lastest), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(APK, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Qeasy/Qeasy.apk").toPath()));
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void aDownloadWithAnotherSignatureOrNoFileFails() throws Exception {
		updateNow("0102", "0304");
		String failed = "Qeasy.apk" + app.getString(R.string.download_fail);
		Phone.waitFor(() -> notificationTitle().equals(failed));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Files.delete(apks.resolve("Qeasy.apk"));
		sign("0102", "0102");
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> notificationTitle().equals(failed));
	}

	@Test
	public void aRestartOfTheDownloadWithoutItsIntentStopsTheService() {
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withoutStorageUpdateNowAsksForAnSdCard() throws Exception {
		serve(2, "download");
		AlertDialog dialog = checkFromSettings();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(0);
		assertEquals(app.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
		assertTrue(notificationTitle().isEmpty());
	}
}
