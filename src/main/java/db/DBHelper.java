/*
 * Opens or creates the SQLite file telneno.db at schema version 1 and, on first creation, builds
 * the single message table whose names come from DbConstants.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper implements DbConstants {
	private static final String DATABASE_NAME = "telneno.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		
		// Runs only when the database file does not exist yet; _id is an autoincrement integer
		// key, and cdate is declared datetime but holds the text written by DbControll.getDate.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RECEIVE_ID + " TEXT, "
				+ RECEIVE_NAME + " TEXT, "
				+ TYPE + " INTEGER, "
				+ CONTENT+" TEXT, "
				+ READ+" INTEGER, "
				+ DATE+" datetime);");
	}

	/**
	 * Empty, so raising DATABASE_VERSION runs no migration and leaves the existing table as it is.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
