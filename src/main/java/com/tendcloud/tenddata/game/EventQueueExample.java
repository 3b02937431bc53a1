package com.tendcloud.tenddata.game;

import android.content.Context;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Iterator;
import java.util.List;

/**
 * Sets TalkingDataGA up and walks the event queue: an event left in the older database, events
 * saved to the queue, a restart, a read of the pending batch and the drop after its upload. Each
 * step is printed to System.out.
 */
public final class EventQueueExample
{
	public static void main(Context context)
	{
		TalkingDataGA.init(context, "example-app-id", "example-partner", 0);
		TDGAAccount account = new TDGAAccount("player-1", "Player One", 3, 20,
				TDGAAccount.Gender.UNKNOWN, TDGAAccount.AccountType.REGISTERED, "server-1");

		// an event the older SDK kept in its database
		new EventStore().saveEvent(new GameEvents.LaunchEvent());

		EventFileStore.saveEvent(new GameEvents.LevelCompleteEvent("session-1", account, "mission-1", 2, 95000L));
		EventFileStore.saveEvent(new GameEvents.ItemUseEvent("session-1", account, "mission-1", "potion", 1));

		// a restart opens the same queue file again
		EventFileStore.queue = new DiskQueue(TalkingDataGA.sAppContext, "tdandroidgame");

		// what an uploader would send: the headers, then each record
		System.out.println("app: " + new GameEvents.AppInfo2().toJson());
		System.out.println("device: " + new GameEvents.DeviceInfo2().toJson());
		List batch = EventFileStore.loadPendingEvents();
		for (Iterator i = batch.iterator(); i.hasNext(); )
			System.out.println("pending: " + ((EventRecord)i.next()).data);

		// after a successful upload the batch is dropped
		EventFileStore.flushQueue();
		List left = EventFileStore.loadPendingEvents();
		System.out.println("left after flush: " + ((left != null) ? left.size() : 0));
	}
}
