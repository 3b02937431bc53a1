package com.tendcloud.tenddata.game;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work on the open event database. EventStore sets the database, then runs the task.
 */
abstract class DatabaseTask
{
	SQLiteDatabase db;

	void setDB(SQLiteDatabase db)
	{
		this.db = db;
	}

	abstract void run();
}
