/*
 * Declares what a bound client can do with the song cache, each call keyed by a song's URI: start
 * a download, delete a cached song, look up an item, its file and the cache folder, and set an
 * item's flag, status or progress.
 */
package com.drarivex.rayvannysongs;

import android.app.PendingIntent;

/**
 * The public calls of AudioCacheService, reached by a bound client through ServiceBinder.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean download(String key);

	boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String key);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isDownloaded(String key);

	String getFilePath(String key);

	String getFileName(String key);

	String getCacheDirectory();

	void setFlag(String key, boolean flag);

	void setStatus(String key, CacheItem.Status status);

	void setProgress(String key, int progress);

	void setProgressAndStatus(String key, int progress, CacheItem.Status status);

	void setStatusListener(StatusListener listener);
}
