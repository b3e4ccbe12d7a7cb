/*
 * Exposes typed accessors over JCoreDispatcher.invoke, which takes a numeric command plus optional
 * arguments and returns an untyped Object. Each method checks the runtime type of that result and
 * casts it. Any Throwable is swallowed, and a wrong-typed result falls back to a fixed default
 * that depends on the method: an empty string, an empty JSONObject, 0, 1, true or null. No state
 * is kept between calls. Only getPackageInfo branches, on SdkConfig.sdkVersion: it goes through
 * the dispatcher from 332 upward and straight to PackageManager below that.
 */
package jcore.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import core.JCoreDispatcher;

import config.SdkConfig;

import org.json.JSONObject;

public class JCoreHelper {
    /**
     * Returns null when context is null, pkgName is empty, uid is negative, or either lookup
     * throws; otherwise uid is forwarded unchanged as the second argument of whichever lookup
     * runs.
     */
    public static PackageInfo getPackageInfo(Context context, String pkgName, int uid) {
        PackageInfo info = null;
        try {
            Object obj;
            if (context != null) {
                if (!TextUtils.isEmpty(pkgName) && uid >= 0) {
                    // From version 332 the dispatcher answers; a non-PackageInfo result leaves
                    // info null.
                    if (SdkConfig.sdkVersion >= 332) {
                        obj = JCoreDispatcher.invoke(context, "JCore", 99, null, null, pkgName, uid);
                        if (obj instanceof PackageInfo) {
                            info = (PackageInfo) obj;
                        }
                    } else {
                        // Below 332 the PackageManager result is returned directly, and its
                        // exceptions land in the catch below.
                        return context.getPackageManager().getPackageInfo(pkgName, uid);
                    }
                }
            }
            return info;
        } catch (Throwable th) {
            // Catching Throwable also covers PackageManager.NameNotFoundException, so an
            // uninstalled package yields null rather than an exception.
            return null;
        }
    }

    public static String getChannel(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, null, 4, null, null);
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Throwable th) {
        }
        // Callers get "" instead of null when no channel String comes back.
        return "";
    }

    public static JSONObject sendRequest(Context context, JSONObject api, String action) {
        try {
            Object obj = JCoreDispatcher.invoke(context, "JCore", 26, null, null, api, action);
            if (obj instanceof JSONObject) {
                return (JSONObject) obj;
            }
        } catch (Throwable th) {
        }
        // A fresh empty JSONObject is returned instead of null, so callers can read fields with
        // opt methods without a null check.
        return new JSONObject();
    }

    public static String getAppKey(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, null, 7, null, null);
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Throwable th) {
        }
        return "";
    }

    public static long getTimestamp(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, null, 20, null, null);
            if (obj instanceof Long) {
                return (Long) obj;
            }
        } catch (Throwable th) {
        }
        // 0 stands for "no timestamp available".
        return 0;
    }

    public static String getDeviceId(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, null, 6, null, null);
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Throwable th) {
        }
        return "";
    }

    public static String getProcessName(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, "JCore", 8, null, null);
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Throwable th) {
        }
        return "";
    }

    public static int getSdkType(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, "JCore", 102, null, null);
            if (obj instanceof Integer) {
                return ((Integer) obj).intValue();
            }
        } catch (Throwable th) {
        }
        // The type defaults to 1 when the dispatcher fails or returns a non-Integer.
        return 1;
    }

    public static String getRegion(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, "JCore", 34, null, null);
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Throwable th) {
        }
        return "";
    }

    public static boolean isEnabled(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, "JCore", 58, null, null);
            if (obj instanceof Boolean) {
                return ((Boolean) obj).booleanValue();
            }
        } catch (Throwable th) {
        }
        // Defaults to true, so the feature counts as enabled unless the dispatcher explicitly
        // returns Boolean false.
        return true;
    }

    public static String getUserId(Context context) {
        try {
            Object obj = JCoreDispatcher.invoke(context, "JCore", 107, null, null);
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Throwable th) {
        }
        // Unlike the other String getters, this one falls back to null, so callers must check for
        // null.
        return null;
    }

}
