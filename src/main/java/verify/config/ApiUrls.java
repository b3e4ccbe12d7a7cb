/*
 * Returns the endpoint URLs for the remote config and IP requests, each built from a fixed default
 * host, or by appending the same path to customHost when useCustomHost is true.
 */
package verify.config;

/**
 * API地址配置类
 * 统一管理所有API的URL，可通过自定义域名替换默认地址
 */
public class ApiUrls {

    // ==================== 环境配置 ====================
    // true: 使用自定义域名
    // false: 使用默认域名
    private static boolean useCustomHost = false;

    // 自定义域名配置
    private static String customHost = null;

    // ==================== 配置接口 ====================
    public static String getConfigUrl() {
        if (useCustomHost) {
            // customHost is prefixed as is, so it must carry the scheme and no trailing slash.
            return customHost + "/config/ver/v4/android";
        } else {
            return "https://sdk.verification.jiguang.cn/config/ver/v4/android";
        }
    }

    // ==================== ip接口 ====================
    public static String getIpUrl() {
        if (useCustomHost) {
            return customHost + "/ip/android";
        } else {
            return "https://sdk.verification.jiguang.cn/ip/android";
        }
    }
}
