package listener;

/**
 * Callers pass two frames: x relative to the view, y absolute on the screen.
 */
public interface TouchPositionListener {
	/** x in the view, y on the screen. */
	void onTouch(float x, float y);
}
