package com.telteria.exam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.thread.ThreadManager;
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamQuestionView;
import com.telteria.exam.view.ExamWebJsBridge;

import org.robolectric.util.ReflectionHelpers;

import app.login.ExamSession;
import app.settings.SettingsManager;
import http.HttpManager;
import db.DbManager;
import pay.wechat.PayManager;
import storage.ClickGuard;
import stubs.server.BackendServer;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Robolectric runs this in place of App (it looks for Test + the application's name). Robolectric
 * keeps static fields from one test to the next, so each test's app starts from the state a fresh
 * process has.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		// A request of the last test that ends now would call back into this one: let it end and
		// call back while that test's state still stands.
		ThreadPoolExecutor http = ReflectionHelpers.getField(HttpManager.getInstance(), "executor");
		// Waits at most 20 seconds. If interrupted, it stops waiting and goes on with the reset.
		long end = System.currentTimeMillis() + 20000;
		while ((http.getActiveCount() > 0 || !http.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Runs the callbacks those requests posted, while the last test's state still stands.
		shadowOf(Looper.getMainLooper()).idle();
		// The statics are reset to the values a new process starts with, before super.onCreate
		// reads any of them.
		ReflectionHelpers.setStaticField(ExamSession.class, "instances", new ExamSession[4]);
		ReflectionHelpers.setStaticField(ExamSession.class, "currentSubject", 1);
		ReflectionHelpers.setStaticField(ExamSession.class, "userData", null);
		ReflectionHelpers.setStaticField(ExamSession.class, "city", "");
		ReflectionHelpers.setStaticField(ExamSession.class, "province", "");
		ReflectionHelpers.setStaticField(DbManager.class, "instance", null);
		ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
		// A new PayManager is set, not null.
		ReflectionHelpers.setStaticField(PayManager.class, "instance", new PayManager());
		ReflectionHelpers.setStaticField(MainActivity.class, "tabController", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "mineView", null);
		SplashActivity.prefs = null;
		ExamQuestionView.showAnswer = false;
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
		ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
		ThreadManager.shutdown();
		// Clears any handler a previous app set, so super.onCreate starts without one.
		Thread.setDefaultUncaughtExceptionHandler(null);
		ExamWebJsBridge.clearList();
		// Called last, so the app starts on the reset state.
		super.onCreate();
	}

	/** Starts the backend stand-in and points the server setting at it. */
	public static String startServer() throws Exception {
		String url = BackendServer.start();
		SettingsManager.getInstance().setServerUrl(url);
		return url;
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after ten seconds without failing; callers assert afterwards to report the
		// value.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				return;
			}
			// The pause lets background threads move forward between idles.
			Thread.sleep(20);
		}
	}

	/** The bridge that a BrowserView hands to its page as androidCallbackAction. */
	@SuppressWarnings("unchecked")
	public static <T> T bridgeOf(Dialog browser) {
		WebView web = (WebView) ((BrowserView) browser).getWebView().getView();
		// Read under the name androidCallbackAction, the same name the pages use.
		return (T) shadowOf(web).getJavascriptInterface("androidCallbackAction");
	}

	/** The page a BrowserView last loaded. */
	public static String pageOf(Dialog browser) {
		return shadowOf((WebView) ((BrowserView) browser).getWebView().getView()).getLastLoadedUrl();
	}
}
