/*
 * Declares one no-argument callback, onPress, for reporting a press.
 */
package listener;

public interface PressListener {
	void onPress();
}
