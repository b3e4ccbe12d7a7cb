/*
 * Determines the device's mobile operator as one of the codes CM, CU or CT, or UNKNOWN.
 * getOperator serves the value stored in OperatorCache when it is under three minutes old and no
 * cellular network loss has been flagged. Otherwise queryNetOperator asks the operator config,
 * falls back to the SIM operator, reports the result and caches it when it is one of the three
 * codes. registerLostCallback must run first for network losses to set networkLost.
 */
package app.garrovia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;

import carrier.auth.OperatorConfig;
import telecom.auth.CtAuthImpl;
import n4.EventReporter;
import verify.config.OperatorCache;

public class OperatorUtils {
    /**
     * Set by the cellular onLost callback and cleared by getOperator after it re-queries, forcing
     * the next lookup past the cache.
     */
    static boolean networkLost = false;
    static boolean cacheInvalid = false;

    /**
     * 注册移动网络状态监听
     */
    public static void registerLostCallback(Context mContext) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new NetworkRequest.Builder();
            }
            if (connectivityManager == null) {
                AppLogger.logInfo("AndroidOperatorUtils", "ConnectivityManager is null" + connectivityManager + "ConnectivityManager:" + mContext);
                return;
            }
            NetworkRequest request = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only networks with internet capability over cellular transport match, so onLost
                // fires when a mobile data network goes away, not for Wi-Fi.
                request = builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            }

            // Below API 21 nothing is registered, so networkLost stays false and getOperator
            // relies on the cache age alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        AppLogger.logInfo("AndroidOperatorUtils", "onLost");
                        networkLost = true;
                        cacheInvalid = true;
                    }
                });
            }
        } catch (Throwable e) {
            // Any failure, such as a missing network-state permission, is logged and swallowed;
            // this method never throws.
            AppLogger.logError("AndroidOperatorUtils", "updateCacheListener error:" + e);
        }
    }

    public static boolean isMobileDataEnabled(Context mContext) {
        // Defaults to true, so a failure to query the telecom implementation reads as data
        // enabled.
        boolean mobileDataEnable = true;
        try {
            mobileDataEnable = ((CtAuthImpl) CtAuthImpl.getInstance(mContext)).isMobileDataEnabled();
        } catch (Throwable e) {
            AppLogger.logDebug("AndroidOperatorUtils", "isMobileDataEnabled" + e.toString());
        }
        return mobileDataEnable;
    }

    public static String getCachedOperator(Context context) {
        String netOperator = "UNKNOWN";
        // 缓存的运营商在3分钟内有效
        if ((System.currentTimeMillis() - OperatorCache.getInstance().getLastCallTime(context)) < 180000L) {
            netOperator = OperatorCache.getInstance().getOperator(context);
        }
        return netOperator;
    }

    public static String queryNetOperator(Context context) {
        String netOperator = "UNKNOWN";
        try {
            netOperator = getOperatorFromCm(context);
            AppLogger.logDebug("AndroidOperatorUtils", "[getOperatorFromCM] netOperator = " + netOperator);
            // Falls back to the SIM operator only when the config gave no operator code.
            if (("UNKNOWN").equals(netOperator)) {
                netOperator = DeviceUtils.getSimOperator(context);
            }
        } catch (Throwable e) {
            AppLogger.logError("AndroidOperatorUtils", "getNetOperator error:" + e);
        }
        // Every result is reported, UNKNOWN included, before the cache check below.
        EventReporter.report(7007, "网络运营商", netOperator);
        // Only the three known codes are saved, together with the current time, so an UNKNOWN
        // result never replaces a good cached operator.
        if (!TextUtils.isEmpty(netOperator) && (netOperator.equals("CM") || netOperator.equals("CU") || netOperator.equals("CT"))) {
            OperatorCache.getInstance().saveLastCallTime(context, System.currentTimeMillis());
            OperatorCache.getInstance().saveOperator(context, netOperator);
        }
        return netOperator;
    }

    public static void clearOperatorCache(Context context) {
        // An empty string is not one of the three codes, so when it is read back, getOperator
        // re-queries.
        OperatorCache.getInstance().saveOperator(context, "");
    }

    public static String getOperator(Context context) {
        String netOperator = getCachedOperator(context);
        // Re-queries when a loss was flagged or the cached value is not CM, CU or CT, which
        // includes an expired cache returning UNKNOWN.
        if (networkLost == true || (!netOperator.equals("CM") && !netOperator.equals("CU") && !netOperator.equals("CT"))) {
            netOperator = queryNetOperator(context);
            // The flag is cleared whatever the query returned, so one loss forces only one fresh
            // query.
            networkLost = false;
            AppLogger.logDebug("AndroidOperatorUtils", "getNetOperator from api netOperator=:" + netOperator);
        } else {
            AppLogger.logDebug("AndroidOperatorUtils", "getNetOperator from cache netOperator=:" + netOperator);
        }
        return netOperator;
    }

    private static String getOperatorFromCm(Context context) {
        try {
            OperatorConfig operatorConfig = OperatorConfig.getInstance(context);
            if (operatorConfig != null) {
                JSONObject cacheCfgJson = operatorConfig.getCacheConfig(context);
                if (cacheCfgJson != null) {
                    // operatorType 1, 2 and 3 map to CM, CU and CT; any other value, or an error,
                    // falls through to UNKNOWN.
                    String operatorType = cacheCfgJson.optString("operatorType");
                    switch (operatorType) {
                        case "1":
                            return "CM";
                        case "2":
                            return "CU";
                        case "3":
                            return "CT";
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable e) {
            AppLogger.logError("AndroidOperatorUtils", "getOperatorFromCM error:" + e);
        }
        return "UNKNOWN";
    }


}
