package contract;

/**
 * Places the toolbar where the TOOLBAR_POS setting says.
 */
public interface ToolbarPositionHandler {
	/** Applies the TOOLBAR_POS setting. */
	void applyPosition(int position);
}
