/*
 * Covers signing in and out against the local backend: web login through the login page's own
 * requests, one-key login from the SIM's line number, the token check run at startup, VIP sync
 * into the session, database and screens, and logout. Tests either reach the main screen through
 * Flows or plant a stored login in SharedPrefs before startup, then poll with TestApp.idleUntil
 * because the server replies arrive asynchronously.
 */
package com.telteria.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.view.ExamWebJsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.login.ExamSession;
import app.talnoro.prefs.ConfigStore;
import db.DbManager;
import storage.SharedPrefs;
import stubs.server.BackendServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Grants READ_PHONE_STATE so the app may read the SIM, then sets its state and line number; a
	 * null number means none is known.
	 */
	private static void sim(int state, String number) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(state);
		shadowOf(tm).setLine1Number(number);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Expiry date stored for a subject under key k<subject>_expire; expire(1) reads k1_expire and
	 * is null when no unexpired VIP was synced.
	 */
	private static String expire(int subject) {
		return ExamSession.getUserData().getAsString("k" + subject + "_expire");
	}

	@Test
	public void webLoginStoresTheUserAndTheMyTabShowsThem() throws Exception {
		String url = TestApp.startServer();
		sim(TelephonyManager.SIM_STATE_ABSENT, null);
		MainActivity main = Flows.startMain();
		Flows.webLogin(main, "13800001234");
		// The login page carries the server address as an encoded query parameter.
		assertTrue(TestApp.pageOf(ShadowDialog.getLatestDialog()).endsWith("/html/login_admin.html?server=" + Uri.encode(url)));
		TestApp.idleUntil(() -> text(main, R.id.u_name).equals("学员1234"));
		assertEquals("学员1234", text(main, R.id.u_name));
		assertEquals("13800001234", Flows.phone());
		// The saved login JSON holds the same token the session reports, so a restart can reuse
		// it.
		assertTrue(SharedPrefs.getString("LOGIN_D", "").contains(ExamSession.getUserData().getAsString("token")));
	}

	@Test
	public void oneKeyLoginExchangesTheSimTokenAtTheServer() throws Exception {
		TestApp.startServer();
		// The line number is stored as 13900005678: the +86 prefix and the spaces are dropped.
		sim(TelephonyManager.SIM_STATE_READY, "+86 139 0000 5678");
		MainActivity main = Flows.startMain();
		Dialog before = ShadowDialog.getLatestDialog();
		main.findViewById(R.id.btn_myInfo).performClick();
		TestApp.idleUntil(ExamSession::isLoggedIn);
		assertEquals("13900005678", Flows.phone());
		assertEquals("学员5678", text(main, R.id.u_name));
		// The same dialog is still the latest, so one-key login opened no web page.
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void oneKeyLoginWithoutANumberFallsBackToTheWebPage() throws Exception {
		TestApp.startServer();
		sim(TelephonyManager.SIM_STATE_READY, null);
		MainActivity main = Flows.startMain();
		main.findViewById(R.id.u_name).performClick();
		assertTrue(TestApp.pageOf(ShadowDialog.getLatestDialog()).contains("/html/login_admin.html?server="));
		assertFalse(ExamSession.isLoggedIn());
	}

	/** A login stored by an earlier run. */
	private static void storeLogin(String token) {
		// commit writes at once, so the entry is on disk before the next startup reads it.
		SharedPrefs.putString("LOGIN_D", "{\"token\":\"" + token + "\"}");
		SharedPrefs.commit();
	}

	@Test
	public void tokenCheckAtStartKeepsAKnownTokenAndSendsItWithEveryRequest() throws Exception {
		String url = TestApp.startServer();
		// A real token issued by the backend, so the startup check finds it known.
		String token = new JSONObject(Flows.serverLogin(url, "13700001111")).getString("access_token");
		storeLogin(token);
		BackendServer.grantVip("13700001111", 1, "2099-12-31");
		Flows.startMain();
		TestApp.idleUntil(() -> expire(1) != null);
		assertEquals("2099-12-31", expire(1));
		assertEquals(token, ExamSession.getUserData().getAsString("token"));
	}

	@Test
	public void tokenCheckAtStartLogsOutAnUnknownToken() throws Exception {
		TestApp.startServer();
		// 32 hex digits the backend never issued; the check logs the user out, clears the stored
		// login, and the name field falls back to its login prompt.
		storeLogin("0123456789abcdef0123456789abcdef");
		MainActivity main = Flows.startMain();
		TestApp.idleUntil(() -> !ExamSession.isLoggedIn());
		assertFalse(ExamSession.isLoggedIn());
		assertEquals("", SharedPrefs.getString("LOGIN_D", ""));
		assertEquals("马上登录", text(main, R.id.u_name));
	}

	@Test
	public void vipSyncBringsUnexpiredDatesAndLessonsToTheScreens() throws Exception {
		TestApp.startServer();
		BackendServer.grantVip("13800003333", 1, "2099-12-31");
		// Subject 4's date is in the past, so the sync leaves no expiry for it.
		BackendServer.grantVip("13800003333", 4, "2020-01-01");
		MainActivity main = Flows.startMain();
		Flows.webLogin(main, "13800003333");
		TestApp.idleUntil(() -> expire(1) != null);
		assertEquals("2099-12-31", expire(1));
		assertNull(expire(4));
		assertEquals("2099-12-31到期", text(main, R.id.u_vipinfo));
		// The server's lesson title for id 3 lands both in the VIDEO table and in the session's
		// subject-1 video list.
		assertEquals("科一易错题解析", DbManager.getInstance().query("SELECT title FROM VIDEO WHERE id=3").get(0).getAsString("title"));
		ContentValues lesson = ExamSession.getInstance(1).getVideos(1).stream().filter(v -> v.getAsInteger("id") == 3).findFirst().get();
		assertEquals("科一易错题解析", lesson.getAsString("title"));
		main.findViewById(R.id.btn_tb_exam).performClick();
		main.findViewById(R.id.exam_frame_m2).performClick();
		// With subject-1 VIP this tile opens subject450.html; without a login, MainScreenTest sees
		// subject4502.html.
		assertTrue(TestApp.pageOf(ShadowDialog.getLatestDialog()).endsWith("/html/subject450.html"));
	}

	@Test
	public void logoutOnTheMyInfoPageClearsTheUserAndVip() throws Exception {
		TestApp.startServer();
		BackendServer.grantVip("13800004444", 1, "2099-12-31");
		MainActivity main = Flows.startMain();
		Flows.webLogin(main, "13800004444");
		TestApp.idleUntil(() -> expire(1) != null);
		main.findViewById(R.id.btn_myInfo).performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.pageOf(page).endsWith("/html/myInfo.html"));
		ExamWebJsBridge bridge = TestApp.bridgeOf(page);
		// An empty login reply is how the page signs out.
		bridge.exec(ExamWebJsBridge.JID_SET_LOGIN, "");
		bridge.close();
		// Idles the main looper so the logout reaches the views before they are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ExamSession.isLoggedIn());
		assertNull(expire(1));
		assertEquals("", SharedPrefs.getString("LOGIN_D", ""));
		assertEquals("马上登录", text(main, R.id.u_name));
		assertEquals("", text(main, R.id.u_vipinfo));
	}

	@Test
	public void aFailedTokenCheckKeepsTheLogin() throws Exception {
		TestApp.startServer();
		BackendServer.stop();
		storeLogin("0123456789abcdef0123456789abcdef");
		Flows.consent();
		// the check and the VIP sync each log their failure
		TestApp.idleUntil(() -> ShadowLog.getLogsForTag("HttpCallback").size() >= 2);
		assertTrue(ShadowLog.getLogsForTag("HttpCallback").size() >= 2);
		assertTrue(ExamSession.isLoggedIn());
		// the sync still ends and tells the screens
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		TestApp.idleUntil(() -> sent.stream().anyMatch(i -> "com.renlalio.exam.vip_complete".equals(i.getAction())));
		assertTrue(sent.stream().anyMatch(i -> "com.renlalio.exam.vip_complete".equals(i.getAction())));
	}

	@Test
	public void resettingChannelFailuresClearsThemAndKeepsTheConfig() {
		ConfigStore.init(RuntimeEnvironment.getApplication());
		ConfigStore.saveConfig("c");
		ConfigStore.appendFailedLabel("cm");
		ConfigStore.resetChannelFail();
		// Saving c, failing cm and then resetting leaves config c and no labels, so the joined
		// text is c, a space and an empty list: "c ".
		assertEquals("c ", ConfigStore.getConfig("") + " " + String.join(",", ConfigStore.getFailedLabels(new String[0])));
	}

	@Test
	public void aShortTokenLogsOutWithAToastAndAReplyWithoutStatusChangesNothing() throws Exception {
		TestApp.startServer();
		MainActivity main = Flows.startMain();
		Flows.webLogin(main, "13800005555");
		String token = ExamSession.getUserData().getAsString("token");
		// A reply without a status field leaves the current token in place.
		ExamSession.handleLoginToken("{\"access_token\":\"abcdef0123456789abcdef0123456789\"}", true);
		assertEquals(token, ExamSession.getUserData().getAsString("token"));
		// Status 200 with a token this short logs out and shows the toast.
		ExamSession.handleLoginToken("{\"status\":200,\"access_token\":\"short\"}", true);
		assertEquals("登录token错误", ShadowToast.getTextOfLatestToast());
		assertFalse(ExamSession.isLoggedIn());
		assertEquals("", SharedPrefs.getString("LOGIN_D", ""));
	}
}
