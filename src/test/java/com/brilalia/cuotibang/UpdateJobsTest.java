/*
 * These tests drive the app's update flow against the stub AppServer. Each test tells the server
 * which newer version and apk to offer, starts an activity whose check shows an update dialog, and
 * clicks through that dialog. The download service is then run by hand for the intent the app
 * started, and the test checks the saved file, the installer intent and the notification. The
 * helpers poll with waitFor because the dialog and the download finish only after the check or
 * service has run. Each test starts with the server up and ends with no newer version offered, so
 * one test's offer never reaches the next.
 */
package com.brilalia.cuotibang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brilalia.cuotibang.activity.HomeActivity;
import com.brilalia.cuotibang.activity.SettingActivity;
import com.brilalia.cuotibang.service.UpdateVersionService;
import com.brilalia.cuotibang.util.ShowRedPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

public class UpdateJobsTest extends AppTestCase {

	private static final String APK_TYPE = "application/vnd.android.package-archive";
	/**
	 * The shadow of this Application records the activities and services the app starts, and
	 * nextInstaller and the tests read them from it.
	 */
	private final Application app = (Application) MyApplication.getInstance();

	@Before
	public void serverUp() {
		AppServer.ensureStarted();
	}

	@After
	public void noNewVersion() {
		// Version code 0 with no apk leaves the server with nothing newer to offer. A test that
		// sets no version of its own then sees "already latest".
		AppServer.setNewVersion(0, null, false, null);
	}

	/** An apk of the given size for the server to offer. */
	static File apk(String name, int size) throws Exception {
		// Each apk gets a fresh temp directory, so two tests that both offer app-1.1.apk never
		// share a file.
		File apk = new File(Files.createTempDirectory("apk").toFile(), name);
		FileOutputStream out = new FileOutputStream(apk);
		for (int i = 0; i < size; i++) {
			// write(int) keeps the low 8 bits, so the file holds the bytes 0..255 repeated and is
			// exactly size bytes long. For 20000 that is 78 full runs plus 32 bytes. Because the
			// content varies by position, the byte comparison catches a truncated or shifted copy.
			out.write(i);
		}
		out.close();
		return apk;
	}

	/** Waits for a new dialog showing (other than the one before). */
	static Dialog waitForDialog(final Dialog before) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// A dialog counts only if it is new (not before) and still showing, so a dismissed
				// or earlier dialog cannot end the wait.
				return d != null && d != before && d.isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads the text of the TextView with the given id inside the dialog. The cast fails if that
	 * id is not a TextView.
	 */
	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Runs the download service as the system would for the intent the app started it with. */
	static void waitUntilDownloaded(Intent start) throws Exception {
		// The intent must target UpdateVersionService. Otherwise the app started some other
		// service first and the test is reading the wrong intent.
		assertEquals(UpdateVersionService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so it is created and sent a start
		// command (flags 0, startId 1) as the system would do.
		ServiceController<UpdateVersionService> service = Robolectric.buildService(UpdateVersionService.class, start)
				.create().startCommand(0, 1);
		// The flag must already be set when startCommand returns. The wait then lasts until the
		// service clears it at the end of the download, whether the download succeeded or failed.
		assertTrue(UpdateVersionService.isDownloading);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !UpdateVersionService.isDownloading;
			}
		});
	}

	Intent nextInstaller() {
		Intent next;
		// getNextStartedActivity removes each intent it returns. Intents that are not an apk view
		// are dropped here, so a later call only sees later starts, and an empty queue gives null.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(next.getAction()) && APK_TYPE.equals(next.getType())) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void aNewerVersionAtStartIsDownloadedWithANotificationAndInstalled() throws Exception {
		File apk = apk("app-1.1.apk", 20000);
		// The arguments are version code 2, version name "1.1", not forced, and the apk to serve.
		AppServer.setNewVersion(2, "1.1", false, apk);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Dialog dialog = waitForDialog(null);
		assertEquals("发现新版本: 1.1", text(dialog, R.id.tv_message_title));
		assertEquals("新版本 1.1", text(dialog, R.id.tv_message_content));
		assertEquals("立即更新", text(dialog, R.id.btn_confim));
		// The check also lights the settings red dot on the home page.
		assertTrue(HomeJobsTest.dotShown(home, R.id.redpoint_setting));
		dialog.findViewById(R.id.btn_confim).performClick();
		// Confirming closes the dialog before the download starts.
		assertFalse(dialog.isShowing());

		// The next started service is the download the confirm button asked for.
		waitUntilDownloaded(shadowOf(app).getNextStartedService());
		// The download is saved under FILE_PATH_TEMP as cuotibang.<version name>.apk, here
		// cuotibang.1.1.apk.
		File saved = new File(MyApplication.FILE_PATH_TEMP + "cuotibang.1.1.apk");
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		// The installer is an ACTION_VIEW of the saved file with the apk MIME type.
		assertEquals(Uri.fromFile(saved), nextInstaller().getData());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download leaves exactly one notification posted.
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void checkFromSettingsIgnoreCancelForcedAndAnApkAlreadyDownloaded() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		View check = setting.findViewById(R.id.setting_rl_check_updata);
		check.performClick();
		// The @After reset leaves no newer version, so a manual check only toasts and shows no
		// dialog.
		waitForToast("当前已是最新版本");
		assertNull(ShadowDialog.getLatestDialog());

		AppServer.setNewVersion(2, "1.1", false, apk("app-1.1.apk", 100));
		check.performClick();
		Dialog dialog = waitForDialog(null);
		// rl_neglect ignores this version. The ignored version name is stored under key
		// "version_info" in the "version_info" preferences.
		dialog.findViewById(R.id.rl_neglect).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("1.1", setting.getSharedPreferences("version_info", Context.MODE_PRIVATE).getString("version_info", null));
		// the next start only lights the dot for it
		ShowRedPoint.is_setting = false;
		// A fresh home start finds the ignored 1.1 again. The wait below ends once it sets the
		// settings dot.
		Robolectric.buildActivity(HomeActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShowRedPoint.is_setting;
			}
		});
		// No new dialog was shown for the ignored version: the latest one is still the dismissed
		// ignore dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		check.performClick();
		// A check from settings still offers the ignored version, and a non-forced offer keeps its
		// cancel button.
		dialog = waitForDialog(dialog);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());

		// forced: no cancel, back only warns, a second back goes to the launcher
		AppServer.setNewVersion(3, "2.0", true, apk("app-2.0.apk", 100));
		check.performClick();
		dialog = waitForDialog(dialog);
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
		// On a forced dialog the first back only shows the exit toast and leaves the dialog up.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertTrue(ShadowToast.showedToast("再按一次  退出程序"));
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// The second back starts a HOME-category activity, which is the launcher, and the dialog
		// still stays up.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// once downloaded, the apk is installed at once
		File saved = new File(MyApplication.FILE_PATH_TEMP + "cuotibang.2.0.apk");
		// An empty file at the path a download would use is enough for the dialog to offer
		// installing instead of downloading.
		assertTrue(saved.createNewFile());
		check.performClick();
		dialog = waitForDialog(dialog);
		assertEquals("立即安装", text(dialog, R.id.btn_confim));
		dialog.findViewById(R.id.btn_confim).performClick();
		// Confirming now opens the installer for the existing file without starting a download.
		assertEquals(Uri.fromFile(saved), nextInstaller().getData());
	}

	@Test
	public void aDownloadOfTheWrongSizeIsNotInstalled() throws Exception {
		File apk = apk("app-1.1.apk", 5000);
		AppServer.setNewVersion(2, "1.1", false, apk);
		// The setup check announces the apk at its present 5000 bytes.
		Robolectric.buildActivity(HomeActivity.class).setup();
		Dialog dialog = waitForDialog(null);
		// the server now serves a file of another size than it announced
		FileOutputStream out = new FileOutputStream(apk, true);
		// After the append the served file is 5010 bytes, 10 more than announced.
		out.write(new byte[10]);
		out.close();
		dialog.findViewById(R.id.btn_confim).performClick();
		waitUntilDownloaded(shadowOf(app).getNextStartedService());
		// The download of the wrong size is not kept at the saved path, and no installer is
		// started.
		assertFalse(new File(MyApplication.FILE_PATH_TEMP + "cuotibang.1.1.apk").exists());
		assertNull(nextInstaller());
	}
}
