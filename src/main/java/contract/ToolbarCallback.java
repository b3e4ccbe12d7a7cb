package contract;

/**
 * Told of clicks on the bottom toolbar's buttons.
 */
public interface ToolbarCallback {
	/** id of the toolbar button clicked */
	void onToolbarClick(int id);
}
