package dialog;

/**
 * A download-progress dialog that UpdateHandler can be given; it is told the outcome, then
 * dismissed.
 */
public interface UpdateDialog {
	void showSuccess();

	/**
	 * The other outcome to showSuccess; dismiss follows either one.
	 */
	void showFailure();

	void dismiss();
}
