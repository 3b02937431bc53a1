package com.tendcloud.tenddata.game;

/**
 * One stored event, as its JSON text.
 */
final class EventRecord
{
	String data;

	EventRecord(String data)
	{
		this.data = data;
	}
}
