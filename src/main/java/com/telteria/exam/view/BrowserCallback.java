package com.telteria.exam.view;

/**
 * The object a BrowserView hands to its pages as androidCallbackAction; it is told which browser
 * it serves.
 */
public interface BrowserCallback {
	/**
	 * Called with the BrowserView whose pages this object serves.
	 */
	void attachBrowser(BrowserView browser);
}
