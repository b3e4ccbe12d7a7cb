package config;

import android.view.ViewGroup;

/**
 * Process-wide values: screen metrics filled in at start, and the server addresses. The request
 * URLs are paths on the server; network.UrlUtils.buildUrl puts serverUrl in front of them, so the
 * server-URL setting points them all at one server.
 */
public class AppConfig {

	public static boolean debug = false;
	public static boolean needCacheStatusBar = true;

	/**
	 * Zero until filled in at start; read them only after.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int statusBarHeight;
	// WRAP_CONTENT: the title bar keeps the height its layout gives it
	public static int titleBarHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static float density;
	public static int touchSlop;
	public static int swipeThreshold = 100;
	public static int edgeWidth = 40;

	public static String serverUrl = "";
	public static String h5Url = "";
	public static String cdnUrl = "";

	/**
	 * Final, unlike the paths below, which can be reassigned at run time.
	 */
	public static final String CHECK_TOKEN_URL = "/api/token/check";
	public static final String ONE_KEY_LOGIN_URL = "/api/login/onekey";
	public static final String CREATE_ORDER_URL = "/api/order/create";
	public static final String QUERY_ORDER_URL = "/api/order/query";
	public static String vipUrl = "/api/user/vip";
	public static String lessonsUrl = "/api/lessons";
	public static String lessonsVipUrl = "/api/user/lessons";
	public static String checkVersionUrl = "/api/version/latest";
}
