package app.actionbar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import androidx.appcompat.R;

/**
 * Reads action bar related configuration values for a context.
 */
public class ActionBarHelper {

    private Context context;

    /**
     * Instances come only from of(), and each call wraps the given context in a new helper.
     */
    private ActionBarHelper(Context context) {
        this.context = context;
    }

    public static ActionBarHelper of(Context context) {
        return new ActionBarHelper(context);
    }

    /**
     * Returns whether the application targets an SDK older than Ice Cream Sandwich.
     */
    public boolean isLegacyTargetSdk() {
        ApplicationInfo info = context.getApplicationInfo();
        // True only for a target below API 14.
        return info.targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns half the current screen's width in pixels.
     */
    public int getHalfScreenWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer division rounds down, e.g. 1081 px gives 540.
        return metrics.widthPixels / 2;
    }

    /**
     * A rough indicator of how "large" the current screen is.
     *
     * @return a size class from 2 (smallest) to 5 (largest)
     */
    public int getScreenSizeClass() {
        Configuration config = context.getResources().getConfiguration();

        int screenHeightDp = config.screenHeightDp;
        int smallestScreenWidthDp = config.smallestScreenWidthDp;
        int screenWidthDp = config.screenWidthDp;

        // Checks run from the largest class down and the first match wins, e.g. 411x731 dp gives 3
        // and 320 dp wide gives 2.
        if (smallestScreenWidthDp > 600 || screenWidthDp > 600
                || (screenWidthDp > 960 && screenHeightDp > 720)
                || (screenWidthDp > 720 && screenHeightDp > 960)) {
            // Size class of 5
            return 5;
        }
        if (screenWidthDp >= 500 || (screenWidthDp > 640 && screenHeightDp > 480)
                || (screenWidthDp > 480 && screenHeightDp > 640)) {
            // Size class of 4
            return 4;
        }
        if (screenWidthDp >= 360) {
            // Size class of 3
            return 3;
        }
        // Default.
        return 2;
    }

    /**
     * Returns the maximum width for an individual stacked action bar tab.
     *
     * @return The maximum width for an individual stacked tab in pixels
     */
    public int getStackedTabMaxWidth() {
        return context.getResources().getDimensionPixelSize(
                R.dimen.abc_action_bar_stacked_tab_max_width);
    }

    /**
     * Returns the default height of the action bar.
     */
    public int getActionBarHeight() {
        // Reads the ActionBar attributes from the theme's actionBarStyle; the array is recycled
        // only after every read.
        TypedArray actionBarStyle = context.obtainStyledAttributes(
                null, R.styleable.ActionBar,
                R.attr.actionBarStyle, 0);
        // Gives 0 when the style sets no height.
        int result = actionBarStyle.getLayoutDimension(
                R.styleable.ActionBar_height, 0);

        Resources r = context.getResources();
        if (!shouldEmbedTabs()) {
            // If the tabs are not embedded into the action bar, the height
            // is capped at the stacked action bar maximum height.
            result = Math.min(
                    result,
                    r.getDimensionPixelSize(R.dimen.abc_action_bar_stacked_max_height));
        }
        actionBarStyle.recycle();
        return result;
    }

    /**
     * Returns whether tabs should be embedded into the action bar.
     */
    public boolean shouldEmbedTabs() {
        return context.getResources().getBoolean(R.bool.abc_action_bar_embed_tabs);
    }

    public boolean shouldShowOverflowButton() {
        // From KitKat on the overflow button always shows; before it, only on devices without a
        // permanent menu key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true; // Always show the overflow menu.
        }

        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }
}
