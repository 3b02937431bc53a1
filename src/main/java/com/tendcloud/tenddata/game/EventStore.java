/*
 * Stores events in a SQLite database opened through DatabaseHelper, with normal events and
 * exception events in separate tables. Each operation is a DatabaseTask that is given the open
 * database before it runs. Writes run inside a transaction and reads do not, and the database is
 * opened and closed on every call. The public methods lock on the instance.
 */
package com.tendcloud.tenddata.game;

import android.database.sqlite.SQLiteDatabase;

import com.tendcloud.tenddata.TalkingDataGA;

import java.util.List;

final class EventStore
{
    static final int MAX_EVENT_COUNT = 100;
    static final int BATCH_SIZE = 10;

    static final String ID_COLUMN = "_id";
	static final String EVENT_DATA_COLUMN = "event_data";
	static final String EVENT_HASH_KEY_COLUMN = "event_hash_key";

	static final String NORMAL_EVENT_TABLE = "normal_event";
	static final String EXCEPTION_EVENT_TABLE = "exception_event";
	static final String CREATE_NORMAL_EVENT_TABLE_SQL = "CREATE TABLE " + NORMAL_EVENT_TABLE +
        " (" + ID_COLUMN + " INTEGER PRIMARY KEY autoincrement" +
        "," + EVENT_DATA_COLUMN + " TEXT)";
	static final String CREATE_EXCEPTION_EVENT_TABLE_SQL = "CREATE TABLE " + EXCEPTION_EVENT_TABLE +
        " (" + ID_COLUMN + " INTEGER PRIMARY KEY autoincrement" +
        "," + EVENT_DATA_COLUMN + " TEXT" +
        "," + EVENT_HASH_KEY_COLUMN + " TEXT)";

	DatabaseHelper dbHelper = new DatabaseHelper(TalkingDataGA.sAppContext);

	public EventStore() {}

	/**
	 * endTransaction commits the task's changes only because setTransactionSuccessful was called
	 * first; without that mark, Android rolls them back.
	 */
	private void runWriteTask(DatabaseTask task) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        task.setDB(db);
        task.run();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
	}

	private void runReadTask(DatabaseTask task) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        task.setDB(db);
        task.run();
        db.close();
	}

	List loadEvents()
	{
		synchronized (this) {
			ReadEventsTask task = new ReadEventsTask();
			runReadTask(task);
			return task.getEvents();
		}
	}

	void saveEvent(GameEvents.BaseEvent event)
	{
		synchronized (this) {
			String eventData = event.toJson();
			DebugLog.log("Save event data:", eventData);
			// toJson returns null when building the JSON fails, and such an event is not stored.
			if (eventData != null) {
				// Any event whose isExceptionEvent returns true must implement HashKeyProvider,
				// because it is cast to that type to fill the hash key column.
				if (!event.isExceptionEvent()) {
					runWriteTask(new InsertEventTask(eventData));
				} else
					runWriteTask(new InsertExceptionEventTask(eventData, ((GameEvents.HashKeyProvider)event).getHashKey()));
			}
		}
	}

    void removeEvents(List events) {
        synchronized (this) {
            if (events != null && events.size() != 0) {
                runWriteTask(new DeleteEventsTask(events));
                // The caller's list is emptied after the delete, so the caller sees an empty list
                // afterwards.
                events.clear();
            }
        }
    }

}
