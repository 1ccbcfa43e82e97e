package de.rennotro.android.widget.music.sysex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored SysEx dumps, one row each: _id, name and data (the bytes, F0 to F7, of one or more
 * messages). The SysEx library of the program changer fills it, the pad editor imports from it.
 */
public class SysexDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "sysex";
	private static SysexDatabase instance;

	public static synchronized SysexDatabase getInstance(Context c) {
		if (instance == null) instance = new SysexDatabase(c.getApplicationContext());
		return instance;
	}

	private SysexDatabase(Context c) {
		super(c, "sysex.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, data BLOB NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** All rows in the order they were stored. */
	public Cursor getEntries() {
		return getReadableDatabase().query(TABLE, new String[] {"_id", "name", "data"}, null, null, null, null, "_id");
	}

	/** Stores a dump and returns its row id, -1 on failure. */
	public long addEntry(String name, byte[] data) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("data", data);
		return getWritableDatabase().insert(TABLE, null, v);
	}

	/** The bytes of row id, or null. */
	public byte[] getData(long id) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] {"data"}, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}
}
