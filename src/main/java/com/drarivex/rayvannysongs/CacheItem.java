/*
 * A plain mutable record of one song. Only fileName and downloaded are written to the cache file,
 * so an item read back has progress 0 and status READY.
 */
package com.drarivex.rayvannysongs;

/**
 * One song of a cache: the name of its local file, whether it is downloaded, its progress and
 * its status. AudioCacheMap changes the fields; callers read them through the getters.
 */
public class CacheItem
{
	public enum Status
	{
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	String fileName;
	boolean downloaded;
	int progress;
	Status status;

	CacheItem(String fileName, boolean downloaded, int progress, Status status)
	{
		this.fileName = fileName;
		this.downloaded = downloaded;
		this.progress = progress;
		this.status = status;
	}

	/**
	 * "No such item": no file name, not downloaded, progress 0, READY.
	 */
	public static CacheItem empty()
	{
		// Each call returns a new instance, so a caller that changes the returned item changes no
		// other.
		return new CacheItem("", false, 0, Status.READY);
	}

	public String getFileName()
	{
		return fileName;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public int getProgress()
	{
		return progress;
	}

	public Status getStatus()
	{
		return status;
	}
}
