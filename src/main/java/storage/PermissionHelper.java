/*
 * Checks for and requests permission to write external storage for an activity, and shows dialogs
 * for any permission that is missing or refused. getMissingPermissions builds the list that
 * requestPermissions and checkPermissions both use. requestPermissions asks the system under
 * request code 100. handlePermissionResult must be given the activity's permission result
 * callback, so that a refusal under that code opens the settings dialog. openAppSettings opens the
 * system details screen for this app.
 */
package storage;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telteria.exam.R;
import home.RequestPermissionDialog;
import home.SetPermissionDialog;

import java.util.ArrayList;

public class PermissionHelper {
	public static ArrayList<String> getMissingPermissions(Activity activity) {
		ArrayList<String> requestList = new ArrayList<String>();
		// Only WRITE_EXTERNAL_STORAGE is checked, so the list holds zero or one entry.
		int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return requestList;
	}

	public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			ArrayList<String> permissionDeniedList = new ArrayList<>();
			// 100 must match the code that requestPermissions passes; results for any other
			// request code are ignored.
			if (requestCode == 100) {
				// permissions and grantResults are read by the same index, so grantResults must be
				// at least as long as permissions.
				for (int i = 0; i < permissions.length; i++) {
					int grantResult = grantResults[i];
					String permission = permissions[i];
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permissionDeniedList.add(permission);
					}
				}
				if (permissionDeniedList.size() > 0) {
					showSettingsDialog(activity, permissionDeniedList);
				}
			}
		}
	}

	public static void requestPermissions(Activity activity) {
		ArrayList<String> missedPermissionList = getMissingPermissions(activity);
		// Nothing is requested when the permission is already granted.
		if (missedPermissionList != null && missedPermissionList.size() > 0) {
			ActivityCompat.requestPermissions(activity, missedPermissionList.toArray(new String[missedPermissionList.size()]), 100);
		}
	}

	public static void checkPermissions(Activity activity) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			ArrayList<String> permissionDeniedList = getMissingPermissions(activity);
			// The request dialog is shown whatever the list holds, even when it is empty.
			showDeniedDialog(activity, permissionDeniedList);
		}
	}

	public static void openAppSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Targets a fixed settings component; where that component is missing, the details screen
		// is opened by its action alone.
		intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			Logger.logException(ex);
			intent.setComponent(null);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				// A failure of the fallback launch is only logged, so no startActivity exception
				// escapes this method.
				Logger.logException(e);
			}
		}
	}

	private static void showDeniedDialog(Activity activity, ArrayList<String> permissionDeniedList) {
		RequestPermissionDialog subDlg = new RequestPermissionDialog(activity, R.style.dialog, permissionDeniedList);
		subDlg.show();
	}

	private static void showSettingsDialog(Activity activity, ArrayList<String> permissionDeniedList) {
		SetPermissionDialog subDlg = new SetPermissionDialog(activity, R.style.dialog, permissionDeniedList);
		subDlg.show();
	}
}
