/*
 * Exercises the main screen after the consent flow: the exam tab's per-subject pages with their
 * question counts and lessons, the tiles that open web pages, the my tab, subject switching, the
 * toolbar's touch routing, banner timers, the back-press exit and the once-a-day dialog. Views are
 * looked up through the activity or through the home pager's tagged pages, and the tests wait with
 * TestApp.idleUntil where data loads in the background.
 */
package com.telteria.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.common.ui.TabBar;
import com.telteria.exam.common.ui.TabViewPager;
import com.telteria.exam.view.ExamWebJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.login.ExamSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The lesson list is the first child of the rt_lesson container, with one child per lesson
	 * row.
	 */
	private static ViewGroup lessons(View page) {
		return (ViewGroup) ((ViewGroup) page.findViewById(R.id.rt_lesson)).getChildAt(0);
	}

	@Test
	public void examTabShowsSeededStatsAndSwitchesSubject() throws Exception {
		MainActivity main = StartTest.agreeAndOpenMain();
		View home = main.findViewById(R.id.home);
		View page1 = home.findViewWithTag("home/1");
		View page4 = home.findViewWithTag("home/4");
		// Beijing: 20 nationwide and 4 local subject-1 topics; 3 subject-1 lessons, titled by the server
		TestApp.idleUntil(() -> text(page1, R.id.ex_t_total).equals("/24") && lessons(page1).getChildCount() == 3
				&& text(lessons(page1).getChildAt(0), R.id.les_title).equals("科一交通法规精讲"));
		assertEquals("语灵驾考科目一", text(main.getWindow().getDecorView(), R.id.title_bar));
		assertEquals("北京", text(main.getWindow().getDecorView(), R.id.rl_city));
		assertEquals("/24", text(page1, R.id.ex_t_total));
		assertEquals("0", text(page1, R.id.ex_t_finish));
		assertEquals("0", text(page1, R.id.exam_performance));
		assertEquals("科一交通法规精讲", text(lessons(page1).getChildAt(0), R.id.les_title));

		// the lesson tab bar has one tab, so its indicator sits in the middle
		TabBar lessonTabs = page1.findViewById(R.id.rf_tabbar);
		// Lets a layout pass run so the tab bar and its indicator have real sizes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ViewGroup.MarginLayoutParams indicator = (ViewGroup.MarginLayoutParams) lessonTabs.getChildAt(1).getLayoutParams();
		// Centred indicator: with a 1080 px bar and a 100 px indicator, the left margin is 540 -
		// 50 = 490.
		assertEquals(lessonTabs.getWidth() / 2 - indicator.width / 2, indicator.leftMargin);

		// The array lets the listener record the selected page from inside the anonymous class.
		int[] selected = {-1};
		((TabViewPager) home).setOnPageChangedListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				selected[0] = i;
			}
		});
		// The tab views sit in the tab bar's first child; index 1 is the subject-4 tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.rf_tabbar)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		TestApp.idleUntil(() -> text(main.getWindow().getDecorView(), R.id.title_bar).equals("语灵驾考科目四"));
		assertEquals(4, ExamSession.getCurrentSubject());
		assertEquals("语灵驾考科目四", text(main.getWindow().getDecorView(), R.id.title_bar));
		// Subject 4 is the pager's second page, and the listener saw the switch.
		assertEquals(1, ((ViewPager) home).getCurrentItem());
		assertEquals(1, selected[0]);
		// Subject 4's page reports 26 topics, loaded after the switch.
		TestApp.idleUntil(() -> text(page4, R.id.ex_t_total).equals("/26"));
		assertEquals("/26", text(page4, R.id.ex_t_total));
	}

	@Test
	public void entryTilesAndLessonsOpenTheirPages() throws Exception {
		MainActivity main = StartTest.agreeAndOpenMain();
		View page1 = main.findViewById(R.id.home).findViewWithTag("home/1");
		TestApp.idleUntil(() -> lessons(page1).getChildCount() == 3);
		String[][] cases = {
				{"do_exc", "do_subject_before.html"},
				{"do_exa", "before_the_exam.html"},
				{"exam_frame_m2", "subject4502.html"},
				{"exam_frame_m3", "papers_befor.html"},
		};
		for (String[] c : cases) {
			// Each tile id is resolved from its name at run time, then tapped; the page it opens
			// must be the listed asset.
			page1.findViewById(main.getResources().getIdentifier(c[0], "id", main.getPackageName())).performClick();
			assertEquals("file:///android_asset/html/" + c[1], TestApp.pageOf(ShadowDialog.getLatestDialog()));
		}
		lessons(page1).getChildAt(0).performClick();
		// The first lesson row opens course details with id 1.
		assertEquals("file:///android_asset/html/Course_details.html?id=1", TestApp.pageOf(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void myTabShowsUserAndSwitchesSubject() throws Exception {
		MainActivity main = StartTest.agreeAndOpenMain();
		View my = main.findViewById(R.id.view_my);
		main.findViewById(R.id.btn_tb_my).performClick();
		assertEquals(View.VISIBLE, my.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.home).getVisibility());
		// Before any login, the name field shows the login prompt and the VIP type label names
		// subject 1.
		assertEquals("马上登录", text(my, R.id.u_name));
		assertEquals("科一会员", text(my, R.id.u_vip_type));

		// The my tab's subject-4 button switches the subject; the VIP label and the title follow.
		my.findViewById(R.id.btn_exam_4).performClick();
		TestApp.idleUntil(() -> text(my, R.id.u_vip_type).equals("科四会员"));
		assertEquals("科四会员", text(my, R.id.u_vip_type));
		assertEquals("语灵驾考科目四", text(main.getWindow().getDecorView(), R.id.title_bar));

		main.findViewById(R.id.btn_tb_exam).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.home).getVisibility());
		assertEquals(View.GONE, my.getVisibility());
	}

	@Test
	public void toolbarTouchesReachTheButtonUnderThem() throws Exception {
		MainActivity main = StartTest.agreeAndOpenMain();
		main.findViewById(R.id.btn_tb_my).performClick();
		int[] exam = new int[2];
		main.findViewById(R.id.btn_tb_exam).getLocationInWindow(exam);
		// Touches go through MainActivity.onTouch with no view, one pixel inside the exam button's
		// left edge; a down and up pair acts as a tap.
		main.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, exam[0] + 1, 10, 0));
		main.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, exam[0] + 1, 10, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.home).getVisibility());
	}

	@Test
	public void aSubjectWithoutATabIsNamedInTheTitle() throws Exception {
		MainActivity main = StartTest.agreeAndOpenMain();
		// Subject 2 has no tab on the exam page, yet the title still names it.
		ExamSession.switchSubject(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("语灵驾考科目二", text(main.getWindow().getDecorView(), R.id.title_bar));
	}

	@Test
	public void bannerTimersEndWithTheMainScreen() throws Exception {
		StartTest.agreeAndOpenMain();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		// Keeps only threads that are new since before the second main screen and named Timer-, as
		// java.util.Timer names its threads.
		timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		// The second main screen starts two banner timers; destroying it must end both within six
		// seconds each.
		assertEquals(2, timers.size());
		again.destroy();
		for (Thread timer : timers) {
			timer.join(6000);
			assertFalse(timer.isAlive());
		}
	}

	@Test
	public void backTwiceWithin800msExits() throws Exception {
		MainActivity main = StartTest.agreeAndOpenMain();
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// 900 ms is past the 800 ms window, so the next press counts as a first press and only
		// shows the toast again.
		Thread.sleep(900);
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// This press comes right after the last one, inside the window, so the screen finishes.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void dayDialogOncePerDayForTheSubjectWithoutVip() throws Exception {
		MainActivity main = StartTest.agreeAndOpenMain();
		Dialog day = ShadowDialog.getLatestDialog();
		assertEquals("file:///android_asset/html/dialog.html?type=4", TestApp.pageOf(day));
		// A second main screen on the same day shows no new dialog.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(day, ShadowDialog.getLatestDialog());

		ExamSession.switchSubject(4);
		TestApp.idleUntil(() -> text(main.getWindow().getDecorView(), R.id.title_bar).equals("语灵驾考科目四"));
		// Moving the stored start day into the past makes the next main screen show the dialog
		// again, now for subject 4.
		SplashActivity.prefs.edit().putString("startAppTime", "2021-05-30").apply();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("file:///android_asset/html/dialog.html?type=4", TestApp.pageOf(ShadowDialog.getLatestDialog()));
		assertEquals(4, TestApp.<ExamWebJsBridge>bridgeOf(ShadowDialog.getLatestDialog()).mSubject);
	}
}
