/*
 * Inserts one exception event's JSON text, together with its hash key, as a new row of
 * EventStore's exception event table when this database task runs.
 */
package com.tendcloud.tenddata.game;

import android.content.ContentValues;

final class InsertExceptionEventTask extends DatabaseTask
{
	private String eventData;
	private String hashKey;

	InsertExceptionEventTask(String eventData, String hashKey)
	{
		this.eventData = eventData;
		this.hashKey = hashKey;
	}

	void run()
	{
		ContentValues values = new ContentValues();
		values.put(EventStore.EVENT_DATA_COLUMN, this.eventData);
		values.put(EventStore.EVENT_HASH_KEY_COLUMN, this.hashKey);
		this.db.insert(EventStore.EXCEPTION_EVENT_TABLE, null, values);
	}
}
