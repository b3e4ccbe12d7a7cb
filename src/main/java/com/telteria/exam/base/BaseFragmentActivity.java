/*
 * FragmentActivity base that logs each lifecycle callback under the tag "juzi", prefixed with the
 * runtime subclass's simple name. Creation and resume-side callbacks log after super, while
 * finish, onPause, onStop, onSaveInstanceState and onDestroy log before it, so the message comes
 * before the teardown work. onResume also logs native heap allocated and free sizes, and
 * onRestoreInstanceState logs and swallows exceptions from the framework restore.
 */
package com.telteria.exam.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import storage.Logger;

public abstract class BaseFragmentActivity extends FragmentActivity {
	/** Activity所在的类名 */
	protected String className = this.getClass().getSimpleName();

	/**
	 * Field initializers run before the constructor body, so className is already set; getClass
	 * gives the runtime class, so a subclass Foo logs "Foo.Foo()".
	 */
	public BaseFragmentActivity() {
		Logger.logInfo("juzi", String.format("%s.%s()", className, className));
	}

	@Override
	public void finish() {
		Logger.logInfo("juzi", String.format("%s.finish()", className));
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is formatted with %s, so a result with no intent logs "data=null".
		Logger.logInfo("juzi", String.format("%s.onActivityResult(requestCode=%d, resultCode=%d, data=%s)", className, requestCode, resultCode, data));
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Logger.logInfo("juzi", String.format("%s.onAttachedToWindow()", className));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.logInfo("juzi", String.format("%s.onBackPressed()", className));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.logInfo("juzi", String.format("%s.onConfigurationChanged(newConfig=%s)", className, newConfig));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logInfo("juzi", String.format("%s.onCreate(savedInstanceState=%s)", className, savedInstanceState));
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		Logger.logInfo("juzi", String.format("%s.onDestroy()", className));
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logInfo("juzi", String.format("%s.onNewIntent()", className));
	}

	@Override
	protected void onPause() {
		Logger.logInfo("juzi", String.format("%s.onPause()", className));
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Logger.logInfo("juzi", String.format("%s.onPostCreate(savedInstanceState=%s)", className, savedInstanceState));
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Logger.logInfo("juzi", String.format("%s.onPostResume()", className));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.logInfo("juzi", String.format("%s.onRestart()", className));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (IllegalArgumentException e) {
			Logger.logException(e);
		} catch (Exception e) {
			Logger.logException(e);
		}
		// Logged even when the restore above threw, because the exceptions are caught first.
		Logger.logInfo("juzi", String.format("%s.onRestoreInstanceState()", className));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both heap figures are in bytes, read at resume time.
		Logger.logInfo("juzi", String.format("%s.onResume(NativeHeapAllocatedSize:%d, NativeHeapFreeSize:%d)", className, Debug.getNativeHeapAllocatedSize(),
				Debug.getNativeHeapFreeSize()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logInfo("juzi", String.format("%s.onSaveInstanceState()", className));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.logInfo("juzi", String.format("%s.onStart()", className));
	}

	@Override
	protected void onStop() {
		Logger.logInfo("juzi", String.format("%s.onStop()", className));
		super.onStop();
	}
}
