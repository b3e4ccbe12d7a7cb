/*
 * Calls ExamWebJsBridge methods directly, as the pages' JavaScript would, and checks their JSON
 * answers against the database and the exam screen. Each test opens the main screen with the
 * ExamRun helpers and taps a home tile of subject 1 to get its page's bridge. It then follows the
 * buttons into ExamActivity and reads that screen's pager and counters.
 */
package com.telteria.exam.activity;

import static com.telteria.exam.activity.ExamRun.*;
import static com.telteria.exam.activity.MockExamTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telteria.exam.R;
import com.telteria.exam.TestApp;
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamWebJsBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.ExamSession;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private static final String S1 = "{\"subject\":1}";

	@Test
	public void homePagesReadStatsPapersAndHistory() throws Exception {
		MainActivity main = main();
		ExamWebJsBridge page = tile(main, 1, R.id.do_exa);
		JSONObject stat = new JSONObject(page.exec(ExamWebJsBridge.JID_GET_STAT, S1));
		// The three counts are joined into one string, so a mismatch shows all of them at once.
		assertEquals("25 20 4", stat.getInt("total") + " " + stat.getInt("country_wide_count") + " " + stat.getInt("local_num"));
		assertEquals("", page.exec(ExamWebJsBridge.JID_GET_VIPTM, S1));
		assertEquals("[]", page.exec(ExamWebJsBridge.JID_GET_HISTORY, S1));
		page.go(10, 0);
		ExamActivity exam = exam();
		answer(exam, false);
		exam.finish();

		// After one answer given with false and the exam closed, group 10 is saved as unfinished
		// with one failure; confirm() finishes it, so getData() then returns null and the package
		// row reads is_finish 1.
		JSONObject unfinished = new JSONObject(page.getData("{\"group\":10}"));
		assertEquals("0 1", unfinished.getInt("is_finish") + " " + unfinished.getInt("fail_num"));
		assertEquals(1, page.confirm("{\"group\":10}"));
		assertNull(page.getData("{\"group\":10}"));
		assertEquals("1", values("SELECT is_finish FROM EXAM_PACKAGE"));
		JSONObject last = new JSONArray(page.exec(ExamWebJsBridge.JID_GET_HISTORY, S1)).getJSONObject(0);
		assertEquals(unfinished.getInt("id"), last.getInt("id"));

		// Resuming that history entry restores its counts, so group type 5 opens on one question
		// with the answer already shown.
		assertTrue(page.resumeExam(last.toString()));
		page.goGroupType(5);
		exam = exam();
		assertEquals("1/1", text(exam, R.id.ex_total));
		assertEquals("0 1", text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));
		assertEquals(View.VISIBLE, question(exam).findViewById(R.id.ex_answer_block).getVisibility());
	}

	@Test
	public void examPagesReadTopicsPageThemAndSetTheScreen() throws Exception {
		MainActivity main = main();
		tile(main, 1, R.id.do_exc).go(0, 0);
		ExamActivity exam = exam();
		exam.findViewById(R.id.ex_total).performClick();
		assertEquals("file:///android_asset/html/subjectTotal.html", TestApp.pageOf(shown()));
		ExamWebJsBridge card = TestApp.bridgeOf(shown());
		tap(exam, 1);
		// Option index 1 was tapped on the first question, so the first entry of the id list reads
		// 2.
		assertTrue(card.exec(ExamWebJsBridge.JID_GET_QIDS, S1).startsWith("[2, 0, 0,"));
		later(1);
		card.flip(3);
		later(1);
		assertEquals(3, exam.pager.getCurrentItem());
		JSONObject topic = new JSONObject(card.exec(ExamWebJsBridge.JID_GET_TOPIC, "{\"subject\":1,\"index\":3}"));
		assertEquals(104, topic.getInt("id"));
		// Pages hold 10 topics and are counted from 0, so of 24 topics page 2 holds the last 4,
		// starting at id 121, and page 3 is empty.
		JSONObject list = new JSONObject(card.exec(ExamWebJsBridge.JID_GET_TOPICLIST, "{\"subject\":1,\"index\":2}"));
		assertEquals("24 10 2", list.getInt("total") + " " + list.getInt("perpage") + " " + list.getInt("index"));
		JSONArray data = new JSONArray(list.getString("data"));
		assertEquals("4 121", data.length() + " " + data.getJSONObject(0).getInt("id"));
		assertEquals("[]", new JSONObject(card.exec(ExamWebJsBridge.JID_GET_TOPICLIST, "{\"subject\":1,\"index\":3}")).getString("data"));

		assertTrue(card.addfav(3));
		later(1);
		assertEquals("已收藏", text(exam, R.id.ex_fav_cnt));
		exam.findViewById(R.id.config_set).performClick();
		assertEquals("file:///android_asset/html/setUp.html?succAutoFlip=1", TestApp.pageOf(shown()));
		// Once succAutoFlip is set to 0 and stored in prefs, the next tap no longer turns the
		// page, so the pager stays at 3.
		assertTrue(card.setConfig("{\"succAutoFlip\":0}"));
		later(1);
		assertEquals(0, SplashActivity.prefs.getInt("succAutoFlip", 1));
		tap(exam, 1);
		assertEquals(3, exam.pager.getCurrentItem());

		exam.onBackPressed();
		ExamWebJsBridge summary = TestApp.bridgeOf(shown());
		// reSetTest() on the summary page clears every last_succ and the fail count, so the next
		// exam starts at 1/24 with both counts at 0.
		assertTrue(summary.reSetTest());
		assertEquals("0", values("SELECT count(1) FROM EXERCISES WHERE last_succ != 0"));
		assertEquals(0, (int) ExamSession.getInstance(1).getStats().getAsInteger("fail_num"));
		summary.goGroupType(0);
		exam = exam();
		assertEquals("1/24 0 0", text(exam, R.id.ex_total) + " " + text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));
	}

	@Test
	public void aPayAppLinkOpensTheAppAndSecurePagesLoadNoPlainSubresources() throws Exception {
		tile(main(), 1, R.id.do_exa);
		WebView web = (WebView) ((BrowserView) shown()).getWebView().getView();
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
		// the web client reads only the request's url
		WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("weixin://wap/pay?prepayid=1"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals("weixin://wap/pay?prepayid=1", started().getDataString());
	}
}
