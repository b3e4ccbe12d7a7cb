/*
 * A title bar that inflates its layout, reads its title from XML attributes and, inside an
 * Activity, makes the back icon finish that Activity. A spacer view stands in for the status bar,
 * and its height comes from a value shared through AppConfig and cached in SharedPrefs. The
 * right-hand control is either a text view or an image view, and settingType selects which one the
 * getters, visibility and listener methods act on. The left, middle and right slots can each be
 * replaced with an inflated layout or a given view.
 */
package com.telteria.exam.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteria.exam.R;

import app.settings.SettingsManager;
import storage.AttributeUtils;
import storage.ScreenUtils;
import storage.SharedPrefs;
import config.AppConfig;

public class CommonTitleBar extends LinearLayout {

    private ImageView backImage;
    private TextView titleText;
    private TextView settingTextView;
    private ImageView settingImageView;
    private ImageView redPointView;
    private View titleBarRoot;
    private View statusBar;
    /**
     * Decides which of the two setting views getRightButton, setOnSettingListener and
     * setSettingVisible use; text is the default.
     */
    private SettingType settingType = SettingType.SETTING_TYPE_TEXT;
    private String title;

    private enum SettingType {
        SETTING_TYPE_TEXT, SETTING_TYPE_IMG
    }

    public CommonTitleBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The title is read before initViews because initViews applies it.
        this.title = AttributeUtils.getTitle(context, attrs);
        initViews();
    }

    private void initViews() {
        final Context context = getContext();
        inflate(context, R.layout.common_title_bar, this);

        backImage = (ImageView) this.findViewById(R.id.common_img_back);
        titleText = (TextView) this.findViewById(R.id.common_tv_title);
        settingTextView = (TextView) this.findViewById(R.id.common_tv_setting);
        settingImageView = (ImageView) this.findViewById(R.id.common_img_setting);
        redPointView = (ImageView) this.findViewById(R.id.common_red_point);
        titleBarRoot = findViewById(R.id.common_titlebar_root);
        findViewById(R.id.common_title_bar_shadow);
        statusBar = findViewById(R.id.common_titlebar_status_bar);

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // The back icon only finishes the host when the context is an Activity; otherwise it has
        // no listener until setOnBackListener is called.
        if (context instanceof Activity) {
            setOnBackListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });
        }

        // The full-screen setting decides whether the spacer collapses to 0 or takes the
        // status-bar height.
        adjustStatusBarHeight(SettingsManager.getInstance().isFullScreen());
    }

    /**
     * Fills AppConfig.statusBarHeight only while it is still 0 and only on API levels above 18. It
     * tries the visible frame top first, then the SharedPrefs cache, then ScreenUtils, and stores
     * any non-zero result for later bars. The context must be an Activity, because it is cast to
     * one.
     */
    public void adjustStatusBarHeight(boolean isHideStatusBar) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && AppConfig.statusBarHeight == 0) {
            Rect frame = new Rect();
            // 使用 windowVisibleDisplayFrame 获取可见区域
            ((Activity) titleBarRoot.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // A frame top of 0 means the window gave no usable value, so the code falls back to
            // the cache instead of storing 0.
            if (frame.top != 0) {
                AppConfig.statusBarHeight = frame.top;
                SharedPrefs.putInt("STATUS_BAR_HEIGHT", frame.top);
                SharedPrefs.commit();
            } else {
                // 如果动态获取失败，尝试从缓存中获取
                int statusBarHeight = SharedPrefs.getInt("STATUS_BAR_HEIGHT", 0);
                if (statusBarHeight != 0) {
                    AppConfig.statusBarHeight = statusBarHeight;
                } else {
                    // 最后兜底
                    int height = ScreenUtils.getStatusBarHeight((Activity) getContext());
                    if (height != 0) {
                        AppConfig.statusBarHeight = height;
                        SharedPrefs.putInt("STATUS_BAR_HEIGHT", height);
                        SharedPrefs.commit();
                    }
                }
            }
        }

        // A hidden status bar forces the spacer to height 0; when it is shown on API 18 or lower,
        // the spacer keeps its layout height.
        if (isHideStatusBar) {
            LayoutParams params = (LayoutParams) statusBar.getLayoutParams();
            params.height = 0;
            statusBar.setLayoutParams(params);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                LayoutParams params = (LayoutParams) statusBar.getLayoutParams();
                params.height = AppConfig.statusBarHeight;
                statusBar.setLayoutParams(params);
            }
        }
    }

    /**
     * Clears the slot first, so each call replaces the slot's content instead of adding to it.
     */
    private void inflateInto(int layoutId, int viewId) {
        ViewGroup root = (ViewGroup) findViewById(layoutId);
        root.removeAllViews();
        inflate(getContext(), viewId, root);
    }

    private void addViewTo(int layoutId, View v) {
        ViewGroup root = (ViewGroup) findViewById(layoutId);
        root.removeAllViews();
        root.addView(v);
    }

    public int getLeftButtonId() {
        return getBackImageView().getId();
    }

    private ImageView getBackImageView() {
        return backImage;
    }

    /**
     * Returns the id of whichever setting view settingType currently selects, or 0 if there is
     * none.
     */
    public int getRightButtonId() {
        View settingView = getRightButton();
        return settingView != null ? settingView.getId() : 0;
    }

    public View getRightButton() {
        switch (settingType) {
            case SETTING_TYPE_TEXT:
                return settingTextView;
            case SETTING_TYPE_IMG:
                return settingImageView;
            default:
                return null;
        }
    }

    public TextView getTitleView() {
        return titleText;
    }

    private void setSettingType(SettingType type) {
        settingType = type;
    }

    public void setBackVisible(boolean isVisible) {
        this.backImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setLeftView(int resId) {
        inflateInto(R.id.common_ll_left, resId);
    }

    public void setLeftView(View v) {
        addViewTo(R.id.common_ll_left, v);
    }

    public void setMiddleView(int resId) {
        inflateInto(R.id.common_ll_middle, resId);
    }

    public void setMiddleView(View v) {
        addViewTo(R.id.common_ll_middle, v);
    }

    public void setOnBackListener(OnClickListener l) {
        backImage.setOnClickListener(l);
    }

    /**
     * Binds the same listener to the back icon and to the setting view that is current at call
     * time.
     */
    public void setOnButtonListener(OnClickListener l) {
        setOnBackListener(l);
        setOnSettingListener(l);
    }

    /**
     * Only the view of the current type gets the listener, so call this after setSettingImg or
     * setSettingTxt; switching type later leaves the other view without it.
     */
    public void setOnSettingListener(OnClickListener l) {
        switch (settingType) {
            case SETTING_TYPE_TEXT:
                settingTextView.setOnClickListener(l);
                break;
            case SETTING_TYPE_IMG:
                settingImageView.setOnClickListener(l);
                break;
        }
    }

    public void setRedPointDrawable(Drawable drawable) {
        redPointView.setImageDrawable(drawable);
    }

    public void setRedPointResource(int resid) {
        redPointView.setImageResource(resid);
    }

    public void setRedPointVisibility(int visibility) {
        redPointView.setVisibility(visibility);
    }

    public void setRightView(int resId) {
        inflateInto(R.id.common_ll_right, resId);
    }

    public void setRightView(View v) {
        addViewTo(R.id.common_ll_right, v);
    }

    /**
     * The type is set before setSettingVisible so that the image view, not the text view, is the
     * one shown.
     */
    public void setSettingImg(int resId) {
        setSettingType(SettingType.SETTING_TYPE_IMG);
        setSettingVisible(true);
        settingImageView.setImageResource(resId);
    }

    public void setSettingImg(Drawable d) {
        setSettingType(SettingType.SETTING_TYPE_IMG);
        setSettingVisible(true);
        settingImageView.setImageDrawable(d);
    }

    /**
     * As with the image setters, the type is switched first so the text view becomes the visible
     * one.
     */
    public void setSettingTxt(CharSequence text) {
        setSettingType(SettingType.SETTING_TYPE_TEXT);
        setSettingVisible(true);
        settingTextView.setText(text);
    }

    public void setSettingTxt(int resid) {
        setSettingType(SettingType.SETTING_TYPE_TEXT);
        setSettingVisible(true);
        settingTextView.setText(resid);
    }

    /**
     * Both views are hidden first, so at most one setting view is ever visible.
     */
    public void setSettingVisible(boolean isVisible) {
        settingImageView.setVisibility(View.GONE);
        settingTextView.setVisibility(View.GONE);

        if (isVisible) {
            switch (settingType) {
                case SETTING_TYPE_TEXT:
                    settingTextView.setVisibility(View.VISIBLE);
                    break;
                case SETTING_TYPE_IMG:
                    settingImageView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * The null check lets this run even if called before the views are bound; setTitle(int) has no
     * such check.
     */
    public void setTitle(CharSequence title) {
        if (titleText != null) titleText.setText(title);
    }

    public void setTitle(int resid) {
        titleText.setText(resid);
    }
}
