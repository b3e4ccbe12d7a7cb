package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telteria.exam.utils.OpenFileActivity;

import java.io.File;

/** Files shown by OpenFileActivity. */
public class FileUtils {
	private static String typeOf(String name) {
		// Lower-casing makes extensions match in any case, so "A.JPG" counts as an image.
		String n = name.toLowerCase();
		if (n.endsWith(".txt")) return "txt";
		if (n.endsWith(".zip") || n.endsWith(".rar")) return "Compress";
		if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif") || n.endsWith(".bmp")) return "image";
		return null;
	}

	public static int getFileIcon(String name) {
		// Only images get the gallery icon; text, archives and unknown kinds share the agenda
		// icon.
		return "image".equals(typeOf(name)) ? android.R.drawable.ic_menu_gallery : android.R.drawable.ic_menu_agenda;
	}

	/** Opens a text, archive or image file in OpenFileActivity; other kinds are not opened. */
	public static void openFile(File file, Activity activity) {
		String type = typeOf(file.getName());
		// Directories and missing paths are skipped even when the extension is known.
		if (type == null || !file.isFile()) {
			return;
		}
		Intent intent = new Intent(activity, OpenFileActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("fileName", file.getAbsolutePath());
		activity.startActivity(intent);
	}

	/** Deletes a file that could not be shown. */
	public static void removeFile(String path, Context context) {
		if (path != null) {
			// The result of delete is ignored, so a missing file is not an error.
			new File(path).delete();
		}
	}
}
