package storage;

import result.ActivityResultHandler;

/** Holds the one handler waiting for MainActivity's result of request 12. */
public class ResultHandlerHolder {
	private static ActivityResultHandler handler;

	public static ActivityResultHandler getHandler() {
		return handler;
	}

	public static void clearHandler() {
		handler = null;
	}

	/**
	 * Same effect as clearHandler: the held handler is dropped.
	 */
	public static void release() {
		handler = null;
	}
}
