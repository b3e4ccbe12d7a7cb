package listener;

/** Told of changed settings by app.settings.SettingsManager. */
public interface SettingsListener {
	/**
	 * Int and boolean settings come through separate calls; key names the setting.
	 */
	void onIntChanged(String key, int value);

	void onBooleanChanged(String key, boolean value);
}
