package com.telteria.exam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.view.ExamWebJsBridge;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import app.login.ExamSession;
import stubs.server.BackendServer;

/** What a user does on the way to the screens under test, through the app's own screens and pages. */
public class Flows {

	/** First run: agree on the consent page, then the main screen it opens. */
	public static MainActivity startMain() {
		// consent() returns the splash screen; the intent it started opens the main screen.
		Intent next = shadowOf(consent()).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** First run: agree on the consent page (App.startup runs). */
	public static SplashActivity consent() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The consent page is the latest dialog. goback on its bridge stands for agreeing.
		ExamWebJsBridge bridge = TestApp.bridgeOf(ShadowDialog.getLatestDialog());
		bridge.goback();
		return splash;
	}

	/** Taps the name on the "my" tab and signs in on the web login page as the page's buttons do. */
	static void webLogin(MainActivity main, String phone) throws Exception {
		main.findViewById(R.id.btn_tb_my).performClick();
		// Tapping the name opens the web login page as a dialog.
		main.findViewById(R.id.u_name).performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		// The page URL carries the server in its "server" parameter, and the test logs in there
		// directly.
		String reply = serverLogin(Uri.parse(TestApp.pageOf(page)).getQueryParameter("server"), phone);
		ExamWebJsBridge bridge = TestApp.bridgeOf(page);
		// Hands the server's reply to the app as the page would, then closes the page.
		bridge.exec(ExamWebJsBridge.JID_SET_LOGIN, reply);
		bridge.close();
	}

	/** The login page's two requests: send the SMS code, then log in with it. */
	static String serverLogin(String server, String phone) throws Exception {
		// The phone goes into the JSON unescaped, so pass digits only.
		post(server + "/api/login/code", "{\"phone\":\"" + phone + "\"}");
		// The code is read back from the stub server; no SMS is sent.
		return post(server + "/api/login/web", "{\"phone\":\"" + phone + "\",\"code\":\"" + BackendServer.sentCode(phone) + "\"}");
	}

	/** A POST as the login page sends it (a plain-text JSON body). */
	static String post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter reads the whole body as one token. An empty body gives "".
		try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	static String phone() {
		// Empty string when no user is stored.
		return ExamSession.getValueOrDefault(ExamSession.getUserData(), "phone", "");
	}
}
