/*
 * Runs downloads one at a time on the IntentService's worker thread, in start order. Each request
 * joins waiting on the main thread and leaves it when its turn comes. That lets onDestroy answer
 * every request not yet begun with CANCELLED, while the volatile cancelled flag stops the running
 * one at its next chunk. Bytes go to TO_PATH plus .part and replace the target only after the
 * whole body has arrived.
 */
package com.drarivex.rayvannysongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers each with broadcasts that carry
 * all the extras of the request: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.drarivex.rayvannysongs.extra.";

	private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		waiting.add(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stopped before the requests have finished: the running transfer stops and each request
	 * still waiting is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// This is set before super.onDestroy stops the worker's queue, so the running transfer
		// sees it at its next read.
		cancelled = true;
		super.onDestroy();
		// Iterating a synchronized list needs its lock, which also stops onHandleIntent from
		// taking a request off meanwhile; the running request is already off the list, so it is
		// never answered twice.
		synchronized (waiting)
		{
			for (Intent intent : waiting)
				send(reply(intent, "CANCELLED"));
			waiting.clear();
		}
	}

	private Intent reply(Intent request, String name)
	{
		return new Intent("com.drarivex.rayvannysongs.FileDownloader.broadcast." + name)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request);
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// a request no longer waiting has been cancelled already
		if (!waiting.remove(intent))
			return;
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(path);
		File temp = new File(path + ".part");
		HttpURLConnection connection = null;
		try
		{
			// Without OVERWRITE, an existing target fails before anything is sent, so no
			// DOWNLOADING comes before that ERROR.
			if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists())
				throw new IOException("File already exists: " + path);
			URL url = new URL(intent.getStringExtra(EXTRA + "FROM_URI"));
			if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
				throw new IOException("Not an http or https URI: " + url);
			send(reply(intent, "DOWNLOADING"));
			connection = (HttpURLConnection)url.openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode makes the request; 404 / 100 is 4, so any code outside 200 to 299
			// fails.
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the lowercased media type before any parameters is compared: "text/html;
			// charset=utf-8" is checked as text/html.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type + ": " + url);

			// An unknown length comes back as -1 and is sent as 0.
			long totalBytes = Math.max(connection.getContentLengthLong(), 0), progressBytes = 0, shown = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				byte[] buffer = new byte[8192];
				// cancelled is checked before each read, so a stop takes effect within one
				// 8192-byte chunk.
				for (int count; !cancelled && (count = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					// a progress bar needs no more than a few updates a second
					if (System.currentTimeMillis() - shown >= 250)
					{
						shown = System.currentTimeMillis();
						send(reply(intent, "PROGRESS")
								.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
								.putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
					}
				}
			} finally
			{
				out.close();
				in.close();
			}
			if (cancelled)
			{
				temp.delete();
				send(reply(intent, "CANCELLED"));
			}
			else if (!temp.renameTo(target))
				throw new IOException("Unable to write " + path);
			else
				send(reply(intent, "DOWNLOADED"));
		} catch (IOException e)
		{
			// The partial file is removed on every failure, including a failed rename; when the
			// message is null, the exception's toString is sent.
			temp.delete();
			send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
