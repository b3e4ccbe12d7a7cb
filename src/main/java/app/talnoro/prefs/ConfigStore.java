package app.talnoro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {
    private static SharedPreferences prefs;

    public static long getConfigBirth(long def) {
        return prefs == null ? def : prefs.getLong("config_birth", def);
    }

    public static String[] getFailedVersions(String[] def) {
        if (prefs == null) return def;
        String value = prefs.getString("channel_fail_v", null);
        if (value == null) return def;
        String[] array = value.split(",");
        return array.length > 0 ? array : def;
    }

    private static String getPref(String key, String def) {
        return prefs == null ? def : prefs.getString(key, def);
    }

    public static void resetChannelFail() {
        if (prefs == null) return;
        // Empties only the failed labels and versions; the other keys, config among them, stay.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channel_fail_l", "");
        editor.putString("channel_fail_v", "");
        editor.apply();
    }

    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("cn.jiguang.talnoro_v4", Context.MODE_PRIVATE);
        }
    }

    public static String getConfig(String def) {
        return prefs == null ? def : prefs.getString("config", def);
    }

    /**
     * Clear all preference data.
     */
    public static void clearPrefs(Context context) {
        init(context);
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    public static void saveConfig(String config) {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config", config);
        editor.putLong("config_birth", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Retrieve failed channel labels.
     */
    public static String[] getFailedLabels(String[] def) {
        if (prefs == null) return def;
        String value = prefs.getString("channel_fail_l", null);
        if (value == null) return def;
        String[] array = value.split(",");
        return array.length > 0 ? array : def;
    }

    public static void appendFailedLabel(String label) {
        if (prefs == null) return;
        String sequence = getPref("channel_fail_l", "");
        String content = sequence.isEmpty() ? label : sequence + ',' + label;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channel_fail_l", content);
        editor.apply();
    }
}
