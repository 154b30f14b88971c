/*
 * Loads one cache file on a worker thread and reports how it went in a local broadcast. The
 * broadcast's action ends in LOADED, FILE_NOT_FOUND or ERROR, and it carries all the request's
 * extras.
 */
package com.drarivex.rayvannysongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and replies LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "LOADED";
		try
		{
			if (!file.exists())
				result = "FILE_NOT_FOUND";
			else
			{
				// The new map has no delete listener, and it is registered only after the whole
				// file has been read.
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				map.read(file);
				AudioCacheService.putMap(filename, map);
			}
		} catch (IOException e)
		{
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
