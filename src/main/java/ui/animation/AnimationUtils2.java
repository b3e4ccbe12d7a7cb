/*
 * Shares interpolator instances and a linear interpolation helper.
 */
package ui.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class AnimationUtils2 {
    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * The "accelerate" curve is a FastOutLinearInInterpolator.
     */
    public static final TimeInterpolator ACCELERATE_INTERPOLATOR = new FastOutLinearInInterpolator();
    public static final TimeInterpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
    public static final TimeInterpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Example: lerp(10, 20, 0.25) = 10 + 0.25 × 10 = 12.5. Fractions outside 0 to 1 extrapolate,
     * so 1.5 gives 25.
     */
    public static float lerp(float start, float end, float fraction) {
        return start + (fraction * (end - start));
    }

}
