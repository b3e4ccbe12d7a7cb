package storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import com.telteria.exam.App;
import com.telteria.exam.base.BaseActivity;

import app.settings.SettingsManager;

public class ScreenUtils {
	/** Android id of this device; never null. */
	public static String getDeviceId() {
		String id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getProcessName() {
		// Application.getProcessName exists from API 28. Older versions search the running
		// processes for this pid.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName();
		}
		int pid = Process.myPid();
		ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		// Empty when this pid is not in the list.
		return "";
	}

	/** Height of the system status bar, 0 if the system does not say. */
	public static int getStatusBarHeight(Activity activity) {
		// The height is a framework dimen looked up by name. An id of 0 means no such resource.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Shows or hides the status bar: mode 0 shows it, 1 hides it, 2 follows the full-screen
	 * setting.
	 */
	public static void applyScreenMode(Activity activity, int mode) {
		// Any mode other than 1 or 2 shows the bar, as 0 does.
		boolean hide = mode == 1 || (mode == 2 && SettingsManager.getInstance().isFullScreen());
		if (hide) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Throws if the package manager cannot find this app's own package.
	 */
	public static String getVersionName() throws PackageManager.NameNotFoundException {
		Context context = App.getContext();
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/** Closes the front screen and ends the process. */
	public static void exitApp() {
		// Only the front activity is finished; killing the process then ends everything else.
		if (BaseActivity.currentActivity != null) {
			BaseActivity.currentActivity.finish();
		}
		Process.killProcess(Process.myPid());
	}
}
