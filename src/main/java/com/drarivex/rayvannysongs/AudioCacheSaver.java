/*
 * Saves one registered map to its cache file on a worker thread, in the foreground. It replies
 * with a local broadcast that ends in SAVED or ERROR and carries all the request's extras.
 */
package com.drarivex.rayvannysongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the cache file of that name, and replies SAVED, or
 * ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// started with startForegroundService; stopping the service takes it out of the foreground
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		// startForeground runs before super queues the intent, so it happens on every start,
		// before any work begins.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "SAVED";
		// write holds the map's lock, so a save waits while another thread holds the map, then
		// writes the items as they are at that point.
		try
		{
			if (map == null)
				result = "ERROR";
			else
				map.write(getFileStreamPath(filename));
		} catch (IOException e)
		{
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.drarivex.rayvannysongs.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
