/*
 * Runs a paged question screen for practice sets and timed mock exams. onCreate reads subject,
 * group and groupType from the intent, loads the topics into the per-subject ExamSession, restores
 * the saved page index and attaches a ViewPager whose adapter builds one ExamQuestionView per
 * position. Each answer reaches onAnswered, which updates the session's shared summary
 * ContentValues, the on-screen counters and, for groups 10 and up with groupType 0, the exam
 * package row. A one-second timerTask posted on the handler counts elapsed seconds; for those
 * exams it also drives a 45-minute countdown and ends the exam at zero. Two BrowserView overlays
 * show HTML pages, and their JS bridges call back into finishExam, getData and setAutoFlip.
 */
package com.telteria.exam.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.base.LemonBaseActivity;
import com.telteria.exam.common.ui.CircleBtn;
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamQuestionView;
import com.telteria.exam.view.ExamWebJsBridge;
import com.telteria.exam.view.ReadViewPager;

import app.login.ExamSession;

import storage.ClickGuard;
import storage.DateFormats;
import storage.DensityUtil;
import storage.PermissionHelper;

import db.DbManager;
import util.MainThreadHelper;

import listener.ExamListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 练习界面
 */
public class ExamActivity extends LemonBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, ExamListener {
    /**
     * Formats the end_time stamp that finishExam writes into the exam package.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 2700 seconds; the countdown shown is this value minus startTime.
     */
    private static int EXAM_DURATION_SECONDS = 45 * 60;

    /**
     * Set from the intent in onCreate, with 1 as the default; it selects the ExamSession instance
     * and appears in the preference keys.
     */
    private int subject = 0;
    private int total;
    /**
     * Groups 0 and 1 are practice sets whose stored totals sit under different stats keys; groups
     * 10 and up are exam packages looked up by this value in getPackages.
     */
    private int group = 0;
    /**
     * 1 and 2 require fail or favourite records in startExam, 5 skips the timer and keeps the
     * existing summary, and 6 is mapped to 0 once topics are loaded.
     */
    private int groupType = 0;
    /**
     * Stored totals, loaded from stats only for groups 0 and 1 with groupType 0. onAnswered lowers
     * them when a question already counted is answered again, so stored total plus session count
     * never counts a question twice.
     */
    private Integer succNum = 0;
    private Integer failNum = 0;
    /**
     * 1 makes a correct answer advance to the next page; read from the succAutoFlip preference for
     * groups 0 and 1 and changed through setConfig.
     */
    private Integer autoFlip = 1;
    /**
     * Points per correct answer: 2 for subject 4, otherwise 1. It also scales the fail thresholds
     * in onAnswered and timerTask.
     */
    private Integer scoreFactor = 1;
    private TextView favButton;
    private TextView totalText;
    private TextView timeText;
    private TextView succCountText;
    private TextView failCountText;
    private ImageView shadowView;
    private CircleBtn submitButton;
    private CircleBtn trainButton;
    private CircleBtn testButton;
    ViewPager pager;
    /**
     * Filled with three views in onCreate; the adapter overwrites slot position % 3, so
     * setTrainMode reaches the most recent view in each slot.
     */
    private List<ExamQuestionView> pages = new ArrayList<>();
    private BrowserView mainBrowser;
    private BrowserView afterBrowser;
    /**
     * Created in onCreate. Null means the timer is stopped for good, which keeps onResume and the
     * after-page close from posting it again.
     */
    private Handler handler;
    /**
     * Elapsed seconds, raised by one on each tick; for exams it is restored from the package's
     * start_time so the countdown resumes.
     */
    private int startTime = 0;

    /**
     * Returns true only when the caller was an ExamActivity and was finished. For groupType 1 or 2
     * it checks the current subject's stats, not the subject argument, and refuses with a toast
     * when fail_num or fav_num is below 1.
     */
    public static boolean startExam(Activity context, int subject, int group, int groupType) {
        if (groupType == 1) {
            ContentValues statsValues = ExamSession.getInstance(ExamSession.getCurrentSubject()).getStats();
            if (ExamSession.getValueOrDefault(statsValues, "fail_num", 0) < 1) {
                Toast.makeText(App.getContext(), "您没有错题记录，快打开题库开始练习吧", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (groupType == 2) {
            ContentValues statsValues = ExamSession.getInstance(ExamSession.getCurrentSubject()).getStats();
            if (ExamSession.getValueOrDefault(statsValues, "fav_num", 0) < 1) {
                Toast.makeText(App.getContext(), "您没有收藏记录，快打开题库开始练习吧", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // True when the caller was itself an exam screen and has been finished.
        boolean result = false;
        // Without write-storage permission the screen does not open; PermissionHelper is asked to
        // request it, and the caller has to start again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.checkPermissions(context);
            return false;
        }
        Intent intent = new Intent(context, ExamActivity.class);
        intent.putExtra("subject", subject);
        intent.putExtra("group", group);
        intent.putExtra("groupType", groupType);
        // Finishing an exam-screen caller replaces it instead of stacking a second one; its finish
        // override also stops that screen's timer and browsers.
        if (context instanceof ExamActivity) {
            result = true;
            context.finish();
        }
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        return result;
    }

    /**
     * Marks the package finished, stamps end_time, saves exam_result as lastExamScore_<subject>,
     * writes the row by id, stops the timer and adds the package to history. Returns 1 on success;
     * if any step throws, for example when the package map has no entry for group, later steps are
     * skipped and it returns 0.
     */
    private int finishExam() {
        int ret = 0;
        try {
            ExamSession session = ExamSession.getInstance(subject);
            Map<Integer, ContentValues> packages = session.getPackages();
            ContentValues values = packages.get(this.group);
            values.put("is_finish", 1);
            values.put("end_time", DATE_FORMAT.format(new Date()));
            SplashActivity.prefs.edit().putInt("lastExamScore_" + subject, ExamSession.getValueOrDefault(values, "exam_result", 0)).apply();
            DbManager.getInstance().update("EXAM_PACKAGE", values, "id=" + ExamSession.getValueOrDefault(values, "id", 0), null);
            // The page's confirm runs this on the bridge thread; the timer stops on the main
            // thread, where its tick reads the handler.
            this.runOnUiThread(this::cancelTimer);
            // Index 0 keeps history newest first.
            List<ContentValues> history = session.getHistory();
            history.add(0, values);
            ret = 1;
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * For groups below 10 with at least one answer this session and groupType 0, it adds the
     * session counts into the stored totals, pauses the timer and shows the after-page. Other
     * practice cases return to MainActivity. Groups 10 and up show exam_out for groupType 0 and
     * result otherwise.
     */
    @Override
    public void onBackPressed() {
        ExamSession session = ExamSession.getInstance(subject);
        ContentValues values = session.getSummary();
        if (this.group < 10) {
            Integer succ = ExamSession.getValueOrDefault(values, "succ_num", 0);
            Integer fail = ExamSession.getValueOrDefault(values, "fail_num", 0);
            if (0 != succ + fail) {
                ContentValues statsValues = session.getStats();
                if (groupType == 0) {
                    if (this.group == 0) {
                        // succNum already reflects any repeats, so 30 stored, 2 repeated correct
                        // answers and 3 new ones give succNum 28 plus succ 5, saving 35.
                        statsValues.put("succ_num", succNum + succ);
                        statsValues.put("fail_num", failNum + fail);
                    } else {
                        // Any group other than 0 here uses the _450 keys, which onCreate reads
                        // back for group 1.
                        statsValues.put("succ_num_450", succNum + succ);
                        statsValues.put("fail_num_450", failNum + fail);
                    }
                    if (handler != null) {
                        // The handler is kept rather than nulled, so afterBrowser's closeWebView
                        // can restart the timer if the user stays.
                        handler.removeCallbacks(timerTask);
                    }
                    afterBrowser.show("/html/do_subject_after.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                    return;
                }
            }
            ExamWebJsBridge.cancelView();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        if (groupType == 0) {
            mainBrowser.show("/html/exam_out.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
        } else {
            mainBrowser.show("/html/result.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
        }
    }

    /**
     * Changes page on the main thread; a call inside the ClickGuard fast-click window is dropped.
     */
    public void goToPage(final int page) {
        MainThreadHelper.post(new Runnable() {
            public void run() {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                pager.setCurrentItem(page);
            }
        });
    }

    /**
     * Refreshes the favourite button, shows the 1-based page counter, records the index in the
     * summary and, for groupType below 4, saves it under index-subject-group-groupType so onCreate
     * can restore it.
     */
    public void updateIndicator(ContentValues result) {
        int fav = ExamSession.getValueOrDefault(result, "bfav", 0);
        if (group >= 10) {
            favButton.setText("");
        } else {
            favButton.setText(fav == 1 ? "已收藏" : "收藏");
        }
        Drawable drawable = getResources().getDrawable(fav == 1 ? R.drawable.ex_fav_1 : R.drawable.ex_fav);
        // setCompoundDrawables does not size the drawable itself, so the new icon takes the bounds
        // of the current left drawable.
        drawable.setBounds(favButton.getCompoundDrawables()[0].getBounds());
        favButton.setCompoundDrawables(drawable, null, null, null);
        int index = pager.getCurrentItem() + 1;
        // Current item 4 of 100 questions shows "5/100".
        totalText.setText(index + "/" + total);
        ExamSession.getInstance(subject).getSummary().put("index", index);
        if (this.groupType < 4) {
            SplashActivity.prefs.edit().putInt(String.format("index-%s-%s-%s", this.subject, this.group, this.groupType), index).apply();
        }
        // On the last practice page, a topic result with a nonzero last_succ opens the tips page.
        if (groupType == 0 && group < 10 && index == total
                && ExamSession.getValueOrDefault(ExamSession.getInstance(subject).getResult(pager.getCurrentItem()), "last_succ", 0) != 0) {
            mainBrowser.show("/html/tips.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
        }
    }

    public void updateFavorite(boolean result) {
        Toast.makeText(this, result ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
        if (group >= 10) {
            favButton.setText("");
        } else {
            favButton.setText(!result ? "收藏" : "已收藏");
        }
        Drawable drawable = getResources().getDrawable(result ? R.drawable.ex_fav_1 : R.drawable.ex_fav);
        drawable.setBounds(favButton.getCompoundDrawables()[0].getBounds());
        favButton.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Each tick returns at once for groupType 5 without rescheduling. Otherwise it raises
     * startTime and copies it into the summary. For timed exams it also updates the countdown and
     * writes start_time to the package row every second.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (groupType == 5) return;
            startTime++;
            ContentValues summaryValues = ExamSession.getInstance(subject).getSummary();
            summaryValues.put("startTime", startTime);
            if (group >= 10 && groupType == 0) {
                // startTime 60 gives timeLeft 2640, shown as 44:00; startTime 2690 gives 10, shown
                // as 00:10.
                int timeLeft = EXAM_DURATION_SECONDS - startTime;
                int minutes = timeLeft / 60;
                int seconds = timeLeft % 60;
                String tips = String.format("%s  %02d:%02d", "倒计时", minutes, seconds);
                timeText.setText(tips);
                Map<Integer, ContentValues> ePackage = ExamSession.getInstance(subject).getPackages();
                ContentValues values = ePackage.get(group);
                values.put("start_time", startTime);
                if (timeLeft <= 0) {
                    handler = null;
                    // When fail_num times scoreFactor exceeds 10, as with 6 misses in subject 4,
                    // the result page and finishExam are skipped; with handler already null, the
                    // timer does not run again.
                    boolean show = ExamSession.getValueOrDefault(summaryValues, "fail_num", 0) * scoreFactor > 10;
                    if (show) return;
                    mainBrowser.show("/html/result.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                    finishExam();
                    return;
                } else {
                    DbManager.getInstance().update("EXAM_PACKAGE", values, "id=" + values.get("id"), null);
                }
            }
            // Reschedules itself one second later; removeCallbacks in onPause, cancelTimer,
            // onBackPressed and finish breaks this chain.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Changes the in-memory flag at once. The preference write is posted with a copy of the parsed
     * value, and the method always returns true.
     */
    public boolean setAutoFlip(final String json) {
        autoFlip = ExamSession.getJsonValue(json, "succAutoFlip", 1);
        final int flip = autoFlip;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SplashActivity.prefs.edit().putInt("succAutoFlip", flip).apply();
            }
        });
        return true;
    }

    public void cancelTimer() {
        // Removing the pending tick and nulling the handler both stop the timer and block onResume
        // and closeWebView from reposting it.
        if (handler != null) {
            handler.removeCallbacks(timerTask);
            handler = null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The shadow sits at pager width minus the scroll offset: width 1080 and offset 300 give
        // 780, and offset 0 puts it at the right edge.
        shadowView.setTranslationX(pager.getWidth() - positionOffsetPixels);
    }

    /**
     * Reports total pages and builds a fresh ExamQuestionView for each position, showing that
     * position's topic before adding its root view.
     */
    class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return total;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ExamQuestionView page = new ExamQuestionView(subject, group, groupType, mainBrowser, ExamActivity.this);
            View view = page.getRootView();
            page.showTopic(position);
            container.addView(view);
            // Position 5 goes into slot 2; onCreate always adds three entries, so the modulus is
            // never zero.
            pages.set(position % pages.size(), page);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the root view itself, so identity is the match.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * Marks the current question 1 for correct or 2 for wrong in the session's index list. A state
     * that was already 1 or 2 removes that question from the stored totals before this session's
     * count grows.
     */
    @Override
    public void onAnswered(boolean succ) {
        List<Integer> indexList = ExamSession.getInstance(subject).getIndexes();
        Integer itemState = indexList.get(pager.getCurrentItem());
        indexList.set(pager.getCurrentItem(), succ ? 1 : 2);
        ContentValues summaryValues = ExamSession.getInstance(subject).getSummary();
        Integer succCount = ExamSession.getValueOrDefault(summaryValues, "succ_num", 0);
        Integer failCount = ExamSession.getValueOrDefault(summaryValues, "fail_num", 0);

        if (succ) {
            succCount++;
            // With succNum 30 and a question already correct, answering it right again makes
            // succNum 29 and succCount 1, so the shown total stays 30.
            if (itemState == 1) {
                succNum--;
            } else if (itemState == 2) {
                failNum--;
            }
        } else {
            failCount++;
            if (itemState == 2) {
                failNum--;
            } else if (itemState == 1) {
                succNum--;
            }
        }
        summaryValues.put("succ_num", succCount);
        summaryValues.put("totalSuccNum", succNum + succCount);
        succCountText.setText("" + (succNum + succCount));
        summaryValues.put("fail_num", failCount);
        summaryValues.put("totalFailNum", failNum + failCount);
        failCountText.setText("" + (failNum + failCount));
        int currentPage = pager.getCurrentItem();
        Map<Integer, ContentValues> packages = ExamSession.getInstance(subject).getPackages();
        ContentValues values = packages.get(this.group);
        // Exam packages keep running totals so the row written each tick matches the counters.
        if (group >= 10 && groupType == 0) {
            values.put("succ_num", succNum + succCount);
            values.put("fail_num", failNum + failCount);
        }
        // The last practice page opens tips in place of auto-flipping.
        if (group < 10 && currentPage == total - 1 && groupType == 0) {
            mainBrowser.show("/html/tips.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
        } else if (succ) {
            if (group >= 10 && groupType == 0) {
                // 45 correct in subject 4 scores 90.
                int result = succCount * scoreFactor;
                summaryValues.put("score", result);
                values.put("exam_result", result);
            }
            if (autoFlip == 1) {
                pager.setCurrentItem(currentPage + 1);
            }
        } else {
            if (group < 10) {
                if (!DateFormats.isTipsDisabled(subject)) {
                    if (ExamQuestionView.checkSkillTip()) {
                        mainBrowser.show("/html/skill.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                    } else if (ExamQuestionView.checkPayTip()) {
                        mainBrowser.show("/html/first_dialog.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                    }
                }
            } else if ((failCount - 1) * scoreFactor == 10) {
                mainBrowser.show("/html/fail.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
            }
        }
        // Ends the exam when every question has an answer in this session's summary, whose counts
        // onCreate restored from the package.
        if (this.group >= 10 && this.groupType == 0 && failCount + succCount == total) {
            mainBrowser.show("/html/result.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
            finishExam();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onPageSelected(int position) {
        ContentValues result = ExamSession.getInstance(subject).getTopic(position);
        updateIndicator(result);
    }

    /**
     * Resets the static showAnswer flag, stops the timer for good and cancels both overlays before
     * the reverse slide animation.
     */
    @Override
    public void finish() {
        ExamQuestionView.showAnswer = false;
        if (handler != null) {
            handler.removeCallbacks(timerTask);
            handler = null;
        }
        mainBrowser.cancel();
        afterBrowser.cancel();
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slid_out_to_right);
    }

    @Override
    public void onClick(View v) {
        // Throttles every button; a click inside the ClickGuard window only shows a toast.
        if (ClickGuard.isFastClick()) {
            Toast.makeText(v.getContext(), "点击过于频繁", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.config_set:
                mainBrowser.show("/html/setUp.html?succAutoFlip=" + autoFlip, BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                break;
            case R.id.ex_fav_cnt:
                ExamSession sm = ExamSession.getInstance(subject);
                // toggleFavorite returns the new state, which drives the toast and icon.
                boolean ret = sm.toggleFavorite(pager.getCurrentItem());
                updateFavorite(ret);
                break;
            case R.id.btn_exam_submit:
                mainBrowser.show("/html/exam_papers.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                break;
            case R.id.ex_total:
                mainBrowser.show("/html/subjectTotal.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, DensityUtil.dpToPx(this, 500.0F));
                break;
            case R.id.btn_exam_test:
                setTrainMode(false);
                testButton.select();
                break;
            case R.id.btn_exam_train:
                setTrainMode(true);
                trainButton.select();
                break;
            default:
                break;
        }
    }

    /**
     * is_finish value that makes getData return null for a package.
     */
    private static int DONE_SUCC = 1;

    /**
     * The handler is created first and the browsers before the pages, because each
     * ExamQuestionView receives mainBrowser. Topics load before total is read, and the summary is
     * reset before the adapter is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_exam);
        Intent intent = getIntent();
        if (null != intent) {
            group = intent.getIntExtra("group", 0);
            subject = intent.getIntExtra("subject", 1);
            groupType = intent.getIntExtra("groupType", 0);
        }
        if (subject == 4) // 科目4每道题目的分数为2分
        {
            scoreFactor = 2;
        }

        // Shown after a practice set. Closing it restarts the timer paused in onBackPressed if the
        // handler still exists; back moves through web history and otherwise returns to
        // MainActivity.
        afterBrowser = new BrowserView(this, new ExamWebJsBridge(subject, group) {
            @Override
            @JavascriptInterface
            public void closeWebView() {
                super.closeWebView();
                if(ExamActivity.this.handler!=null )
                {
                    ExamActivity.this.handler.post(ExamActivity.this.timerTask);
                }
            }
        }) {
            @Override
            public void onBackPressed() {
                if (getWebView().canGoBack()) {
                    getWebView().goBack();
                } else {
                    ExamWebJsBridge.cancelView();
                    Intent intent = new Intent(ExamActivity.this.getApplicationContext(), MainActivity.class);
                    ExamActivity.this.startActivity(intent);
                    dismiss();
                    ExamActivity.this.finish();
                }
            }
        };

        // Its bridge ends the exam on confirm. getData returns the package for the group in args
        // (default 10) as JSON, or null when that package is finished, missing or fails. setConfig
        // saves the auto-flip flag.
        mainBrowser = new BrowserView(this, new ExamWebJsBridge(subject, group) {

            @Override
            @JavascriptInterface
            public int confirm(String args) {
                return finishExam();
            }

            @Override
            @JavascriptInterface
            public String getData(String args) {
                try {
                    int pIndex = ExamSession.getJsonValue(args, "group", 10);
                    Map<Integer, ContentValues> ePackage = ExamSession.getInstance(mSubject).getPackages();
                    ContentValues pkg = ePackage.get(pIndex);
                    if (pkg != null) {
                        int done = ExamSession.getValueOrDefault(pkg, "is_finish", 0);
                        if (done == DONE_SUCC) {
                            return null;
                        } else {
                            return ExamSession.toJson(pkg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            @JavascriptInterface
            public boolean setConfig(String args) {
                return setAutoFlip(args);
            }

        }) {
            @Override
            public void onBackPressed() {
                String url = getWebView().getUrl();
                // Leaving the result or after-page returns to MainActivity; other pages use the
                // default back handling.
                if (url.contains("/html/result.html") || url.contains("/html/do_subject_after.html")) {
                    ExamWebJsBridge.cancelView();
                    Intent intent = new Intent(ExamActivity.this.getApplicationContext(), MainActivity.class);
                    ExamActivity.this.startActivity(intent);
                    dismiss();
                    ExamActivity.this.finish();
                } else {
                    super.onBackPressed();
                }
            }
        };

        // Topics load with the incoming groupType, so 6 still selects its own set; after the
        // remap, the timer, preference key and exam logic treat it as 0.
        ExamSession.getInstance(subject).loadTopics(group, groupType);
        total = ExamSession.getInstance(subject).getIndexes().size();
        if (this.groupType == 6) {
            groupType = 0;
        }
        ContentValues statsInfo = ExamSession.getInstance(subject).getStats();

        totalText = (TextView) findViewById(R.id.ex_total);
        succCountText = (TextView) findViewById(R.id.ex_succ_cnt);
        failCountText = (TextView) findViewById(R.id.ex_fail_cnt);

        submitButton = (CircleBtn) findViewById(R.id.btn_exam_submit);
        favButton = (TextView) findViewById(R.id.ex_fav_cnt);
        favButton.setOnClickListener(this);
        timeText = (TextView) findViewById(R.id.ex_time_down);
        shadowView = (ImageView) findViewById(R.id.shadowView);

        // Hidden by default; only timed exams with groupType 0 show the submit button and
        // countdown.
        submitButton.setVisibility(View.GONE);
        findViewById(R.id.ex_time_layout).setVisibility(View.GONE);

        int succCount = 0;
        int failCount = 0;
        // Groups 0 and 1 restore stored totals only for groupType 0; other types show 0 and 0.
        if (group == 0) {
            autoFlip = SplashActivity.prefs.getInt("succAutoFlip", 1);
            if (groupType == 0) {
                succNum = ExamSession.getValueOrDefault(statsInfo, "succ_num", 0);
                failNum = ExamSession.getValueOrDefault(statsInfo, "fail_num", 0);
                findViewById(R.id.ex_btn_layout).setVisibility(View.VISIBLE);
            }
            succCountText.setText("" + succNum);
            failCountText.setText("" + failNum);
        } else if (group == 1) {
            autoFlip = SplashActivity.prefs.getInt("succAutoFlip", 1);
            if (groupType == 0) {
                succNum = ExamSession.getValueOrDefault(statsInfo, "succ_num_450", 0);
                failNum = ExamSession.getValueOrDefault(statsInfo, "fail_num_450", 0);
                findViewById(R.id.ex_btn_layout).setVisibility(View.VISIBLE);
            }
            succCountText.setText("" + succNum);
            failCountText.setText("" + failNum);
        } else if (group >= 10) {
            findViewById(R.id.ex_btn_layout).setVisibility(View.GONE);
            findViewById(R.id.config_set).setVisibility(View.GONE);
            if (groupType == 0) {
                Map<Integer, ContentValues> ePackage = ExamSession.getInstance(subject).getPackages();
                ContentValues values = ePackage.get(this.group);
                succCount = ExamSession.getValueOrDefault(values, "succ_num", 0);
                failCount = ExamSession.getValueOrDefault(values, "fail_num", 0);
                timeText.setText(String.format("%s  %02d:%02d", "倒计时", 45, 0));
                // Restores elapsed seconds so the countdown continues from where it stopped.
                startTime = ExamSession.getValueOrDefault(values, "start_time", 0);
                submitButton.setOnClickListener(this);
                submitButton.setVisibility(View.VISIBLE);
                findViewById(R.id.ex_time_layout).setVisibility(View.VISIBLE);
            } else if (groupType == 5) {
                // groupType 5 keeps the existing summary and shows its totalFailNum.
                failCount = ExamSession.getValueOrDefault(ExamSession.getInstance(subject).getSummary(), "totalFailNum", 0);
            }
            succCountText.setText("" + succCount);
            failCountText.setText("" + failCount);
        }
        totalText.setOnClickListener(this);
        pager = (ReadViewPager) findViewById(R.id.view_exam);
        for (int i = 0; i < 3; i++) {
            ExamQuestionView page;
            page = new ExamQuestionView(subject, group, groupType, mainBrowser, this);
            pages.add(page);
        }

        // Defaults to 1, a 1-based index. Moving the pager to the item it already shows fires no
        // onPageSelected, so the indicator is filled here for the first page.
        int index = SplashActivity.prefs.getInt(String.format("index-%s-%s-%s", this.subject, this.group, this.groupType), 1);
        if (index == 1) {
            if (total > 0) {
                updateIndicator(ExamSession.getInstance(subject).getTopic(0));
            }
        }
        // groupType 5 keeps the summary left by the previous screen; other types reset it with
        // this screen's counts and position.
        if (this.groupType != 5) {
            ExamSession.getInstance(subject).getSummary().clear();
            ContentValues summaryValues = ExamSession.getInstance(subject).getSummary();
            summaryValues.put("succ_num", succCount);
            summaryValues.put("fail_num", failCount);
            summaryValues.put("totalSuccNum", succNum + succCount);
            summaryValues.put("totalFailNum", failNum + failCount);
            summaryValues.put("index", index);
            summaryValues.put("total", total);
        }
        pager.setAdapter(new PageAdapter());
        pager.setOnPageChangeListener(this);
        // Converts the saved 1-based index to a 0-based pager position.
        pager.setCurrentItem(index - 1, true);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.config_set).setOnClickListener(this);
        trainButton = (CircleBtn) findViewById(R.id.btn_exam_train);
        testButton = (CircleBtn) findViewById(R.id.btn_exam_test);
        trainButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
        // Test mode is selected at start, matching the showAnswer flag that finish resets.
        testButton.select();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainBrowser.destroy();
        afterBrowser.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only removes the pending tick; the handler stays so onResume can post it again.
        if (handler != null) {
            handler.removeCallbacks(timerTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            // Posting without delay runs a tick at once, so resuming counts one second right away.
            handler.post(timerTask);
        }
    }

    /**
     * Applies the answer display only to the views held in pages.
     */
    public void setTrainMode(boolean trainMode) {
        for (ExamQuestionView examQuestionView : pages) {
            examQuestionView.setShowAnswer(trainMode);
        }
    }
}
