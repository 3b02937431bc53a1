package com.tendcloud.tenddata.game;

/**
 * The hook EventFileStore runs on each event before serialising it. It only logs the event id.
 */
final class EventProcessor
{
	static void process(GameEvents.BaseEvent event)
	{
		DebugLog.log("Process event:", event.getEventId());
	}
}
