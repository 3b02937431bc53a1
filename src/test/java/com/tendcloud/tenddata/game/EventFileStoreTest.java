/*
 * Exercises EventFileStore, which writes game analytics events into a DiskQueue file under the
 * app's files directory and hands them out in batches. Each test installs a fresh static queue and
 * saves LevelCompleteEvents. loadPendingEvents returns EventRecords whose data is the event JSON,
 * and flushQueue drops the batch last read. The tests cover ordering, survival across a new
 * DiskQueue on the same file, one-time migration from the older SQLite EventStore, the 200-record
 * read cap, repeated reads before a flush, and recovery from a truncated record.
 */
package com.tendcloud.tenddata.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventFileStoreTest
{
	/**
	 * Shared by every event; its u1 comes back as the JSON userID.
	 */
	private static final TDGAAccount ACCOUNT = new TDGAAccount("u1", "name", 3, 20, null, null, "s1");
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		TalkingDataGA.init(context, "app-id", "partner", 0);
		// the queue is static: each test gets one on its own files directory
		EventFileStore.queue = new DiskQueue(context, "tdandroidgame");
	}

	private static GameEvents.BaseEvent level(String mission)
	{
		// The 95000L duration arrives in the JSON as timeConsuming 95.
		return new GameEvents.LevelCompleteEvent("sid", ACCOUNT, mission, 2, 95000L);
	}

	private static List<String> pending()
	{
		List<String> data = new ArrayList<>();
		// loadPendingEvents returns a raw list, or null when nothing is pending; this helper then
		// returns an empty list.
		List batch = EventFileStore.loadPendingEvents();
		if (batch != null)
			for (Object record : batch)
				data.add(((EventRecord)record).data);
		return data;
	}

	private static List<String> missions(List<String> batch) throws Exception
	{
		List<String> missions = new ArrayList<>();
		for (String json : batch)
			missions.add(new JSONObject(json).getJSONObject("eventData").getString("mission"));
		return missions;
	}

	@Test
	public void savedEventsComeBackAsJsonOldestFirstAndFlushDropsOnlyThatBatch() throws Exception
	{
		assertTrue(EventFileStore.saveEvent(level("m1")));
		EventFileStore.saveEvent(level("m2"));
		List<String> batch = pending();
		JSONObject first = new JSONObject(batch.get(0));
		assertEquals("G5", first.getString("eventID"));
		assertTrue(first.getLong("eventOccurTime") > 0);
		JSONObject data = first.getJSONObject("eventData");
		assertEquals("u1", data.getString("userID"));
		assertEquals(95, data.getLong("timeConsuming"));
		assertEquals(Arrays.asList("m1", "m2"), missions(batch));

		EventFileStore.saveEvent(level("m3"));
		// m3 was saved after the last read, so the flush drops m1 and m2 but keeps m3.
		assertTrue(EventFileStore.flushQueue());
		assertEquals(Arrays.asList("m3"), missions(pending()));
	}

	@Test
	public void pendingEventsSurviveARestart() throws Exception
	{
		EventFileStore.saveEvent(level("m1"));
		// A read without a flush removes nothing, so a new DiskQueue on the same file finds m1
		// again.
		pending();
		EventFileStore.queue = new DiskQueue(context, "tdandroidgame");
		assertEquals(Arrays.asList("m1"), missions(pending()));
	}

	@Test
	public void eventsInTheOlderDatabaseMoveIntoTheQueueOnce() throws Exception
	{
		GameEvents events = new GameEvents();
		// The probe is used only for its stackTraceOf and hashOf helpers; the saved crash carries
		// the real hash and trace.
		GameEvents.ExceptionEvent probe = events.new ExceptionEvent(null, null);
		String trace = probe.stackTraceOf(new IllegalStateException("boom"));
		GameEvents.ExceptionEvent crash = events.new ExceptionEvent(probe.hashOf(trace), trace);
		EventStore store = new EventStore();
		store.saveEvent(level("old"));
		store.saveEvent(crash);
		// The older store's database; the query confirms the crash row holds its hash key before
		// migration.
		File dbFile = context.getDatabasePath("TDGAtcagentgame.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT event_hash_key FROM exception_event", null);
		assertTrue(cursor.moveToFirst());
		assertEquals(crash.getHashKey(), cursor.getString(0));
		cursor.close();
		db.close();

		// The first read moves both saved events into the queue, in saving order, and deletes the
		// database file.
		List<String> batch = pending();
		assertFalse(dbFile.exists());
		assertEquals(2, batch.size());
		assertEquals("old", missions(batch.subList(0, 1)).get(0));
		// The crash's hash key appears in the JSON as shortHashCode.
		assertEquals(crash.getHashKey(), new JSONObject(batch.get(1)).getJSONObject("eventData").getString("shortHashCode"));
		// A second read returns the identical batch, so the migration was not repeated.
		assertEquals(batch, pending());
	}

	@Test
	public void aReadHandsOutAtMost200() throws Exception
	{
		// 201 events saved; one read returns only the oldest 200, starting at m0.
		for (int i = 0; i < 201; i++)
			EventFileStore.saveEvent(level("m" + i));
		List<String> batch = pending();
		assertEquals(200, batch.size());
		assertEquals("m0", missions(batch).get(0));
	}

	@Test
	public void withoutFlushTheSameBatchComesBackAndAFlushWithoutReadDropsNothing() throws Exception
	{
		assertNull(EventFileStore.loadPendingEvents());
		EventFileStore.saveEvent(level("m1"));
		// A flush with no prior read still returns true but drops nothing, so m1 is returned
		// twice.
		assertTrue(EventFileStore.flushQueue());
		assertEquals(Arrays.asList("m1"), missions(pending()));
		assertEquals(Arrays.asList("m1"), missions(pending()));
	}

	@Test
	public void aRecordCutShortByACrashIsDroppedAndLaterEventsStillCome() throws Exception
	{
		EventFileStore.saveEvent(level("m1"));
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "tdandroidgame"), true);
		// Appends five bytes that start a record but stop short, as a crash mid-write would leave
		// it.
		out.write(new byte[] { 0, 0, 0, 50, '{' });
		out.close();
		// A new queue must read past the torn record, so m2, saved after it, still follows m1.
		EventFileStore.queue = new DiskQueue(context, "tdandroidgame");
		EventFileStore.saveEvent(level("m2"));
		assertEquals(Arrays.asList("m1", "m2"), missions(pending()));
	}
}
