package verify.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 运营商缓存管理类
 * 使用懒汉式单例模式实现
 */
public class OperatorCache {
    /**
     * Marked volatile so the double-checked lock in getInstance never returns a partly built
     * instance.
     */
    private static volatile OperatorCache instance;

    private SharedPreferences prefs = null;

    /**
     * 获取单例实例
     * @return OperatorCache实例
     */
    public static OperatorCache getInstance() {
        if (instance == null) {
            synchronized (OperatorCache.class) {
                if (instance == null) {
                    instance = new OperatorCache();
                }
            }
        }
        return instance;
    }

    /**
     * 获取SharedPreferences
     * @param context 上下文
     * @return SharedPreferences实例
     */
    private SharedPreferences getPrefs(Context context) {
        // The first context passed fixes prefs. Contexts passed later are ignored once the
        // preferences are cached.
        if (prefs == null) {
            synchronized (OperatorCache.class) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("VERIFY_SP", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    /**
     * 获取运营商缓存
     * @param context 上下文
     * @return 运营商标识
     */
    public String getOperator(Context context) {
        // Returns "UNKNOWN" when no operator has been saved.
        return getPrefs(context).getString("operator_cache", "UNKNOWN");
    }

    /**
     * 保存最后一次调用时间
     * @param context 上下文
     * @param lastCallTime 最后调用时间戳
     */
    public void saveLastCallTime(Context context, long lastCallTime) {
        // apply() writes to disk asynchronously. A read straight after it, in the same process,
        // still sees the new value.
        getPrefs(context).edit().putLong("last_call_operator_time", lastCallTime).apply();
    }
    /**
     * 保存运营商缓存
     * @param context 上下文
     * @param operator 运营商标识
     */
    public void saveOperator(Context context, String operator) {
        getPrefs(context).edit().putString("operator_cache", operator).apply();
    }
    /**
     * 保存预取号缓存
     * @param context 上下文
     * @param obj 预取号缓存JSON对象
     */
    public void savePreLoginCache(Context context, JSONObject obj) {
        // Stores the JSON text. getPreLoginCache returns "" when nothing has been saved.
        getPrefs(context).edit().putString("prelogin_cache", obj.toString()).apply();
    }
    /**
     * 保存移动数据开关
     * @param context 上下文
     * @param enabled 是否开启
     */
    public void saveMobileDataAllow(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("mobile_data_allow", enabled).apply();
    }
    /**
     * 获取预取号缓存
     * @param context 上下文
     * @return 预取号缓存字符串
     */
    public String getPreLoginCache(Context context) {
        return getPrefs(context).getString("prelogin_cache", "");
    }
    /**
     * 保存最后一次初始化的AppKey
     * @param context 上下文
     * @param appKey 上次初始化的AppKey
     */
    public void saveLastAppKey(Context context, String appKey) {
        getPrefs(context).edit().putString("last_app_key", appKey).apply();
    }

    /**
     * 获取最后一次调用时间
     * @param context 上下文
     * @return 最后调用时间戳
     */
    public long getLastCallTime(Context context) {
        // Returns 0 when never saved, which callers see as the epoch.
        return getPrefs(context).getLong("last_call_operator_time", 0);
    }
    /**
     * 保存最后一次初始化的IP
     * @param context 上下文
     * @param ip 初始化IP
     */
    public void saveLastInitIp(Context context, String ip) {
        getPrefs(context).edit().putString("last_init_ip", ip).apply();
    }
    /**
     * 获取最后一次初始化的AppKey
     * @param context 上下文
     * @return 上次初始化的AppKey
     */
    public String getLastAppKey(Context context) {
        return getPrefs(context).getString("last_app_key", "");
    }
    /**
     * 保存SDK类型标识
     * @param context 上下文
     * @param type SDK类型
     */
    public void saveSdkType(Context context, String type) {
        getPrefs(context).edit().putString("sdk_type_value", type).apply();
    }
    /**
     * 获取最后一次初始化的IP
     * @param context 上下文
     * @return 初始化IP
     */
    public String getLastInitIp(Context context) {
        return getPrefs(context).getString("last_init_ip", "");
    }
    /**
     * 清除所有缓存数据
     * @param context 上下文
     */
    public void clear(Context context) {
        // Clears every key in VERIFY_SP, not only the ones this class writes.
        getPrefs(context).edit().clear().apply();
    }
    /**
     * 检查移动数据是否开启
     * @param context 上下文
     * @return 是否开启移动数据
     */
    public boolean isMobileDataAllowed(Context context) {
        // Returns false until a value is saved.
        return getPrefs(context).getBoolean("mobile_data_allow", false);
    }
    /**
     * 获取SDK类型标识
     * @param context 上下文
     * @return SDK类型
     */
    public String getSdkType(Context context) {
        return getPrefs(context).getString("sdk_type_value", "");
    }
}
