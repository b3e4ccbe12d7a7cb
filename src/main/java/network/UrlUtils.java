package network;

import com.telteria.exam.utils.SecurityUtil;

import config.AppConfig;
import config.NetworkConfig;

import java.net.URLEncoder;

public class UrlUtils {

	/**
	 * A path (anything not starting with "http") is put on AppConfig.serverUrl.
	 */
	public static String buildUrl(String url) {
		// Null and absolute URLs, http or https, come back unchanged.
		if (url == null || url.startsWith("http")) {
			return url;
		}
		String base = AppConfig.serverUrl == null ? "" : AppConfig.serverUrl;
		// Drops one slash, so a base ending in "/" plus a path starting with "/" joins with a
		// single slash.
		if (base.endsWith("/") && url.startsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + url;
	}

	/**
	 * Adds the channel, a timestamp and sign = md5 of the url with those two added.
	 */
	public static String sign(String url) {
		// Any failure, a null url or channel included, returns the url unsigned.
		try {
			String signed = url + (url.contains("?") ? "&" : "?")
					+ "channel=" + URLEncoder.encode(NetworkConfig.getChannel(), "UTF-8")
					+ "&t=" + System.currentTimeMillis();
			// The hash covers everything before "&sign=", timestamp included, so every call yields
			// a different sign.
			return signed + "&sign=" + SecurityUtil.getMD5(signed);
		} catch (Exception e) {
			return url;
		}
	}
}
