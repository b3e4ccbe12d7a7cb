/*
 * Keeps app settings in a lazily created singleton that reads and writes through SharedPrefs and
 * tells registered SettingsListener objects about some changes. Most getters read the store on
 * every call, while full screen, night mode and screen lock sit in fields filled only by
 * loadSettings, and the swipe mode is cached until reset. Writers put a value and then commit;
 * setSearchEngine updates its field and notifies listeners only after a successful commit. Call
 * loadSettings before relying on isFullScreen.
 */
package app.settings;

import android.content.Context;

import com.telteria.exam.App;

import config.AppConfig;
import config.ConfigLoader;
import storage.SharedPrefs;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import listener.SettingsListener;

public class SettingsManager {
	/**
	 * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
	 * built instance.
	 */
	private static volatile SettingsManager instance = null;
    private int searchEngine = 0;
    private boolean nightMode = false;
    private boolean fullScreen = false;
    private boolean screenLock = false;
	/**
	 * Iteration works on a snapshot, so listeners may be added or removed during a notification
	 * loop.
	 */
	private CopyOnWriteArrayList<SettingsListener> listeners = new CopyOnWriteArrayList<>();
	
	private SettingsManager() {}
	
	private final int getFontSize() {
		return SharedPrefs.getInt("FONT_SIZE", 0);
	}
	
	public static SettingsManager getInstance() {
		if (instance == null) {
			synchronized(SettingsManager.class) {
				// Second check under the lock stops two threads that both saw null from each
				// creating an instance.
				if (instance == null) {
					instance = new SettingsManager();
				}
			}
		}
		return instance;
	}
	
	private final int getSearchEngine() {
		return SharedPrefs.getInt("SEARCH_ENGINE", 0);
	}
	
	private final int getUaType() {
		return SharedPrefs.getInt("UA_TYPE", 0);
	}
	
	private boolean loadNightMode() {
		// Reads the "config" preferences directly rather than through SharedPrefs, and writes the
		// field as well as returning the value.
		return nightMode = App.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("ENABLE_NIGHT_MODE", false);
	}

	private boolean loadFullScreen() {
		return fullScreen = App.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("ENABLE_FULL_SCREEN", false);
	}

	private boolean loadScreenLock() {
		return screenLock = App.getInstance().getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean("ENABLE_SCREEN_LOCK", false);
	}

	public int getIntValue(String keyName) {
		return SharedPrefs.getInt(keyName, 0);
	}
	
	public String getLastRunVersion() {
		return SharedPrefs.getString("LAST_RUN_VERSION", "");
	}
	
	public int getSlidingBackForward() {
		// Defaults to 1 when nothing is stored, unlike the other integer settings, which default
		// to 0.
		return SharedPrefs.getInt("SLIDING_BACK_FORWARD", 1);
	}
	
	public int getVersionUpdateCheck(String version) {
		// One key per version, e.g. "1.2" reads VERSION_UPDATE_CHECK_1.2, which is 0 until set.
		return SharedPrefs.getInt("VERSION_UPDATE_CHECK_" + version, 0);
	}
	
	public void loadSettings() {
		getFontSize();
		getUaType();
		searchEngine = getSearchEngine();
        // Writes the stored value back, and on a successful commit re-announces it to listeners,
        // e.g. a stored 2 fires onIntChanged("SEARCH_ENGINE", 2) on every load.
        setSearchEngine(searchEngine);
        nightMode = loadNightMode();
        fullScreen = loadFullScreen();
        screenLock = loadScreenLock();
	}
	
	public boolean isFullScreen() {
		// Stays false until loadSettings has run.
		return fullScreen;
	}
	
	public boolean isEditLogoGuideShown() {
		return SharedPrefs.getBoolean("IS_SHOWN_EDITLOGO_GUIDE", false);
	}
	
	public boolean isSlideGuideShown() {
		return SharedPrefs.getBoolean("IS_SHOWN_SLIDE_GUIDE", false);
	}
	
	public void notifyHideIm() {
		Iterator<SettingsListener> it = listeners.iterator();
		while (it.hasNext()) {
			SettingsListener listener = it.next();
			// A pure event: the value is always true and nothing is stored.
			listener.onBooleanChanged("HIDE_IM", true);
		}
	}

	public void addListener(SettingsListener listener) {
		listeners.add(listener);
	}

	public void putIntValue(String keyName, int value) {
		SharedPrefs.putInt(keyName, value);
		SharedPrefs.commit();
	}

	public void setLastRunVersion(String version) {
		SharedPrefs.putString("LAST_RUN_VERSION", version);
		SharedPrefs.commit();
	}

	public final void setSearchEngine(int value) {
		SharedPrefs.putInt("SEARCH_ENGINE", value);
		// If the commit fails, the field keeps its old value and no listener is told.
		if (SharedPrefs.commit()) {
			searchEngine = value;
			for (SettingsListener listener : listeners) {
				listener.onIntChanged("SEARCH_ENGINE", value);
			}
		}
	}

	public void setVersionUpdateCheck(String version, int value) {
		SharedPrefs.putInt("VERSION_UPDATE_CHECK_" + version, value);
		SharedPrefs.commit();
	}
	
	public void removeListener(SettingsListener listener) {
		listeners.remove(listener);
	}

	public String getDeviceId() {
		// Returns null when no id has been saved.
		return SharedPrefs.getString("DEVICE_ID", null);
	}

	public void saveDeviceId(String id) {
		SharedPrefs.putString("DEVICE_ID", id);
		SharedPrefs.commit();
	}

	// Server addresses: a stored setting, else the defaults of the service_config file
	public String getServerUrl() {
		return SharedPrefs.getString("SERVER_URL", ConfigLoader.get("server_url", ""));
	}

	public String getH5Url() {
		return SharedPrefs.getString("H5_URL", ConfigLoader.get("h5_url", ""));
	}

	public String getCdnUrl() {
		return SharedPrefs.getString("CDN_URL", ConfigLoader.get("cdn_url", ""));
	}

	/** Points the app at another server, from now on and on later starts. */
	public void setServerUrl(String url) {
		SharedPrefs.putString("SERVER_URL", url);
		SharedPrefs.commit();
		AppConfig.serverUrl = url;
	}

	/**
	 * -1 marks "not yet read"; a stored negative value would make getMode read the store again on
	 * every call.
	 */
	private int mode = -1;

	/** Swipe mode (SLIDING_BACK_FORWARD) for the current gesture; reset() makes it re-read. */
	public int getMode() {
		if (mode < 0) {
			mode = getSlidingBackForward();
		}
		return mode;
	}

	public void reset() {
		// The next getMode call reads SLIDING_BACK_FORWARD from the store again.
		mode = -1;
	}
}
