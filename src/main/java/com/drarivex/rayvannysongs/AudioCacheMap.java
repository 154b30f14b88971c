/*
 * Keeps one cache's songs in a LinkedHashMap in access order, and evicts from its least recently
 * used end when a new key takes it past cacheSize. When an evicted item was downloaded, its file
 * goes to a FileDeleteTask, and the deleteListener hears the result on the main thread. Public
 * reads and writes are synchronized on the map, and merge locks the other map and then this one,
 * one at a time. write and read turn the items into the cache file and back.
 */
package com.drarivex.rayvannysongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The songs of one cache file, keyed by the song's URI, the least recently used first. Holds at
 * most cacheSize items: one more drops the least recently used, and deletes its file if it was
 * downloaded. The cache file is a JSON array of {key, fileName, downloaded}.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteComplete(String key, String filename, boolean status);
	}

	/**
	 * Holds nothing: with a size of 0 every item added is dropped at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;

	private final int cacheSize;
	/**
	 * The true argument orders entries by access: get and put make a key the most recent, while
	 * containsKey and iteration don't, so hasItem is no use of an item.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// LinkedHashMap calls this after inserting a new key, so each put drops at most one
			// item; with cacheSize 2 and a, b held, putting c drops a.
			if (size() <= cacheSize)
				return false;
			// The deletion is queued while the map's lock is held and runs later on a background
			// thread.
			if (eldest.getValue().downloaded)
				delete(eldest.getKey(), path(eldest.getValue()));
			return true;
		}
	};

	public AudioCacheMap(int cacheSize, DeleteListener deleteListener)
	{
		this.cacheSize = cacheSize;
		this.deleteListener = deleteListener;
	}

	private void delete(final String key, final String path)
	{
		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onFinished(boolean status)
			{
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleteComplete(key, path, status);
			}
		}).execute(path);
	}

	/**
	 * The item of the key, added if the map doesn't hold it yet. A null or empty key gets an item
	 * of no map, so that setting it changes nothing.
	 */
	private CacheItem edit(String key)
	{
		if (key == null || key.length() == 0)
			return CacheItem.empty();
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private String path(CacheItem item)
	{
		if (item.fileName == null || item.fileName.length() == 0)
			return "";
		return new File(getDirectory(), item.fileName).getPath();
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		// A read counts as a use; a missing key yields a fresh empty item that the map doesn't
		// hold.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		edit(key).downloaded = downloaded;
	}

	public synchronized String getFileName(String key)
	{
		return getItem(key).fileName;
	}

	public synchronized void setFileName(String key, String fileName)
	{
		edit(key).fileName = fileName;
	}

	public synchronized String getFilePath(String key)
	{
		return path(getItem(key));
	}

	public synchronized void setProgress(String key, int progress)
	{
		edit(key).progress = progress;
	}

	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		if (key != null && key.length() > 0)
		{
			edit(key).status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status)
	{
		// Both run under one hold of the reentrant lock, so no other thread sees the new progress
		// without the new status.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * The folder the songs are downloaded to: the app's own, under the shared Music folder.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	/**
	 * The last segment of the URI's path, made unique by a number before the extension when it is
	 * empty, used by another item or already a file in the folder.
	 */
	public synchronized String generateFileName(String key)
	{
		// getLastPathSegment decodes the segment, so a%3Ab.mp3 gives a:b.mp3 and then a_b.mp3; a
		// URI with no path segment gives no name.
		String name = Uri.parse(key).getLastPathSegment();
		name = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// A song.mp3 in use becomes song 1.mp3, then song 2.mp3; an empty name becomes 1, as trim
		// drops the leading space.
		for (int number = 1; name.length() == 0 || isUsed(key, name); number++)
			name = (base + " " + number).trim() + extension;
		return name;
	}

	private boolean isUsed(String key, String name)
	{
		// The key's own item doesn't block its name, but any existing file of that name does.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName))
				return true;
		return new File(getDirectory(), name).exists();
	}

	/**
	 * Copies the other map's items into this one; for a key in both, the other's item wins.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		// It never holds both locks at once, so two maps merging into each other on different
		// threads can't wait on each other forever.
		synchronized (other)
		{
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : copy.entrySet())
			{
				CacheItem item = entry.getValue();
				// Copies keep the two maps from sharing items. The puts follow the other map's
				// recency order, and they may evict this map's older items and delete their files.
				items.put(entry.getKey(), new CacheItem(item.fileName, item.downloaded, item.progress, item.status));
			}
		}
	}

	/**
	 * Writes a temporary file beside the given one and renames it, so the old file stays whole
	 * when writing fails.
	 */
	public synchronized void write(File file) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			// Progress and status aren't stored, so read marks every item READY; entries are
			// written least recently used first.
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("fileName", entry.getValue().fileName)
						.put("downloaded", entry.getValue().downloaded));
		} catch (JSONException e)
		{
			throw new IOException(e);
		}
		File temp = new File(file.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		} finally
		{
			out.close();
		}
		if (!temp.renameTo(file))
			throw new IOException("Unable to rename " + temp + " to " + file);
	}

	/**
	 * Adds the items of the file, each READY.
	 */
	public synchronized void read(File file) throws IOException
	{
		StringBuilder text = new StringBuilder();
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try
		{
			char[] buffer = new char[4096];
			for (int count; (count = reader.read(buffer)) > 0; )
				text.append(buffer, 0, count);
		} finally
		{
			reader.close();
		}
		try
		{
			JSONArray array = new JSONArray(text.toString());
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				// Items read join those already held, replacing equal keys, in file order; a
				// missing fileName reads as empty and a missing downloaded as false.
				items.put(object.getString("key"), new CacheItem(object.optString("fileName"), object.optBoolean("downloaded"), 0, CacheItem.Status.READY));
			}
		} catch (JSONException e)
		{
			throw new IOException(e);
		}
	}
}
