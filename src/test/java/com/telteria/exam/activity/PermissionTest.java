/*
 * Opening practice without storage permission starts no activity and shows
 * `RequestPermissionDialog`. Cancel gives a toast, while ok requests `WRITE_EXTERNAL_STORAGE`. A
 * denial leads to `SetPermissionDialog`, whose ok opens the app details settings. Once the
 * permission is granted, the same `go` call starts `ExamActivity`.
 */
package com.telteria.exam.activity;

import static com.telteria.exam.activity.ExamRun.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.telteria.exam.R;
import com.telteria.exam.view.ExamWebJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import home.RequestPermissionDialog;
import home.SetPermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Test
	public void examWithoutStorageAsksForItAndOpensNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = mainWithoutGrant();
		ExamWebJsBridge page = tile(main, 1, R.id.do_exc);
		page.go(0, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(RequestPermissionDialog.class, shown().getClass());
		shown().findViewById(R.id.btn_cancel).performClick();
		assertEquals("取消授权可能会影响部分功能的使用", ShadowToast.getTextOfLatestToast());

		page.go(0, 0);
		shown().findViewById(R.id.btn_ok).performClick();
		assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		// Robolectric records the request but does not answer it, so the denial is passed to the
		// callback by hand with request code 100.
		main.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(SetPermissionDialog.class, shown().getClass());
		shown().findViewById(R.id.btn_ok).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

		// Granting on the application shadow makes the next `go` pass the permission check.
		shadowOf(app).grantPermissions(STORAGE);
		page.go(0, 0);
		assertEquals(ExamActivity.class.getName(), started().getComponent().getClassName());
	}
}
