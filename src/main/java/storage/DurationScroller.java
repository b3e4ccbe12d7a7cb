/*
 * The duration given to startScroll is multiplied by factor: 250 ms at factor 2.5 runs 625 ms, and
 * a factor below 1 shortens it.
 */
package storage;

import android.content.Context;
import android.widget.OverScroller;

/** An OverScroller whose scroll animations last factor times as long. */
public class DurationScroller extends OverScroller {
	private double factor = 1.0;

	public DurationScroller(Context context) {
		super(context);
	}

	public void setScrollDurationFactor(double factor) {
		this.factor = factor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The cast truncates: 333 ms at factor 1.5 gives 499.5, so 499 ms.
		super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
	}
}
