/*
 * Looks up one DownloadManager download by id and returns the integer status column, or -1 when no
 * row is found.
 */
package app.update;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

public class DownloadStatusReader {
    private static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    private DownloadManager downloadManager;

    public DownloadStatusReader(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public int getStatus(long downloadId) {
        return queryColumn(downloadId, DownloadManager.COLUMN_STATUS);
    }

    private int queryColumn(long downloadId, String columnName) {
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor cursor = null;

        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is read.
                return cursor.getInt(cursor.getColumnIndex(columnName));
            }
        } finally {
            // The cursor is closed in finally, so it is also closed on the early return above.
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
