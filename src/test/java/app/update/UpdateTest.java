/*
 * Drives the app's update flow against a local backend that publishes version 1.0.1 with a fixed
 * package body. Each test either opens the main screen or runs CheckVersionTask directly through
 * check(), then presses the offer dialog's buttons and plays the download manager through
 * finishDownload(), checking which install intent, service start or process kill follows. The
 * backend, consent flow and main-screen intent are set up fresh before every test.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.Flows;
import com.telteria.exam.TestApp;
import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.common.ui.CommonBottomBar2;
import com.telteria.exam.common.ui.CommonDialog;
import com.telteria.exam.update.UpdateInfo;
import com.telteria.exam.update.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import app.settings.SettingsManager;
import stubs.server.BackendServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The package body the backend serves; finishDownload writes it unless told to damage it, and
	 * the pre-downloaded test writes it by hand.
	 */
	private static final byte[] PKG = "exam package 1.0.1".getBytes();
	private static final String APK = "application/vnd.android.package-archive";
	private App app;
	private Intent main;

	@Before
	public void serveAndAgree() throws Exception {
		app = App.getInstance();
		TestApp.startServer();
		BackendServer.setLatestVersion("1.0.1", "修复若干问题", "exam-1.0.1.apk", PKG);
		main = shadowOf(Flows.consent()).getNextStartedActivity();
	}

	@Test
	public void mainScreenOffersNewerVersionDownloadsChecksAndInstalls() throws Exception {
		Robolectric.buildActivity(MainActivity.class, main).setup();
		// The offer comes after background work, so the main looper is advanced in 500 ms steps
		// until a CommonDialog is the latest dialog.
		TestApp.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return ShadowDialog.getLatestDialog() instanceof CommonDialog;
		});
		CommonDialog offer = (CommonDialog) ShadowDialog.getLatestDialog();
		assertEquals("修复若干问题", ((TextView) offer.findViewById(R.id.common_txt_content)).getText().toString());
		buttons(offer).getButtonOK().performClick();
		finishDownload(false);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		// The install intent points at the downloaded file through the app's file provider, under
		// the update path.
		assertEquals("content://com.renlalio.exam.fileProvider/update/exam-1.0.1.apk", install.getDataString());
	}

	@Test
	public void noOfferForOlderOrEqualVersionOrFailedRequest() throws Exception {
		// 1.0.0 plays the installed version: an equal version, an older one and an unreachable
		// server all leave no dialog showing.
		BackendServer.setLatestVersion("1.0.0", "同一版本", "exam-1.0.0.apk", PKG);
		assertNull(check());
		BackendServer.setLatestVersion("0.9.9", "旧版本", "exam-0.9.9.apk", PKG);
		assertNull(check());
		BackendServer.stop();
		assertNull(check());
	}

	@Test
	public void twoDigitMinorVersionIsNewerThanOneDigit() throws Exception {
		// Sets the installed version to 1.9.0; compared as text, 1.10.0 would sort before 1.9.0,
		// so an offer proves the parts are compared as numbers, 10 against 9.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
		BackendServer.setLatestVersion("1.10.0", "新版本", "exam-1.10.0.apk", PKG);
		assertNotNull(check());
	}

	@Test
	public void twoAutomaticDeclinesStopAutomaticOffersAndForcedCancelExits() throws Exception {
		// check() runs with the automatic flag, so each cancel counts as one automatic decline of
		// 1.0.1; after two, the third check shows nothing.
		buttons(check()).getButtonCancel().performClick();
		buttons(check()).getButtonCancel().performClick();
		assertEquals(2, SettingsManager.getInstance().getVersionUpdateCheck("1.0.1"));
		assertNull(check());

		UpdateInfo info = new UpdateInfo();
		info.url = "http://127.0.0.1/download/exam-1.0.1.apk";
		info.description = "必须更新";
		UpdateHandler handler = new UpdateHandler(Robolectric.buildActivity(Activity.class).setup().get());
		// Message 3 carrying an UpdateInfo shows the forced offer, which cannot be cancelled; its
		// cancel button ends the process.
		handler.obtainMessage(3, info).sendToTarget();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Dialog forced = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(forced).isCancelable());
		buttons(forced).getButtonCancel().performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void packageWithWrongMd5IsNotOffered() throws Exception {
		buttons(check()).getButtonOK().performClick();
		// The destination gets a single byte instead of the served package, so the check after
		// download fails and no install screen starts.
		finishDownload(true);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alreadyDownloadedPackageIsOfferedForInstallDirectly() throws Exception {
		// A matching package already in the update directory makes OK skip the download service
		// and go straight to the installer.
		Files.write(new File(app.getUpdateDir(), "exam-1.0.1.apk").toPath(), PKG);
		buttons(check()).getButtonOK().performClick();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(APK, shadowOf(app).getNextStartedActivity().getType());
	}

	/** Runs the check as the main screen does and returns the dialog it shows, or null. */
	private Dialog check() throws Exception {
		// Reset first so a dialog left by an earlier call cannot be returned.
		ShadowDialog.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// run() is called on the test thread, so the request finishes before the looper is idled
		// for the handler's messages.
		new CheckVersionTask(new UpdateHandler(activity), true).run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static CommonBottomBar2 buttons(Dialog dialog) {
		return (CommonBottomBar2) dialog.findViewById(R.id.common_btn_bar);
	}

	/** Plays the system's download manager: fetches the URL into the destination, then reports. */
	private void finishDownload(boolean damaged) throws Exception {
		// Runs the download service that the OK button started, which enqueues the request with
		// the download manager.
		Robolectric.buildIntentService(UpdateService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		byte[] bytes;
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			bytes = in.readAllBytes();
		}
		Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), damaged ? new byte[] {1} : bytes);
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Id 0 is the id under which getRequest(0) found the request, so the completion receiver
		// matches it.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
