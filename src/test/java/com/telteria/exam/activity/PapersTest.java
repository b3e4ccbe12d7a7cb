/*
 * Opens the fixed papers of groups 11 to 15 for subject 1. For each paper N it checks that the
 * topics are the `EXERCISES` rows flagged in column `exam_N` for area 全国 or 北京, that the timer is
 * shown, and that `EXAM_TOPIC` holds one row per topic.
 */
package com.telteria.exam.activity;

import static com.telteria.exam.activity.ExamRun.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.telteria.exam.R;
import com.telteria.exam.view.ExamWebJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PapersTest {
	@Test
	public void papersComeFromTheirColumns() throws Exception {
		MainActivity main = main();
		for (int paper = 1; paper <= 5; paper++) {
			ExamWebJsBridge page = tile(main, 1, R.id.do_exa);
			page.go(10 + paper, 0);
			ExamActivity exam = exam();
			// In SQLite, `area = '北京'` evaluates to 0 or 1. The 全国 rows therefore come first and
			// the 北京 rows last, each block in id order.
			String expected = values("SELECT id FROM EXERCISES WHERE subject = 1 AND exam_" + paper + " = 1 AND area IN ('全国', '北京') ORDER BY area = '北京', id");
			assertEquals(expected, MockExamTest.ids(1));
			assertEquals(View.VISIBLE, exam.findViewById(R.id.ex_time_layout).getVisibility());
			assertEquals((10 + paper) + ":" + expected.split(" ").length, values("SELECT group_id, count(EXAM_TOPIC.id) FROM EXAM_PACKAGE JOIN EXAM_TOPIC ON exam_id = EXAM_PACKAGE.id WHERE group_id = " + (10 + paper)));
			exam.finish();
		}
	}
}
