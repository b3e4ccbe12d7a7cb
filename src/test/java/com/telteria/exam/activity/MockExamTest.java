/*
 * Robolectric tests that drive the timed mock exam from start to finish. A main-screen tile's JS
 * bridge opens a paper. `answer` taps options on the `ExamActivity` pager. The assertions read the
 * on-screen counters, the `EXAM_PACKAGE` and `EXAM_TOPIC` tables, and the per-subject
 * `ExamSession`. The tests cover the countdown, hand-in through the back button and the confirm
 * page, finishing when time runs out, resuming after the cached sessions are dropped, retrying
 * wrong topics, the random topic mix and closing a second unfinished package. `PracticeTest`
 * reuses `answer` and `PapersTest` reuses `ids`.
 */
package com.telteria.exam.activity;

import static com.telteria.exam.activity.ExamRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;

import com.telteria.exam.R;
import com.telteria.exam.TestApp;
import com.telteria.exam.view.ExamWebJsBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.util.ReflectionHelpers;

import app.login.ExamSession;
import db.DbManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockExamTest {
	/** Answers the question on screen right, or wrong (multiple choice: all four options). */
	static void answer(ExamActivity exam, boolean right) {
		// The topic is looked up in the session of the intent's "subject" extra (default 1) at the
		// pager's current index, so the pager must already show the question to be answered.
		ContentValues topic = ExamSession.getInstance(exam.getIntent().getIntExtra("subject", 1)).getTopic(exam.pager.getCurrentItem());
		String answer = topic.getAsString("answer");
		// Type 3 is multiple choice. Its taps are only collected, so the `ex_ok` click below
		// submits them, while other types are judged on the tap itself.
		boolean multiple = topic.getAsInteger("type") == 3;
		for (int option = 0; option < 4; option++) {
			// The answer string holds 1-based option numbers, so index i is right when it contains
			// i+1. A wrong single choice taps index 1 when the answer has "1", else index 0:
			// answer "1" taps index 1 and answer "2" taps index 0, neither of which is in the
			// answer.
			if (right ? answer.contains("" + (option + 1)) : multiple || option == (answer.contains("1") ? 1 : 0)) {
				tap(exam, option);
			}
		}
		if (multiple) {
			question(exam).findViewById(R.id.ex_ok).performClick();
		}
	}

	@Test
	public void mockExamCountsDownScoresAndIsHandedIn() throws Exception {
		MainActivity main = main();
		// While no package of group 10 exists, `getData` for that group is asserted to be null.
		ExamWebJsBridge page = tile(main, 1, R.id.do_exa);
		assertNull(page.getData("{\"group\":10}"));
		page.go(10, 0);
		ExamActivity exam = exam();
		assertEquals("1/24", text(exam, R.id.ex_total));
		// The first four topics carry the area 北京, and the `HashSet` check proves the 24 topics
		// are distinct.
		for (int i = 0; i < 4; i++) {
			assertEquals("北京", ExamSession.getInstance(1).getTopic(i).getAsString("area"));
		}
		assertEquals(24, new HashSet<>(ExamSession.getInstance(1).getTopics()).size());
		later(3);
		// The stored `start_time` holds the seconds used so far. After `later(3)` it is at least
		// 3, and the countdown shows 44:(60−used), so 3 gives "44:57". This format only holds
		// while used stays under 60.
		int used = Integer.parseInt(values("SELECT start_time FROM EXAM_PACKAGE WHERE group_id = 10 AND is_finish = 0"));
		assertTrue(used >= 3);
		assertEquals(String.format("倒计时  44:%02d", 60 - used), text(exam, R.id.ex_time_down));
		answer(exam, true);
		answer(exam, true);
		answer(exam, false);
		assertEquals("2 1", text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));

		// Pressing back on an unfinished paper opens the `exam_out.html` confirm page, and the
		// package stays at `is_finish` 0 until `confirm`.
		exam.onBackPressed();
		assertEquals("file:///android_asset/html/exam_out.html", TestApp.pageOf(shown()));
		ExamWebJsBridge out = TestApp.bridgeOf(shown());
		assertEquals(2, new JSONObject(out.exec(ExamWebJsBridge.JID_GET_EXAMSTAT, "{\"subject\":1}")).getInt("score"));
		assertEquals(0, new JSONObject(out.getData("{\"group\":10}")).getInt("is_finish"));
		// `confirm` hands the paper in. The row becomes finished with `exam_result` 2, which
		// equals the two right answers for subject 1. The score goes to prefs under
		// `lastExamScore_1`, and group 10 has no open paper left.
		assertEquals(1, out.confirm(""));
		assertNull(out.getData("{\"group\":10}"));
		assertEquals("1:2:2:1", values("SELECT is_finish, exam_result, succ_num, fail_num FROM EXAM_PACKAGE"));
		assertEquals(2, SplashActivity.prefs.getInt("lastExamScore_1", 0));
		JSONArray history = new JSONArray(page.exec(ExamWebJsBridge.JID_GET_HISTORY, "{}"));
		assertEquals(2, history.getJSONObject(0).getInt("exam_result"));
		assertNull(page.getData("{\"group\":10}"));
	}

	/**
	 * Subject 4 papers hold 26 topics and score 2 per right answer, so 25 right and 1 wrong give
	 * 50. Answering the last topic finishes the paper and shows `result.html` with no confirm
	 * step.
	 */
	@Test
	public void answeringEveryTopicFinishesAndSubject4ScoresTwice() throws Exception {
		MainActivity main = main();
		tile(main, 4, R.id.do_exa).go(10, 0);
		ExamActivity exam = exam();
		assertEquals("1/26", text(exam, R.id.ex_total));
		for (int i = 0; i < 25; i++) {
			// After each answer the pager moves to the next topic, so the loop index matches the
			// current item.
			assertEquals(i, exam.pager.getCurrentItem());
			answer(exam, true);
		}
		answer(exam, false);
		assertEquals("file:///android_asset/html/result.html", TestApp.pageOf(shown()));
		assertEquals("1:50:25:1:26", values("SELECT is_finish, exam_result, succ_num, fail_num, total_num FROM EXAM_PACKAGE"));
		assertEquals(50, SplashActivity.prefs.getInt("lastExamScore_4", 0));
	}

	/**
	 * After 46 simulated minutes the used time is capped at 2700 seconds, which is the 45-minute
	 * limit, and the paper is finished.
	 */
	@Test
	public void timeRunningOutFinishesThePaper() throws Exception {
		MainActivity main = main();
		tile(main, 1, R.id.do_exa).go(10, 0);
		ExamActivity exam = exam();
		answer(exam, false);
		later(46 * 60);
		assertEquals("file:///android_asset/html/result.html", TestApp.pageOf(shown()));
		assertEquals("1:2700", values("SELECT is_finish, start_time FROM EXAM_PACKAGE"));
	}

	@Test
	public void unfinishedPaperResumesWithItsAnswersAndTime() throws Exception {
		MainActivity main = main();
		tile(main, 1, R.id.do_exa).go(10, 0);
		ExamActivity exam = exam();
		later(5);
		answer(exam, false);
		exam.pager.setCurrentItem(1);
		answer(exam, true);
		// Finishing the activity without handing in leaves the package open with one right and one
		// wrong answer.
		exam.finish();
		int used = Integer.parseInt(values("SELECT start_time FROM EXAM_PACKAGE"));
		JSONObject unfinished = new JSONObject(tile(main, 1, R.id.do_exa).getData("{\"group\":10}"));
		assertEquals("1 1", unfinished.getInt("succ_num") + " " + unfinished.getInt("fail_num"));

		// Replacing the four-slot static `instances` array drops every cached session.
		// `restoreState` must then rebuild them from the database, and `settle` waits for that
		// before the paper is reopened.
		ReflectionHelpers.setStaticField(ExamSession.class, "instances", new ExamSession[4]);
		ExamSession.restoreState();
		settle();
		tile(main, 1, R.id.do_exa).go(10, 0);
		exam = exam();
		// The paper reopens at "3/24", just past the two answered topics. The countdown is
		// expected one second lower than 60−used, so used 5 gives "44:54".
		assertEquals("3/24", text(exam, R.id.ex_total));
		assertEquals("1 1", text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));
		assertEquals(String.format("倒计时  44:%02d", 59 - used), text(exam, R.id.ex_time_down));
		assertEquals(values("SELECT topic_id FROM EXAM_TOPIC ORDER BY id"), ids(1));
		ContentValues first = ExamSession.getInstance(1).getResult(0);
		// `user_select` is a bit mask with bit i for option index i. The wrong tap on topic 0 was
		// index 1, giving mask 2, when the answer has "1", and index 0, giving mask 1, otherwise.
		// A `last_succ` of 2 marks a wrong answer.
		int mask = ExamSession.getInstance(1).getTopic(0).getAsString("answer").contains("1") ? 2 : 1;
		assertEquals("2 " + mask, first.getAsInteger("last_succ") + " " + first.getAsInteger("user_select"));
		assertEquals("2:" + mask, values("SELECT last_succ, user_select FROM EXAM_TOPIC ORDER BY id LIMIT 1"));
		exam.pager.setCurrentItem(0);
		assertEquals(View.VISIBLE, question(exam).findViewById(R.id.ex_answer_block).getVisibility());
		// Answering an already answered topic again leaves both counters at "1 1".
		answer(exam, true);
		assertEquals("1 1", text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));
	}

	@Test
	public void wrongAnswersAreRetriedThenThePaperRestarts() throws Exception {
		MainActivity main = main();
		tile(main, 1, R.id.do_exa).go(10, 0);
		ExamActivity exam = exam();
		answer(exam, false);
		exam.pager.setCurrentItem(1);
		answer(exam, true);
		answer(exam, false);
		// Topics 0 and 2 were answered wrong. Their ids, in that order, are what the retry paper
		// below must contain.
		String wrong = ExamSession.getInstance(1).getTopic(0).getAsString("id") + " " + ExamSession.getInstance(1).getTopic(2).getAsString("id");
		exam.onBackPressed();
		ExamWebJsBridge page = TestApp.bridgeOf(shown());
		assertEquals(1, page.confirm(""));
		page.goHtml("/html/result.html");

		// `goGroupType(4)` closes the old exam and opens only the wrong topics, with the timer
		// hidden and the answer blocks collapsed. Pressing back returns to `result.html`.
		page.goGroupType(4);
		assertTrue(exam.isFinishing());
		exam = exam();
		assertEquals("1/2", text(exam, R.id.ex_total));
		assertEquals(wrong, ids(1));
		assertEquals(View.GONE, exam.findViewById(R.id.ex_time_layout).getVisibility());
		assertEquals(View.GONE, question(exam).findViewById(R.id.ex_answer_block).getVisibility());
		exam.onBackPressed();
		assertEquals("file:///android_asset/html/result.html", TestApp.pageOf(shown()));

		// `goGroupType(6)` starts a fresh 24-topic timed paper, which adds a second, unfinished
		// package row for group 10 after the finished one.
		TestApp.<ExamWebJsBridge>bridgeOf(shown()).goGroupType(6);
		exam = exam();
		assertEquals("1/24", text(exam, R.id.ex_total));
		assertEquals(View.VISIBLE, exam.findViewById(R.id.ex_time_layout).getVisibility());
		assertEquals("10:1 10:0", values("SELECT group_id, is_finish FROM EXAM_PACKAGE ORDER BY id"));
	}

	@Test
	public void randomPapersTakeTheirMixLocalTopicsFirst() throws Exception {
		// Each row is {subject, type, count} of extra `EXERCISES` inserted before startup, so
		// subject 1 gains 40 type-1 and 60 type-2 topics.
		int[][] extra = {{1, 1, 40}, {1, 2, 60}, {4, 1, 20}, {4, 2, 20}, {4, 3, 10}};
		for (int[] pool : extra) {
			for (int i = 0; i < pool[2]; i++) {
				ContentValues topic = new ContentValues();
				topic.put("subject", pool[0]);
				topic.put("type", pool[1]);
				topic.put("topic", "extra " + i);
				topic.put("answer", "1");
				DbManager.getInstance().insert("EXERCISES", topic);
			}
		}
		MainActivity main = main();
		// Each row is {subject, type-1 count, type-2 count, type-3 count} that the random paper
		// must contain. `types` is indexed by type, so slot 0 stays 0.
		int[][] mix = {{1, 40, 60, 0}, {4, 20, 20, 10}};
		for (int[] paper : mix) {
			tile(main, paper[0], R.id.do_exa).go(10, 0);
			ExamActivity exam = exam();
			int[] types = new int[4];
			List<ContentValues> topics = ExamSession.getInstance(paper[0]).getTopics();
			for (int i = 0; i < topics.size(); i++) {
				types[topics.get(i).getAsInteger("type")]++;
				// Only the first four topics may carry the area 北京, so local topics lead the
				// paper.
				assertEquals(i < 4, "北京".equals(topics.get(i).getAsString("area")));
			}
			assertEquals(paper[1] + paper[2] + paper[3], new HashSet<>(topics).size());
			assertEquals(Arrays.toString(new int[]{0, paper[1], paper[2], paper[3]}), Arrays.toString(types));
			exam.finish();
		}
	}

	@Test
	public void aSecondUnfinishedPaperOfAGroupIsClosed() throws Exception {
		for (int i = 0; i < 2; i++) {
			ContentValues pkg = new ContentValues();
			pkg.put("group_id", 10);
			pkg.put("subject", 1);
			DbManager.getInstance().insert("EXAM_PACKAGE", pkg);
		}
		main();
		assertEquals("1:0 2:1", values("SELECT id, is_finish FROM EXAM_PACKAGE ORDER BY id"));
		assertEquals(1, (int) ExamSession.getInstance(1).getPackages().get(10).getAsInteger("id"));
	}

	/**
	 * Joins the session's topic ids in paper order with single spaces, and returns "" when there
	 * are no topics.
	 */
	static String ids(int subject) {
		StringBuilder ids = new StringBuilder();
		for (ContentValues topic : ExamSession.getInstance(subject).getTopics()) {
			ids.append(ids.length() == 0 ? "" : " ").append(topic.getAsString("id"));
		}
		return ids.toString();
	}
}
