package com.samsung.location.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteSecureOpenHelper;

public class SecureDBAdapter$DBAdapter$DatabaseHelper extends SQLiteSecureOpenHelper
{
  final SecureDBAdapter$DBAdapter dbAdapter;

  public SecureDBAdapter$DBAdapter$DatabaseHelper(SecureDBAdapter$DBAdapter dbAdapter, Context context)
  {
    super(context, "slocation.db", null, 10);
    this.dbAdapter = dbAdapter;
  }

  public void onCreate(SQLiteDatabase db)
  {
    LogManager.log("onCreate", 2, false);
    dbAdapter.createTables(db);
  }

  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    LogManager.log("onUpgrade", 2, false);
    dbAdapter.upgradeTables(db, oldVersion, newVersion);
  }
}
