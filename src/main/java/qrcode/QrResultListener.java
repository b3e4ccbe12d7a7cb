package qrcode;

/** Buttons of QrResultView. */
public interface QrResultListener {
	void onSearch(String text);

	/**
	 * Takes no text, unlike the search and copy buttons.
	 */
	void onReturn();

	void onCopy(String text);
}
