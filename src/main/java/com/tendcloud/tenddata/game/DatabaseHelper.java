package com.tendcloud.tenddata.game;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The older event database. EventFileStore looks for this same file name before deleting it.
 */
final class DatabaseHelper extends SQLiteOpenHelper
{
	static final String DATABASE_NAME = "TDGAtcagentgame.db";
	static final int DATABASE_VERSION = 1;

	DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(EventStore.CREATE_NORMAL_EVENT_TABLE_SQL);
		db.execSQL(EventStore.CREATE_EXCEPTION_EVENT_TABLE_SQL);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{}

	/**
	 * A file left by another SDK version keeps its tables as they are, instead of failing to open.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{}
}
