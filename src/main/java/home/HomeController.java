/*
 * Drives the home screen: builds one ExamHomeView page and tab per subject id in
 * ExamSession.subjectIds, wires them into the TabViewPager and TabBar, and keeps ExamSession's
 * current subject, the title bar and the city label in step. Page swipes and tab clicks both call
 * ExamSession.switchSubject, and refreshSubject moves the pager back onto the session's subject. A
 * broadcast receiver, registered on construction against the pager's context, routes location,
 * auth, subject-switch and VIP broadcasts to updateLocation, refreshTabs and refreshSubject, and
 * unregisters itself on the main_complete action. destroy resets each page that was created.
 */
package home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telteria.exam.R;
import com.telteria.exam.activity.ChooseCity;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.common.ui.TabBar;
import com.telteria.exam.common.ui.TabViewPager;
import com.telteria.exam.i.ISqliteDbCallback;
import com.telteria.exam.view.ExamHomeView;

import analytics.EventTracker;
import app.login.ExamSession;
import config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 主页面控制器对象
 */

public class HomeController {
    private TabViewPager viewPager;
    private TabBar tabBar;
    private TextView cityView;
    private TextView titleBar;
    private List<View> pageViews = new ArrayList<View>();
    /**
     * One slot per subject page, indexed like subjectIds; setupViews fills it by position, so
     * subjectIds may hold at most two entries.
     */
    private ExamHomeView[] tabViews = new ExamHomeView[]{null, null};
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Location broadcasts carry city and district extras; the district is passed on as
            // updateLocation's province argument.
            if (TextUtils.equals(action, "com.renlalio.exam.action_received_location_ok")) {
                HomeController.this.updateLocation(intent.getStringExtra("city"), intent.getStringExtra("district"));
            } else if (TextUtils.equals(action, "com.renlalio.exam.auth_complete")) {
                HomeController.this.refreshTabs();
            } else if (TextUtils.equals(action, "com.renlalio.exam.switch_subject")) {
                HomeController.this.refreshSubject();
            } else if (TextUtils.equals(action, "com.renlalio.exam.vip_complete")) {
                refreshTabs();
            } else if (TextUtils.equals(action, "com.renlalio.exam.main_complete")) {
                // Unregisters against the same pager context used in registerActionReceiver, so
                // this controller gets no further broadcasts.
                viewPager.getContext().unregisterReceiver(actionReceiver);
                tabViews = null;
            }
        }
    };

    public HomeController(TabViewPager viewPager, TabBar tabBar) {
        this.viewPager = viewPager;
        this.tabBar = tabBar;
        initViews();
    }

    /**
     * Views are built before the receiver is registered, so the broadcast handlers find titleBar,
     * cityView and tabViews already set.
     */
    private void initViews() {
        setupViews();
        registerActionReceiver();
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renlalio.exam.action_received_location_ok");
        filter.addAction("com.renlalio.exam.auth_complete");
        filter.addAction("com.renlalio.exam.switch_subject");
        filter.addAction("com.renlalio.exam.main_complete");
        filter.addAction("com.renlalio.exam.vip_complete");
        viewPager.getContext().registerReceiver(actionReceiver, filter);
    }

    private void setupViews() {
        // The title bar and city label are looked up from the pager's root view, so the pager must
        // already sit in a layout containing R.id.title_bar and R.id.rl_city.
        titleBar = (TextView) viewPager.getRootView().findViewById(R.id.title_bar);
        // The height is forced to AppConfig.titleBarHeight, and requestLayout makes the changed
        // layout params take effect.
        titleBar.getLayoutParams().height = AppConfig.titleBarHeight;
        titleBar.requestLayout();
        Context context = viewPager.getContext();
        viewPager.setTabbar(tabBar);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < ExamSession.subjectIds.length; i++) {
            tabViews[i] = ExamHomeView.create(context, ExamSession.subjectIds[i]);
            pageViews.add(tabViews[i].getRootView());
            // Subject ids are 1-based: id 1 takes chineseNumbers[0] and id 4 takes
            // chineseNumbers[3], each prefixed with 科目 to form the tab title.
            titles.add("科目" + ExamSession.chineseNumbers[ExamSession.subjectIds[i] - 1]);
        }
        viewPager.setPageViews(pageViews);

        cityView = (TextView) viewPager.getRootView().findViewById(R.id.rl_city);
        cityView.setText(ExamSession.getCity());
        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the city label logs event a31 and opens ChooseCity with a right-to-left
                // slide; the pager's context must be an Activity for the casts to succeed.
                EventTracker.track("a31");
                ((Activity) viewPager.getContext()).startActivity(new Intent(viewPager.getContext(), ChooseCity.class));
                ((Activity) viewPager.getContext()).overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Page position i maps back to a subject id through subjectIds, and the position
                // itself is saved in SplashActivity.prefs under tabBarView_top_select.
                ExamSession.switchSubject(ExamSession.subjectIds[i]);
                SplashActivity.prefs.edit().putInt("tabBarView_top_select", i).apply();
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        tabBar.setTabs(viewPager, titles);
        // Expects the TabBar's first child to hold one tab view per subject in subjectIds order;
        // each tab takes its subject id as its view id so the click handler can pass v.getId()
        // straight to switchSubject.
        if (tabBar.getChildCount() > 0) {
            ViewGroup tabs = (ViewGroup) tabBar.getChildAt(0);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).setId(ExamSession.subjectIds[i]);
                tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ExamSession.switchSubject(v.getId());
                            }
                        }
                );
            }
        }
        // Runs once all pages exist, syncing the pager position and title to the session's current
        // subject.
        refreshSubject();
    }

    public void destroy() {
        // The null check skips slots that were never filled when there are fewer subjects than
        // slots.
        for (int i = 0; i < ExamSession.subjectIds.length; i++) {
            if (tabViews[i] != null) {
                tabViews[i].reset();
            }
        }
    }

    public View getView() {
        return viewPager;
    }

    public void clickCurrentTab(View v) {
        // Finds the page for the current subject; the bound check against the pager's child count
        // limits the tabViews lookup to pages that were added.
        int i = Arrays.asList(ExamSession.subjectIds).indexOf(ExamSession.getCurrentSubject());
        if (i >= 0 && i < viewPager.getChildCount()) {
            tabViews[i].onClick(v);
        }
    }

    public void refreshTabs() {
        for (int i = 0; i < ExamSession.subjectIds.length; i++) {
            if (tabViews[i] != null) {
                // Each existing page is made to re-query through onQueryResult with UDNID.VIDEO
                // and a null result; this runs on auth and VIP completion broadcasts.
                tabViews[i].onQueryResult(ISqliteDbCallback.UDNID.VIDEO, null);
            }
        }
    }

    public void updateLocation(String city, String province) {
        // The label shows the given city even when it is empty, but the session's city and
        // province are only replaced when the city is non-empty.
        cityView.setText(city);
        if (!TextUtils.isEmpty(city)) {
            ExamSession.setCityProvince(city, province);
        }
    }

    public void refreshSubject() {
        int subject = ExamSession.getCurrentSubject();
        int index = Arrays.asList(ExamSession.subjectIds).indexOf(subject);
        // An index of -1 (subject not in subjectIds) leaves the pager on its current page.
        if (index >= 0) {
            viewPager.setCurrentItem(index);
        }
        // The title names the current subject itself, also when it is not in subjectIds (index -1).
        String title = "语灵驾考科目" + ExamSession.chineseNumbers[subject - 1];
        titleBar.setText(title);
    }
}
