package com.telteria.exam.download_refactor;

import android.text.TextUtils;

import java.io.File;

public class DownloadUtil {

	// A download folder is valid when it is given and exists as a writable folder or can be made.
	public static boolean isInvalidPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return true;
		}
		File dir = new File(path);
		// mkdirs runs only when no folder is there; canWrite is checked on an existing or newly
		// made one.
		return !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite();
	}
}
