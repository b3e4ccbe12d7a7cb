package utils;

import android.content.Context;

import db.DbManager;

public class StorageInitializer {
	/** Opens the local question bank, creating it from its scripts on the first start. */
	public static void init(Context context) {
		// Called for its side effect; the returned database is not kept.
		DbManager.getInstance().getDatabase();
	}
}
