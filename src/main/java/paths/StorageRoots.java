/*
 * Gives the absolute paths of the shared external storage root and of the app's private files
 * folder.
 */
package paths;

import android.os.Environment;

import com.telteria.exam.App;

public class StorageRoots {

	public static String getExternalRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getInternalRoot() {
		return App.getContext().getFilesDir().getAbsolutePath();
	}
}
