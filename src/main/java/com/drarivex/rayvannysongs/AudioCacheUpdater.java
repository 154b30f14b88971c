/*
 * Records a finished download in a cache file that may no longer be the registered one, on a
 * worker thread in the foreground. It replies with a local broadcast that ends in SAVED or ERROR
 * and carries the request's extras.
 */
package com.drarivex.rayvannysongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that ended after its cache file AUDIO_CACHE_FILENAME stopped
 * being the active one: KEY is marked downloaded to PATH in that file, then SAVED or ERROR is
 * replied.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// started with startForegroundService; stopping the service takes it out of the foreground
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is ignored, and no reply is sent.
		if (!"com.drarivex.rayvannysongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.KEY");
		File file = getFileStreamPath(filename);
		String result = "SAVED";
		try
		{
			// A registered map is changed in place; otherwise a new one starts from the file, or
			// starts empty when there is no file.
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (file.exists())
					map.read(file);
			}
			// Only the file's name is kept, since the map joins it to its own folder; a PATH in
			// another folder would not be found by getFilePath.
			map.setFileName(key, new File(intent.getStringExtra("com.drarivex.rayvannysongs.extra.PATH")).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(file);
		} catch (IOException e)
		{
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.drarivex.rayvannysongs.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
