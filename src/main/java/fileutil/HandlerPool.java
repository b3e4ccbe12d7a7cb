/*
 * Keeps four named handler threads, indexed 0 to 3. Each is created on first use and then reused.
 * post and postDelayed check the index, get the handler through getHandler and queue the task.
 * Tasks for index 2 are wrapped so that LoadingFlag is set while they run.
 */
package fileutil;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 线程类。提供4个线程。
 * 
 */
public class HandlerPool {
	/**
	 * Sets the loading flag and runs the task. Any Exception is logged, not rethrown, so the
	 * handler thread keeps running. The flag is cleared afterwards.
	 */
	private static class FlaggedRunnable implements Runnable {
		protected Runnable wrapped = null;

		public FlaggedRunnable(Runnable r) {
			this.wrapped = r;
		}

		@Override
		public void run() {
			LoadingFlag.setLoading(true);
			try {
				wrapped.run();
			} catch (Exception e) {
				Log.e("HandlerPool", "task failed", e);
			}
			LoadingFlag.setLoading(false);
		}
	}

	private static final ArrayList<Handler> handlers = new ArrayList<Handler>(
			Collections.<Handler> nCopies(4, null));
	private static final String[] threadNames = { "thread_ui",
			"thread_db", "thread_data", "thread_download_ctrl" };

	public static Handler getHandler(int which) {
		if (which < 0 || which >= 4)
			throw new InvalidParameterException();

		if (handlers.get(which) == null) {
			synchronized (handlers) {
				// Checked again under the lock so that two callers cannot both create a thread for
				// the same index.
				if (handlers.get(which) == null) {
					HandlerThread t = new HandlerThread(threadNames[which]);
					// Only index 0, named thread_ui, keeps the default priority.
					if (which != 0) {
						t.setPriority(Thread.MIN_PRIORITY);
					}
					t.start();
					handlers.set(which, new Handler(t.getLooper()));
				}
			}
		}
		return handlers.get(which);
	}

	public static void post(int which, Runnable r) {
		postDelayed(which, r, 0);
	}

    public static void postDelayed(int which, Runnable r, long ms) {
        if (which < 0 || which >= 4)
            throw new InvalidParameterException();

        Handler h = getHandler(which);
        // Example: post(2, r) becomes postDelayed(2, r, 0), which queues r wrapped in a
        // FlaggedRunnable on thread_data.
        if (2 == which) {
            h.postDelayed(new FlaggedRunnable(r), ms);
        }else {
            h.postDelayed(r, ms);
        }
    }
}
