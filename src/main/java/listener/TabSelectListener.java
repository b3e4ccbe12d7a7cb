package listener;

import contract.ToolbarCallback;

/** A bottom-toolbar callback told which tab was chosen. */
public interface TabSelectListener extends ToolbarCallback {
	void onTabSelected(int id);

	/**
	 * Every toolbar click counts as choosing the tab with that id.
	 */
	default void onToolbarClick(int id) {
		onTabSelected(id);
	}
}
