package listener;

/** Scrolling of a page in WebViewHolder. */
public interface ScrollListener {
	void onScrollIdle();

	void onScrollTop();

	void onScrollDown();

	void onScrollUp();
}
