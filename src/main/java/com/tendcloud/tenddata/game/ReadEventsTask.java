package com.tendcloud.tenddata.game;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every stored event: the normal table, then the exception table, each in insertion order.
 * There is no limit, because the database is deleted once it has been read. A missing table is
 * read as empty.
 */
final class ReadEventsTask extends DatabaseTask
{
	private List events = new ArrayList();

	void run()
	{
		read(EventStore.NORMAL_EVENT_TABLE);
		read(EventStore.EXCEPTION_EVENT_TABLE);
	}

	private void read(String table)
	{
		Cursor cursor;
		try
		{
			cursor = this.db.query(table, new String[] { EventStore.EVENT_DATA_COLUMN },
					EventStore.EVENT_DATA_COLUMN + " IS NOT NULL", null, null, null, EventStore.ID_COLUMN);
		}
		catch (SQLiteException e)
		{
			DebugLog.log("Read events failed:", e.toString());
			return;
		}
		try
		{
			while (cursor.moveToNext())
				this.events.add(new EventRecord(cursor.getString(0)));
		}
		finally
		{
			cursor.close();
		}
	}

	List getEvents()
	{
		return this.events;
	}
}
