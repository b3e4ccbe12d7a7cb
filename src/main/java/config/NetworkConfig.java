package config;

/**
 * The distribution channel, sent with signed requests (network.UrlUtils.sign).
 */
public class NetworkConfig {

	private static String channel = "";

	public static void setChannel(String value) {
		// Null is stored as empty, so getChannel never returns null.
		channel = value == null ? "" : value;
	}

	public static String getChannel() {
		return channel;
	}
}
