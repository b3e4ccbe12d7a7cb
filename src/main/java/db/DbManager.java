/*
 * Lazily builds one DbManager on the App context; its SQLiteOpenHelper creates version 1 of
 * exam.db by running schema.sql and then seed.sql. Every read and write goes through
 * getWritableDatabase. query copies cursor rows into ContentValues, and queryAsync runs query on a
 * single worker thread and posts the rows to the main thread.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telteria.exam.App;
import com.telteria.exam.i.ISqliteDbCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The question bank and answer records (exam.db). On first open the tables are made from
 * assets/db/schema.sql and filled from assets/db/seed.sql.
 */
public class DbManager {
	private static final String DB_NAME = "exam.db";
	private static final int DB_VERSION = 1;
	private static DbManager instance;
	private final SQLiteOpenHelper helper;
	// One worker keeps async queries in the order they were asked for.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private DbManager(final Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Called only when the database is created, on its first open.
				runScript(context, db, "db/schema.sql");
				runScript(context, db, "db/seed.sql");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Synchronized so that concurrent first calls still make a single instance.
	 */
	public static synchronized DbManager getInstance() {
		if (instance == null) {
			instance = new DbManager(App.getContext());
		}
		return instance;
	}

	/** Runs each statement of an asset script; a statement ends with ';' at the end of a line. */
	private static void runScript(Context context, SQLiteDatabase db, String asset) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), "UTF-8"));
			StringBuilder sql = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Only whole comment lines are dropped; a comment after SQL on the same line stays
				// in the buffered statement.
				if (line.trim().startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
				// Example: "CREATE TABLE q (" and "id INTEGER);" buffer into one statement that
				// runs at the second line; text after the last such line is never run.
				if (line.trim().endsWith(";")) {
					db.execSQL(sql.toString());
					sql.setLength(0);
				}
			}
			reader.close();
		} catch (IOException e) {
			// An unreadable script throws unchecked out of onCreate, so the open that triggered
			// creation fails.
			throw new RuntimeException("cannot read " + asset, e);
		}
	}

	public SQLiteDatabase getDatabase() {
		// The helper keeps the opened database, so repeated calls return it without reopening.
		return helper.getWritableDatabase();
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when the insert fails.
		return getDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		// Returns the count of changed rows; args fill the ? marks of where in order.
		return getDatabase().update(table, values, where, args);
	}

	/** Each row as ContentValues: integers as Integer, reals as Double, text as String. */
	public List<ContentValues> query(String sql) {
		List<ContentValues> rows = new ArrayList<>();
		Cursor cursor = getDatabase().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String name = cursor.getColumnName(i);
					switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_INTEGER:
							row.put(name, cursor.getInt(i));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							row.put(name, cursor.getDouble(i));
							break;
						case Cursor.FIELD_TYPE_STRING:
							row.put(name, cursor.getString(i));
							break;
						// Blobs come back as byte[], and SQL NULL as an explicit null entry.
						case Cursor.FIELD_TYPE_BLOB:
							row.put(name, cursor.getBlob(i));
							break;
						default:
							row.putNull(name);
							break;
					}
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/** Runs the query on a worker thread and hands the rows to the callback on the main thread. */
	public void queryAsync(final ISqliteDbCallback.UDNID udnid, final String sql, final ISqliteDbCallback callback) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				List<ContentValues> result;
				try {
					result = query(sql);
				} catch (Exception e) {
					Log.e("DbManager", "queryAsync " + udnid + ": " + e);
					// A failed query still reaches the callback, with an empty list, after the
					// error is logged.
					result = new ArrayList<>();
				}
				final List<ContentValues> rows = result;
				// Posting to the main looper lets the callback touch views.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onQueryResult(udnid, rows);
						}
					}
				});
			}
		});
	}
}
