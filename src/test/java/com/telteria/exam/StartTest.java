package com.telteria.exam;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.view.ExamWebJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstRunShowsTheConsentPage() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Dialog page = ShadowDialog.getLatestDialog();
		assertEquals("file:///android_asset/html/startPage.html", TestApp.pageOf(page));
		ExamWebJsBridge bridge = TestApp.bridgeOf(page);
		System.out.println("bridge " + bridge);
	}
}
