/*
 * Keeps one main-looper Handler and one two-thread ScheduledThreadPoolExecutor, each made by the
 * synchronized init on first use, so calling init first is optional. scheduleDelayed is schedule
 * under another name, and postMainDelayed and runDelayed are postDelayed.
 */
package com.telteria.exam.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background work (execute, schedule, scheduleDelayed) runs on a small pool; post, postDelayed,
 * postMainDelayed, runDelayed and runOnUiThread run on the main thread.
 */
public class ThreadManager {
	private static Handler handler;
	private static ScheduledThreadPoolExecutor pool;

	public static synchronized void init() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		if (pool == null) {
			pool = new ScheduledThreadPoolExecutor(2);
		}
	}

	private static ScheduledThreadPoolExecutor pool() {
		init();
		return pool;
	}

	public static Handler getHandler() {
		init();
		return handler;
	}

	public static void execute(Runnable r) {
		pool().execute(r);
	}

	/**
	 * The delay is in milliseconds; zero runs the task as soon as a pool thread is free.
	 */
	public static void schedule(Runnable r, long delayMillis) {
		pool().schedule(r, delayMillis, TimeUnit.MILLISECONDS);
	}

	public static void scheduleDelayed(Runnable r, long delayMillis) {
		schedule(r, delayMillis);
	}

	public static void post(Runnable r) {
		getHandler().post(r);
	}

	public static void postDelayed(Runnable r, long delayMillis) {
		getHandler().postDelayed(r, delayMillis);
	}

	public static void postMainDelayed(Runnable r, long delayMillis) {
		postDelayed(r, delayMillis);
	}

	public static void runDelayed(Runnable r, long delayMillis) {
		postDelayed(r, delayMillis);
	}

	public static void runOnUiThread(Runnable r) {
		// On the main thread the task runs at once, before this call returns, instead of being
		// queued.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			post(r);
		}
	}

	/** Drops background tasks that are still waiting for their time. */
	public static synchronized void release() {
		if (pool != null) {
			pool.getQueue().clear();
		}
	}

	public static synchronized void shutdown() {
		if (pool != null) {
			// shutdownNow interrupts running tasks and drops queued ones; clearing the field makes
			// the next call build a fresh pool.
			pool.shutdownNow();
			pool = null;
		}
	}
}
