package listener;

/** Touches and horizontal swipes on a page in WebViewHolder. */
public interface TouchListener {
	void onTouchDown(float x, float y);

	void onTouchUp(float x, float y);

	/** Whether a left swipe may be taken. */
	boolean canSwipe();

	void onSwipeLeft(float distance);

	void onSwipeRight(float distance);
}
