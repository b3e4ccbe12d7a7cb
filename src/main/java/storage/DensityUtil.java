package storage;

import android.content.Context;

/** dp to pixel conversion with the screen density of the given context. */
public class DensityUtil {
	public static float dp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static int dp2px(Context context, float dp) {
		// Adds 0.5 before truncating to round: 3 dp at density 1.5 is 4.5, giving 5.
		return (int) (dp(context, dp) + 0.5f);
	}

	public static int dpToPx(Context context, float dp) {
		return dp2px(context, dp);
	}
}
