/*
 * Compares the state with MEDIA_MOUNTED only, so a read-only mount counts as unavailable.
 */
package com.drarivex.rayvannysongs;

import android.os.Environment;

public class StorageChecker
{
	/**
	 * True when external storage, where the songs are downloaded to, is mounted.
	 */
	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
