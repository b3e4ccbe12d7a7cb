package com.telteria.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.view.ExamWebJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.login.ExamSession;
import app.settings.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** A fresh install: the consent page agreed through its bridge, then the main screen it opens. */
	static MainActivity agreeAndOpenMain() throws Exception {
		// The server goes up before the splash, so every request from the main screen reaches it.
		TestApp.startServer();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ExamWebJsBridge bridge = TestApp.bridgeOf(ShadowDialog.getLatestDialog());
		// Calling goback on the consent bridge agrees, the same as tapping agree on the page.
		bridge.goback();
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/**
	 * Returns 0 when consent was never stored.
	 */
	private static int agreed() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("isFirstAgree", 0);
	}

	@Test
	public void firstRunAgreeStoresConsentStartsAppAndOpensMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dialog page = ShadowDialog.getLatestDialog();
		assertEquals("file:///android_asset/html/startPage.html", TestApp.pageOf(page));
		// No user data exists until consent is given.
		assertNull(ExamSession.getUserData());

		TestApp.<ExamWebJsBridge>bridgeOf(page).goback();
		assertEquals(1, agreed());
		assertNotNull(ExamSession.getUserData());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// The splash finishes in work it posts after starting main; 200 ms lets that work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunDisagreeEnds() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Calling close on the bridge is the disagree action: the splash ends, nothing is started
		// and consent stays 0.
		TestApp.<ExamWebJsBridge>bridgeOf(ShadowDialog.getLatestDialog()).close();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(0, agreed());
	}

	@Test
	public void laterRunStartsAppAndOpensMainAfterTwoSeconds() throws Exception {
		// commit writes synchronously, so initialize reads the stored consent.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("isFirstAgree", 1).commit();
		// the App of a process started after consent: initialize sees isFirstAgree
		App.getInstance().initialize();
		assertNotNull(ExamSession.getUserData());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		// At 1900 ms nothing has started yet. The next 100 ms reaches the two second delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterRunOnAnotherDeviceIsSeenAsChanged() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("isFirstAgree", 1).commit();
		// createNewFile returns true only if the file did not exist already. Together with a
		// different stored device id, initialize reports a changed device.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "first_run").createNewFile());
		SettingsManager.getInstance().saveDeviceId("another device");
		App.getInstance().initialize();
		assertTrue(App.getInstance().isDeviceChanged());
	}
}
