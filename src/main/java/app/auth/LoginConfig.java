/*
 * Holds the text, colour, size, offset and behaviour settings for a login page and its privacy
 * section, and is created only through the nested Builder. Callers chain Builder setters, each of
 * which returns the same builder, and then call build(); the private constructor copies every
 * builder field into a new config. After that the config exposes its values through getters only,
 * except startTime, which has its own setter. addCustomView and addNavCustomView wrap views in
 * ViewState records kept in two separate lists. Those lists and the padding array pass by
 * reference, so a builder and every config it built share them.
 */
package app.auth;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.PrivacyBean;
import verify.config.ViewState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginConfig {
    /**
     * The only field the constructor does not copy: it starts at 0 and changes only through
     * setStartTime, which can be called at any time after build().
     */
    private long startTime;
    private PageHandler pageHandler;
    /**
     * These field initializers never reach a built config, because the constructor overwrites
     * every field except startTime with the Builder's value. Defaults have to be changed in
     * Builder, and copies such as the extraBtn values here have no effect.
     */
    private boolean dialogMode = false;
    private int dialogWidth = 300;
    private int dialogHeight = 500;
    private int dialogOffsetX = 0;
    private int dialogOffsetY = 0;
    private boolean dialogBottom = false;
    private int logoOffsetX = -1;
    private String backgroundImage = null;
    private boolean closeAnimEnabled = false;
    private boolean startAnimEnabled = false;
    private boolean privacyBookTitleMark = false;
    private boolean loginBtnTextBold = false;
    private boolean sloganTextBold = false;
    private boolean numberTextBold = false;
    private boolean privacyClickable = true;
    private boolean backPressedAvailable = true;
    private boolean dimEnabled = false;
    /**
     * The 0.0F initializer is always replaced by the Builder's 0.5F. Builder has no setter for
     * dimAmount, so every built config reports 0.5F.
     */
    private float dimAmount = 0.0F;
    private int enterAnimId = 0;
    private int exitAnimId = 0;
    private boolean extraBtnVisible = false;
    private int extraBtnGravity = Gravity.CENTER;
    private int extraBtnLayoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int extraBtnLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int extraBtnOffsetX = 0;
    private int extraBtnOffsetY = 0;
    private int extraBtnTextSize = 12;
    private int extraBtnTextColor = -13421773;
    private int extraBtnRadius = 6;
    private int extraBtnTextGravity = Gravity.CENTER;
    private String extraBtnImage = "umcsdk_login_btn_bg";
    private int extraBtnBgColor = -1;
    private int extraBtnWidth = 120;
    private int extraBtnHeight = 30;
    private int navColor = -1;
    private int navTextColor = -1;
    private int logoWidth = -1;
    private int logoHeight = -1;
    private int logoOffsetY = -1;
    private int numberColor = -1;
    private int numberOffsetY = -1;
    private int loginBtnOffsetY = -1;
    private int loginBtnTextColor = -1;
    private int privacyTopOffsetY = -1;
    private int privacyOffsetY = -1;
    private int loginBtnOffsetX = -1;
    private int sloganOffsetBottomY = -1;
    private int loginBtnOffsetBottomY = -1;
    private int sloganOffsetX = -1;
    private int privacyLinkColor = -1;
    private int sloganTextColor = -1;
    private String navText;
    private String navReturnImage;
    private boolean logoHidden;
    private String loginBtnText;
    private String loginBtnImage;
    private String uncheckedImage;
    private String checkedImage;
    private int privacyBaseColor;
    private int sloganOffsetY;
    private String extraNameOne;
    private String extraUrlOne;
    private String extraNameTwo;
    private String extraUrlTwo;
    private boolean navTransparent;
    /**
     * Declared as Number so setNumberSize can take an int or a float. getNumberSize calls
     * floatValue on it, so a null passed to setNumberSize is stored and only fails, with a
     * NullPointerException, when the getter runs.
     */
    private Number numberSize;
    private boolean privacyChecked;
    private int logoOffsetBottomY;
    private int numberOffsetX;
    private int numberOffsetBottomY;
    private int privacyOffsetX;
    private int loginBtnWidth;
    private int loginBtnHeight;
    /**
     * Only setLoginBtnTextSize(int) writes this in Builder, so it always holds an autoboxed
     * Integer and is never null; the getter widens it to float.
     */
    private Number loginBtnTextSize;
    private boolean privacyTextCentered;
    private boolean privacyUnderlined;
    private String privacyPrefix;
    private String privacySuffix;
    private boolean privacyCheckboxInCenter;
    private boolean privacyTextBold;
    private boolean privacyStatusBarDark;
    private boolean privacyCheckboxHidden;
    private int privacyGravity;
    private boolean privacyNavHidden;
    private int privacyCheckboxWidth;
    private int privacyCheckboxHeight;
    private int privacyCheckboxMargin;
    private int privacyCheckboxOffsetY;
    private int privacyCheckboxOffsetX;
    private boolean checkboxOnRight;
    private boolean privacyNavTitleBold;
    private int privacyNavColor;
    private int privacyNavTextColor;
    private int privacyTextWidth;
    private int privacyTextHeight;
    private boolean privacyNavTransparent;
    private int privacyNavTextSize;
    private int privacyTextSize;
    private int privacyMarginBottom;
    private boolean statusBarDarkMode;
    private int privacyTextMargin;
    /**
     * The same array object the Builder created, not a copy. Writing into the array returned by
     * getPrivacyTextPadding therefore changes this config, the builder and any other config built
     * from it.
     */
    private int[] privacyTextPadding;
    private boolean numberHidden;
    private int navReturnBtnOffsetX;
    private boolean navReturnBtnHidden;
    private boolean navHidden;
    private View loadingView;
    private int statusBarColor;
    private int statusBarTextColor;
    private boolean statusBarTransparent;
    private int navTextGravity;
    /**
     * Holding a View keeps that view and its Context reachable for as long as this config is
     * reachable.
     */
    private View backgroundView;
    private boolean sloganHidden;
    private boolean privacyStatusBarHidden;
    private Animation loadingAnimation;
    private boolean virtualButtonHidden;
    private boolean virtualButtonTransparent;
    /**
     * Stored independently of privacyToastEnabled: setToast(true, null) leaves the flag on with no
     * Toast to show.
     */
    private Toast privacyToast;
    private boolean privacyToastEnabled;
    private boolean privacyToastRepeat;
    private boolean dialogCancelable;
    /**
     * Both view lists are the builder's own CopyOnWriteArrayList instances. A view added to the
     * builder after build() therefore also appears in configs that were already built.
     */
    private List<ViewState> customViews;
    private List<ViewState> navCustomViews;
    private String privacyNavReturnImage;
    private int customWidth;
    private int customHeight;
    private List<PrivacyBean> privacyBeans;
    /**
     * Each app privacy name and url is null when its setter was never called, "" for both when the
     * setter rejected the pair, and otherwise both are non-empty.
     */
    private String appPrivacyOneName;
    private String appPrivacyOneUrl;
    private String appPrivacyTwoName;
    private String appPrivacyTwoUrl;
    private int orientation;
    private String privacyNavTitleOne;
    private String privacyNavTitleTwo;

    /**
     * Copies every field except startTime straight from the builder. Primitives and Strings are
     * fixed at build time, but the two ViewState lists, the padding array, the Views, the
     * Animation and the Toast are shared references.
     */
    private LoginConfig(Builder builder) {
        navColor = builder.navColor;
        navText = builder.navText;
        navTextColor = builder.navTextColor;
        navReturnImage = builder.navReturnImage;
        logoWidth = builder.logoWidth;
        logoHeight = builder.logoHeight;
        logoOffsetY = builder.logoOffsetY;
        logoHidden = builder.logoHidden;
        numberColor = builder.numberColor;
        numberOffsetY = builder.numberOffsetY;
        loginBtnText = builder.loginBtnText;
        loginBtnOffsetY = builder.loginBtnOffsetY;
        loginBtnTextColor = builder.loginBtnTextColor;
        loginBtnImage = builder.loginBtnImage;
        uncheckedImage = builder.uncheckedImage;
        checkedImage = builder.checkedImage;
        appPrivacyOneName = builder.appPrivacyOneName;
        appPrivacyOneUrl = builder.appPrivacyOneUrl;
        privacyBaseColor = builder.privacyBaseColor;
        privacyLinkColor = builder.privacyLinkColor;
        appPrivacyTwoName = builder.appPrivacyTwoName;
        appPrivacyTwoUrl = builder.appPrivacyTwoUrl;
        sloganOffsetY = builder.sloganOffsetY;
        sloganTextColor = builder.sloganTextColor;
        extraNameOne = builder.extraNameOne;
        extraUrlOne = builder.extraUrlOne;
        extraNameTwo = builder.extraNameTwo;
        extraUrlTwo = builder.extraUrlTwo;
        navTransparent = builder.navTransparent;
        numberSize = builder.numberSize;
        privacyChecked = builder.privacyChecked;
        dialogMode = builder.dialogMode;
        dialogWidth = builder.dialogWidth;
        dialogHeight = builder.dialogHeight;
        dialogOffsetX = builder.dialogOffsetX;
        dialogOffsetY = builder.dialogOffsetY;
        dialogBottom = builder.dialogBottom;
        logoOffsetX = builder.logoOffsetX;
        logoOffsetBottomY = builder.logoOffsetBottomY;
        numberOffsetX = builder.numberOffsetX;
        numberOffsetBottomY = builder.numberOffsetBottomY;
        privacyTopOffsetY = builder.privacyTopOffsetY;
        privacyOffsetY = builder.privacyOffsetY;
        loginBtnOffsetX = builder.loginBtnOffsetX;
        sloganOffsetBottomY = builder.sloganOffsetBottomY;
        loginBtnOffsetBottomY = builder.loginBtnOffsetBottomY;
        sloganOffsetX = builder.sloganOffsetX;
        privacyOffsetX = builder.privacyOffsetX;
        loginBtnWidth = builder.loginBtnWidth;
        loginBtnHeight = builder.loginBtnHeight;
        loginBtnTextSize = builder.loginBtnTextSize;
        privacyTextCentered = builder.privacyTextCentered;
        privacyUnderlined = builder.privacyUnderlined;
        privacyPrefix = builder.privacyPrefix;
        privacySuffix = builder.privacySuffix;
        privacyCheckboxInCenter = builder.privacyCheckboxInCenter;
        privacyTextBold = builder.privacyTextBold;
        privacyStatusBarDark = builder.privacyStatusBarDark;
        privacyCheckboxHidden = builder.privacyCheckboxHidden;
        privacyGravity = builder.privacyGravity;
        privacyNavHidden = builder.privacyNavHidden;
        privacyCheckboxWidth = builder.privacyCheckboxWidth;
        privacyCheckboxHeight = builder.privacyCheckboxHeight;
        privacyCheckboxMargin = builder.privacyCheckboxMargin;
        privacyCheckboxOffsetY = builder.privacyCheckboxOffsetY;
        privacyCheckboxOffsetX = builder.privacyCheckboxOffsetX;
        checkboxOnRight = builder.checkboxOnRight;
        privacyNavTitleBold = builder.privacyNavTitleBold;
        privacyNavColor = builder.privacyNavColor;
        privacyNavTextColor = builder.privacyNavTextColor;
        privacyTextWidth = builder.privacyTextWidth;
        privacyTextHeight = builder.privacyTextHeight;
        privacyNavTransparent = builder.privacyNavTransparent;
        privacyNavTextSize = builder.privacyNavTextSize;
        privacyTextSize = builder.privacyTextSize;
        privacyMarginBottom = builder.privacyMarginBottom;
        statusBarDarkMode = builder.statusBarDarkMode;
        privacyTextMargin = builder.privacyTextMargin;
        privacyTextPadding = builder.privacyTextPadding;
        numberHidden = builder.numberHidden;
        navReturnBtnOffsetX = builder.navReturnBtnOffsetX;
        navReturnBtnHidden = builder.navReturnBtnHidden;
        navHidden = builder.navHidden;
        loadingView = builder.loadingView;
        statusBarColor = builder.statusBarColor;
        statusBarTextColor = builder.statusBarTextColor;
        statusBarTransparent = builder.statusBarTransparent;
        navTextGravity = builder.navTextGravity;
        backgroundView = builder.backgroundView;
        sloganHidden = builder.sloganHidden;
        privacyStatusBarHidden = builder.privacyStatusBarHidden;
        loadingAnimation = builder.loadingAnimation;
        backgroundImage = builder.backgroundImage;
        orientation = builder.orientation;
        virtualButtonHidden = builder.virtualButtonHidden;
        virtualButtonTransparent = builder.virtualButtonTransparent;
        privacyToast = builder.privacyToast;
        privacyToastEnabled = builder.privacyToastEnabled;
        privacyToastRepeat = builder.privacyToastRepeat;
        privacyNavTitleOne = builder.privacyNavTitleOne;
        privacyNavTitleTwo = builder.privacyNavTitleTwo;
        closeAnimEnabled = builder.closeAnimEnabled;
        startAnimEnabled = builder.startAnimEnabled;
        privacyBookTitleMark = builder.privacyBookTitleMark;
        loginBtnTextBold = builder.loginBtnTextBold;
        sloganTextBold = builder.sloganTextBold;
        numberTextBold = builder.numberTextBold;
        backPressedAvailable = builder.backPressedAvailable;
        dimEnabled = builder.dimEnabled;
        dialogCancelable = builder.dialogCancelable;
        privacyClickable = builder.privacyClickable;
        customViews = builder.customViews;
        navCustomViews = builder.navCustomViews;
        dimAmount = builder.dimAmount;
        privacyNavReturnImage = builder.privacyNavReturnImage;
        customWidth = builder.customWidth;
        customHeight = builder.customHeight;
        enterAnimId = builder.enterAnimId;
        exitAnimId = builder.exitAnimId;
        privacyBeans = builder.privacyBeans;
        extraBtnVisible = builder.extraBtnVisible;
        pageHandler = builder.pageHandler;
        extraBtnGravity = builder.extraBtnGravity;
        extraBtnLayoutWidth = builder.extraBtnLayoutWidth;
        extraBtnLayoutHeight = builder.extraBtnLayoutHeight;
        extraBtnOffsetX = builder.extraBtnOffsetX;
        extraBtnOffsetY = builder.extraBtnOffsetY;
        extraBtnTextSize = builder.extraBtnTextSize;
        extraBtnTextColor = builder.extraBtnTextColor;
        extraBtnRadius = builder.extraBtnRadius;
        extraBtnTextGravity = builder.extraBtnTextGravity;
        extraBtnBgColor = builder.extraBtnBgColor;
        extraBtnImage = builder.extraBtnImage;
        extraBtnHeight = builder.extraBtnHeight;
        extraBtnWidth = builder.extraBtnWidth;
    }

    public int getLoginBtnTextColor() {
        return loginBtnTextColor;
    }

    public int getNavTextGravity() {
        return navTextGravity;
    }

    /**
     * Converts the stored Integer, so the Builder default 15 comes back as 15.0f.
     */
    public float getLoginBtnTextSize() {
        return loginBtnTextSize.floatValue();
    }

    public int getPrivacyTopOffsetY() {
        return privacyTopOffsetY;
    }

    public int getLoginBtnWidth() {
        return loginBtnWidth;
    }

    public int getPrivacyOffsetY() {
        return privacyOffsetY;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public int getPrivacyTextSize() {
        return privacyTextSize;
    }

    public int getPrivacyNavColor() {
        return privacyNavColor;
    }

    public int getPrivacyMarginBottom() {
        return privacyMarginBottom;
    }

    public int getLogoOffsetBottomY() {
        return logoOffsetBottomY;
    }

    public int getEnterAnimId() {
        return enterAnimId;
    }

    public int getLogoOffsetY() {
        return logoOffsetY;
    }

    public int getLogoOffsetX() {
        return logoOffsetX;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public int getPrivacyOffsetX() {
        return privacyOffsetX;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public int getSloganOffsetY() {
        return sloganOffsetY;
    }

    public int getNavColor() {
        return navColor;
    }

    public int getSloganTextColor() {
        return sloganTextColor;
    }

    public int getPrivacyCheckboxHeight() {
        return privacyCheckboxHeight;
    }

    public int getNavReturnBtnOffsetX() {
        return navReturnBtnOffsetX;
    }

    public int getPrivacyCheckboxMargin() {
        return privacyCheckboxMargin;
    }

    public String getUncheckedImage() {
        return uncheckedImage;
    }

    public int getPrivacyCheckboxOffsetX() {
        return privacyCheckboxOffsetX;
    }

    public int getExitAnimId() {
        return exitAnimId;
    }

    public int getPrivacyCheckboxOffsetY() {
        return privacyCheckboxOffsetY;
    }

    public PageHandler getPageHandler() {
        return pageHandler;
    }

    public int getPrivacyCheckboxWidth() {
        return privacyCheckboxWidth;
    }

    public boolean isDialogBottom() {
        return dialogBottom;
    }

    public String getNavReturnImage() {
        return navReturnImage;
    }

    public boolean isDialogMode() {
        return dialogMode;
    }

    public String getNavText() {
        return navText;
    }

    public boolean isPrivacyToastEnabled() {
        return privacyToastEnabled;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    public boolean isPrivacyToastRepeat() {
        return privacyToastRepeat;
    }

    public int getPrivacyGravity() {
        return privacyGravity;
    }

    public boolean isPrivacyTextCentered() {
        return privacyTextCentered;
    }

    public int getNumberOffsetY() {
        return numberOffsetY;
    }

    public boolean isLogoHidden() {
        return logoHidden;
    }

    public int getNumberColor() {
        return numberColor;
    }

    public boolean isExtraBtnVisible() {
        return extraBtnVisible;
    }

    public int getPrivacyTextHeight() {
        return privacyTextHeight;
    }

    public boolean isCheckboxOnRight() {
        return checkboxOnRight;
    }

    public int getPrivacyNavTextColor() {
        return privacyNavTextColor;
    }

    public boolean isPrivacyCheckboxHidden() {
        return privacyCheckboxHidden;
    }

    public int getPrivacyTextWidth() {
        return privacyTextWidth;
    }

    public boolean isPrivacyNavHidden() {
        return privacyNavHidden;
    }

    public int getNumberOffsetX() {
        return numberOffsetX;
    }

    public boolean isNavTransparent() {
        return navTransparent;
    }

    /**
     * Returns whatever Number was stored, as a float: the default 18 gives 18.0f, and
     * setNumberSize(16.5f) gives 16.5f. It throws NullPointerException if setNumberSize(null) was
     * used.
     */
    public float getNumberSize() {
        return numberSize.floatValue();
    }

    public boolean isBackPressedAvailable() {
        return backPressedAvailable;
    }

    public String getExtraUrlOne() {
        return extraUrlOne;
    }

    public List<PrivacyBean> getPrivacyBeans() {
        return privacyBeans;
    }

    public boolean isPrivacyClickable() {
        return privacyClickable;
    }

    public String getExtraNameOne() {
        return extraNameOne;
    }

    public int getExtraBtnTextGravity() {
        return extraBtnTextGravity;
    }

    public boolean isPrivacyNavTransparent() {
        return privacyNavTransparent;
    }

    public String getExtraUrlTwo() {
        return extraUrlTwo;
    }

    public int getExtraBtnRadius() {
        return extraBtnRadius;
    }

    public boolean isDimEnabled() {
        return dimEnabled;
    }

    public String getExtraNameTwo() {
        return extraNameTwo;
    }

    public int getExtraBtnGravity() {
        return extraBtnGravity;
    }

    public boolean isStatusBarDarkMode() {
        return statusBarDarkMode;
    }

    /**
     * Returns the live shared list rather than a snapshot, so adding to it or removing from it
     * changes the config and its builder.
     */
    public List<ViewState> getNavCustomViews() {
        return navCustomViews;
    }

    public int getExtraBtnLayoutHeight() {
        return extraBtnLayoutHeight;
    }

    public boolean isSloganHidden() {
        return sloganHidden;
    }

    public String getCheckedImage() {
        return checkedImage;
    }

    public int getExtraBtnHeight() {
        return extraBtnHeight;
    }

    public boolean isStatusBarTransparent() {
        return statusBarTransparent;
    }

    public int getPrivacyBaseColor() {
        return privacyBaseColor;
    }

    public String getExtraBtnImage() {
        return extraBtnImage;
    }

    public boolean isStartAnimEnabled() {
        return startAnimEnabled;
    }

    public int getPrivacyLinkColor() {
        return privacyLinkColor;
    }

    public int getExtraBtnWidth() {
        return extraBtnWidth;
    }

    public boolean isPrivacyBookTitleMark() {
        return privacyBookTitleMark;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getExtraBtnOffsetX() {
        return extraBtnOffsetX;
    }

    public boolean isSloganTextBold() {
        return sloganTextBold;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public int getExtraBtnOffsetY() {
        return extraBtnOffsetY;
    }

    public boolean isLoginBtnTextBold() {
        return loginBtnTextBold;
    }

    /**
     * Returns the live list of ViewState entries that addCustomView filled, in the order the calls
     * were made, with duplicates kept.
     */
    public List<ViewState> getCustomViews() {
        return customViews;
    }

    public int getExtraBtnTextColor() {
        return extraBtnTextColor;
    }

    public boolean isVirtualButtonHidden() {
        return virtualButtonHidden;
    }

    public int getDialogHeight() {
        return dialogHeight;
    }

    public int getExtraBtnTextSize() {
        return extraBtnTextSize;
    }

    public boolean isPrivacyUnderlined() {
        return privacyUnderlined;
    }

    public int getDialogOffsetX() {
        return dialogOffsetX;
    }

    public int getExtraBtnLayoutWidth() {
        return extraBtnLayoutWidth;
    }

    public boolean isVirtualButtonTransparent() {
        return virtualButtonTransparent;
    }

    public int getDialogOffsetY() {
        return dialogOffsetY;
    }

    public int getExtraBtnBgColor() {
        return extraBtnBgColor;
    }

    public boolean isDialogCancelable() {
        return dialogCancelable;
    }

    public int getDialogWidth() {
        return dialogWidth;
    }

    /**
     * Returns the stored array itself; with the defaults it holds four entries of 3.
     */
    public int[] getPrivacyTextPadding() {
        return privacyTextPadding;
    }

    public boolean isNumberTextBold() {
        return numberTextBold;
    }

    /**
     * Always 0.5F for configs made by Builder, since that value has no setter.
     */
    public float getDimAmount() {
        return dimAmount;
    }

    public int getPrivacyTextMargin() {
        return privacyTextMargin;
    }

    public boolean isNumberHidden() {
        return numberHidden;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public String getPrivacySuffix() {
        return privacySuffix;
    }

    public boolean isNavReturnBtnHidden() {
        return navReturnBtnHidden;
    }

    public int getCustomHeight() {
        return customHeight;
    }

    public String getPrivacyPrefix() {
        return privacyPrefix;
    }

    public boolean isNavHidden() {
        return navHidden;
    }

    /**
     * May be null while isPrivacyToastEnabled returns true, because setToast stores both values as
     * given.
     */
    public Toast getPrivacyToast() {
        return privacyToast;
    }

    public int getSloganOffsetX() {
        return sloganOffsetX;
    }

    public boolean isPrivacyTextBold() {
        return privacyTextBold;
    }

    public Animation getLoadingAnimation() {
        return loadingAnimation;
    }

    public int getLoginBtnOffsetX() {
        return loginBtnOffsetX;
    }

    public boolean isPrivacyStatusBarHidden() {
        return privacyStatusBarHidden;
    }

    public String getLoginBtnImage() {
        return loginBtnImage;
    }

    public int getSloganOffsetBottomY() {
        return sloganOffsetBottomY;
    }

    public boolean isPrivacyCheckboxInCenter() {
        return privacyCheckboxInCenter;
    }

    public int getPrivacyNavTextSize() {
        return privacyNavTextSize;
    }

    public int getLoginBtnOffsetBottomY() {
        return loginBtnOffsetBottomY;
    }

    public boolean isPrivacyStatusBarDark() {
        return privacyStatusBarDark;
    }

    public int getLoginBtnHeight() {
        return loginBtnHeight;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public boolean isPrivacyNavTitleBold() {
        return privacyNavTitleBold;
    }

    public int getNumberOffsetBottomY() {
        return numberOffsetBottomY;
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    public boolean isCloseAnimEnabled() {
        return closeAnimEnabled;
    }

    public int getLoginBtnOffsetY() {
        return loginBtnOffsetY;
    }

    public String getPrivacyNavReturnImage() {
        return privacyNavReturnImage;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public String getLoginBtnText() {
        return loginBtnText;
    }

    public int getStatusBarTextColor() {
        return statusBarTextColor;
    }

    /**
     * Callers of the four app privacy getters have to treat null (pair never set) and "" (pair
     * rejected) as the two empty cases.
     */
    public String getAppPrivacyOneName() {
        return appPrivacyOneName;
    }

    public String getAppPrivacyOneUrl() {
        return appPrivacyOneUrl;
    }

    public String getAppPrivacyTwoName() {
        return appPrivacyTwoName;
    }

    public String getAppPrivacyTwoUrl() {
        return appPrivacyTwoUrl;
    }

    /**
     * Returns the value passed to setOrientation unchanged, or the Builder default of -2 if none
     * was passed.
     */
    public int getOrientation() {
        return orientation;
    }

    public String getPrivacyNavTitleOne() {
        return privacyNavTitleOne;
    }

    public String getPrivacyNavTitleTwo() {
        return privacyNavTitleTwo;
    }

    /**
     * The only mutator on a built config. Each call overwrites the previous value, and the value
     * is stored with no check on its range.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Fluent builder: every setter returns this, so calls can be chained in any order, and a later
     * call to the same setter overwrites the earlier value. build() can be called several times,
     * and all resulting configs share this builder's view lists and padding array.
     */
    public static class Builder {
        /**
         * None of the four extra name and url fields has a setter, so built configs always return
         * null for them.
         */
        private String extraNameOne;
        private String extraUrlOne;
        private String extraNameTwo;
        private String extraUrlTwo;
        private int customWidth;
        private int customHeight;
        /**
         * privacyBeans, customWidth and customHeight have no setters either, so configs built here
         * return null, 0 and 0 for them.
         */
        private List<PrivacyBean> privacyBeans;
        private PageHandler pageHandler;
        private int navColor = -16742704;
        /**
         * The default nav title is a unicode-escaped literal; setNavText replaces it with any
         * value, including null, without a check.
         */
        private String navText = "\u767b\u5f55";
        private int navTextColor = -1;
        /**
         * navReturnImage and privacyNavReturnImage default to the same image name, and only
         * navReturnImage has a setter.
         */
        private String navReturnImage = "umcsdk_return_bg";
        private boolean navTransparent = false;
        private int logoWidth = 70;
        private int logoHeight = 70;
        private int logoOffsetY = 50;
        private boolean logoHidden = false;
        private int numberColor = -16742704;
        private int numberOffsetY = 184;
        /**
         * Stored as an Integer autoboxed from the literal 18 until setNumberSize replaces it.
         */
        private Number numberSize = 18;
        private String loginBtnText = "\u672c\u673a\u53f7\u7801\u4e00\u952e\u767b\u5f55";
        private int loginBtnOffsetY = 254;
        private int loginBtnTextColor = -1;
        /**
         * extraBtnImage further down defaults to this same image name.
         */
        private String loginBtnImage = "umcsdk_login_btn_bg";
        private String uncheckedImage = "umcsdk_uncheck_image";
        private String checkedImage = "umcsdk_check_image";
        /**
         * privacyOffsetY has no setter, so every config gets 30.
         */
        private int privacyOffsetY = 30;
        private boolean privacyChecked = false;
        /**
         * These app privacy values stay null unless setAppPrivacyOne or setAppPrivacyTwo is
         * called.
         */
        private String appPrivacyOneName = null;
        private String appPrivacyOneUrl = null;
        private int privacyBaseColor = -10066330;
        private int privacyLinkColor = -16007674;
        private String appPrivacyTwoName = null;
        private String appPrivacyTwoUrl = null;
        private int sloganOffsetY = 224;
        private int sloganTextColor = -10066330;
        /**
         * CopyOnWriteArrayList copies its backing array on each add, so code iterating over a list
         * handed out earlier does not see a ConcurrentModificationException when views are added
         * later.
         */
        private List<ViewState> customViews = new CopyOnWriteArrayList<>();
        private List<ViewState> navCustomViews = new CopyOnWriteArrayList<>();
        private String privacyNavReturnImage = "umcsdk_return_bg";
        /**
         * The dialog flag, size, offsets and bottom flag have no setters, so built configs always
         * have dialog mode off, 300 by 500 and offsets of 0.
         */
        private boolean dialogMode = false;
        private int dialogWidth = 300;
        private int dialogHeight = 500;
        private int dialogOffsetX = 0;
        private int dialogOffsetY = 0;
        private boolean dialogBottom = false;
        /**
         * Of the -1 offsets from here through privacyOffsetX, only privacyTopOffsetY and
         * sloganOffsetX have setters; every other one reaches each built config as -1.
         */
        private int logoOffsetX = -1;
        private int logoOffsetBottomY = -1;
        private int numberOffsetX = -1;
        private int numberOffsetBottomY = -1;
        private int privacyTopOffsetY = -1;
        private int loginBtnOffsetX = -1;
        private int loginBtnOffsetBottomY = -1;
        private int sloganOffsetX = -1;
        private int sloganOffsetBottomY = -1;
        private int privacyOffsetX = -1;
        private int loginBtnWidth = 300;
        private int loginBtnHeight = 36;
        private Number loginBtnTextSize = 15;
        private boolean privacyTextCentered = false;
        private boolean privacyUnderlined = false;
        /**
         * The default prefix and suffix are unicode-escaped literals. setPrivacyText always
         * replaces both together, so changing one means passing the other again.
         */
        private String privacyPrefix = "\u767b\u5f55\u5373\u540c\u610f";
        private String privacyConnector = "\u548c";
        private String privacySeparator = "\u3001";
        private String privacySuffix = "\u5e76\u4f7f\u7528\u672c\u673a\u53f7\u7801\u767b\u5f55";
        private boolean privacyStatusBarHidden = false;
        private int privacyGravity = Gravity.CENTER;
        private boolean privacyNavHidden = false;
        private boolean privacyCheckboxHidden = false;
        private int privacyTextSize = 10;
        private boolean privacyCheckboxInCenter = false;
        private boolean privacyTextBold = false;
        private boolean privacyStatusBarDark = false;
        /**
         * The checkbox width, height, margin and offsets have no setters, so configs always get
         * WRAP_CONTENT sizes, a margin of 12 and offsets of -1.
         */
        private int privacyCheckboxWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int privacyCheckboxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int privacyCheckboxMargin = 12;
        private int privacyCheckboxOffsetX = -1;
        private int privacyCheckboxOffsetY = -1;
        private boolean checkboxOnRight = false;
        private boolean privacyNavTitleBold = false;
        private int privacyNavColor = -1;
        private int privacyNavTextColor = -1;
        private int privacyTextWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int privacyTextHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean privacyNavTransparent = false;
        private int privacyNavTextSize = -1;
        private int privacyMarginBottom = -1;
        private boolean statusBarDarkMode = false;
        private int privacyTextMargin = 9;
        /**
         * A new array is made once per Builder instance and then handed by reference to every
         * config that builder builds.
         */
        private int[] privacyTextPadding = {3, 3, 3, 3};
        private boolean sloganHidden = false;
        private boolean numberHidden = false;
        private int navReturnBtnOffsetX = 10;
        private boolean navReturnBtnHidden = false;
        private boolean navHidden = false;
        /**
         * loadingView and loadingAnimation have no setters, so both stay null in built configs.
         */
        private View loadingView = null;
        private Animation loadingAnimation = null;
        private int statusBarColor = -16742704;
        private int statusBarTextColor = -1;
        private boolean statusBarTransparent = false;
        private int navTextGravity = Gravity.CENTER;
        private View backgroundView = null;
        private String backgroundImage = null;
        /**
         * setOrientation writes this value with no range check.
         */
        private int orientation = -2;
        private boolean virtualButtonHidden = false;
        private boolean virtualButtonTransparent = false;
        private Toast privacyToast = null;
        private boolean privacyToastEnabled = false;
        private String privacyNavTitleOne = null;
        private String privacyNavTitleTwo = null;
        private boolean closeAnimEnabled = false;
        private boolean startAnimEnabled = false;
        private boolean privacyBookTitleMark = false;
        private boolean loginBtnTextBold = false;
        private boolean sloganTextBold = false;
        private boolean numberTextBold = false;
        private boolean privacyClickable = true;
        private boolean backPressedAvailable = true;
        /**
         * dimEnabled, dialogCancelable, dimAmount and the two animation ids have no setters, so
         * configs always get false, false, 0.5F, 0 and 0.
         */
        private boolean dimEnabled = false;
        private boolean dialogCancelable = false;
        private float dimAmount = 0.5F;
        private int enterAnimId = 0;
        private int exitAnimId = 0;
        /**
         * None of the extraBtn values has a setter, so built configs carry these defaults, with
         * the button not visible.
         */
        private boolean extraBtnVisible = false;
        private boolean privacyToastRepeat = false;
        private int extraBtnGravity = Gravity.CENTER;
        private int extraBtnLayoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int extraBtnLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int extraBtnOffsetX = 0;
        private int extraBtnOffsetY = 0;
        private int extraBtnTextSize = 12;
        private int extraBtnTextColor = -13421773;
        private int extraBtnRadius = 6;
        private int extraBtnTextGravity = Gravity.CENTER;
        private String extraBtnImage = "umcsdk_login_btn_bg";
        private int extraBtnBgColor = -1;
        private int extraBtnWidth = 120;
        private int extraBtnHeight = 30;

        public Builder setNumberTextBold(boolean numberTextBold) {
            this.numberTextBold = numberTextBold;
            return this;
        }

        public Builder setSloganOffsetY(int offsetY) {
            sloganOffsetY = offsetY;
            return this;
        }

        public Builder setSloganTextColor(int color) {
            sloganTextColor = color;
            return this;
        }

        public Builder setNavReturnBtnOffsetX(int offsetX) {
            navReturnBtnOffsetX = offsetX;
            return this;
        }

        public Builder setPrivacyCheckboxInCenter(boolean privacyCheckboxInCenter) {
            this.privacyCheckboxInCenter = privacyCheckboxInCenter;
            return this;
        }

        public Builder setPrivacyTextBold(boolean privacyTextBold) {
            this.privacyTextBold = privacyTextBold;
            return this;
        }

        public Builder setUncheckedImage(String imageName) {
            uncheckedImage = imageName;
            return this;
        }

        /**
         * Ignores a null view and returns the builder unchanged. Each non-null call appends a new
         * ViewState, so adding the same view twice gives two entries.
         */
        public Builder addCustomView(View v, boolean finish, CustomViewListener custom) {
            if (v == null)
                return this;
            // Only view, finishOnClick, listener and inNavBar are assigned here.
            ViewState s = new ViewState();
            s.finishOnClick = finish;
            s.view = v;
            // Replaces any tag the caller had already set on the view.
            v.setTag("custom_view");
            s.listener = custom;
            s.inNavBar = false;
            customViews.add(s);
            return this;
        }

        public Builder setCloseAnimEnabled(boolean closeAnimEnabled) {
            this.closeAnimEnabled = closeAnimEnabled;
            return this;
        }

        /**
         * Returns a new config on every call; changes made to the builder afterwards reach
         * existing configs only through the shared lists and array.
         */
        public LoginConfig build() {
            return new LoginConfig(this);
        }

        /**
         * Sets the flag and the Toast in one call; neither value is checked against the other.
         */
        public Builder setToast(boolean enable, Toast toast) {
            privacyToastEnabled = enable;
            privacyToast = toast;
            return this;
        }

        /**
         * The only way to change the base and link colours, and it always sets both.
         */
        public Builder setPrivacyColors(int baseColor, int linkColor) {
            privacyBaseColor = baseColor;
            privacyLinkColor = linkColor;
            return this;
        }

        public Builder setPrivacyNavTitleOne(String title) {
            privacyNavTitleOne = title;
            return this;
        }

        public Builder setPrivacyNavTitleTwo(String title) {
            privacyNavTitleTwo = title;
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            // both values are required; otherwise both are cleared
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
                // For example, setAppPrivacyOne("Terms", null) stores "" as both the name and the
                // url, not null.
                name = "";
                url = "";
            }
            // A non-empty pair is stored as given, and the next call to this setter replaces it,
            // even with an empty pair.
            appPrivacyOneName = name;
            appPrivacyOneUrl = url;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            // both values are required; otherwise both are cleared
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
                name = "";
                url = "";
            }
            // The same rule as the first pair, so ("Policy", "") stores "" for both values.
            appPrivacyTwoName = name;
            appPrivacyTwoUrl = url;
            return this;
        }

        public Builder setCheckedImage(String imageName) {
            checkedImage = imageName;
            return this;
        }

        public Builder setLoginBtnHeight(int height) {
            loginBtnHeight = height;
            return this;
        }

        public Builder setLoginBtnImage(String imageName) {
            loginBtnImage = imageName;
            return this;
        }

        public Builder setLoginBtnOffsetY(int offsetY) {
            loginBtnOffsetY = offsetY;
            return this;
        }

        public Builder setLoginBtnText(String text) {
            loginBtnText = text;
            return this;
        }

        public Builder setLoginBtnTextColor(int color) {
            loginBtnTextColor = color;
            return this;
        }

        /**
         * The int is autoboxed to an Integer, which is why getLoginBtnTextSize can call floatValue
         * without a null check.
         */
        public Builder setLoginBtnTextSize(int size) {
            loginBtnTextSize = size;
            return this;
        }

        public Builder setLoginBtnWidth(int width) {
            loginBtnWidth = width;
            return this;
        }

        public Builder setLogoHeight(int height) {
            logoHeight = height;
            return this;
        }

        public Builder setBackgroundImage(String imageName) {
            backgroundImage = imageName;
            return this;
        }

        public Builder setLogoOffsetY(int offsetY) {
            logoOffsetY = offsetY;
            return this;
        }

        public Builder setLogoWidth(int width) {
            logoWidth = width;
            return this;
        }

        public Builder setNavColor(int color) {
            navColor = color;
            return this;
        }

        public Builder setCheckboxOnRight(boolean checkboxOnRight) {
            this.checkboxOnRight = checkboxOnRight;
            return this;
        }

        public Builder setPrivacyCheckboxHidden(boolean hidden) {
            privacyCheckboxHidden = hidden;
            return this;
        }

        public Builder setNavReturnImage(String imageName) {
            navReturnImage = imageName;
            return this;
        }

        public Builder setNavText(String text) {
            navText = text;
            return this;
        }

        public Builder setNavTextColor(int color) {
            navTextColor = color;
            return this;
        }

        public Builder setNavTransparent(boolean b) {
            navTransparent = b;
            return this;
        }

        public Builder setBackPressedAvailable(boolean available) {
            backPressedAvailable = available;
            return this;
        }

        public Builder setPrivacyClickable(boolean clickable) {
            privacyClickable = clickable;
            return this;
        }

        public Builder setNumberOffsetY(int offsetY) {
            numberOffsetY = offsetY;
            return this;
        }

        public Builder setNumberColor(int color) {
            numberColor = color;
            return this;
        }

        /**
         * Accepts any Number subclass and does not reject null.
         */
        public Builder setNumberSize(Number size) {
            numberSize = size;
            return this;
        }

        public Builder setPrivacyNavTransparent(boolean b) {
            privacyNavTransparent = b;
            return this;
        }

        public Builder setSloganHidden(boolean hidden) {
            sloganHidden = hidden;
            return this;
        }

        public Builder setPrivacyTextMargin(int margin) {
            privacyTextMargin = margin;
            return this;
        }

        public Builder setStatusBarColor(int c) {
            statusBarColor = c;
            return this;
        }

        public Builder setBackgroundView(View v) {
            backgroundView = v;
            return this;
        }

        public Builder setStatusBarTextColor(int c) {
            statusBarTextColor = c;
            return this;
        }

        /**
         * Still stored by the constructor and returned by getPrivacyTopOffsetY like any other
         * value.
         */
        @Deprecated
        public Builder setPrivacyTopOffsetY(int offsetY) {
            privacyTopOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyBookTitleMark(boolean b) {
            privacyBookTitleMark = b;
            return this;
        }

        public Builder setLoginBtnTextBold(boolean b) {
            loginBtnTextBold = b;
            return this;
        }

        /**
         * @param prefix text before the privacy links, null is treated as empty
         * @param suffix text after the privacy links, null is treated as empty
         */
        public Builder setPrivacyText(String prefix, String suffix) {
            // A null prefix or suffix clears that part to "" instead of bringing back the default
            // text.
            privacyPrefix = prefix == null ? "" : prefix;
            privacySuffix = suffix == null ? "" : suffix;
            return this;
        }

        public Builder setPrivacyTextSize(int size) {
            privacyTextSize = size;
            return this;
        }

        /**
         * Stores the value as given, with no check against any set of allowed values.
         */
        public Builder setOrientation(int value) {
            orientation = value;
            return this;
        }

        public Builder setPrivacyMarginBottom(int margin) {
            privacyMarginBottom = margin;
            return this;
        }

        public Builder setNavReturnBtnHidden(boolean hidden) {
            navReturnBtnHidden = hidden;
            return this;
        }

        public Builder setLogoHidden(boolean hidden) {
            logoHidden = hidden;
            return this;
        }

        public Builder setPrivacyTextWidth(int width) {
            privacyTextWidth = width;
            return this;
        }

        public Builder setPrivacyGravity(int gravity) {
            privacyGravity = gravity;
            return this;
        }

        public Builder setPrivacyNavColor(int color) {
            privacyNavColor = color;
            return this;
        }

        public Builder setPrivacyNavTextColor(int color) {
            privacyNavTextColor = color;
            return this;
        }

        public Builder setPrivacyUnderlined(boolean b) {
            privacyUnderlined = b;
            return this;
        }

        public Builder setPrivacyNavTitleBold(boolean b) {
            privacyNavTitleBold = b;
            return this;
        }

        public Builder setSloganOffsetX(int offsetX) {
            sloganOffsetX = offsetX;
            return this;
        }

        public Builder setPrivacyChecked(boolean checked) {
            privacyChecked = checked;
            return this;
        }

        public Builder setPrivacyTextCentered(boolean b) {
            privacyTextCentered = b;
            return this;
        }

        public Builder setPrivacyToastRepeat(boolean b) {
            privacyToastRepeat = b;
            return this;
        }

        /**
         * Adds a view to the nav bar; a null view is ignored.
         */
        public Builder addNavCustomView(View v) {
            // Like addCustomView, this ignores a null view and appends one ViewState for each
            // call, but it writes to the nav list.
            if (v == null)
                return this;
            ViewState s = new ViewState();
            // Unlike addCustomView, this sets no tag, finishOnClick or listener, so those are left
            // at whatever ViewState sets by default.
            s.view = v;
            s.inNavBar = true;
            navCustomViews.add(s);
            return this;
        }
    }

    /**
     * Type of the auth page handler slot; nothing sets one.
     */
    public interface PageHandler {
    }
}
