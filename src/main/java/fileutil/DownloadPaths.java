/*
 * Works out where downloads are stored and where a named file lands. resolveRoot tries the
 * caller's directory first, then the app's download directory, then a device storage root, and
 * ends the result with a slash. buildPath appends the file name, and fileExists checks the built
 * path on disk. The storage list is filled once, when the class loads.
 */
package fileutil;

import android.os.Environment;
import android.text.TextUtils;

import com.telteria.exam.App;
import com.telteria.exam.download_refactor.DownloadUtil;

import paths.StorageRoots;
import storage.Logger;

import java.io.File;
import java.util.List;

public class DownloadPaths {

	private static final String TAG = "DownloadPaths";

	private static List<Object> storageList;

	static {
		// Runs at class load. initialize logs any exception and swallows it, so an exception there
		// does not abort loading the class.
		initialize();
	}

	private static String withTrailingSlash(String path) {
		if (path.endsWith("/")) {
			return path;
		} else {
			return String.format("%s/", path);
		}
	}

	/**
	 * 设备存取根路径。用在没有选择或选错下载路径的状况下。
	 */
	public static String getStorageRoot() {
		String root;
		// The check against MEDIA_MOUNTED ignores case. Any other state falls back to the internal
		// root.
		if(Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)){
			root = StorageRoots.getExternalRoot();
		}else {
			root = StorageRoots.getInternalRoot();

		}
		return root;
	}

    /**
     * 返回下载路径。
     * 优先使用用户设置的下载路径。
     * 若用户未设置下载路径或路径错误，采用默认路径。
     * @param desDir 目标路径
     * @return 真正下载路径
     */
	public static String resolveRoot(String desDir) {
        App app = App.getInstance();
        String defaultDir = app.getDownloadDir();
		if (DownloadUtil.isInvalidPath(desDir)) {
		    //用户首选路径非法
            //使用app首选路径
            if(!DownloadUtil.isInvalidPath(defaultDir)){
		        desDir = defaultDir;
            }
            //app首选路径也非法
            else {
                desDir = getStorageRoot();
            }
        }
        // Example: "/sdcard/dl" becomes "/sdcard/dl/". A path that already ends in a slash is
        // returned unchanged.
        return withTrailingSlash(desDir);
    }

	public static String buildPath(String filename, String desDir) {
		String rootDir = resolveRoot(desDir);
		if (rootDir.endsWith("/")) {
			return rootDir + filename;
		} else {
			return rootDir + File.separator + filename;
		}
	}

	public static void initialize() {
		try {
			Logger.logWarning(TAG, "initialize()");
			storageList = StorageHelper.getStorageObjects(App.getInstance()
					.getApplicationContext());
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public static boolean fileExists(String name, String dir) {
		// A null or empty name returns false without building a path or touching the disk.
		if(TextUtils.isEmpty(name)) {
			return false;
		}
		File file = new File(buildPath(name, dir));
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

}
