/*
 * Drives one exam or practice question screen: showTopic loads a question and its answer record
 * from ExamSession and builds the option rows, and option clicks (or the confirm button for
 * multi-choice) grade the choice through judgeAnswer. The current question and its record sit in
 * topicValues and recordValues, and grading writes into both. Depending on sourceType and
 * practiceMode, grading also saves the result to the database and reports it to the ExamListener.
 * The static showAnswer flag applies to every instance, and setShowAnswer redraws this view with
 * it. Two static helpers tell whether a tip is being shown for the first time that day.
 */
package com.telteria.exam.view;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteria.exam.R;
import com.telteria.exam.activity.SplashActivity;

import app.login.ExamSession;
import storage.DensityUtil;
import storage.DateFormats;
import db.DbManager;
import listener.ExamListener;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExamQuestionView implements View.OnClickListener {
    private BrowserView browser;
    private int examMode = 0;       // 考试模式
    private int sourceType = 0;     // 题目来源类型，0练习题，1使用450字段记录，10以上为单独考试
    private int practiceMode = 0;   // 练习模式，0和3时记录答题结果

    private int topicIndex = 0;
    private View rootView;

    /**
     * Both are replaced on each showTopic call and must be non-null before an answer is graded;
     * grading writes the result into both maps in place.
     */
    ContentValues topicValues = null;
    ContentValues recordValues = null;
    private ExamListener resultListener;
    /**
     * Static, so toggling it through any instance changes answer display and click blocking for
     * every instance of this view.
     */
    public static boolean showAnswer = false;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returns true only on the first call for a key on each calendar day: if the stored date
     * string differs from today's, it stores today's date and returns true, so a second call on
     * the same day returns false.
     */
    public static boolean checkNewDay(String key) {
        String beforeDate = SplashActivity.prefs.getString(key, "2021-05-30");
        String newDate = dateFormat.format(new Date());
        if (!TextUtils.isEmpty(newDate) && !TextUtils.isEmpty(beforeDate)) {
            if (!beforeDate.equals(newDate)) {
                SplashActivity.prefs.edit().putString(key, newDate).apply();
                return true;
            }
        }

        return false;
    }

    public static boolean checkPayTip() {
        return checkNewDay("startExamPay1");
    }

    public static boolean checkSkillTip() {
        return checkNewDay("startExamSkill");
    }

    //定义控件ID
    final private int[] viewIds = {
            R.id.ex_ch1, R.id.ex_ch2, R.id.ex_ch3, R.id.ex_ch4,
            R.id.ex_txt1, R.id.ex_txt2, R.id.ex_txt3, R.id.ex_txt4,
            R.id.ex_an1, R.id.ex_an2, R.id.ex_an3, R.id.ex_an4,
            R.id.ex_word1, R.id.ex_word2, R.id.ex_word3, R.id.ex_word4,
            R.id.ex_fenli1, R.id.ex_fenli2, R.id.ex_fenli3, R.id.ex_fenli4
    };

    /**
     * The listener must also be an Activity, because it is cast to one to inflate the layout; a
     * listener that is not an Activity throws ClassCastException here.
     */
    public ExamQuestionView(int mode, int type, int subMode, BrowserView webView, ExamListener listener) {
        browser = webView;
        examMode = mode;
        sourceType = type;
        practiceMode = subMode;
        resultListener = listener;
        rootView = LayoutInflater.from((Activity) listener).inflate(R.layout.item_topic, null);
        rootView.findViewById(R.id.ex_ok).setOnClickListener(this);
        // viewIds holds five groups of four ids, and option i's view in group k sits at index i +
        // 4k, so later code adds 4, 8, 12 or 16. Only group 0, the four option containers, gets
        // the click listener.
        for (int i = 0; i < 4; ++i) {
            rootView.findViewById(viewIds[i]).setOnClickListener(this);
        }
    }

    /**
     * Question type read from the topic's "type" field: 1 true/false, 2 single choice, 3 multiple
     * choice; 0 until a topic loads.
     */
    private int topicType = 0;

    /**
     * Maps the digits 1 to 4 found anywhere in the answer to letters in fixed A to D order, each
     * followed by a space, so "31" and "13" both give "A C "; null gives an empty string.
     */
    private String formatAnswerLetters(Object answer) {
        StringBuilder sb = new StringBuilder();
        if (null != answer) {
            String letters = String.valueOf(answer);
            if (letters.contains("1")) sb.append("A ");
            if (letters.contains("2")) sb.append("B ");
            if (letters.contains("3")) sb.append("C ");
            if (letters.contains("4")) sb.append("D ");
        }

        return sb.toString();
    }

    /**
     * Index i is option i; showTopic clears it for unanswered questions and rebuilds it from the
     * stored bitmask for answered ones.
     */
    private boolean[] selected = {false, false, false, false}; //答案选择状态
    private boolean answered = false;

    /**
     * idx 0 to 3 is an option click and -1 the confirm button. Multi-choice option clicks only
     * toggle and restyle, while on other types the first option click grades at once.
     */
    private void onOptionClick(int idx) {
        //判断第几个对象被点击
        if (showAnswer || answered) return;

        GradientDrawable draw;
        if (idx >= 0) {
            // On a true/false or single-choice question this toggle always turns the option on,
            // because any earlier click would already have set answered.
            selected[idx % 4] = !selected[idx % 4];
            // 多选题只切换选中状态
            if (topicType == 3) {
                if (selected[idx % 4]) {
                    draw = (GradientDrawable) rootView.findViewById(viewIds[idx]).getBackground();
                    draw.setColor(0xFF4492FF);

                    ((TextView) rootView.findViewById(viewIds[idx + 4])).setTextColor(0xFFFFFFFF);
                    ((TextView) rootView.findViewById(viewIds[idx + 12])).setTextColor(0xFF333333);
                    ((TextView) rootView.findViewById(viewIds[idx + 16])).setTextColor(0xFFFFFFFF);

                    GradientDrawable fenli = new GradientDrawable();
                    fenli.setColor(0xFFFFFFFF);
                    fenli.setCornerRadius(DensityUtil.dpToPx(rootView.getContext(), 12.5f));
                    ((TextView) rootView.findViewById(viewIds[idx + 12])).setBackground(fenli);
                    rootView.findViewById(viewIds[idx]).setBackground(draw);
                } else {
                    // Deselecting builds a fresh neutral background rather than recolouring the
                    // shared drawable, matching what showTopic installs.
                    View v = rootView.findViewById(viewIds[idx]);
                    draw = new GradientDrawable();
                    draw.setColor(0xFFF5F7FB);
                    draw.setCornerRadius(DensityUtil.dpToPx(v.getContext(), 5.0f));
                    v.setBackground(draw);
                    ((TextView) rootView.findViewById(viewIds[idx + 4])).setTextColor(0xFF333333);

                    rootView.findViewById(viewIds[idx + 12]).setBackground(null);

                    ((TextView) rootView.findViewById(viewIds[idx + 12])).setTextColor(0xFF333333);
                    ((TextView) rootView.findViewById(viewIds[idx + 16])).setTextColor(0xFFCCCCCC);
                }
                // Multi-choice grading waits for the confirm button, which reaches the code below
                // with idx -1.
                return;
            }
        }

        // Confirm needs at least two options ticked; with zero or one it shows a toast and leaves
        // the question open.
        if (idx == -1) {
            int selectCount = 0;
            for (boolean sel : selected) {
                if (sel) ++selectCount;
            }
            if (selectCount <= 1) {
                Toast.makeText(rootView.getContext(), "这是一道多选题，有多个答案", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Set before the null checks, so a topic without an answer still stops taking further
        // clicks.
        answered = true;
        if (null == topicValues) return;
        Object item = topicValues.get("answer");
        if (null == item) return;
        boolean succ = judgeAnswer(item);
        // Encodes the choice as a bitmask with option i at bit i; ticking A and C gives 1 + 4 = 5,
        // which showTopic decodes back.
        int select = 0;
        for (int i = 0; i < 4; ++i) {
            if (selected[i]) {
                select += 1 << i;
            }
        }

        // last_succ uses 1 for correct and 2 for wrong; showTopic treats null or 0 as not yet
        // answered.
        recordValues.put("last_succ", succ ? 1 : 2);
        recordValues.put("user_select", select);
        resultListener.onAnswered(succ);

        Integer topicID = (Integer) topicValues.get("id");
        ContentValues values = new ContentValues();
        values.put("last_succ", succ ? 1 : 2);
        values.put("user_select", select);
        // Type 0 saves to the plain result columns and type 1 to the _450 columns, both only in
        // practice modes 0 and 3. Types 2 to 9 save nothing.
        if (sourceType == 0) {
            if (practiceMode == 0 || practiceMode == 3)
            {
                DbManager.getInstance().update("EXERCISES", values, "id=" + topicID, null);
                topicValues.put("last_succ", succ ? 1 : 2);
                topicValues.put("user_select", select);
            }
        } else if (sourceType == 1) {
            if (practiceMode == 0 || practiceMode == 3)
            {
                ContentValues v = new ContentValues();
                v.put("last_succ_450", succ ? 1 : 2);
                v.put("user_select_450", select);
                DbManager.getInstance().update("EXERCISES", v, "id=" + topicID, null);
                topicValues.put("last_succ_450", succ ? 1 : 2);
                topicValues.put("user_select_450", select);
            }
        } else if (sourceType >= 10 && practiceMode == 0) {
            // For a separate exam, the package row as held in the session and this topic's result
            // are written together in one transaction, so neither is saved without the other.
            ContentValues packageValues = ExamSession.getInstance(examMode).getPackages().get(sourceType);
            SQLiteDatabase db = DbManager.getInstance().getDatabase();
            if (db.isOpen()) {
                db.beginTransaction();
                try {
                    db.update("EXAM_PACKAGE", packageValues, "id=" + packageValues.get("id"), null);
                    db.update("EXAM_TOPIC", values, "exam_id=" + packageValues.get("id") + " and topic_id=" + topicID, null);
                    db.setTransactionSuccessful();
                    // A package marked finished is removed from the session after the transaction
                    // succeeds; if either update throws, the exception is printed and the
                    // transaction ends without being marked successful.
                    if (((int) packageValues.get("is_finish")) == 1)
                        ExamSession.getInstance(examMode).getPackages().remove(Integer.valueOf(sourceType));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    //判断结果是否正确
    private boolean judgeAnswer(Object answer) {
        // Any digit 1 to 4 in the answer marks that option as correct; other characters are
        // skipped, so "1,3" marks A and C.
        byte[] ans = {0, 0, 0, 0};
        byte[] asc = answer.toString().getBytes();
        for (byte val : asc) {
            if (val >= '1' && val <= '4') {
                ans[val - '1'] = 1;
            }
        }

        GradientDrawable draw;
        boolean succ = true;
        Object text;
        // Each option becomes 1 (correct and chosen), 3 (correct but missed), 2 (chosen but wrong)
        // or 0. For answer "13" with A and B chosen, A=1, B=2, C=3, D=0, and the result is false.
        for (int i = 0; i < 4; ++i) {
            if (1 == ans[i]) {
                if (selected[i]) {
                    ans[i] = 1;         //正确选中
                } else {
                    ans[i] = 3;         //漏选
                    succ = false;
                }
            } else {
                if (selected[i]) {
                    succ = false;
                    ans[i] = 2;         //选错
                } else ans[i] = 0;
            }
        }

        // Restyling needs each container to already have the GradientDrawable background set by
        // showTopic, because it is cast and recoloured in place.
        for (byte i = 0; i < 4; ++i) {
            String option = "ch" + (i + 1);
            text = topicValues.get(option);
            View v = rootView.findViewById(viewIds[i + 0]);
            // Only a null option is hidden here, while showTopic also hides empty strings.
            if (null == text) {
                v.setVisibility(View.GONE);
                continue;
            }
            draw = (GradientDrawable) v.getBackground();
            switch (ans[i]) {
                case 1: {
                    draw.setColor(0xFF4492FF);
                    ((TextView) rootView.findViewById(viewIds[i + 4])).setTextColor(0xFFFFFFFF);
                    ((ImageView) rootView.findViewById(viewIds[i + 8])).setImageResource(R.drawable.an_succ);
                    ((TextView) rootView.findViewById(viewIds[i + 12])).setTextColor(0xFF333333);
                    ((TextView) rootView.findViewById(viewIds[i + 16])).setTextColor(0xFFFFFFFF);
                    GradientDrawable fenli = new GradientDrawable();
                    fenli.setColor(0xFFFFFFFF);
                    fenli.setCornerRadius(DensityUtil.dpToPx(rootView.getContext(), 12.5f));
                    ((TextView) rootView.findViewById(viewIds[i + 12])).setBackground(fenli);
                    break;
                }
                // A missed correct option gets the same highlight and success icon as a correct
                // pick, but its letter badge turns white and gets no white rounded background.
                case 3: {
                    draw.setColor(0xFF4492FF);
                    ((TextView) rootView.findViewById(viewIds[i + 4])).setTextColor(0xFFFFFFFF);
                    ((ImageView) rootView.findViewById(viewIds[i + 8])).setImageResource(R.drawable.an_succ);
                    ((TextView) rootView.findViewById(viewIds[i + 12])).setTextColor(0xFFFFFFFF);
                    ((TextView) rootView.findViewById(viewIds[i + 16])).setTextColor(0xFFFFFFFF);

                    break;
                }
                case 2: {
                    draw.setColor(0xFFFF6161);
                    ((TextView) rootView.findViewById(viewIds[i + 4])).setTextColor(0xFFFFFFFF);
                    ((ImageView) rootView.findViewById(viewIds[i + 8])).setImageResource(R.drawable.an_fail);
                    ((TextView) rootView.findViewById(viewIds[i + 12])).setTextColor(0xFF333333);
                    ((TextView) rootView.findViewById(viewIds[i + 16])).setTextColor(0xFFFFFFFF);
                    GradientDrawable fenli = new GradientDrawable();
                    fenli.setColor(0xFFFFFFFF);
                    fenli.setCornerRadius(DensityUtil.dpToPx(rootView.getContext(), 12.5f));
                    ((TextView) rootView.findViewById(viewIds[i + 12])).setBackground(fenli);
                    break;
                }
                // Options in state 0 keep the neutral styling from showTopic.
                default:
                    break;
            }

            v.setBackground(draw);
        }

        // Grading hides the confirm button and reveals the answer block, including the showAnswer
        // preview with nothing chosen, where every correct option shows as missed.
        rootView.findViewById(R.id.ex_ok).setVisibility(View.GONE);
        rootView.findViewById(R.id.ex_answer_block).setVisibility(View.VISIBLE);
        return succ;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Resets the view and loads question idx. If the topic, record or type is missing, it returns
     * early and leaves the earlier question's options and image on screen.
     */
    public void showTopic(int idx) {
        topicIndex = idx;
        topicType = 0;
        ((TextView) rootView.findViewById(R.id.ex_answer)).setText(null);
        ((TextView) rootView.findViewById(R.id.ex_skill)).setText(null);
        ((TextView) rootView.findViewById(R.id.ex_tech)).setText(null);

        String[] type = {"判断", "单选", "多选"};
        topicValues = ExamSession.getInstance(examMode).getTopic(topicIndex);
        recordValues = ExamSession.getInstance(examMode).getResult(topicIndex);
        if (null == topicValues || recordValues == null) return;
        Object item = topicValues.get("type");
        if (null == item) return;
        // The type must be stored as an Integer; (topicType - 1) % 3 picks the label, so types 1,
        // 2 and 3 map to labels 0, 1 and 2.
        topicType = (int) item;
        ((TextView) rootView.findViewById(R.id.ex_type)).setText(type[(topicType - 1) % 3]);

        ((TextView) rootView.findViewById(R.id.Question)).setText(topicValues.get("topic").toString());

        String imgName = (String) topicValues.get("img");
        GifImageView imageView = (GifImageView) rootView.findViewById(R.id.Qimage);
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
        if (null != imgName) {
            // The asset file name comes from topic_num, not from the img value, which only decides
            // between .gif and .png by whether it ends in ".mp4".
            String topicID = String.valueOf(topicValues.get("topic_num"));
            try {
                final String pathName;
                // A missing or unreadable asset falls into the empty catch and leaves the image
                // hidden.
                if (imgName.endsWith(".mp4")) {
                    pathName = "exam_img/" + topicID + ".gif";
                    imageView.setMovieStream(rootView.getContext().getAssets().open(pathName));
                } else {
                    pathName = "exam_img/" + topicID + ".png";
                    InputStream in = rootView.getContext().getAssets().open(pathName);
                    imageView.setImageDrawable(Drawable.createFromStream(in, null));
                    in.close();
                }
                imageView.setVisibility(View.VISIBLE);
                // Tapping the image opens the zoom page with the asset path relative to the html
                // folder.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        browser.show("/html/imgZoom.html?src=../" + pathName, BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                    }
                });
            } catch (Exception ignored) {
            }

        }

        // 1判断题，2单选题，3多选题
        if (topicType == 1) {
            // True/false questions get their two fixed options written into the topic map, so the
            // option loop below shows them as ch1 and ch2.
            topicValues.put("ch1", "正确");
            topicValues.put("ch2", "错误");
            rootView.findViewById(R.id.ex_ok).setVisibility(View.GONE);

        } else if (topicType == 2) {
            rootView.findViewById(R.id.ex_ok).setVisibility(View.GONE);
        } else if (topicType == 3) {
            rootView.findViewById(R.id.ex_ok).setVisibility(View.VISIBLE);
        }

        GradientDrawable draw;
        for (int i = 0; i < 4; ++i) {
            String option = "ch" + (i + 1);
            item = topicValues.get(option);
            View v = rootView.findViewById(viewIds[i + 0]);
            // Empty or missing options are hidden, which is how true/false questions show only two
            // rows.
            if (null == item || item.toString().isEmpty()) {
                v.setVisibility(View.GONE);
                continue;
            }
            draw = new GradientDrawable();
            draw.setColor(0xFFF5F7FB);
            draw.setCornerRadius(DensityUtil.dpToPx(v.getContext(), 5.0f));
            v.setBackground(draw);
            v.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(viewIds[i + 4])).setText(item.toString());
            ((TextView) rootView.findViewById(viewIds[i + 4])).setTextColor(0xFF333333);
            ((ImageView) rootView.findViewById(viewIds[i + 8])).setImageResource(0);
            // Clears the letter badge's background, which a previous grading may have replaced
            // with the white rounded shape.
            rootView.findViewById(viewIds[i + 12]).setBackgroundResource(0);
            ((TextView) rootView.findViewById(viewIds[i + 12])).setTextColor(0xFF333333);
            ((TextView) rootView.findViewById(viewIds[i + 16])).setTextColor(0xFFCCCCCC);
        }

        item = topicValues.get("answer");
        ((TextView) rootView.findViewById(R.id.ex_answer)).setText(formatAnswerLetters(item));

        item = topicValues.get("skill");
        TextView skillText = (TextView) rootView.findViewById(R.id.ex_skill);
        skillText.setText(null != item ? (String) item : null);
        ImageView skillBtn = (ImageView) rootView.findViewById(R.id.ex_btn_skill);
        item = topicValues.get("tech");
        ((TextView) rootView.findViewById(R.id.ex_tech)).setText(null != item ? (String) item : null);
        View pithyBtn = rootView.findViewById(R.id.ex_btn_pithy);
        // When skills are hidden for this exam mode, both buttons are hidden and their click
        // listeners are not set.
        if (DateFormats.isSkillHidden(examMode)) {
            pithyBtn.setVisibility(View.GONE);
            skillBtn.setVisibility(View.GONE);
        } else {
            if (topicValues.get("skill") == null) skillBtn.setVisibility(View.GONE);
            else {
                skillBtn.setOnClickListener(this);
                skillBtn.setVisibility(View.VISIBLE);
            }

            pithyBtn.setVisibility(View.VISIBLE);
            pithyBtn.setOnClickListener(this);
            skillText.setLines(1);
        }

        if (showAnswer) rootView.findViewById(R.id.ex_answer_block).setVisibility(View.VISIBLE);
        else rootView.findViewById(R.id.ex_answer_block).setVisibility(View.GONE);

        // An unanswered record clears the selection and reveals correct options only when
        // showAnswer is on. An answered record restores the saved picks and regrades to redraw
        // them.
        item = recordValues.get("last_succ");
        if (item == null || (int) item == 0) {
            answered = false;
            for (int i = 0; i < selected.length; ++i) {
                selected[i] = false;
            }
            if (showAnswer) {
                judgeAnswer(topicValues.get("answer"));
            }
        } else {
            answered = true;
            rootView.findViewById(R.id.ex_ok).setVisibility(View.GONE);

            // If user_select is missing, answered stays true but nothing is regraded, so the
            // options keep their neutral styling.
            Integer val = (Integer) recordValues.get("user_select");
            if (null != val) {
                for (int i = 0; i < selected.length; ++i) {
                    // Decodes the saved bitmask bit by bit; 5 (binary 101) restores A and C.
                    int maskRes = (int) val >> i & 0x01;
                    selected[i] = maskRes == 1;
                }
                judgeAnswer(topicValues.get("answer"));
            }
        }
    }

    /**
     * Redraws only this instance's current question, although the flag changes for every instance.
     */
    public void setShowAnswer(boolean show) {
        ExamQuestionView.showAnswer = show;
        showTopic(topicIndex);
    }

    @Override
    public void onClick(View v) {
        // The option and confirm ids come from the constructor; the skill and pithy ids are only
        // registered by showTopic.
        switch (v.getId()) {
            case R.id.ex_ch1:
                onOptionClick(0);
                break;
            case R.id.ex_ch2:
                onOptionClick(1);
                break;
            case R.id.ex_ch3:
                onOptionClick(2);
                break;
            case R.id.ex_ch4:
                onOptionClick(3);
                break;

            case R.id.ex_ok:
                onOptionClick(-1);
                break;
            case R.id.ex_btn_skill:
                // The first skill-button tap of each day opens the general skill page; later taps
                // that day open the details page, which the pithy button always opens.
                if (checkSkillTip()) {
                    browser.show("/html/skill.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                } else {
                    browser.show("/html/skill_details.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                }
                break;
            case R.id.ex_btn_pithy:
                browser.show("/html/skill_details.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                break;
            default:
                break;
        }
    }

}
