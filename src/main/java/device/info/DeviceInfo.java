/*
 * Gathers app and device details into one lazily created shared instance. init reads or creates a
 * random ID kept through PrefsHelper, then reads the app label, version name, manifest meta-data,
 * signing certificate, package, OS, model, baseband property (via SystemProps) and display
 * metrics. Of these, only the ID, version name, app key, channel and device ID are kept in fields.
 * init does its work once per instance, and later calls return at once.
 */
package device.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import app.garrovia.HashUtil;
import app.garrovia.ManifestUtil;

public class DeviceInfo {

    private String appKey;
    private String channel;
    private String deviceId;
    private String smsUuid;
    private String versionName;
    private static DeviceInfo instance;
    /**
     * Set only as init's last step, so a call that throws before then leaves init able to run
     * again.
     */
    private transient boolean initialized;

    private DeviceInfo() {

    }

    /**
     * The first call builds the instance, and every later call returns that same object.
     */
    public static DeviceInfo getInstance() {
        if (null == instance) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void init(Context ctx) {
        if (initialized) {
            return;
        }
        // The empty-string default makes PrefsHelper read a String. A blank result means no ID was
        // saved yet, so a random UUID is made and stored, and later runs reuse it.
        smsUuid = (String) PrefsHelper.get(ctx, "SMS_UUID", "");
        if (TextUtils.isEmpty(smsUuid)) {
            smsUuid = UUID.randomUUID().toString();
            PrefsHelper.put(ctx, "SMS_UUID", smsUuid);
        }

        String appName = null;
        ApplicationInfo cur = getAppInfo(ctx);
        if (cur != null) {
            PackageManager packageManager = ctx.getPackageManager();
            appName = packageManager.getApplicationLabel(cur).toString();
        }

        readVersion(ctx);

        readMetaData(ctx);

        String signature = readSignature(ctx);
        if (!TextUtils.isEmpty(signature)) {
            HashUtil.digest(signature);
        }

        String pkgName = ctx.getPackageName();

        String osVersion = Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;

        String model = Build.MODEL;

        String buildVersion = SystemProps.getSystemProperty(ctx, "gsm.version.baseband", "baseband");

        String buildId = Build.DEVICE;

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        initialized = true;
    }

    /**
     * Returns null and logs when the package manager cannot find this package, which leaves init's
     * label null.
     */
    private static ApplicationInfo getAppInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo cur = pm.getApplicationInfo(ctx.getPackageName(), 0);
            return cur;
        } catch (PackageManager.NameNotFoundException e) {
            // Unlikely to happen.
            Log.e("DeviceInfo", "Unexpected: failed to get current application info", e);
        }
        return null;
    }

    /**
     * read App version
     */
    private void readVersion(Context context) {
        // If ManifestUtil's result or its versionName is null, the dereference throws inside the
        // try and is only logged. Names longer than 30 characters keep their first 30, so a
        // 35-character name loses its last five.
        try {
            PackageInfo info = ManifestUtil.getPackageInfo(context, context.getPackageName(), 0);
            int versionCode = info.versionCode;
            versionName = info.versionName;
            if (versionName.length() > 30) {
                versionName = versionName.substring(0, 30);
            }
        } catch (Exception e) {
            Log.d("DeviceInfo", "NO versionCode or versionName defined in manifest.");
        }
    }
    /**
     * read meta data from manifest
     */
    private boolean readMetaData(Context context) {
        // Returns true only when the meta-data holds an app key of exactly 24 characters, and each
        // other path logs and returns false. The channel is optional and is stored sanitized.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == appInfo) {
                Log.d("DeviceInfo", "metadata: Can not get metaData from ApplicationInfo");
                return false;
            }
            Bundle metaData = appInfo.metaData;
            if (null == metaData) {
                Log.d("DeviceInfo", "NO meta data defined in manifest.");
                return false;
            }
            appKey = metaData.getString("JPUSH_APPKEY");
            if (TextUtils.isEmpty(appKey)) {
                Log.e("DeviceInfo", "metadata: JPush appKey - not defined in manifest");
                return false;
            }
            if (appKey.length() != 24) {
                Log.e("DeviceInfo", "Invalid appKey : " + appKey + ", Please get your Appkey from JPush web console!");
                return false;
            }

            // Lowercased without locale rules, so every device gets the same key.
            appKey = appKey.toLowerCase(Locale.ROOT);
            channel = metaData.getString("JPUSH_CHANNEL");
            // sanitize turns a missing channel into the empty string, so the check below never
            // sees null.
            channel = sanitize(channel);
            if (TextUtils.isEmpty(channel)) {
                Log.d("DeviceInfo", "metadata: channel - not defined in manifest");
            } else {
                Log.d("DeviceInfo", "metadata: channel - " + channel);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("DeviceInfo", "Unexpected: failed to get current application info", e);
        }
        return false;
    }

    /**
     * Returns the first signing certificate as its char string, or null if any step throws; init
     * then skips hashing.
     */
    private String readSignature(Context context) {
        String appSign = null;
        try {
            PackageInfo info = ManifestUtil.getPackageInfo(context, context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            appSign = info.signatures[0].toCharsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appSign;
    }

    /**
     * Null or empty input gives the empty string; otherwise every run of characters that are not
     * word characters, #, $, @, - or in U+4E00 to U+9FA5 is deleted, so "beta 2.0 (cn)" becomes
     * "beta20cn".
     */
    public static String sanitize(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        } else {
            String pattern = "[^\\w#$@\\-\u4e00-\u9fa5]+";
            return Pattern.compile(pattern).matcher(value).replaceAll("");
        }
    }
}
