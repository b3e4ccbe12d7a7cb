/*
 * Exercises the ChooseCity screen. Typing filters the city list, picking a result or a fixed entry
 * sends the city and its district back, and back presses empty the search before leaving. The
 * first test goes through the main screen to see the pick reach the city label, the session and
 * the stored province. The other tests start ChooseCity on its own and read the last broadcast.
 */
package com.telteria.exam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.Flows;
import com.telteria.exam.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.login.ExamSession;
import storage.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class ChooseCityTest {

	@Test
	public void searchedCityIsShownAtHomeAndStoredInTheSession() throws Exception {
		TestApp.startServer();
		Activity main = Flows.startMain();
		main.findViewById(R.id.rl_city).performClick();
		Activity choose = Robolectric.buildActivity(ChooseCity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) choose.findViewById(R.id.edit_text)).setText("杭");
		ListView results = choose.findViewById(R.id.lv_search_result);
		// Clicks the first result for the typed character, building its row view from the adapter
		// as the list would.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		// The looper is idled so that anything the pick posted has run before the labels are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("杭州", ((TextView) main.findViewById(R.id.rl_city)).getText().toString());
		assertEquals("杭州", ExamSession.getCity());
		assertEquals("浙江", SharedPrefs.getString("province", ""));
	}

	@Test
	public void noResultPanelAndBackClearTheSearchBeforeLeaving() {
		ChooseCity choose = start();
		EditText search = choose.findViewById(R.id.edit_text);
		search.setText("纽约");
		assertTrue(choose.findViewById(R.id.lv_search_noresult).isShown());
		// With text in the box, back only clears the search and hides the no-result panel; the
		// activity stays open.
		choose.onBackPressed();
		assertEquals("", search.getText().toString());
		assertFalse(choose.findViewById(R.id.lv_search_noresult).isShown());
		assertFalse(choose.isFinishing());
		search.setText("州");
		assertEquals(7, ((ListView) choose.findViewById(R.id.lv_search_result)).getAdapter().getCount());
		choose.findViewById(R.id.btn_clear).performClick();
		assertEquals("", search.getText().toString());
		assertFalse(choose.findViewById(R.id.lv_search_result).isShown());
		assertFalse(choose.findViewById(R.id.btn_clear).isShown());
		// With the box empty, back finishes the screen.
		choose.onBackPressed();
		assertTrue(choose.isFinishing());
	}

	@Test
	public void returnedCityCarriesItsProvince() {
		// The default-city entry returns this session city and this province exactly as given
		// here.
		ExamSession.setCityProvince("上海", "02上海");
		ListView all = start().findViewById(R.id.lv_all_city);
		ArrayList<View> found = new ArrayList<View>();
		// The view showing this text is found inside row 3 of the full list and clicked.
		all.getAdapter().getView(3, null, all).findViewsWithText(found, "成都", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		assertSent("成都", "16四川");
		start().findViewById(R.id.rl_city_def).performClick();
		assertSent("上海", "02上海");
		start().findViewById(R.id.tv_china).performClick();
		assertSent("北京", "北京");
	}

	private static ChooseCity start() {
		return Robolectric.buildActivity(ChooseCity.class).setup().get();
	}

	private static void assertSent(String city, String district) {
		List<Intent> sent = shadowOf(App.getInstance()).getBroadcastIntents();
		// Only the last broadcast is checked; if none was sent, get() throws
		// IndexOutOfBoundsException.
		Intent result = sent.get(sent.size() - 1);
		assertEquals("com.renlalio.exam.action_received_location_ok", result.getAction());
		assertEquals(city, result.getStringExtra("city"));
		assertEquals(district, result.getStringExtra("district"));
	}
}
