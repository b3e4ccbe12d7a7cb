/*
 * Adds up the capacity of the storage volumes the app can write to.
 */
package storage;

import com.telteria.exam.App;

import java.io.File;

public final class StorageUtils {
	// Sums the total space of all writable volume paths
	public static long getWritableSpace() {
		String[] paths = App.getInstance().getVolumePaths();
		long retVal = 0;
		// The result is 0 when no paths are reported or none is writable; getTotalSpace measures
		// capacity, not free space.
		if (paths != null) {
			for (int i = 0; i < paths.length; ++i) {
				File pathFile = new File(paths[i]);
				boolean writable = pathFile.canWrite();
				Logger.logDebug("", "paths[" + i + "] == " + paths[i]);
				if (writable) {
					retVal += pathFile.getTotalSpace();
				}
			}
		}
		return retVal;
	}
}
