/*
 * Runs file deletions, such as those of AudioCacheMap's evictions, off the main thread, and hands
 * one success flag to a callback on the main thread.
 */
package com.drarivex.rayvannysongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onFinished(boolean status);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean status = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path that doesn't exist counts as gone; a failed delete clears the flag, but the
			// remaining paths are still tried.
			if (file.exists() && !file.delete())
				status = false;
		}
		return status;
	}

	@Override
	protected void onPostExecute(Boolean status)
	{
		if (callback != null)
			callback.onFinished(status);
	}
}
