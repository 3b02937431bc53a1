package com.tendcloud.tenddata.game;

import java.util.Iterator;
import java.util.List;

/**
 * Records carry only their text, so each is deleted by it from both tables; rows with the very
 * same text (the same event stored twice) go with it.
 */
final class DeleteEventsTask extends DatabaseTask
{
	private List events;

	DeleteEventsTask(List events)
	{
		this.events = events;
	}

	void run()
	{
		String where = EventStore.EVENT_DATA_COLUMN + " = ?";
		for (Iterator i = this.events.iterator(); i.hasNext(); )
		{
			String[] args = new String[] { ((EventRecord)i.next()).data };
			this.db.delete(EventStore.NORMAL_EVENT_TABLE, where, args);
			this.db.delete(EventStore.EXCEPTION_EVENT_TABLE, where, args);
		}
	}
}
