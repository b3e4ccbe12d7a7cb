/*
 * Builds the one-tap login screen in code from the LoginConfig that ConfigManager returns for a
 * config type. showLoginView styles the system bars and creates a root layout with a video, GIF,
 * image or color background. It then adds a nav bar, a logo, a content block (title, operator
 * text, login button with loading indicator, bottom anchor), a privacy checkbox row and the
 * caller's custom views. Sibling views find each other through fixed numeric ids such as 1002 for
 * the nav bar and 1011 for the bottom anchor, so both the ids and the order of addition matter.
 * The helper keeps state across calls in loginButtonLayout, loadingView, videoView, privacyList
 * and privacyChecked, so the loading, enabling and video methods only act once showLoginView has
 * built the views.
 */
package cn.jiguang.verifysdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.LoginConfig;
import app.garrovia.AuthLog;
import app.garrovia.ManifestUtil;
import app.verify.ui.ConfigManager;

import carrier.auth.ActionLogger;
import carrier.auth.GifView;
import carrier.auth.PrivacyDialog;
import carrier.auth.ScalableVideoView;

import cn.jiguang.verifysdk.api.PrivacyBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import verify.config.ViewState;
import verify.config.ViewStateCallback;

/**
 * Login界面构建类，根据配置构建Login界面UI.
 */

public class LoginUIHelper {
    
    
    /**
     * Selects which built-in agreement entry createPrivacyView puts first in the privacy list;
     * OPERATOR_TEST_UI reuses the same entry as OPERATOR_CT, and createOperatorView sets no text
     * for it.
     */
    public enum OperatorType {
        OPERATOR_CU,
        OPERATOR_CT,
        OPERATOR_CM,
        OPERATOR_TEST_UI,
    }

    private static final String TAG = "LoginUIHelper";

    /**
     * Replaced every time createPrivacyView runs, once for the checkbox row and again for the
     * agreement dialog; buildPrivacySpan walks this list in the same order the visible text was
     * built, so list and text must stay in step.
     */
    List<PrivacyBean> privacyList;

    private String headerText;//标题文本
    private OperatorType operator;//运营商类型
    /**
     * Initial checked state for the checkbox; createCheckBox reads it to pick the first
     * background, and the wrapper click in createCheckboxRow writes the new state back, while the
     * onCheckedChanged handler built in showLoginView does not write it.
     */
    private boolean privacyChecked = false;

    /**
     * Only created when the config has no custom loading view; when it stays null, showLoading,
     * hideLoading and dismissLoading work on config.getCustomView() instead.
     */
    private LoadingImageView loadingView;
    private View.OnClickListener loginClickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Assigned inside createContentLayout, so it is null until showLoginView has built the
     * content; showLoading, hideLoading, dismissLoading and setLoginEnabled dereference it and
     * need that build to have run first.
     */
    private RelativeLayout loginButtonLayout;//登录按钮
    /**
     * Gives the login button its first enabled state and is read again by the checkbox handler, so
     * a disabled button stays disabled even after the box is checked; setLoginEnabled keeps it in
     * sync.
     */
    private boolean loginDisabled = false;

    /**
     * Fetched once in the constructor and read by every builder; clearCustomViews empties its view
     * lists, and createPrivacyView may rewrite the text of its privacy beans.
     */
    private LoginConfig config;
    private ViewStateCallback customViewCallback;
    /**
     * Only set when a video URL is configured, so stopVideo and resumeVideo do nothing on screens
     * without a background video.
     */
    private ScalableVideoView videoView;
    private RelativeLayout rootLayout;
    
    
    /**
     * Stores the listeners and flags only; no views exist until showLoginView runs, and the config
     * is resolved here from configType.
     */
    public LoginUIHelper(OperatorType operator, String headerText, boolean privacyChecked, int configType, boolean disabled, View.OnClickListener loginClickListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.headerText = headerText;
        this.operator = operator;
        this.privacyChecked = privacyChecked;
        this.loginClickListener = loginClickListener;
        this.checkedChangeListener = checkedChangeListener;
        this.loginDisabled = disabled;
        config = ConfigManager.getInstance().getConfig(configType);
    }
    
    //登录页面内容加载中自定义布局参数添加
    private static void addLoadingView(RelativeLayout root, LoginConfig vgConfig) {
        try {
            View view = vgConfig.getCustomView();
            if (view != null) {
                // 使用给定的自定义View
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(view);
                }
                // Starts GONE so it takes no space until showLoading makes it visible.
                view.setVisibility(View.GONE);
                root.addView(view);
            }
        } catch (Throwable e) {
            AuthLog.warn(TAG, "addContentCustomLoadingView error:" + e);
        }
    }

    /**
     * 容器区的底部。
     */
    private RelativeLayout createBottomLayout(Context context) {
        RelativeLayout bottomLayout = new RelativeLayout(context);
        bottomLayout.setId(1011);
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                0);

        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomLayout.setLayoutParams(bottomLayoutParams);

        return bottomLayout;
    }

    /**
     * 标题文本。
     */
    private TextView createTitleView(Context context) {
        TextView headerTextView = new TextView(context);

        // Width comes from getLoginBtnBottomPadding and height from getSloganTopMargin, both in
        // dp; -1 and -2 pass through dpToPx unchanged and act as MATCH_PARENT and WRAP_CONTENT.
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                dpToPx(context, config.getLoginBtnBottomPadding()),
                dpToPx(context, config.getSloganTopMargin()));
        // The three getters supply the left, top and bottom margins in dp; -1 on the left or
        // bottom value means that offset is unused and switches to the other placement rule below.
        int left = config.getPrivacyLinkColor();
        int top = config.getLoginTextColor();
        int bottom = config.getLoginBtnTopPadding();
        if (config.getPrivacyLinkColor() != -1) {
            //如果左边距不为-1，那么靠左，否则居中
            headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            left = 0;
        }
        // A bottom offset other than -1 aligns the title to the 1011 strip and drops the top
        // margin; otherwise a BELOW rule on id 1002 is used with getLoginTextColor as the top
        // margin. Example: left 20, bottom -1, top 30 gives a left-aligned title with margins 20,
        // 30, 0, 0 dp.
        if (config.getLoginBtnTopPadding() != -1) {
            headerParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1011);
            top = 0;
        } else {
            headerParams.addRule(RelativeLayout.BELOW, 1002);
            bottom = 0;
        }
        headerParams.setMargins(dpToPx(context, left), dpToPx(context, top), 0, dpToPx(context, bottom));
        headerTextView.setGravity(Gravity.CENTER);
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getBrandTextSize());
        headerTextView.setText(headerText);


        headerTextView.setId(1005);
        // The value returned by getNumberTextSize is used as an ARGB color int here.
        headerTextView.setTextColor(config.getNumberTextSize());
        headerTextView.setLayoutParams(headerParams);
        headerTextView.getPaint().setFakeBoldText(config.isSloganAnimate());
        return headerTextView;
    }

    /**
     * The indicator sits inside the login button, vertically centered at its right edge with a
     * 12dp right margin, and stays GONE until showLoading; its spin animation is loaded by the
     * LoadingImageView constructor.
     */
    private LoadingImageView createLoadingView(Context context) {

        LoadingImageView loadIcon = new LoadingImageView(context);
        loadIcon.setBackgroundResource(ManifestUtil.getDrawableId(context, "umcsdk_load_dot_white"));
        loadIcon.setVisibility(View.GONE);

        //加载图标垂直居中，靠右
        RelativeLayout.LayoutParams logoRelativeParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        logoRelativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoRelativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        logoRelativeParams.rightMargin = dpToPx(context, 12);
        loadIcon.setLayoutParams(logoRelativeParams);
        return loadIcon;
    }

    /**
     * 窗口铺满屏幕
     */
    private void setFullScreenWindow(Activity activity) {
        activity.getWindow().setBackgroundDrawable(null);
        Window window = activity.getWindow();
        if (window != null) {//设置属性
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * 根据dp值取px
     */
    public static int dpToPx(Context context, float dpValue) {

        if (dpValue == -1 || dpValue == -2) {
            return (int) dpValue;
        }
        final float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception exception) {
            return (int) dpValue;
        }
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * content is the prefix followed by each bean's text in list order and then the suffix, so
     * spans are found by counting lengths rather than searching. startPos begins after the prefix,
     * each bean covers bean.getText().length() characters, and the separator at its front is left
     * out of the clickable range. Example: prefix length 4, separator length 1, text length 3
     * gives a span from 5 to 7, and the next bean starts at 7.
     */
    private static SpannableString buildPrivacySpan(LoginConfig config, final OperatorType operator, String content, final String url, final Context context, List<PrivacyBean> privacyList) {
        SpannableString spannableStr = new SpannableString(content);
        int startPos = config.getPrivacyPrefix().length();
        int endPos = 0;
        int privacylength = privacyList.size();
        for (int i = 0; i < privacylength; i++) {

            final int privacyPoint = i;
            final PrivacyBean bean = privacyList.get(i);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // With isLandscape true the link opens through an ACTION_VIEW intent on the
                    // bean's URL; otherwise it is loaded into a translucent PrivacyDialog titled
                    // with the cleaned bean name, and the tap is logged with the bean's index.
                    if (config.isLandscape()) {
                        Uri uri = Uri.parse(bean.getUrl());
                        // 通过隐式Intent打开网址页面
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } else {
                        PrivacyDialog dialog = new PrivacyDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                        // Returning false leaves every key, including back, to the dialog's
                        // default handling.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                return false;
                            }
                        });
                        if (!dialog.isShowing()) {
                            dialog.setConfig(config, context);
                            dialog.loadUrl(bean.getUrl(), cleanText(bean.getName()));
                            ActionLogger.log(3, "privacy " + privacyPoint + " clicked.");
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(config.isPageLoadingIgnored());
                    ds.setColor(config.getNavBackIconWidth());
                }
            };
            int separatorLen = 0;
            if (bean.getSeparator() != null) {
                separatorLen = bean.getSeparator().length();
            }
            endPos = startPos + bean.getText().length();
            // EXCLUSIVE_INCLUSIVE lets text inserted at the span's end join the link, while text
            // inserted at its start does not.
            spannableStr.setSpan(clickableSpan, startPos + separatorLen, endPos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Each bean starts where the previous one ended, so a bean whose stored text differs
            // from what was appended shifts every later span.
            startPos = endPos;
        }
        return spannableStr;
    }

    /**
     * 勾选同意协议布局
     */
    private View createCheckboxRow(final Activity act, final LoginConfig config, final OperatorType operator, final CompoundButton.OnCheckedChangeListener listener) {
        final LinearLayout layout = new LinearLayout(act);
        // With isPrivacyCheckedLocked the row content is centered, and createPrivacyView also
        // centers the text in that case.
        if (config.isPrivacyCheckedLocked()) {
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // 设置id以便全局获取
        layout.setId(1008);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        int left = config.getNumberGravity();
        int bottom = config.getBackIconSize();
        int top = config.getAppLogoWidth();
        int right;

        // Example: getPrivacyTextSize -1 and getPrivacyLeftOffset 40 bottom-align the row with a
        // 40dp bottom margin and zero top margin.
        if (config.getPrivacyTextSize() == -1 && config.getPrivacyLeftOffset() == -1) {
            if (config.getAppLogoWidth() == -1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                top = 0;
            } else {//否则靠顶部,此时下边距设为0
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                bottom = 0;
            }
        } else {
            if (config.getPrivacyTextSize() == -1) {
                if (config.getPrivacyLeftOffset() != -1) {
                    bottom = config.getPrivacyLeftOffset();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    top = 0;
                }
            } else {
                top = config.getPrivacyTextSize();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                bottom = 0;
            }
        }

        // If either checkbox size value is set, the two are used directly as left and right
        // margins; otherwise getNumberGravity becomes the left margin, mirrored on the right, so
        // 16 gives 16dp on both sides, and -1 gives zero on both sides with no alignment rule.
        if (config.getCheckboxWidth() != -1 || config.getCheckboxHeight() != -1) {
            left = config.getCheckboxWidth();
            right = config.getCheckboxHeight();
        } else {
            //左边距为-1，默认左右均设为0
            if (left == -1) {
                left = 0;
                right = 0;
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                right = left;
            }
        }

        layoutParams.setMargins(dpToPx(act, left), dpToPx(act, top), dpToPx(act, right), dpToPx(act, bottom));
        layout.setLayoutParams(layoutParams);
        final CheckBox authCheckBox = createCheckBox(act, config, listener);
        //创建checkbox布局
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(dpToPx(act, config.getAppLogoHeight()), dpToPx(act, config.getAppLogoHeight()));
        //垂直居中
        if (config.getStartTime()) {
            checkBoxParams.gravity = Gravity.CENTER_VERTICAL;
        }
        // The array is read as left, top, right, bottom, so it needs at least four entries.
        int[] appLogoPaddings = config.getAppLogoPaddings();
        checkBoxParams.setMargins(dpToPx(act, appLogoPaddings[0]), dpToPx(act, appLogoPaddings[1]), dpToPx(act, appLogoPaddings[2]), dpToPx(act, appLogoPaddings[3]));

        authCheckBox.setLayoutParams(checkBoxParams);
        LinearLayout checkBoxLayout = new LinearLayout(act);
        // A click on the wrapper flips the box and records the new state in privacyChecked;
        // setChecked also fires the listener passed in, which swaps the background and enables or
        // disables the login button.
        checkBoxLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        checkBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean targetChecked = !authCheckBox.isChecked();
                authCheckBox.setChecked(targetChecked);
                LoginUIHelper.this.privacyChecked = targetChecked;
            }
        });
        RelativeLayout.LayoutParams checkBoxLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        checkBoxLayout.setLayoutParams(checkBoxLayoutParams);
        checkBoxLayout.addView(authCheckBox);
        layout.addView(checkBoxLayout);

        // Built with textButton false, so its size comes from getAppLogoPadding; this call also
        // replaces privacyList.
        TextView operatorView = createPrivacyView(act, config, operator, false);
        LinearLayout.LayoutParams operatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        //垂直居中
        operatorParams.gravity = Gravity.CENTER_VERTICAL;
        operatorView.setLayoutParams(operatorParams);
        layout.addView(operatorView);
        return layout;
    }

    /**
     * The button drawable is replaced by an empty ColorDrawable, so the checked or unchecked image
     * comes entirely from the background. The image name comes from getNumberText when checked and
     * getLoginBtnText when unchecked; loadDrawable is tried first, then a resource id by that
     * name, and on an exception the default check or uncheck resource is used.
     */
    private CheckBox createCheckBox(Context context, LoginConfig config, CompoundButton.OnCheckedChangeListener listener) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setChecked(privacyChecked);
        checkBox.setOnCheckedChangeListener(listener);
        // 关闭CheckBox自带图片样式
        checkBox.setButtonDrawable(new ColorDrawable());

        // 0 means a Drawable was already applied directly, so no resource id is set afterwards.
        int backgroundId;// 背景资源id，已直接设置Drawable时为0
        try {
            if (privacyChecked) {//获取勾选background
                String checkedBtnText = config.getNumberText();
                Drawable drawable = ManifestUtil.loadDrawable(checkedBtnText);
                if (drawable == null) {
                    backgroundId = ManifestUtil.getDrawableId(context, checkedBtnText);
                } else {
                    backgroundId = 0;
                    checkBox.setBackgroundDrawable(drawable);
                }
            } else {
                String uncheckedBtnText = config.getLoginBtnText();
                Drawable drawable = ManifestUtil.loadDrawable(uncheckedBtnText);
                if (drawable == null) {
                    backgroundId = ManifestUtil.getDrawableId(context, uncheckedBtnText);
                } else {
                    backgroundId = 0;
                    checkBox.setBackgroundDrawable(drawable);
                }

            }
        } catch (Exception exception) {
            //获取默认background
            backgroundId = ManifestUtil.getDrawableId(context, privacyChecked ? "umcsdk_check_image" : "umcsdk_uncheck_image");
        }

        // When called from showLoginView, createContentLayout has already set loginButtonLayout,
        // so unless isToastVisible or isToastDisabled is set, the button's enabled state follows
        // the checkbox; an unchecked box leaves the login button disabled until it is checked.
        if (loginButtonLayout != null && !config.isToastVisible() && !config.isToastDisabled()) {
            config.getPageStyle();
            loginButtonLayout.setEnabled(privacyChecked);
        }

        if (backgroundId != 0) {
            checkBox.setBackgroundResource(backgroundId);
        }
        // isAppLogoFlag hides the box and removes its own click listener, but the wrapper and
        // privacy text remain in the row.
        if (config.isAppLogoFlag()) {
            checkBox.setVisibility(View.GONE);
            checkBox.setOnClickListener(null);
        }
        return checkBox;
    }

    /**
     * Sized getNavButtonWidth by getLogoHeight dp, with id 1003. getPrivacyTextColor is the left
     * offset, where -1 centers. getLoginBtnTextSize, when set, pins the logo to the content's
     * bottom with that margin; otherwise a BELOW rule on id 1002 is used with getNumberColor as
     * the top margin.
     */
    private ImageView createLogoView(Context context, LoginConfig config) {
        ImageView logoView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(context, config.getNavButtonWidth()), dpToPx(context, config.getLogoHeight()));
        int left = config.getPrivacyTextColor();
        int top = config.getNumberColor();
        int bottom = config.getLoginBtnTextSize();
        if (config.getPrivacyTextColor() != -1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            left = 0;
        }
        if (config.getLoginBtnTextSize() != -1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            top = 0;
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, 1002);
            bottom = 0;
        }
        layoutParams.setMargins(dpToPx(context, left), dpToPx(context, top), 0, dpToPx(context, bottom));
        logoView.setLayoutParams(layoutParams);
        logoView.setId(1003);

        // In dialog mode the logo is INVISIBLE rather than GONE, so it still takes its space and
        // keeps id 1003.
        if (config.isDialogMode()) {
            logoView.setVisibility(View.INVISIBLE);
            return logoView;
        }
        // Image choice: the app icon is the default; a configured name is resolved as a resource,
        // and if that throws, loadDrawable is tried. With no id and no drawable, a
        // Resources.NotFoundException is thrown, which makes showLoginView return false.
        Drawable drawable = ManifestUtil.getAppIcon(context);
        int id = 0;
        String logoImage = config.getNavTitle();
        if (!TextUtils.isEmpty(logoImage)) {
            try {
                id = ManifestUtil.getDrawableId(context, logoImage);
                drawable = context.getResources().getDrawable(id);
            } catch (Throwable exception) {
                AuthLog.debug(TAG, "logo Image :" + logoImage + " not found, error is:" + exception);
                drawable = ManifestUtil.loadDrawable(logoImage);
            }
        }

        if (id != 0) {
            logoView.setBackgroundResource(id);
        } else {
            if (drawable != null) {
                logoView.setBackgroundDrawable(drawable);
            } else {
                throw new Resources.NotFoundException("app icon resource not found ");
            }
        }
        return logoView;
    }

    /**
     * 创建标题栏部分
     */
    static RelativeLayout createNavBar(Context context, final LoginConfig config, View.OnClickListener clickListener) {

        RelativeLayout relativeLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 49));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        relativeLayout.setLayoutParams(relativeLayoutParams);

        ImageButton closeButton = new ImageButton(context);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(dpToPx(context, config.getPrivacyConnector()),
                dpToPx(context, config.getLoginBtnBottomMargin()));
        int left = config.getLoginBtnTopMargin();
        int top = config.getLoginBtnRightMargin();
        int right = config.getLoginBtnLeftMargin();
        if (config.getLoginBtnRightMargin() == -1) {
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            top = 0;
        }

        if (config.getLoginBtnLeftMargin() == -1) {
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            right = 0;
        } else {
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            left = 0;
        }
        buttonParams.setMargins(dpToPx(context, left), dpToPx(context, top), dpToPx(context, right), 0);

        closeButton.setLayoutParams(buttonParams);
        // showLoginView passes loginClickListener here, so the close button shares the login
        // button's listener.
        if (clickListener != null) {
            closeButton.setOnClickListener(clickListener);
        }
        closeButton.setId(1001);
        closeButton.setBackgroundColor(Color.TRANSPARENT);

        // Only the button is hidden; the title keeps its centered position.
        if (config.isSwitchHidden()) {
            closeButton.setVisibility(View.GONE);
        }
        // 标题栏标题
        TextView titleTextView = new TextView(context);
        RelativeLayout.LayoutParams titleParama = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        titleParama.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleTextView.setLayoutParams(titleParama);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getNavBackPadding());
        titleTextView.getPaint().setFakeBoldText(config.isAutoFinish());

        // 添加子控件
        relativeLayout.addView(closeButton);
        relativeLayout.addView(titleTextView);
        relativeLayout.setId(1002);
        relativeLayout.setBackgroundColor(config.getNavColor());
        titleTextView.setText(config.getAppName());
        titleTextView.setTextColor(config.getNavTitleColor());

        // A drawable from loadDrawable becomes the button background; otherwise the resolved
        // resource id is set as the image content, which is the only path affected by CENTER_CROP.
        int id = 0;
        try {
            String iconImage = config.getAppLogo();
            Drawable drawable = ManifestUtil.loadDrawable(iconImage);
            if (drawable != null) {
                closeButton.setBackgroundDrawable(drawable);
            } else {
                id = ManifestUtil.getDrawableId(context, iconImage);
            }
        } catch (Exception exception) {
            id = ManifestUtil.getDrawableId(context, "");
        }
        if (id != 0) {
            closeButton.setImageResource(id);
        }
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The same isPrivacyCheckedByDefault flag is passed as statusBarHidden to
        // applySystemBarStyle; here it makes the bar background transparent, after getNavColor has
        // been applied.
        if (config.isPrivacyCheckedByDefault()) {
            relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        if (config.isBrandHidden()) {
            relativeLayout.setVisibility(View.GONE);
        }
        return relativeLayout;
    }

    /**
     * Creates the login button as a RelativeLayout with id 1007, sized getProtocolBoxColor by
     * getProtocolCheckboxBg dp. getPrivacyLeftPadding is the left offset, where -1 centers.
     * getNavTitleSize, when set, aligns it to the 1011 strip with that bottom margin; otherwise a
     * BELOW rule on id 1002 is used with getNumberOffsetX as the top margin.
     */
    private RelativeLayout createLoginButton(Context context, final LoginConfig config, final boolean loginDisabled, View.OnClickListener listener) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                dpToPx(context, config.getProtocolBoxColor()), dpToPx(context, config.getProtocolCheckboxBg()));

        int left = config.getPrivacyLeftPadding();
        int top = config.getNumberOffsetX();
        int bottom = config.getNavTitleSize();

        if (config.getPrivacyLeftPadding() != -1) {
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            left = 0;
        }

        if (config.getNavTitleSize() != -1) {
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1011);
            top = 0;
        } else {
            relativeLayoutParams.addRule(RelativeLayout.BELOW, 1002);
            bottom = 0;
        }

        relativeLayoutParams.setMargins(dpToPx(context, left), dpToPx(context, top), 0, dpToPx(context, bottom));
        relativeLayout.setLayoutParams(relativeLayoutParams);
        relativeLayout.setId(1007);

        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The label is centered in the button: size getLogoScale sp, text getBrandName, color
        // getNumberMarginTop, bold when isSloganHidden.
        TextView loginText = new TextView(context);
        loginText.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getLogoScale());
        loginText.setLayoutParams(textViewLayoutParams);
        loginText.setText(config.getBrandName());
        loginText.setTextColor(config.getNumberMarginTop());
        loginText.getPaint().setFakeBoldText(config.isSloganHidden());

        relativeLayout.addView(loginText);

        // Background from getSloganText: loadDrawable first, then a resource id by that name; 0
        // means nothing is set here.
        int loginButtonId = 0;
        try {
            String loginButtonImage = config.getSloganText();
            Drawable drawable = ManifestUtil.loadDrawable(loginButtonImage);
            if (drawable != null) {
                relativeLayout.setBackgroundDrawable(drawable);
            } else {
                loginButtonId = ManifestUtil.getDrawableId(context, loginButtonImage);
            }
        } catch (Throwable exception) {
            loginButtonId = ManifestUtil.getDrawableId(context, "");
        }
        if (loginButtonId != 0) {
            relativeLayout.setBackgroundResource(loginButtonId);
        }
        if (listener != null) {
            relativeLayout.setOnClickListener(listener);
        }
        // Starts enabled unless loginDisabled; createCheckBox may then change this to match the
        // checkbox state.
        relativeLayout.setEnabled(!loginDisabled);
        return relativeLayout;
    }

    /**
     * Creates the content block with id 1004, pinned to the top. It stores the login button in
     * loginButtonLayout as a side effect, which createCheckBox relies on later. The 1011 strip is
     * added last, after the views that refer to it.
     */
    private RelativeLayout createContentLayout(Context context, final boolean loginDisabled) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(1004);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        relativeLayout.setLayoutParams(relativeLayoutParams);

        relativeLayout.addView(createTitleView(context));
        relativeLayout.addView(createOperatorView(context, config, operator));

        loginButtonLayout = createLoginButton(context, config, loginDisabled, loginClickListener);
        // The default spinner is added only without a custom loading view, which is what show and
        // hide loading test when choosing between the two.
        if (config.getCustomView() == null) {
            // 使用默认占位控件
            loadingView = createLoadingView(context);
            loginButtonLayout.addView(loadingView);
        }
        relativeLayout.addView(loginButtonLayout);
        relativeLayout.addView(createBottomLayout(context));
        return relativeLayout;
    }

    /**
     * 运营商名字话术
     */
    private TextView createOperatorView(Context context, LoginConfig config, OperatorType operator) {
        TextView operatorView = new TextView(context);
        RelativeLayout.LayoutParams operatorViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int left = config.getProtocolBoxSize();
        int top = config.getBrandIconId();
        int bottom = config.getNavBackIconId();
        if (config.getProtocolBoxSize() != -1) {
            operatorViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            operatorViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            left = 0;
        }
        if (config.getNavBackIconId() != -1) {//底部对齐，此时上边距为0
            operatorViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1011);
            top = 0;
        } else {
            operatorViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            bottom = 0;
        }
        operatorViewParams.setMargins(dpToPx(context, left), dpToPx(context, top), 0, dpToPx(context, bottom));
        operatorView.setLayoutParams(operatorViewParams);
        operatorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getDialogWidth());
        operatorView.setTextColor(config.getNavBackIconHeight());
        operatorView.setId(1006);

        if (operator == OperatorType.OPERATOR_CU) {
            operatorView.setText("");
        } else if (operator == OperatorType.OPERATOR_CT) {
            operatorView.setText("");
        } else if (operator == OperatorType.OPERATOR_CM) {
            operatorView.setText("");
        }

        // getDialogHeight hides the operator text entirely; getDialogGravity makes it bold.
        if (config.getDialogHeight()) {
            operatorView.setVisibility(View.GONE);
        }
        operatorView.getPaint().setFakeBoldText(config.getDialogGravity());
        return operatorView;
    }

    /**
     * 隐私条款布局
     */
    private TextView createPrivacyView(Context act, LoginConfig config, final OperatorType operator, final boolean textButton) {
        TextView privacyView = new TextView(act);
        int textSize = textButton ? config.getLoginBtnRadius() : config.getAppLogoPadding();
        privacyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        privacyView.setTextColor(config.getPrivacyPrefixSize());
        privacyView.getPaint().setUnderlineText(config.isPageLoadingIgnored());
        privacyView.setId(1010);
        // These paddings are raw pixels; showDialog overrides them with 15dp.
        privacyView.setPadding(5, 0, 5, 0);
        PrivacyBean urlBean;

        List<PrivacyBean> configPrivacyList = config.getPrivacyList();
        if (configPrivacyList == null || configPrivacyList.isEmpty()) {
            configPrivacyList = new ArrayList<PrivacyBean>();
        }
        urlBean = null;
        if (operator == OperatorType.OPERATOR_CT) {
            urlBean = new PrivacyBean("", "https://e.189.cn/sdk/agreement/detail.do?hidetop=true&appKey=", "");
        } else if (operator == OperatorType.OPERATOR_CU) {
            urlBean = new PrivacyBean("", "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true", "");
        } else if (operator == OperatorType.OPERATOR_CM) {
            urlBean = new PrivacyBean("\u4e2d\u56fd\u79fb\u52a8\u8ba4\u8bc1\u670d\u52a1\u6761\u6b3e", "https://wap.cmpassport.com/resources/html/contract.html", "");
        } else if (operator == OperatorType.OPERATOR_TEST_UI) {
            urlBean = new PrivacyBean("", "https://e.189.cn/sdk/agreement/detail.do?hidetop=true&appKey=", "");
        }

        // Only the first entry's name is compared, so an operator entry elsewhere in the list is
        // not detected, and a null first entry prevents the insert.
        if (urlBean != null) {
            if (configPrivacyList.size() > 0) {
                PrivacyBean bean = configPrivacyList.get(0);
                //防止重复添加
                if (bean != null && !urlBean.getName().equals(bean.getName())) {
                    configPrivacyList.add(0, urlBean);
                }
            } else {
                configPrivacyList.add(0, urlBean);
            }
        }
        privacyList = configPrivacyList;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(config.getPrivacyPrefix());
        // With isUseDefaultStyle, each bean's text is rebuilt from its separator and name before
        // appending; buildPrivacySpan later measures this same text, so the rewrite must happen
        // before that call.
        for (int i = 0, size = privacyList.size(); i < size; i++) {
            PrivacyBean bean = privacyList.get(i);
            if (config.isUseDefaultStyle()) {
                bean.setText(bean.getSeparator() + "" + bean.getName() + "");
            }
            stringBuilder.append(bean.getText());
        }
        stringBuilder.append(config.getPrivacySuffix());

        String url = "";
        if (operator == OperatorType.OPERATOR_CU) {
            url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
        } else if (operator == OperatorType.OPERATOR_CT) {
            url = "https://e.189.cn/sdk/agreement/detail.do?hidetop=true&appKey=";
        } else if (operator == OperatorType.OPERATOR_CM) {
            url = "https://wap.cmpassport.com/resources/html/contract.html";
        }

        privacyView.setText(buildPrivacySpan(config, operator, stringBuilder.toString(), url, act, privacyList));
        privacyView.setLineSpacing(8, 1);
        // A transparent highlight keeps a tapped span from showing a colored block;
        // LinkMovementMethod is what routes taps to the ClickableSpans at all.
        privacyView.setHighlightColor(act.getResources().getColor(android.R.color.transparent));
        // 此处添加点击监听
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.getPaint().setFakeBoldText(config.isFullScreen());
        int gravity;
        // The row variant is centered only with isPrivacyCheckedLocked and otherwise keeps the
        // TextView default gravity; the dialog variant takes getLoginBtnGravity.
        if (!textButton) {
            if (config.isPrivacyCheckedLocked()) {
                gravity = Gravity.CENTER;
            } else {
                return privacyView;
            }

        } else {
            gravity = config.getLoginBtnGravity();
        }
        privacyView.setGravity(gravity);
        return privacyView;
    }

    /**
     * 使用正则表达式替换文本并去除首尾空白
     */
    public static String cleanText(String name) {
        Pattern pattern = Pattern.compile("");
        String newPrivacy = pattern.matcher(name).replaceAll("");
        return newPrivacy.trim();
    }

    /**
     * 设置窗口尺寸和位置
     */
    private void applyWindowParams(Activity act, LoginConfig config) {
        Window window = act.getWindow();
        if (window != null) {
            window.setDimAmount(config.getDimAmount());
            // 获取屏幕属性
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = dpToPx(act.getApplicationContext(), config.getNavHeight());
            layoutParams.height = dpToPx(act.getApplicationContext(), config.getNavTextSize());
            layoutParams.x = dpToPx(act, config.getNavPaddingLeft());
            if (config.isHideNavBar()) {
                layoutParams.gravity = Gravity.BOTTOM;
            } else {
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.y = dpToPx(act, config.getNavPaddingRight());
            }
            window.setAttributes(layoutParams);
        }
    }

    /**
     * 在导航栏区域添加您自定义的控件。
     */
    private void addNavCustomViews(final Context context, final RelativeLayout layout, final LoginConfig config) {
        for (final ViewState viewState : config.getPageTitleList()) {
            try {
                final View view = viewState.view;
                if (viewState.inNavBar && layout != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (viewState.listener != null) {
                                viewState.listener.onCustomViewCreated(context, view);
                            }
                        }
                    });
                    ViewParent viewParent = view.getParent();
                    if (viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(view);
                    }
                    layout.addView(view);
                }

            } catch (Throwable e) {
                AuthLog.warn(TAG, "addNavCustomView error:" + e);
            }
        }
    }

    /**
     * Acts only when the flag is set and on API 23 or higher; the immersive and hide-navigation
     * flags are ORed onto the current visibility and never cleared here.
     */
    public static void setFullscreenUi(Window window, boolean fullScreenNoHideKey) {
        int vis;
        if (window == null) {
            return;
        }
        if (fullScreenNoHideKey) {
            vis = window.getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(vis | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Applies status and navigation bar styling in a fixed order, because the later visibility
     * writes OR onto earlier ones. statusBarDarkMode sets FLAG_FULLSCREEN and, on API 29 and
     * above, lets content extend into the short-edge cutout; otherwise FLAG_FULLSCREEN is cleared.
     */
    public static void applySystemBarStyle(Window window, boolean statusBarDarkMode, boolean statusBarTransparent, boolean statusBarHidden, boolean statusBarColorSet, boolean statusBarSpuerDarkMode,
                                           boolean statusBarColorDarkModeSet, boolean navBarColorSet, int statusBarColor, int navBarColor,
                                           boolean lightnavBarSet, boolean fullScreenNoShowKey) {
        if (statusBarDarkMode) {
            // 全屏显示
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 允许内容延伸到刘海区域
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 清除半透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // 设置状态栏全透明
        if (statusBarTransparent || (statusBarHidden && statusBarColorSet && !statusBarSpuerDarkMode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // This call replaces the whole visibility value rather than ORing onto it, so
                // flags set earlier on the decor view are dropped.
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (statusBarColorSet && !statusBarSpuerDarkMode) {
                    window.setStatusBarColor(statusBarColor);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                } else if (!statusBarColorSet) {
                    window.setStatusBarColor(Color.BLACK);
                }
            }
        }
        // 状态栏图标是否深色模式
        if (statusBarColorDarkModeSet) {
            int vis = window.getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int vis = window.getDecorView().getSystemUiVisibility();
                window.getDecorView().setSystemUiVisibility(vis & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
        }
        //设置导航栏颜色，该方法是5.0新增的方法。 5.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && navBarColorSet) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//解除半透明效果
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//支持DecorView绘制各个系统bar的背景
            window.setNavigationBarColor(navBarColor);//给虚拟按键以及其背后的背景设置颜色
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        // Read once and reused by both branches below.
        int vis = window.getDecorView().getSystemUiVisibility();
        if (lightnavBarSet) {
            // API 30 and above uses WindowInsetsController, API 23 to 29 uses the legacy
            // visibility flag, and below API 23 nothing changes, because the inner R check fails.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 11.0 及后续版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.getDecorView().getWindowInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | 0x80000000);
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 11.0 及后续版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.getDecorView().getWindowInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        //隐藏底部Navigation Bar
        setFullscreenUi(window, fullScreenNoShowKey);
    }

    //在容器视图的底部添加您自定义的控件。
    private void addBottomViews(final RelativeLayout layout, LoginConfig config) {
        for (final ViewState viewState : config.getPageTitleListAlt()) {
            try {
                final View view = viewState.view;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewState.listener != null) {
                            viewState.listener.onCustomViewCreated(layout.getContext(), view);
                        }
                    }
                });
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(view);
                }
                layout.addView(view);
            } catch (Throwable e) {
                AuthLog.warn(TAG, "addBottomView error:" + e);
            }
        }
    }

    //登录界面自定义用户View
    private static void addCustomViews(final RelativeLayout root, final LoginConfig vgConfig, final ViewStateCallback callback) {
        for (final ViewState viewState : vgConfig.getPageTitleList()) {
            try {
                final View view = viewState.view;
                if (viewState.inNavBar) {
                    continue;
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onCustomViewClicked(viewState);
                        }
                    }
                });
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    // 将view从parent中移除
                    ((ViewGroup) viewParent).removeView(view);
                }
                // 添加到布局中
                root.addView(view);
            } catch (Throwable e) {
                AuthLog.warn(TAG, "addCustomView error:" + e);
            }
        }
    }

    /**
     * Gives a local video a still frame as its background until playback starts; http and https
     * URLs are skipped. The retriever is always released in finally. If frame retrieval fails, the
     * bitmap stays null and a BitmapDrawable without a bitmap is still set; every error is printed
     * and swallowed.
     */
    private static void setVideoFrameBackground(final ScalableVideoView videoView, Context context, String videoUrl, Uri videoUri) {
        try {

            if (videoUrl.startsWith("http://")
                    || videoUrl.startsWith("https://")) {
                return;
            }

            Bitmap bitmap = null;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                try {
                    mmr.setDataSource(context, videoUri);
                    // 获取视频帧
                    bitmap = mmr.getFrameAtTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    mmr.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                videoView.setBackground(bitmapDrawable);
            } else {
                videoView.setBackgroundDrawable(bitmapDrawable);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 初始化背景视频
    public static void setupVideo(final ScalableVideoView v, Context context, String videoUrl, String backgroundImage) {

        if (v == null) {
            return;
        }
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            Uri uri = Uri.parse(videoUrl);
            v.setVideoURI(uri);
            v.setVisibility(View.VISIBLE);
            boolean backgroundSet = false;
            if (!TextUtils.isEmpty(backgroundImage)) {
                try {
                    Drawable drawable = ManifestUtil.loadDrawable(backgroundImage);
                    if (drawable != null) {
                        v.setBackgroundDrawable(drawable);
                        backgroundSet = true;
                    } else {
                        int id = ManifestUtil.getDrawableId(appContext, backgroundImage);//返回包名下的R文件里面的id属性配置图片
                        v.setBackgroundResource(id);
                        backgroundSet = true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (!backgroundSet) {
                setVideoFrameBackground(v, appContext, videoUrl, uri);
            }
            v.start();
            AuthLog.debug(TAG, "videoView:" + v);
            // On completion playback restarts, and the info listener is replaced by one that only
            // logs and returns false.
            v.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    AuthLog.debug(TAG, "onCompletion:mp:" + mp);
                    v.start();
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            AuthLog.debug(TAG, "onCompletion onInfo:mp:" + mp + ",what:" + what + ",extra:" + extra);
                            return false;
                        }
                    });
                }
            });

            // Looping is turned on once prepared; the info listener clears the background at
            // MEDIA_INFO_VIDEO_RENDERING_START, so the poster image no longer covers the playing
            // video.
            v.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                    AuthLog.debug(TAG, "onPrepared:mp:" + mp);
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            AuthLog.debug(TAG, "onPrepared onInfo:mp:" + mp + ",what:" + what + ",extra:" + extra);
                            //开始播放后,避免背景被图片挡住
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                v.setBackgroundColor(Color.TRANSPARENT);
                            }
                            return true;
                        }
                    });
                }
            });
            //播放错误的监听,返回true表示已处理
            v.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AuthLog.error(TAG,"" + mp + ",what:" + what + ",extra:" + extra);
                    return true;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 提示用户同意协议：弹窗或Toast
     */
    public void showPage(Context context) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity && config.isToastDisabled()) {
            showDialog((Activity) context);
            return;
        }
        showToast(context);
    }

    /**
     * Uses the ActivityDialogStyle theme when its lookup returns a positive id; a failed lookup
     * leaves 0 and the default constructor is used. The privacy text is rebuilt with textButton
     * true, which replaces privacyList, padded by 15dp, and handed to the dialog with
     * loginClickListener. Both returns are true.
     */
    public boolean showDialog(Activity activity) {
        Context myContext = activity.getApplicationContext();

        int styleId = 0;
        try {
            styleId = ManifestUtil.getStyleId(myContext, "ActivityDialogStyle");
        } catch (Throwable e) {

        }
        AgreementDialog authDialog = null;
        if (styleId > 0) {
            authDialog = new AgreementDialog(activity, styleId);
        } else {
            authDialog = new AgreementDialog(activity);
        }
        if (authDialog.isShowing()) {
            return true;
        }
        TextView operatorView = createPrivacyView(activity, config, operator, true);
        operatorView.setPadding(dpToPx(myContext, 15), 0, dpToPx(myContext, 15), 0);
        LinearLayout.LayoutParams operatorViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        //居中
        operatorViewParams.gravity = Gravity.CENTER;
        operatorView.setLayoutParams(operatorViewParams);
        authDialog.setLoginView(operatorView);
        authDialog.setClickListener(loginClickListener);
        authDialog.show(activity, config);
        return true;
    }

    /**
     * Empties both custom view lists held by the config, so a later showLoginView using this
     * config adds no custom views.
     */
    public void clearCustomViews() {
        List<ViewState> viewStates = config.getPageTitleList();
        if (viewStates != null) {
            viewStates.clear();
        }
        List<ViewState> viewStateList = config.getPageTitleListAlt();
        if (viewStateList != null) {
            viewStateList.clear();
        }
    }

    /**
     * Does nothing when no background video was created.
     */
    public void stopVideo(Activity activity) {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Shows the default spinner, or the custom view with getPageEnterAnimation when one is set.
     * The login button is made non-clickable while loading; like hideLoading and dismissLoading,
     * this needs showLoginView to have built the button.
     */
    public void showLoading() {
        if (loadingView != null) {
            loadingView.showAnimation();
        } else {
            View customView = config.getCustomView();
            Animation pageEnterAnimation = config.getPageEnterAnimation();
            if (customView != null) {
                customView.setVisibility(View.VISIBLE);
                if (pageEnterAnimation != null) {
                    // 将动画绑定在View上
                    customView.startAnimation(pageEnterAnimation);
                }
            }
        }
        loginButtonLayout.setClickable(false);
    }

    public void resumeVideo(Activity activity) {
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * Hides whichever indicator is in use and makes the button clickable again.
     */
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.hideAnimation();
        } else {
            View customView = config.getCustomView();
            if (customView != null) {
                customView.setVisibility(View.GONE);
                // 清除动画
                customView.clearAnimation();
            }
        }
        loginButtonLayout.setClickable(true);
    }

    /**
     * Same as hideLoading, except that with neither a spinner nor a custom view it returns before
     * restoring clickability.
     */
    public void dismissLoading() {
        if (loadingView != null) {
            loadingView.hideAnimation();
        } else {
            View customView = config.getCustomView();
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            customView.clearAnimation();
        }
        loginButtonLayout.setClickable(true);
    }

    public LoginConfig getConfig() {
        return config;
    }

    /**
     * 显示提示勾选协议的Toast
     */
    public void showToast(Context context) {
        if (context == null) {
            return;
        }

        if (config.isToastVisible() && config.isToastEnabled() == null) {
            Toast.makeText(context.getApplicationContext(),
                    "\u8bf7\u70b9\u51fb\u540c\u610f\u534f\u8bae", Toast.LENGTH_SHORT).show();
        } else if (config.isToastVisible() && config.isToastEnabled() != null) {
            config.isToastEnabled().show();
        }

    }

    /**
     * Must be set before showLoginView, because addCustomViews captures the value at that moment.
     */
    public void setCustomViewCallback(ViewStateCallback callback) {
        this.customViewCallback = callback;
    }

    /**
     * 设置登录按钮是否可用.
     */
    public void setLoginEnabled(boolean enable) {
        this.loginDisabled = !enable;
        loginButtonLayout.setEnabled(enable);
    }

    /**
     * Builds the whole page and returns false if any step after setContentView throws, such as a
     * missing logo image; views added before the failure stay on screen. It must run before the
     * loading, enabling and video methods.
     */
    public boolean showLoginView(final Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//半透明导航栏
        }
        // The config flags map in order onto fullscreen, transparent status bar, hidden, color
        // set, super-dark, light status icons, navigation color set, status color, navigation
        // color, light navigation bar and hide navigation.
        applySystemBarStyle(act.getWindow(), config.isPrivacyUnderline(),
                config.getPrivacyAndText(), config.isPrivacyCheckedByDefault(),
                config.isPageFinishOnExit(), config.isShowLoadingDialog(), config.isPrivacyMustRead(),
                config.isLogoHidden(), config.getNavColor(), config.getLogoPaddingBottom(),
                config.isPrivacyHidden(), config.isLoginBtnEnabled());
        // The root is a GifView, held as a RelativeLayout, so the GIF branch can cast it back.
        rootLayout = new GifView(act);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        boolean backgroundSet = false;//是否已设置背景
        // Background priority: a video from getProtocolUrlThree, then a GIF resource from
        // getProtocolUrlTwo, then an image from getProtocolUrlOne. backgroundSet stops the lower
        // options once a higher one is chosen.
        try {
            String url = config.getProtocolUrlThree();
            if (!TextUtils.isEmpty(url)) {
                videoView = new ScalableVideoView(act.getApplicationContext());
                videoView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                setupVideo(videoView, act.getApplicationContext(), url, config.getProtocolUrlFour());
                rootLayout.addView(videoView);
                backgroundSet = true;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            String gifUrl = config.getProtocolUrlTwo();
            if (!backgroundSet && !TextUtils.isEmpty(gifUrl)) {
                try {

                    int id = ManifestUtil.getDrawableId(act, gifUrl);
                    GifView gifView = (GifView) rootLayout;
                    gifView.setGifImage(id);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // Counted as set even if loading the GIF threw, so the image option is never tried
                // after a configured GIF.
                backgroundSet = true;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            String backgroundImage = config.getProtocolUrlOne();
            if (!backgroundSet && !TextUtils.isEmpty(backgroundImage)) {
                Drawable drawable = ManifestUtil.loadDrawable(backgroundImage);
                if (drawable != null) {
                    rootLayout.setBackgroundDrawable(drawable);
                } else {
                    int id = ManifestUtil.getDrawableId(act, backgroundImage);
                    rootLayout.setBackgroundResource(id);

                }
            } else {
                rootLayout.setBackgroundColor(Color.parseColor(""));
            }
        } catch (Throwable exception) {
            rootLayout.setBackgroundColor(Color.parseColor(""));
        }
        // Children added after setContentView still appear; fitsSystemWindows pads the root for
        // the system bars, and clipToPadding keeps children inside that padding.
        act.setContentView(rootLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rootLayout.setFitsSystemWindows(true);
        }
        rootLayout.setClipToPadding(true);

        addBottomViews(rootLayout, config);

        RelativeLayout topBar = null;
        try {
            // Outside dialog mode the window is made full size and the nav bar is built; in dialog
            // mode the window is sized instead, topBar stays null and no nav bar exists.
            if (!config.isShowLoadingDialog()) {
                //设置窗口全屏显示
                setFullScreenWindow(act);
                topBar = createNavBar(act, config, loginClickListener);
                rootLayout.addView(topBar);
            } else {
                //设置窗口尺寸和位置
                applyWindowParams(act, config);
            }
            // 主内容相对布局
            RelativeLayout contentLayout = new RelativeLayout(act);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Here 1002 is a sibling in the root, so the content sits below the nav bar when one
            // was built.
            relativeLayoutParams.addRule(RelativeLayout.BELOW, 1002);
            contentLayout.setLayoutParams(relativeLayoutParams);
            rootLayout.addView(contentLayout);

            //添加导航栏上的自定义view
            addNavCustomViews(act, topBar, config);

            // logo、内容区、协议勾选
            contentLayout.addView(createLogoView(act, config));
            // The content block must be added before the checkbox row, because createCheckBox
            // reads loginButtonLayout, which createContentLayout assigns.
            contentLayout.addView(createContentLayout(act, loginDisabled));
            // Checking enables the login button unless isToastVisible or loginDisabled, sets the
            // checked image and logs event 6. Unchecking disables it unless isToastVisible, sets
            // the unchecked image and logs event 7. The same name lookup as createCheckBox is
            // used, but a direct Drawable is only applied on API 16 and above. The caller's
            // listener is called last.
            contentLayout.addView(createCheckboxRow(act, config, operator, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Context context = buttonView.getContext();
                    int id = 0;
                    boolean toastVisible = config.isToastVisible();
                    if (isChecked) {
                        if (!toastVisible && !loginDisabled) {
                            loginButtonLayout.setEnabled(true);
                        }
                        try {
                            String checkedBtnText = config.getNumberText();
                            Drawable drawable = ManifestUtil.loadDrawable(checkedBtnText);
                            if (drawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                buttonView.setBackground(drawable);
                            } else {
                                id = ManifestUtil.getDrawableId(context, checkedBtnText);
                            }
                        } catch (Exception exception) {
                            id = ManifestUtil.getDrawableId(context, "umcsdk_check_image");
                        }
                        ActionLogger.log(6, "");
                    } else {
                        if (!toastVisible) {
                            config.getPageStyle();
                            loginButtonLayout.setEnabled(false);
                        }
                        try {
                            String uncheckedBtnText = config.getLoginBtnText();
                            Drawable drawable = ManifestUtil.loadDrawable(uncheckedBtnText);
                            if (drawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                buttonView.setBackground(drawable);
                            } else {
                                id = ManifestUtil.getDrawableId(context, uncheckedBtnText);
                            }
                        } catch (Exception exception) {
                            id = ManifestUtil.getDrawableId(context, "umcsdk_uncheck_image");
                        }
                        ActionLogger.log(7, "");
                    }
                    if (id != 0) {
                        buttonView.setBackgroundResource(id);
                    }

                    if (checkedChangeListener != null) {
                        checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            }));
            // Custom and loading views are added last, so they draw above the built-in content.
            addCustomViews(contentLayout, config, customViewCallback);
            // 添加LoadingView
            addLoadingView(contentLayout, config);
        } catch (Throwable e) {
            AuthLog.warn(TAG, "" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * A spinner whose animation resource is loaded by name and given a linear interpolator for a
     * steady spin; a missing resource makes the constructor throw, which ends in showLoginView
     * returning false. showAnimation makes it visible and starts the spin, and hideAnimation sets
     * it GONE and clears the animation.
     */
    static class LoadingImageView extends ImageView {

        private Animation animation = null;

        public LoadingImageView(Context context) {
            super(context);
            initAnimation(context);
        }

        // 显示动画
        public void showAnimation() {
            this.setVisibility(View.VISIBLE);
            this.startAnimation(animation);
        }

        // 初始化动画
        protected void initAnimation(Context context) {
            // 导入动画
            animation = AnimationUtils.loadAnimation(context, ManifestUtil.getAnimId(context, "umcsdk_anim_loading"));
            LinearInterpolator lin = new LinearInterpolator();//设置动画匀速运动
            animation.setInterpolator(lin);
        }

        // 结束动画
        public void hideAnimation() {
            this.setVisibility(View.GONE);
            this.clearAnimation();
        }
    }
}
