package util;

import com.telteria.exam.thread.ThreadManager;

public class MainThreadHelper {
	/** Runs r on the main thread later. */
	public static void post(Runnable r) {
		ThreadManager.post(r);
	}

	/** Runs r on the main thread: now when called there, else later. */
	public static void runOnMainThread(Runnable r) {
		// Unlike post, r has already run by the time this returns when called on the main thread.
		ThreadManager.runOnUiThread(r);
	}
}
