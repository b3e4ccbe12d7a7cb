/*
 * Serves as a launch script under Robolectric. The backend server is started, the splash screen
 * shows the consent page in a dialog, the bridge's goback() agrees, and the intent the splash
 * screen starts is used to build MainActivity. The script then waits for the home page to fill,
 * prints the main screen's texts and draws the window into a PNG. Native graphics mode and the
 * fixed 360×720dp xhdpi screen make that bitmap hold real pixels of a known size.
 */
package com.telteria.exam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.view.ExamWebJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.login.ExamSession;

/**
 * The start command (not a test): App, SplashActivity as on a fresh install, the consent page
 * agreed through its bridge, then MainActivity; prints the main screen and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in at " + TestApp.startServer());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dialog consent = ShadowDialog.getLatestDialog();
		System.out.println("consent page: " + TestApp.pageOf(consent));
		ExamWebJsBridge bridge = TestApp.bridgeOf(consent);
		bridge.goback();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Built from the splash screen's intent, so whatever that intent carries reaches
		// MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		View home = main.findViewById(R.id.home);
		// The home page of the current subject is found by its tag; TestApp resets the current
		// subject to 1 before each start.
		View page = home.findViewWithTag("home/" + ExamSession.getCurrentSubject());
		// The lesson rows sit in the first child of rt_lesson.
		ViewGroup lessons = (ViewGroup) ((ViewGroup) page.findViewById(R.id.rt_lesson)).getChildAt(0);
		// the lesson and VIP sync runs twice: one second after App.startup, and on the main screen's resume
		TestApp.idleUntil(() -> ((TextView) page.findViewById(R.id.ex_t_total)).length() > 0 && lessons.getChildCount() > 0
				&& shadowOf(main.getApplication()).getBroadcastIntents().stream()
						.filter(i -> "com.renlalio.exam.vip_complete".equals(i.getAction())).count() >= 2);

		System.out.println("title: " + text(main, R.id.title_bar));
		System.out.println("city: " + text(main, R.id.rl_city));
		// The subject tabs are the children of rf_tabbar's first child.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.rf_tabbar)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			System.out.println("subject tab: " + ((TextView) tabs.getChildAt(i)).getText());
		}
		System.out.println("done: " + ((TextView) page.findViewById(R.id.ex_t_finish)).getText()
				+ ((TextView) page.findViewById(R.id.ex_t_total)).getText()
				+ ", last score: " + ((TextView) page.findViewById(R.id.exam_performance)).getText());
		for (int i = 0; i < lessons.getChildCount(); i++) {
			System.out.println("lesson: " + ((TextView) lessons.getChildAt(i).findViewById(R.id.les_title)).getText());
		}
		System.out.println("page on top: " + TestApp.pageOf(ShadowDialog.getLatestDialog()));

		View decor = main.getWindow().getDecorView();
		// Layout has already run in setup(), so the decor view has a size; a width or height of 0
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must exist or
		// the stream cannot be opened.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static CharSequence text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText();
	}
}
