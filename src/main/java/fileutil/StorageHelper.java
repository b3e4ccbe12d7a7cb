/*
 * Static helpers over an Android Context. One builds the storage object list that DownloadPaths
 * keeps, one returns the app's private files directory, and one reports the running SDK level.
 */
package fileutil;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {

	public static List<Object> getStorageObjects(Context ctx) {
		List<Object> list = new ArrayList<Object>();
		// With a null context, or an SDK level below Ice Cream Sandwich, the StorageManager lookup
		// is skipped and the new list is returned empty.
		if (ctx != null && getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StorageManager sm = (StorageManager) ctx
					.getSystemService(Context.STORAGE_SERVICE);
			
		}
		return list;
	}
	
	public static File getFilesDirectory(Context context){
		
		File fileDirectory = context.getFilesDir();
		
		if (null ==fileDirectory ){
			fileDirectory = context.getFilesDir();
		}
		
		return fileDirectory;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
