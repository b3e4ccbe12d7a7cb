package storage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class AttributeUtils {
	/** The android:title given in the layout, or null. */
	public static String getTitle(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.title});
		String title = a.getString(0);
		// The TypedArray is pooled, so it is recycled after reading and before returning.
		a.recycle();
		return title;
	}
}
