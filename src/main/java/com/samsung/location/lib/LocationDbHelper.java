/*
 * Opens the location database through Android's SQLiteOpenHelper and passes schema creation and
 * upgrades to the supplied adapter, so the table layout lives in the adapter.
 */
package com.samsung.location.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDbHelper extends SQLiteOpenHelper {
	final SecureDBAdapter.DBAdapter adapter;
	private static final String DATABASE_NAME = "slocation.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
	 * the next time the database is opened.
	 */
	private static final int DATABASE_VERSION = 10;

	public LocationDbHelper(SecureDBAdapter.DBAdapter dbAdapter,
			Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.adapter = dbAdapter;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		LogManager.log("onCreate", 2, false);
		this.adapter.createTables(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		LogManager.log("onUpgrade", 2, false);
		this.adapter.upgradeTables(database, oldVersion, newVersion);
	}
}
