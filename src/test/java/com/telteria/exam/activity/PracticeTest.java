/*
 * Robolectric tests of practice mode, opened through the `do_exc` tile's bridge with `go`.
 * Single-choice taps are judged at once, and results land in the counters and in the `EXERCISES`
 * columns `last_succ` and `user_select`, in their `_450` forms, and in `bfav`. The
 * `do_subject_after` page and the `JID_GET_STAT`, `JID_GET_EXAMSTAT` and `JID_GET_QIDS` calls
 * report those results. The tests also cover resume position, train mode, favourites, empty wrong
 * and favourite lists, the local subset, reset and all-or-nothing multiple choice.
 */
package com.telteria.exam.activity;

import static com.telteria.exam.activity.ExamRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.telteria.exam.R;
import com.telteria.exam.TestApp;
import com.telteria.exam.view.ExamWebJsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.login.ExamSession;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
	private static final String STAT = "{\"subject\":1}";

	@Test
	public void practiceJudgesStoresCountsAndResumes() throws Exception {
		MainActivity main = main();
		tile(main, 1, R.id.do_exc).go(0, 0);
		ExamActivity exam = exam();
		assertEquals("1/24", text(exam, R.id.ex_total));
		assertEquals("驾驶机动车上路行驶，驾驶人应当随身携带机动车驾驶证。", topic(exam));
		// Option 0 is right for topic 101 and wrong for topic 102, which gives "1:1 2:1":
		// `last_succ` 1 for right, 2 for wrong, and `user_select` 1 for the bit of option 0.
		tap(exam, 0);
		assertEquals("饮酒后只要超过一小时，就可以驾驶机动车。", topic(exam));
		tap(exam, 0);
		assertEquals("1", text(exam, R.id.ex_succ_cnt));
		assertEquals("1", text(exam, R.id.ex_fail_cnt));
		assertEquals("1:1 2:1", values("SELECT last_succ, user_select FROM EXERCISES WHERE id IN (101, 102) ORDER BY id"));

		exam.onBackPressed();
		assertEquals("file:///android_asset/html/do_subject_after.html", TestApp.pageOf(shown()));
		ExamWebJsBridge summary = TestApp.bridgeOf(shown());
		JSONObject stat = new JSONObject(summary.exec(ExamWebJsBridge.JID_GET_EXAMSTAT, STAT));
		// `index` 2 is the position after the answered topics, where practice resumes.
		assertEquals("1 1 2/24", stat.getInt("succ_num") + " " + stat.getInt("fail_num") + " " + stat.getInt("index") + "/" + stat.getInt("total"));
		shown().onBackPressed();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(exam.isFinishing());

		// Practice resumes on topic 102 at 2/24. Re-answering it with option 1 replaces its wrong
		// result, so the counts become "2 0" and `user_select` becomes 2.
		tile(main, 1, R.id.do_exc).go(0, 0);
		exam = exam();
		assertEquals("2/24", text(exam, R.id.ex_total));
		assertEquals("饮酒后只要超过一小时，就可以驾驶机动车。", topic(exam));
		assertEquals("1", text(exam, R.id.ex_succ_cnt));
		assertEquals("1", text(exam, R.id.ex_fail_cnt));
		// The ids list begins with the `last_succ` values of the first three topics: right, wrong
		// and not yet answered.
		assertTrue(summary.exec(ExamWebJsBridge.JID_GET_QIDS, STAT).startsWith("[1, 2, 0,"));
		tap(exam, 1);
		assertEquals("2 0", text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));
		assertEquals("1:2", values("SELECT last_succ, user_select FROM EXERCISES WHERE id = 102"));
	}

	@Test
	public void trainModeFavouriteAndLeavingWithoutAnswers() throws Exception {
		MainActivity main = main();
		tile(main, 1, R.id.do_exc).go(0, 0);
		ExamActivity exam = exam();
		assertEquals(View.GONE, question(exam).findViewById(R.id.ex_answer_block).getVisibility());
		// Train mode opens the answer block. "A " is the answer of topic 101, whose right option
		// is index 0.
		exam.findViewById(R.id.btn_exam_train).performClick();
		assertEquals(View.VISIBLE, question(exam).findViewById(R.id.ex_answer_block).getVisibility());
		assertEquals("A ", ((TextView) question(exam).findViewById(R.id.ex_answer)).getText().toString());
		later(1);
		exam.findViewById(R.id.btn_exam_test).performClick();
		assertEquals(View.GONE, question(exam).findViewById(R.id.ex_answer_block).getVisibility());

		later(1);
		exam.findViewById(R.id.ex_fav_cnt).performClick();
		// Topic 101 is also first in the 10-topic set that `go(1, 0)` opens, so the favourite
		// counts in both `fav_num` and `fav_num_450`.
		assertEquals("已收藏", text(exam, R.id.ex_fav_cnt));
		assertEquals("1", values("SELECT bfav FROM EXERCISES WHERE id = 101"));
		JSONObject stat = new JSONObject(TestApp.<ExamWebJsBridge>bridgeOf(shown()).exec(ExamWebJsBridge.JID_GET_STAT, STAT));
		assertEquals("1 1", stat.getInt("fav_num") + " " + stat.getInt("fav_num_450"));

		later(1);
		// Leaving with no answers goes straight back to `MainActivity`, not to the summary page.
		exam.findViewById(R.id.back).performClick();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(exam.isFinishing());
	}

	@Test
	public void selectedPracticeKeepsItsOwnRecords() throws Exception {
		MainActivity main = main();
		tile(main, 1, R.id.do_exc).go(1, 0);
		ExamActivity exam = exam();
		assertEquals("1/10", text(exam, R.id.ex_total));
		tap(exam, 0);
		assertEquals("0:1:1", values("SELECT last_succ, last_succ_450, user_select_450 FROM EXERCISES WHERE id = 101"));
		exam.onBackPressed();
		JSONObject stat = new JSONObject(TestApp.<ExamWebJsBridge>bridgeOf(shown()).exec(ExamWebJsBridge.JID_GET_STAT, STAT));
		assertEquals("0 1", stat.getInt("succ_num") + " " + stat.getInt("succ_num_450"));
	}

	@Test
	public void wrongFavouriteAndLocalPractice() throws Exception {
		MainActivity main = main();
		ExamWebJsBridge page = tile(main, 1, R.id.do_exc);
		// With no wrong or favourite records these calls only show a toast, and no activity is
		// started.
		page.go(0, 1);
		assertEquals("您没有错题记录，快打开题库开始练习吧", ShadowToast.getTextOfLatestToast());
		page.go(0, 2);
		assertEquals("您没有收藏记录，快打开题库开始练习吧", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		page.go(0, 3);
		ExamActivity exam = exam();
		assertEquals("1/4", text(exam, R.id.ex_total));
		assertEquals("北京市工作日实行机动车尾号限行，驾驶人应当遵守限行规定。", topic(exam));
		// Tapping option 1 on the local topic is wrong, so after the statistics reload it counts
		// as one wrong answer both overall and locally.
		tap(exam, 1);
		exam.findViewById(R.id.ex_fav_cnt).performClick();
		exam.onBackPressed();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

		ExamSession.getInstance(1).reloadStatistics();
		settle();
		JSONObject stat = new JSONObject(page.exec(ExamWebJsBridge.JID_GET_STAT, STAT));
		assertEquals("1 1 1 0", stat.getInt("fail_num") + " " + stat.getInt("fail_num_local") + " " + stat.getInt("fav_num") + " " + stat.getInt("succ_num"));
		// The one wrong, favourited local topic is then the whole list for both the `go(0, 1)` and
		// `go(0, 2)` calls.
		for (int groupType = 1; groupType <= 2; groupType++) {
			tile(main, 1, R.id.do_exc).go(0, groupType);
			exam = exam();
			assertEquals("1/1", text(exam, R.id.ex_total));
			assertEquals("北京市工作日实行机动车尾号限行，驾驶人应当遵守限行规定。", topic(exam));
			exam.finish();
		}
	}

	@Test
	public void resetAfterASubsetClearsEveryLoadedTopic() throws Exception {
		MainActivity main = main();
		ExamWebJsBridge page = tile(main, 1, R.id.do_exc);
		page.go(0, 0);
		ExamActivity exam = exam();
		// A wrong answer in the full set is followed by opening the local subset. `reSetTest` must
		// then clear the wrong answer too, so only the post-reset wrong topic at index 2 is
		// listed, as "1/1".
		tap(exam, 1);
		exam.finish();
		page.go(0, 3);
		exam().finish();
		assertTrue(page.reSetTest());
		page.go(0, 0);
		exam = exam();
		exam.pager.setCurrentItem(2);
		MockExamTest.answer(exam, false);
		exam.onBackPressed();
		page.go(0, 1);
		assertEquals("1/1", text(exam(), R.id.ex_total));
	}

	@Test
	public void multipleChoiceIsAllOrNothing() throws Exception {
		MainActivity main = main();
		tile(main, 4, R.id.do_exc).go(0, 0);
		ExamActivity exam = exam();
		exam.pager.setCurrentItem(16);
		assertEquals("雨天行车应当注意哪些事项？", topic(exam));
		// Submitting one option of a multiple-choice topic only shows a toast and judges nothing.
		// Adding option 1 and submitting again judges it wrong.
		tap(exam, 0);
		question(exam).findViewById(R.id.ex_ok).performClick();
		assertEquals("这是一道多选题，有多个答案", ShadowToast.getTextOfLatestToast());
		tap(exam, 1);
		question(exam).findViewById(R.id.ex_ok).performClick();
		assertEquals("0 1", text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));
		exam.pager.setCurrentItem(17);
		tap(exam, 0, 1, 3);
		question(exam).findViewById(R.id.ex_ok).performClick();
		exam.pager.setCurrentItem(18);
		tap(exam, 0, 1, 2, 3);
		question(exam).findViewById(R.id.ex_ok).performClick();
		assertEquals("1 2", text(exam, R.id.ex_succ_cnt) + " " + text(exam, R.id.ex_fail_cnt));
		// The masks sum bits by option index. Options 0 and 1 give 3 (wrong), options 0, 1 and 3
		// give 11 (right), and all four give 15 (wrong).
		assertEquals("2:3 1:11 2:15", values("SELECT last_succ, user_select FROM EXERCISES WHERE id IN (417, 418, 419) ORDER BY id"));
	}
}
