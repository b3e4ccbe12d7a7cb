package storage;

/** Distribution channel of this build, reported to analytics, the server and the pages. */
public class DeviceInfo {
	private static final String CHANNEL = "official";
	/**
	 * getChannelId and getCid both return this id.
	 */
	private static final String CHANNEL_ID = "1";

	public static String getChannel() {
		return CHANNEL;
	}

	public static String getChannelId() {
		return CHANNEL_ID;
	}

	public static String getCid() {
		return CHANNEL_ID;
	}
}
