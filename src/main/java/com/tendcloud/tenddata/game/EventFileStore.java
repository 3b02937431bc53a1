/*
 * Stores game events as UTF-8 JSON records in a disk-backed queue and returns them in batches.
 * saveEvent serializes one event and appends it. loadPendingEvents first moves any events still in
 * the older SQLite store into the queue, then reads up to 200 records. flushQueue commits the
 * queue. All three hold the class lock, so a write, a migrate-and-read pass and a commit never
 * interleave.
 */
package com.tendcloud.tenddata.game;

import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class EventFileStore
{
	static String databaseName = "tdgadatabase";
	/**
	 * Used both to encode records on write and to decode them on read, so both directions always
	 * use the same charset.
	 */
	static String charsetName = "utf-8";
	/**
	 * Built once, when the class is first initialized, from the application context set at that
	 * moment.
	 */
	static DiskQueue queue = new DiskQueue(TalkingDataGA.sAppContext, "tdandroidgame");

    static boolean saveEvent(GameEvents.BaseEvent event) {
        try {
            synchronized (EventFileStore.class) {
                EventProcessor.process(event);
                queue.write(event.toJson().getBytes(charsetName));
                queue.flush();
            }

            return true;
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        // Reached only when encoding or writing failed; the event is not stored and the caller
        // gets false.
        return false;
    }

    static List loadPendingEvents()
    {
        synchronized (EventFileStore.class) {
            List batch = null;
            // events left in the old database are moved into the queue
            File dbFile = TalkingDataGA.sAppContext.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            if (dbFile.exists())
            {
                EventStore eventStore = new EventStore();
                batch = eventStore.loadEvents();
                List moved = new ArrayList();
                if ((batch != null) && (batch.size() > 0)) {
                    for (Iterator i = batch.iterator(); i.hasNext(); ) {
                        EventRecord record = (EventRecord)i.next();
                        try
                        {
                            queue.write(record.data.getBytes(charsetName));
                            queue.flush();
                            // A record counts as moved only after both the write and the flush
                            // succeed, so a failed record stays in the old store.
                            moved.add(record);
                        }
                        catch (UnsupportedEncodingException ex) {
                        }
                        catch (IOException ex) {
                        }
                    }
                }
                // the old database goes once every event is in the queue; otherwise it keeps the
                // events that could not be written, for the next load
                if ((batch == null) || (moved.size() == batch.size()))
                    dbFile.delete();
                else
                    eventStore.removeEvents(moved);
            }

            // Returns at most 200 records per call. If this read is empty, batch keeps its earlier
            // value, which is null when no old database file existed.
            List records = queue.read(200);
            if (records.size() > 0) {
                batch = new ArrayList();
                for (Iterator i = records.iterator(); i.hasNext(); ) {
                    byte[] data = (byte[])i.next();
                    try {
                        // A record that cannot be decoded is skipped, so the batch can be shorter
                        // than the list read.
                        batch.add(new EventRecord(new String(data, charsetName)));
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                    }
                }
            }

            return batch;
        }
    }

	public static boolean flushQueue()
	{
        synchronized (EventFileStore.class) {
            try
            {
                queue.commit();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
	}
}
