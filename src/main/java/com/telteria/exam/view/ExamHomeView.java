/*
 * Builds and drives the home screen for one exam subject. create inflates a layout made for the
 * subject when one exists and otherwise the shared layout. The constructor wires the views through
 * initViews and then registers with the subject's ExamSession for statistics and video callbacks,
 * which arrive in onQueryResult. STAT refreshes the counters and progress bars. VIDEO rebuilds the
 * lesson rows through bindLessonItem and grows the container to fit them. onClick routes taps to
 * fullscreen pages in a shared BrowserView and recovers lesson ids from view ids that were shifted
 * left by four bits.
 */
package com.telteria.exam.view;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import assets.AssetDrawables;

import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.common.ui.TabBar;
import com.telteria.exam.common.ui.TabViewPager;
import com.telteria.exam.i.ISqliteDbCallback;

import db.DbManager;
import app.login.ExamSession;
import storage.DateFormats;
import storage.DensityUtil;
import analytics.EventTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ExamHomeView implements ISqliteDbCallback
{
    private int subjectId;
    private BrowserView browser;
    private View rootView;
    private TextView performanceText;
    private ProgressBar progressBar, progressBar2;
    private LinearLayout lessonList;
    private ViewGroup lessonContainer;
    /**
     * Fixed pixel height of one lesson row. The container height is this value times the row
     * count, so three rows need three times 220dp.
     */
    private static int lessonItemHeight = DensityUtil.dpToPx(App.getInstance(), 220.0f);
    private ViewPager bannerPager;
    /**
     * Upper bound on the lesson ids that onClick's fallback branch accepts.
     */
    private int maxId = 1000;
    /**
     * create sets this static flag just before the constructor runs initViews, so each instance's
     * initViews sees the value from its own create call.
     */
    private static boolean hasSubjectLayout = false;

    /**
     * Searches depth first. A child matching the type is collected and not searched further. Any
     * other ViewGroup is searched recursively. Results come back in layout order.
     */
    private static <T> ArrayList<T> collectChildrenOfType(ViewGroup viewGroup, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        final int childrenCount = viewGroup.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (type.isAssignableFrom(child.getClass())) {
                list.add((T) child);
            } else if (child instanceof ViewGroup) {
                list.addAll(collectChildrenOfType((ViewGroup) child, type));
            }
        }
        return list;
    }

    public static boolean isNumeric(String str) {
        // Allows an optional sign followed by any number of digits, so the empty string and a lone
        // sign also match.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }
    public static ExamHomeView create(Context context, int subjectId) {
        // getIdentifier returns 0 when no layout named view_main_<subjectId> exists. In that case
        // the shared layout is used, and the result is recorded for initViews.
        int id = context.getResources().getIdentifier("view_main_" + subjectId, "layout", context.getPackageName());
        hasSubjectLayout = id != 0;
        if(id == 0)
            id = R.layout.view_main;
        View root = LayoutInflater.from(context).inflate(id, null);
        root.setTag("home/" + subjectId);
        return new ExamHomeView(root, subjectId);
    }
    protected ExamHomeView(View root, int subjectId) {
        rootView = root;
        this.subjectId = subjectId;
        initViews();
        // Callbacks are registered only after initViews, because onQueryResult uses
        // lessonContainer and lessonList, which initViews assigns.
        ExamSession.getInstance(subjectId).registerCallback(ISqliteDbCallback.UDNID.STAT, this);
        ExamSession.getInstance(subjectId).registerCallback(ISqliteDbCallback.UDNID.VIDEO, this);
    }

    private void initViews() {
        Context context = rootView.getContext();
        ViewGroup cv = rootView.findViewById(R.id.content);
        // Each String-tagged TextView inside the content area gets a top drawable from
        // img/<subjectId>/<tag>.png. A width or height set in the layout wins; otherwise the
        // drawable's intrinsic size is passed through dpToPx.
        ArrayList<TextView> views = collectChildrenOfType(cv, TextView.class);
        if(views != null) {
            for (int i = 0; i < views.size(); i++) {
                TextView tv = views.get(i);
                Object tag = tv.getTag();
                if (tag != null && tag instanceof String) {
                    Drawable drawable = AssetDrawables.load("img/" + subjectId + "/" + tag + ".png");
                    if (drawable != null) {
                        final int width = tv.getLayoutParams().width;
                        final int defaultWidth = width > 0 ? width : DensityUtil.dpToPx(context, drawable.getIntrinsicWidth());
                        final int height = tv.getLayoutParams().height;
                        final int defaultHeight = height > 0 ? height : DensityUtil.dpToPx(context, drawable.getIntrinsicHeight());
                        drawable.setBounds(0, 0, defaultWidth, defaultHeight);
                        tv.setCompoundDrawables(null, drawable, null, null);
                    }
                }
            }
        }

        // The exercise and exam buttons take shared asset backgrounds only when those assets load;
        // otherwise the layout's own background stays.
        Drawable d = AssetDrawables.load("img/do_exc.png");
        if (d != null) {
            rootView.findViewById(R.id.do_exc).setBackground(d);
        }

        d = AssetDrawables.load("img/do_exa.png");
        if (d != null) {
            rootView.findViewById(R.id.do_exa).setBackground(d);
        }

        // chineseNumbers is indexed from zero, so subjectId must be at least 1 and within the
        // array's length.
        String subject = "科" + ExamSession.chineseNumbers[subjectId - 1];
        View tv_hot_news = rootView.findViewById(R.id.tv_hot_news);
        if (tv_hot_news != null)
            ((TextView) tv_hot_news).setText("3步过" + subject + "，不过全额退");

        lessonContainer = rootView.findViewById(R.id.rt_lesson);

        // The shared layout holds the lessons in a TabViewPager with a single tab, whose one page
        // is a vertical LinearLayout created here. A subject layout supplies that LinearLayout
        // directly as rt_lesson.
        if(!hasSubjectLayout) {
            final TabViewPager tabViewPager = (TabViewPager) lessonContainer;
            TabBar tabBar = rootView.findViewById(R.id.rf_tabbar);
            tabViewPager.setTabbar(tabBar);
            LinearLayout.LayoutParams boomTabViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lessonList = new LinearLayout(context);
            lessonList.setLayoutParams(boomTabViewParams);
            lessonList.setOrientation(lessonList.VERTICAL);
            ArrayList<View> containerViews = new ArrayList<>();
            containerViews.add(lessonList);
            tabViewPager.setPageViews(containerViews);
            List<String> tabs = new ArrayList();
            tabs.add(subject + "速成课");
            tabBar.setTabs(tabViewPager, tabs);
            tabBar.selectTab(0);
            tabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageSelected(int i) {
                    // The selected tab is stored per subject in preferences, and setCurrentItem
                    // below restores it when the view is rebuilt.
                    SplashActivity.prefs.edit().putInt("tabBarView_boom_select_" + subjectId, i).apply();
                    ViewGroup.LayoutParams lp = lessonContainer.getLayoutParams();
                    if (lp != null) {
                        // Tab 0 resizes the container to hold every lesson row. Other tabs keep
                        // the current height.
                        lp.height = i == 0 ? lessonItemHeight * lessonList.getChildCount() : lp.height;
                        lessonContainer.requestLayout();
                    }
                }
            });
            tabViewPager.setCurrentItem(SplashActivity.prefs.getInt("tabBarView_boom_select_" + subjectId, 0));
        } else {
            lessonList = (LinearLayout) lessonContainer;
        }
        progressBar = rootView.findViewById(R.id.progress_bar);
        performanceText = rootView.findViewById(R.id.exam_performance);
        progressBar2 = rootView.findViewById(R.id.progress_bar2);
        if(subjectId == 4)
            rootView.findViewById(R.id.company_cer).setVisibility(View.GONE);
        // These bridge overrides let pages in this BrowserView read exam packages and mark them
        // finished.
        browser = new BrowserView(rootView.getContext(), new ExamWebJsBridge(subjectId) {
            @Override
            @JavascriptInterface
            public int confirm(String data) {
                try {
                    // The "group" value, defaulting to 10, picks a package. The package is marked
                    // finished and stamped with the end time, its exam_result is saved as the last
                    // score, and it is written to EXAM_PACKAGE and pushed to the front of history.
                    // Any exception, such as a missing package, returns 0.
                    int group = ExamSession.getJsonValue(data, "group", 10);
                    ContentValues values = ExamSession.getInstance(this.mSubject).getPackages().get(group);
                    values.put("is_finish", 1);
                    values.put("end_time", DateFormats.DATE_TIME_FORMAT.format(new Date()));
                    SplashActivity.prefs.edit().putInt("lastExamScore_" + mSubject, (int) values.get("exam_result")).apply();
                    DbManager.getInstance().update("EXAM_PACKAGE", values, "id=" + values.get("id"), null);
                    ExamSession.getInstance(this.mSubject).getHistory().add(0, values);
                    return 1;
                } catch (Exception e) {
                    return 0;
                }
            }

            @Override
            @JavascriptInterface
            public String getData(String data) {
                try {
                    // Returns the package as JSON only while it is unfinished. A finished or
                    // missing package, or an exception, gives null.
                    int group = ExamSession.getJsonValue(data, "group", 10);
                    ContentValues values = ExamSession.getInstance(this.mSubject).getPackages().get(group);
                    if (values != null) {
                        int finish = ExamSession.getValueOrDefault(values, "is_finish", 0);
                        if (finish != 1) {
                            return ExamSession.toJson(values);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        bannerPager = rootView.findViewById(R.id.rl_banner);
        bannerPager.setAdapter(new BannerAdapter(bannerPager, subjectId));
    }
    private void refreshStats() {
        ContentValues values = ExamSession.getInstance(subjectId).getStats();
        // Missing keys count as 0.
        int total = ExamSession.getValueOrDefault(values, "total", 0);
        int countryWideCount = ExamSession.getValueOrDefault(values, "country_wide_count", 0);
        int localCount = ExamSession.getValueOrDefault(values, "local_num", 0);

        // When the city is anything other than the literal compared here, the total is recomputed
        // as the country-wide count plus the local count.
        if (!TextUtils.equals(ExamSession.getCity(), "全国")) {
            total = countryWideCount + localCount;
        }

        // Completed is the sum of the four succ/fail counters. For example, 12+3+5+0 = 20 is shown
        // as 20 over the total, and the progress bar is filled to the same ratio.
        int completed = ExamSession.getValueOrDefault(values, "succ_num_country", 0)
                + ExamSession.getValueOrDefault(values, "fail_num_country", 0)
                + ExamSession.getValueOrDefault(values, "succ_num_local", 0)
                + ExamSession.getValueOrDefault(values, "fail_num_local", 0);

        ((TextView) rootView.findViewById(R.id.ex_t_total)).setText("/" + total);
        View ex_t_finish = rootView.findViewById(R.id.ex_t_finish);
        if (ex_t_finish != null) {
            ((TextView) ex_t_finish).setText(String.valueOf(completed));
        }
        if (progressBar != null) {
            progressBar.setMax(total);
            progressBar.setProgress(completed);
        }

        // The score comes from the preference that the confirm bridge method writes, not from the
        // statistics.
        int score = SplashActivity.prefs.getInt("lastExamScore_" + subjectId, 0);
        performanceText.setText(String.valueOf(score));
        if (progressBar2 != null) {
            progressBar2.setProgress(score);
        }
    }

    @Override
    public void onQueryResult(UDNID id, List<ContentValues> data) {
        // height stays 0 for STAT, so only a VIDEO result can enlarge the container.
        int height = 0;
        ViewGroup.LayoutParams lp = lessonContainer.getLayoutParams();
        switch (id) {
            case STAT:
                refreshStats();
                break;
            case VIDEO:
                // The list is cleared first, so repeated VIDEO results replace the rows instead of
                // adding duplicates.
                lessonList.removeAllViews();
                for (ContentValues v : ExamSession.getInstance(subjectId).getVideos(0)) {
                    LinearLayout view = (LinearLayout) LinearLayout.inflate(App.getContext(), R.layout.item_lesson, null);
                    bindLessonItem(v, view);
                    // Each row takes the container's layout width and the fixed lessonItemHeight.
                    lessonList.addView(view, lp.width, lessonItemHeight);
                }
                height = lessonList.getChildCount() * lessonItemHeight;
                break;
        }
        // The container only grows. For example, a height of 400 with three 220-pixel rows becomes
        // 660, and a later result with two rows leaves it at 660.
        if (lp != null && lp.height < height) {
            lp.height = height;
            lessonContainer.requestLayout();
        }
    }

    public void reset() {
        ExamSession.getInstance(subjectId).reloadStatistics();
    }

    public View getRootView() {
        return rootView;
    }

    public void bindLessonItem(final ContentValues result, LinearLayout view) {
        // Fills one lesson row from a video record. The row's id carries the lesson id, which
        // onClick reads back.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // the lesson id is kept in the upper bits of the view id
        view.setId(result.getAsInteger("id")<<4);
        ((ImageView) view.findViewById(R.id.les_cover)).setBackground(AssetDrawables.load("img" + result.get("cover").toString()));
        ((TextView) view.findViewById(R.id.les_title)).setText(result.get("title").toString());
        // The tag looks like a bracketed, quoted list. Brackets and quotes are stripped, and the
        // rest is split into at most three labels. For example, ["a","b"] sets the first two
        // labels and hides the third. A null or empty tag leaves all three labels as the layout
        // defines them.
        String tagstr = result.getAsString("tag");
        if (tagstr != null)
            tagstr = tagstr.replace("[", "").replace("]","").replace("\"","");
        if (tagstr != null && !tagstr.isEmpty()) {
            String[] tags = tagstr.split(",", 3);
            if(tags != null) {
                if (tags.length > 0)
                    ((TextView) view.findViewById(R.id.it_exam_bt_dc1)).setText(tags[0]);
                else
                    ((TextView) view.findViewById(R.id.it_exam_bt_dc1)).setVisibility(View.GONE);

                if (tags.length > 1)
                    ((TextView) view.findViewById(R.id.it_exam_bt_dc2)).setText(tags[1]);
                else
                    ((TextView) view.findViewById(R.id.it_exam_bt_dc2)).setVisibility(View.GONE);

                if (tags.length > 2)
                    ((TextView) view.findViewById(R.id.it_exam_bt_dc3)).setText(tags[2]);
                else
                    ((TextView) view.findViewById(R.id.it_exam_bt_dc3)).setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.lec_photo).setBackground(AssetDrawables.load("img" + result.get("lecturer_img").toString()));
        ((TextView) view.findViewById(R.id.it_exam_bt_pr1)).setText(result.get("lecturer").toString());
        result.get("live_num");

        // Type 1 shows the membership label. Otherwise, a non-zero "ordered" shows the unlocked
        // label, and zero shows the discount label with the fee. The fee's parent row is hidden in
        // the first two cases.
        if (result.getAsInteger("type") == 1) {
            String subject = "科" + ExamSession.chineseNumbers[subjectId - 1];
            ((TextView) view.findViewById(R.id.it_exam_bt_th1)).setText(subject+"会员免费");
            ((View) view.findViewById(R.id.it_exam_bt_th2).getParent()).setVisibility(View.GONE);
        } else {
            if (result.getAsInteger("ordered") != 0) {
                ((TextView) view.findViewById(R.id.it_exam_bt_th1)).setText("已解锁");
                ((View) view.findViewById(R.id.it_exam_bt_th2).getParent()).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.it_exam_bt_th1)).setText("限时折扣价");
                ((TextView) view.findViewById(R.id.it_exam_bt_th1)).setBackground(AssetDrawables.load("img/btn_v_discount.png"));
                ((TextView) view.findViewById(R.id.it_exam_bt_th1)).setTextColor(0xFFFF6161);
                String fee = result.getAsString("fee");
                // Whole fees drop their decimal part: "9.0" shows as 9, while "9.9" keeps its
                // original text.
                double d = Double.parseDouble(fee);
                int i = (int) d;
                if (d == (double) i) {
                    fee = String.format("%d", i);
                }
                ((TextView) view.findViewById(R.id.it_exam_bt_th2)).setText(fee);

            }
        }

        Context context = rootView.getContext();
        // Only a MainActivity host receives clicks from the row and from its go button.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            view.findViewById(R.id.it_exam_bt_go).setOnClickListener(activity);
            view.setOnClickListener(activity);
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        // Every tap is tracked before the view id is used to choose a page.
        EventTracker.track("a31");
        switch (id) {
            case R.id.do_exa:
                browser.show("/html/before_the_exam.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                break;
            case R.id.do_exc:
                browser.show("/html/do_subject_before.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                break;
            case R.id.company_cer:
                browser.show("/html/dialog1.html?type=1", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                break;
            case R.id.it_exam_bt_go: {
                // The go button's grandparent is the lesson row whose id holds the lesson id.
                // Shifting right by 4 undoes the shift in bindLessonItem, so row id 112 gives
                // lesson 7. Without such a parent, id 0 is used.
                ViewParent parent = v.getParent();
                if (parent != null) {
                    parent = parent.getParent();
                }
                int i = 0;
                if (parent != null && parent instanceof View) {
                    i = ((View) parent).getId();
                    i = i >> 4;
                }
                browser.show("/html/Course_details.html?id=" + i, BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                break;
            }
            case R.id.exam_frame_m1:
                Object o = ExamSession.getUserData().get("k"+ subjectId + "_expire");
                if(o == null) {
                    // Subject 1 opens course 3 and every other subject opens course 6, whether or
                    // not an expiry entry exists.
                    browser.show("/html/Course_details.html?id=" + (subjectId != 1 ? '6' : '3'), BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                } else {
                    browser.show("/html/Course_details.html?id=" + (subjectId != 1 ? '6' : '3'), BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                }
                break;
            case R.id.exam_frame_m2:
                if(ExamSession.getUserData().get("k"+ subjectId + "_expire") == null) {
                    browser.show("/html/subject4502.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                } else {
                    browser.show("/html/subject450.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                }
                break;
            case R.id.exam_frame_m3:
                if(ExamSession.getUserData().get("k"+ subjectId + "_expire") == null) {
                    browser.show("/html/papers_befor.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                } else {
                    browser.show("/html/papers_after.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                }
                break;
            case R.id.rl_banner:
                if (ExamSession.getUserData().get("k" + subjectId + "_expire") == null) {
                    browser.show("/html/A_full_refund_before.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                } else {
                    browser.show("/html/speedVIP.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                }
                break;
            case R.id.tv_more_news:
                if (ExamSession.getUserData().get("k" + subjectId + "_expire") == null) {
                    browser.show("/html/A_full_refund_before.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                } else {
                    browser.show("/html/speedVIP.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                }
                break;
            default: {
                // Any other view is treated as a lesson row, and id>>4 is taken as the lesson id.
                // If that falls outside 1..maxId, a String tag of the form video_<n> supplies the
                // id instead. If the id is still out of range, nothing opens.
                int key = id>>4;
                if(key <= 0 || key > maxId) {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof String) {
                        String value = tag.toString().replace("video_", "");
                        if (value != null && isNumeric(value)) {
                            key = Integer.parseInt(value);
                        }
                    }
                }
                if(key > 0 && key <= maxId)
                    browser.show("/html/Course_details.html?id=" + key, BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
            }
        }
    }
}
