package com.lib.base.app;

import android.app.Application;

import com.lib.base.provider.AppProvider;

import app.crash.CrashHandler;

/** Application base: sets AppProvider, installs the crash handler, then runs initialize(). */
public abstract class BaseApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AppProvider.init(this);
		CrashHandler.INSTANCE.init();
		// Runs last, so subclasses find AppProvider set and the crash handler installed.
		initialize();
	}

	public abstract void initialize();
}
