package com.lib.base.provider;

import android.content.Context;

/** Gives library code the application context; set by BaseApp at start. */
public class AppProvider {
	/**
	 * Null until init runs.
	 */
	public static AppProvider provider;

	private final Context context;

	private AppProvider(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		// Keeps the application context, so an activity passed in is not held.
		provider = new AppProvider(context.getApplicationContext());
	}

	public Context getContext() {
		return context;
	}
}
