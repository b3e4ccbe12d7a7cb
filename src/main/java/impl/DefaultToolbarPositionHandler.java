package impl;

import contract.ToolbarPositionHandler;

/** The toolbar stays at the bottom, so there is nothing to move. */
public class DefaultToolbarPositionHandler implements ToolbarPositionHandler {
	/**
	 * Every position is ignored, including unknown ones.
	 */
	@Override
	public void applyPosition(int position) {
	}
}
