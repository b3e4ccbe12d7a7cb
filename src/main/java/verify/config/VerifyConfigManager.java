/*
 * Loads the server-issued configuration for the verification flow and keeps it in the config field
 * and in ConfigCache, requesting it by POST when none is held or config.m(action) is true. Every
 * config fetch first runs an IP request whose body is saved to OperatorCache. loadServerConfig is
 * the main entry: it may start a background staleness check, chooses per action whether to reuse
 * or refetch, and reports failures to the session. The single instance comes from a factory that
 * setFactory must supply before getInstance is first called; progress is logged and reported as
 * numbered events.
 */
package verify.config;

import android.content.Context;
import android.util.Pair;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.garrovia.AuthLog;
import app.garrovia.ConfigRequest;
import app.garrovia.ManifestUtil;
import carrier.auth.ChannelList;
import cn.jiguang.verifysdk.b.a_2;
import cn.jiguang.verifysdk.b.f_2;
import verify.cache.ConfigCache;
import verify.core.AuthManager;
import verify.event.EventReporter;
import verify.report.ReportSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理类
 */
public abstract class VerifyConfigManager {

    /** 服务端下发的配置信息 */
    private volatile a_2 config;
    /**
     * Guards only the lazy creation of instance.
     */
    private static final Object lock = new Object();
    private static volatile VerifyConfigManager instance;
    /**
     * Must be set through setFactory before the first getInstance call, which calls create on it.
     */
    private static ManagerFactory factory;

    /**
     * 获取单例实例
     * @return VerifyConfigManager实例
     */
    public static VerifyConfigManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Double-checked creation: the volatile instance plus the second null check
                    // under lock keep create from running twice when threads race.
                    instance = factory.create();
                }
            }
        }
        return instance;
    }
    /**
     * 设置管理器工厂
     * @param factory 管理器工厂
     */
    public static void setFactory(ManagerFactory factory) {
        VerifyConfigManager.factory = factory;
    }
    /**
     * 构建支持的运营商通道列表
     * @param context 上下文
     * @return JSON数组
     */
    private JSONArray buildChannels(Context context) {
        JSONArray array = new JSONArray();
        // Channel names are copied in order from ChannelList into the array sent as "channels".
        for (String channel : ChannelList.getChannels()) {
            array.put(channel);
        }
        return array;
    }
    /**
     * 检查上次获取配置是否在一天之内
     * @return 配置是否仍在有效期内
     */
    private boolean isConfigFresh() {
        long now = System.currentTimeMillis();
        // A default of -1 makes the difference roughly the current epoch time, far past one day,
        // so a missing record counts as stale.
        long lastCallTime = ConfigCache.getLastCallTime(-1L);
        long diff = Math.abs(now - lastCallTime);
        // 86400000 ms is 24 hours, and Math.abs treats a stored time in the future by its distance
        // too. Example: a gap of 3600000 (one hour) is fresh, 90000000 is not.
        return diff < 86400000L;
    }


    /**
     * 获取远程配置
     * @param callback 请求回调（可为null）
     * @return Pair包含错误信息和配置结果，失败时为(错误码, 错误信息)
     * @param context 上下文
     */
    public Pair<Pair<Integer, String>, a_2> fetchConfig(Context context, FetchCallback callback) {
        // The IP request runs to completion first and its outcome is discarded here, so an IP
        // failure does not stop the config fetch.
        prefetchIp(context);

        long startTime = System.currentTimeMillis();
        AuthLog.info("VerifyConfig", "[fetch] fetch remote config start .");

        String url = ApiUrls.getConfigUrl();
        ConfigRequest request = new ConfigRequest(url);


        // 2011 remains the error code for any failure outside the four statuses mapped to 2013
        // below, including a thrown exception.
        int errorCode = 2011;
        int status = 2011;
        String msg = "unknown";
        try {
            String appKey = ReportSender.getAppKey();
            String appSign = ManifestUtil.getAppSign(context);

            // 构建请求数据
            JSONObject data = new JSONObject();
            data.put("appKey", appKey);
            data.put("appSign", appSign);
            data.put("channels", buildChannels(context));
            data.put("sdkVer", "3.0.1");

            AuthLog.d("VerifyConfig", "fetch configs from " + url);
            EventReporter.report(5001, "获取配置url", url);
            // callback is passed straight to post; loadServerConfig supplies one on its first
            // fetch, while checkConfigAsync and the second fetch in loadServerConfig pass null.
            Pair<Integer, String> result = request.post(data.toString(), appKey, true, callback);
            status = result.first;
            msg = result.second;
            if (status == 0) {
                // The cache is cleared before a_2.c runs, so if that call throws, the old entries
                // are gone, the body is not saved and the catch turns the result into a 2011
                // failure.
                ConfigCache.clearCache(); // 更新配置的时候清除缓存的数据
                // cache config
                config = a_2.c(msg);
                ConfigCache.saveConfig(msg);
            }
        } catch (Throwable e) {
            status = 2011;
            msg = e.toString();
        }


        if (status == 0) {
            EventReporter.report(5003, "获取配置成功", msg);
            AuthLog.d("VerifyConfig", "fetch succeed, configs=" + msg);

            AuthLog.info("VerifyConfig", "[fetch] fetch remote config finished. lasts = "
                    + (System.currentTimeMillis() - startTime));
            // The error half is null on success, so callers test first to tell the two cases
            // apart.
            return new Pair<>(null, config);
        } else {
            AuthLog.warn("VerifyConfig", "fetch failed, msg=" + msg);

            AuthLog.info("VerifyConfig", "[fetch] fetch remote config failed. lasts = "
                    + (System.currentTimeMillis() - startTime));

            // 这几类请求错误统一返回2013，其余错误在消息前附上原始状态码
            if (status == 2998
                    || status == 3001
                    || status == 3003
                    || status == 3004) {
                // Example: status 3003 gives (2013, msg) with msg unchanged; status 500 with msg
                // "busy" gives (2011, "500:busy"); a thrown exception gives (2011, "2011:"
                // followed by the exception text).
                errorCode = 2013;
            } else {
                msg = status + ":" + msg;
            }
            EventReporter.report(5004, "获取配置失败", msg);
            return new Pair<>(new Pair<>(errorCode, msg), null);
        }
    }


    /**
     * 异步检查配置
     * @param context 上下文
     *
     */
    public FutureTask<Boolean> checkConfigAsync(final Context context) {
        // The task is only built here and runs when a caller executes it, as loadServerConfig does
        // through AuthManager; get then yields the outcome.
        return new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean success;
                try {
                    // Within one day of the recorded call time no request is made and the result
                    // is true.
                    if (!isConfigFresh()) {
                        EventReporter.report(5005, "检测到需要获取配置");
                        AuthLog.info("VerifyConfig", "config expired . refresh config");
                        Pair<Pair<Integer, String>, a_2> result = VerifyConfigManager.getInstance().fetchConfig(context , null);
                        if (result.second == null) {
                            success = false;
                        } else {
                            success = true;
                        }
                    } else {
                        EventReporter.report(5006, "检测到不需要获取配置");
                        success = true;
                    }
                } catch (Throwable e) {
                    // Any exception, including one from the fetch, becomes false, so event 5007 is
                    // reported on every path.
                    AuthLog.warn("VerifyConfig", "fetch config failed. e = " + e.getMessage());
                    success = false;

                }
                //成功状态上报
                EventReporter.report(5007, "获取配置结果",success);
                return success;
            }
        });
    }
    /**
     * 获取服务端配置信息
     *
     * @param isLocalConfigFirst 是否优先使用本地配置
     * @return 成功返回true，失败返回false
     */

    public synchronized boolean loadServerConfig(boolean isLocalConfigFirst, final String action, final f_2 session) {
        // Returns true only through the reuse branch near the end; each other path returns false,
        // with a code passed to session.h where one applies.
        boolean isSucceed = false;
        try {
            EventReporter.report(5009, "是否使用缓存的配置数据", isLocalConfigFirst);
            // hasLocalConfig may load the cached config into the field, so the reuse check below
            // can pass without a request while the background task refreshes it when older than a
            // day.
            if(isLocalConfigFirst && VerifyConfigManager.getInstance().hasLocalConfig() ){
                AuthManager.getInstance().executeTask(checkConfigAsync(session.a));
            }

            // A held config is reused when config.m(action) is false; otherwise, or with no
            // config, a request is made whose onStart and onEnd call session.e.l() and
            // session.e.m().
            if (config != null && !config.m(action)) {
                session.h = config;
            }else{
                Pair<Pair<Integer, String>, a_2> result =
                        fetchConfig(session.a , new FetchCallback() {
                            @Override
                            public void onStart() {
                                session.e.l();
                            }

                            @Override
                            public void onEnd() {
                                session.e.m();
                            }
                        }) ;
                // On failure the message goes to session.b and the code to session.h, and false is
                // returned.
                if (result.first != null) {
                    session.b = result.first.second;
                    session.h( result.first.first);
                    return isSucceed;
                }else{
                    config = result.second;
                }
            }


            // When config.k(action) is false, the actions "verify_info" and "logintoken_info" pass
            // codes 4031 and 4033; any other action returns false with no code set here.
            if (  config != null && !config.k(action)) {
                if ("verify_info".equals(action)) {
                    session.b = "appkey is not support verify";
                    session.h( 4031) ;
                } else if ("logintoken_info".equals(action)) {
                    session.b="appkey is not support login";
                    session.h( 4033) ;
                }
                return isSucceed;
            }

            // 请求服务端确保配置最新
            if (config != null && config.m(action)) {
                // A second request, without callback, runs whenever config.m(action) is still
                // true, which includes a config fetched just above.
                Pair<Pair<Integer, String>, a_2> result = fetchConfig(session.a , null);
                if (result.first != null) {
                    session.b = result.first.second;
                    session.h( result.first.first);
                    return isSucceed;
                }else{
                    config = result.second;
                }
            }

            // 配置可用
            if(config != null && !config.m(action) ){
                // The success path hands config to session.h and sets configInited to true.
                session.h = config;
                AuthManager.getInstance().configInited.set(true);
                return true ;
            }

            // Reached when config is null or m(action) stays true after the refetch.
            session.h( 2006) ;

        } catch (Throwable t) {
            // A thrown exception is only logged, so the session may get no code and false is
            // returned.
            AuthLog.error("VerifyConfig", "getServerConfig error:" + t);
        }
        return isSucceed;
    }
    /**
     * 获取IP数据
     * @param context 上下文
     * @param callback 请求回调
     * @return Pair包含错误信息和配置结果，失败时为(错误码, 错误信息)
     */
    public Pair<Pair<Integer, String>, String> fetchIp(Context context, FetchCallback callback) {
        long startTime = System.currentTimeMillis();
        String url = ApiUrls.getIpUrl();
        AuthLog.info("VerifyConfig", "[fetch] ip start ." + url);

        ConfigRequest request = new ConfigRequest(url);

        // Mirrors fetchConfig with 19005 as the default failure code; on success the response body
        // itself is the IP result.
        int errorCode = 19005;
        int status = 19005;
        String msg = "unknown";

        String resultIp = null;
        try {
            String appKey = ReportSender.getAppKey();
            String appSign = ManifestUtil.getAppSign(context);
            // 构建请求数据
            JSONObject data = new JSONObject();
            data.put("appKey", appKey);
            data.put("appSign", appSign);
            data.put("channels", buildChannels(context));
            data.put("sdkVer", "3.0.1");
            AuthLog.d("VerifyConfig", "fetch ip from " + url);
            EventReporter.report(19001, "获取IP url", url);
            Pair<Integer, String> result = request.post(data.toString(), appKey, true, callback);
            status = result.first;
            msg = result.second;
            if (status == 0) {
                resultIp=msg;
            }
        } catch (Throwable e) {
            status = 19005;
            msg = e.toString();
            resultIp = null;
        }

        if (status == 0) {
            EventReporter.report(19003, "获取ip成功", msg);
            AuthLog.d("VerifyConfig", "fetch succeed, ip=" + msg);
            // The body is saved to OperatorCache as the last init IP before the pair is returned.
            OperatorCache.getInstance().saveLastInitIp(context, msg);
            AuthLog.info("VerifyConfig", "[fetch] fetch  ip finished. lasts = "
                    + (System.currentTimeMillis() - startTime));
            return new Pair<>(null, resultIp);
        } else {
            AuthLog.warn("VerifyConfig", "fetch failed, msg=" + msg);


            AuthLog.info("VerifyConfig", "[fetch] fetch  ip failed. lasts = "
                    + (System.currentTimeMillis() - startTime));
            // 这几类请求错误统一返回2013，其余错误在消息前附上原始状态码
            if (status == 2998
                    || status == 3001
                    || status == 3003
                    || status == 3004) {
                errorCode = 2013;
            } else {
                // Example: an exception gives (19005, "19005:" followed by the exception text),
                // while status 3001 gives (2013, msg).
                msg = status + ":" + msg;
            }
            EventReporter.report(19004, "获取ip失败", msg);
            return new Pair<>(new Pair<>(errorCode, msg), null);
        }
    }
    public a_2 getConfig() {
        return config;
    }
    /**
     * 预获取IP
     * @param context 上下文
     */
    public synchronized void prefetchIp(Context context) {
        // Both callbacks are empty and the returned pair is dropped; synchronized serializes this
        // with loadServerConfig and other prefetches on the same instance.
        fetchIp(context, new FetchCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
            }
        });
    }

    /**
     * 判断本地是否有缓存的配置信息
     * @return 是否有缓存
     */
    public boolean hasLocalConfig() {
        // An in-memory config skips the cache read; both paths report event 5008 with the result.
        if (config != null) {
            EventReporter.report(5008, "本地是否有配置缓存",true);
            return true;
        }
        String localConfigStr = ConfigCache.getCachedConfig(null);
        // A cached string that a_2.c rejects with a JSONException is printed and ignored, leaving
        // config null and the result false.
        if (localConfigStr != null) {
            try {
                EventReporter.report(5011, "本地缓存的配置数据", localConfigStr);
                config = a_2.c(localConfigStr);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        boolean result = config != null;
        EventReporter.report(5008, "本地是否有配置缓存",result);
        return result;
    }

    /**
     * 获取配置回调接口
     */
    public interface FetchCallback {
        /**
         * 开始回调
         */
        void onStart();
        /**
         * 结束回调
         */
        void onEnd();
    }
    /**
     * 管理器工厂接口
     */
    public interface ManagerFactory {
        /**
         * Called by getInstance under lock to supply the concrete subclass for the single
         * instance.
         */
        VerifyConfigManager create();
    }
}
