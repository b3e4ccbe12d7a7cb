package analytics;

import storage.Logger;

/** Usage events; the analytics service is not part of this build, so events are only logged. */
public class EventTracker {
	/**
	 * The event id is the whole log message, tagged EventTracker.
	 */
	public static void track(String eventId) {
		Logger.logInfo("EventTracker", eventId);
	}
}
