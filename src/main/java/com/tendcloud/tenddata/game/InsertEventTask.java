/*
 * Inserts one event's JSON text as a new row of EventStore's normal event table when this database
 * task runs.
 */
package com.tendcloud.tenddata.game;

import android.content.ContentValues;

final class InsertEventTask extends DatabaseTask
{
	private String eventData;

	InsertEventTask(String eventData)
	{
		this.eventData = eventData;
	}

	void run()
	{
		ContentValues values = new ContentValues();
		values.put(EventStore.EVENT_DATA_COLUMN, this.eventData);
		this.db.insert(EventStore.NORMAL_EVENT_TABLE, null, values);
	}
}
