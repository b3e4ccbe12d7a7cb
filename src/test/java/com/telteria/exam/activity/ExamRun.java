package com.telteria.exam.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telteria.exam.R;
import com.telteria.exam.Flows;
import com.telteria.exam.TestApp;
import com.telteria.exam.i.ISqliteDbCallback;
import com.telteria.exam.view.ExamQuestionView;
import com.telteria.exam.view.ExamWebJsBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import db.DbManager;

import java.time.Duration;
import java.util.List;

/** Runs the app as a user does: consent, main screen, a home tile's page, the page's buttons. */
class ExamRun {
	/**
	 * Index 0 is option A, as tap() expects.
	 */
	static final int[] OPTIONS = {R.id.ex_ch1, R.id.ex_ch2, R.id.ex_ch3, R.id.ex_ch4};

	/** Agrees on the consent page and opens the main screen, with storage permission granted. */
	static MainActivity main() throws Exception {
		// Granted before the main screen starts; without it the page buttons show the permission
		// dialog instead of starting an exam.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return mainWithoutGrant();
	}

	static MainActivity mainWithoutGrant() throws Exception {
		MainActivity main = Flows.startMain();
		// The main screen starts database queries on a worker, and the tests read their results.
		settle();
		return main;
	}

	/** Waits until the database worker has handed back every query asked for so far. */
	static void settle() throws Exception {
		boolean[] done = {false};
		// This relies on queries being answered in the order they were asked: once this trivial
		// query's callback has run, all earlier ones have too.
		DbManager.getInstance().queryAsync(ISqliteDbCallback.UDNID.AUTH, "SELECT 1", (id, rows) -> done[0] = true);
		TestApp.idleUntil(() -> done[0]);
	}

	/** Taps a home tile of the subject's exam tab and gives the bridge of the page it shows. */
	static ExamWebJsBridge tile(MainActivity main, int subject, int tileId) throws Exception {
		main.findViewById(subject).performClick();
		// The tab switch must finish before the home view tagged "home/" + subject can be found.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(android.R.id.content).findViewWithTag("home/" + subject).findViewById(tileId).performClick();
		return TestApp.bridgeOf(ShadowDialog.getLatestDialog());
	}

	static Intent started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails here when nothing was started, rather than later inside buildActivity.
		assertNotNull(intent);
		return intent;
	}

	/** The exam screen that the last page button started. */
	static ExamActivity exam() {
		return Robolectric.buildActivity(ExamActivity.class, started()).setup().get();
	}

	/** The question on screen. */
	static View question(ExamActivity exam) {
		List<ExamQuestionView> pages = ReflectionHelpers.getField(exam, "pages");
		// The pager reuses a fixed set of question views, so the current item modulo their count
		// picks the one showing: item 5 with 3 views is view 2.
		return pages.get(exam.pager.getCurrentItem() % pages.size()).getRootView();
	}

	static String topic(ExamActivity exam) {
		return ((TextView) question(exam).findViewById(R.id.Question)).getText().toString();
	}

	/** Taps options (0 = A) of the question on screen. */
	static void tap(ExamActivity exam, int... options) {
		View question = question(exam);
		for (int option : options) {
			question.findViewById(OPTIONS[option]).performClick();
		}
	}

	static String text(ExamActivity exam, int id) {
		return ((TextView) exam.findViewById(id)).getText().toString();
	}

	/** Lets time pass on the app's clock, running what falls due. */
	static void later(int seconds) {
		// Advances the paused looper clock, so the countdown and other delayed tasks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static Dialog shown() {
		return ShadowDialog.getLatestDialog();
	}

	/** The rows of a query as "a:b c:d", columns in their order. */
	static String values(String sql) {
		StringBuilder out = new StringBuilder();
		try (Cursor cursor = DbManager.getInstance().getDatabase().rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// The first column of a row gets a space in front unless it starts the output,
					// later columns a colon: rows (1,0) and (2,1) give "1:0 2:1".
					out.append(i == 0 ? (out.length() == 0 ? "" : " ") : ":").append(cursor.getString(i));
				}
			}
		}
		return out.toString();
	}
}
