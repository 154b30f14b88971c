package com.drarivex.rayvannysongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most AudioCacheApi calls forward to cacheMap and return an empty string, false or an empty item
 * when cacheMap is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{

	public AudioCacheService()
	{

	}

	/**
	 * Size argument given to each AudioCacheMap this service builds; what the number bounds is
	 * decided by AudioCacheMap.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Name of the cache file cacheMap belongs to, empty until setActiveFile runs. SAVE_CACHE and
	 * LOAD_CACHE fall back to it, and it is stamped on each download request so replies can be
	 * matched to this map.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in flight, empty when none and null until onCreate sets it. startSaver
	 * drops a repeat save for this name, and LOAD_CACHE queues its load while it is non-empty.
	 */
	private String savingFileName;
	/**
	 * A load held back while a save runs; the saver receiver starts it on SAVED, CANCELLED or
	 * ERROR for the saving name.
	 */
	private String queuedFileName = "";
	/**
	 * Name the loader is working on; loadCache skips a repeat request for it, and loader replies
	 * other than LOADED are matched against it.
	 */
	private String loadingFileName;

	/**
	 * Set in onCreate; every broadcast this class sends or receives goes through it, so they stay
	 * inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	/**
	 * Downloads started and not yet ended. Each start adds one; each finished, cancelled or failed
	 * download that is current or pending takes one away. At zero the map is saved and the
	 * foreground notification removed, and the count is clamped so extra replies cannot leave it
	 * below zero.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts one more download and posts the shared notification id in foreground mode, so the
	 * service stays in the foreground until the count falls back to zero.
	 */
	private void startDownloadForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Keys sent to FileDownloader or reported DOWNLOADING and not yet ended. Kept null rather than
	 * empty: created lazily by addPendingDownload and reset to null whenever the last key is
	 * removed, so isPending checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Each receiver is created and registered in onCreate and unregistered and nulled in
	 * onDestroy; the null checks keep each one registered at most once.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Registry of cache maps by cache filename, static so a map outlives the service instance that
	 * made it; created lazily in putMap as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> maps;
	/**
	 * A null or empty filename is ignored; a null map removes the entry, and a second put for the
	 * same name replaces the earlier map.
	 */
	public static void putMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (maps == null)
				maps = new ConcurrentHashMap<>();
			if (map != null)
				maps.put(filename, map);
			else
				maps.remove(filename);
		}
	}
	/**
	 * Returns null for a null or empty name, before any putMap, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getMap(String filename)
	{
		if (filename != null && filename.length() > 0 && maps != null)
			return maps.get(filename);
		return null;
	}
	/**
	 * Reads the flag markNotFound writes in the private "AudioCacheService" preferences under
	 * "notfound_" plus the filename, false when never marked. The filename must not be null; an
	 * empty one returns false without reading preferences.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * Sets the flag to true; nothing in this class clears it. apply updates the in-memory
	 * preferences at once and writes to disk in the background, so a following isNotFound in the
	 * same process already sees true.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}

		}
	}

	/**
	 * Handed to each AudioCacheMap this service builds or adopts; turns a delete outcome into a
	 * DELETED broadcast, or an ERROR broadcast whose message names the file.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteComplete(String key, String filename, boolean status)
		{
			if (status)
				broadcastDeleted(key, filename);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
		}
	};

	/**
	 * Map in use. Built at field init and given itemListener in onCreate, replaced by
	 * setActiveFile or a merging load, and set to null in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Optional in-process observer set through setStatusListener; called after the STATUS_CHANGE
	 * broadcast.
	 */
	private AudioCacheApi.StatusListener listener;
	/**
	 * Attached to the active map. Each status change stamps lastChangeTime so the next saveCurrent
	 * is not skipped, broadcasts STATUS_CHANGE, then forwards to listener.
	 */
	private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};


	private long lastChangeTime;
	/**
	 * Worked case: a save starts at 2000, an item changes at 2500 and SAVED arrives at 3000;
	 * lastSaveTime becomes 2000, which is below 2500, so the change made during the save still
	 * counts as unsaved.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private boolean hasUnsavedChanges()
	{
		// Both values are wall-clock millis. lastChangeTime is stamped on every item status change
		// and on each load. lastSaveTime takes the time the save started, only when its SAVED reply
		// matches savingFileName. For example, a change at 1000 and a save at 900 count as unsaved.
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * Saves the active map under currentFileName only when there are unsaved changes; startSaver
	 * further drops the call when currentFileName is empty or that name is already being saved.
	 */
	private void saveCurrent()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Hands out a binder wrapping this instance so in-process clients can call its AudioCacheApi
	 * methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Must complete before any receiver or broadcast helper runs, since it sets
	 * localBroadcastManager and notificationManager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; getNotificationBuilder names the
		// "audio_cache" channel, so it is created here before the first download notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null map or the shared EMPTY instance, so the listener assignment below lands
		// on a map of this service's own.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		cacheMap.statusListener = itemListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drarivex.rayvannysongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.drarivex.rayvannysongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.drarivex.rayvannysongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.drarivex.rayvannysongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.drarivex.rayvannysongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drarivex.rayvannysongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.drarivex.rayvannysongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.drarivex.rayvannysongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Starts empty so startSaver's equals check and the LOAD_CACHE length check see a
			// non-null value.
			savingFileName = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// Starts empty so loadCache's equals check and the loader replies compare against a
			// non-null value.
			loadingFileName = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drarivex.rayvannysongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.drarivex.rayvannysongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.drarivex.rayvannysongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Dispatches on the intent's action, which must be non-null; an unknown action does nothing.
	 * START_NOT_STICKY means the system does not recreate a killed service just to deliver a null
	 * intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.drarivex.rayvannysongs.AudioCache.action.START"))
		{
			String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
			// Switches cache files without merging the map being left (migrateCache false).
			if (filename != null && filename.length() > 0)
				setActiveFile(filename, false);
		}
		else if (action.equals("com.drarivex.rayvannysongs.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
			// A missing or empty FILENAME falls back to the active cache; if both are empty, save
			// gets that empty or null name and startSaver does nothing.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			// With ONLY_IF_CHANGED true the save is skipped unless something changed after the
			// last completed save started; without it the save always goes to save.
			if (!intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				save(filename);
		}
		else if (action.equals("com.drarivex.rayvannysongs.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			// A load that comes while a save runs waits for the saver's reply.
			if (savingFileName != null && savingFileName.length() > 0)
				queuedFileName = filename;
			else
				loadCache(filename);
		}
		else if (action.equals("com.drarivex.rayvannysongs.AudioCache.action.SET_ITEM"))
		{
			String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
			String status = intent.getStringExtra("com.drarivex.rayvannysongs.extra.STATUS");
			// Maps the STATUS text to an enum constant by exact name, the same form
			// broadcastStatusChange sends; an unknown or missing name matches nothing and leaves
			// the item alone.
			for (CacheItem.Status value : CacheItem.Status.values())
				if (value.name().equals(status))
					setStatus(key, value);
		}
		else if (action.equals("com.drarivex.rayvannysongs.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY_INTENT");
			downloadFile(key, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.drarivex.rayvannysongs.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
			deleteCache(key);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Unregisters every receiver first, so later replies no longer reach this instance, then runs
	 * one last saveCurrent before the map is dropped.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// The SAVED reply can no longer arrive here, so the in-flight marker is cleared with
			// the receiver.
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// saveCurrent runs before cacheMap is cleared, and startSaver's putMap keeps the map
		// reachable through the static registry after this instance drops it.
		saveCurrent();

		if (cacheMap != null)
		{
			// Listeners are detached because the map may live on in the static registry after this
			// service is gone.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	// start or switch to a cache
	final void setActiveFile(String filename, boolean migrateCache)
	{
		// A miss creates an empty map, registers it under the name and starts a load for it; a hit
		// reuses the registered map and rewires its listeners to this instance. Example: with
		// a.cache active and b.cache registered, setActiveFile(b.cache, true) calls merge on b's
		// map with a's and makes b's map active; with false, a's map is simply left.
		AudioCacheMap newMap = getMap(filename);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = itemListener;
			putMap(filename, cacheMap);
			loadCache(filename);
		}
		else
		{
			newMap.deleteListener = deleteListener;
			newMap.statusListener = itemListener;
			if (migrateCache && cacheMap != null && newMap != cacheMap)
				newMap.merge(cacheMap);
			cacheMap = newMap;
		}
		currentFileName = filename;
	}

	/**
	 * Starts AudioCacheLoader unless the name is null, empty or already loading; the reply comes
	 * to AudioCacheLoaderReceiver. Clears queuedFileName when it is the name being started, so the
	 * saver receiver does not start it a second time.
	 */
	final void loadCache(final String filename)
	{
		if (filename != null && filename.length() > 0
				&& !filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.drarivex.rayvannysongs.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(queuedFileName))
				queuedFileName = "";
		}
	}

	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null
				&& pendingDownloads.contains(key);
	}

	/**
	 * ArraySet is a compact set, so adding a key that is already pending changes nothing.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Unlike saveCurrent, saves whether or not anything changed; startSaver's name checks still
	 * apply.
	 */
	final void save(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * A repeat for the name in savingFileName is dropped, while a different name replaces
	 * savingFileName. saveStartTime is kept for lastSaveTime, and ContextCompat starts the saver
	 * as a foreground service from API 26 and as a plain service before.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null
				&& !filename.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registers the map under this filename before the saver starts, so getMap(filename)
			// returns it from then on.
			putMap(filename, map);
			intent.putExtra("com.drarivex.rayvannysongs.extra.FILENAME", filename);
			savingFileName = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Sent when downloadFile finds the file already on disk; like DOWNLOADED and DELETED it
	 * carries the key as FROM_URI and the path as TO_PATH.
	 */
	private void broadcastAlreadyInCache(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FROM_URI", key);
		intent.putExtra("com.drarivex.rayvannysongs.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FROM_URI", key);
		intent.putExtra("com.drarivex.rayvannysongs.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FROM_URI", key);
		intent.putExtra("com.drarivex.rayvannysongs.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent with the cache filename once a load or a merging load has been applied to this
	 * service's map.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by the saver and loader replies; carries only the filename, so listeners cannot tell
	 * a cancelled save from a cancelled load.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR with an empty FILE extra and no message, used by save, load and download failures when
	 * no message is given.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastError, so listeners tell the two apart by whether ERROR_MESSAGE is
	 * present and FILE holds a key.
	 */
	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status goes out by enum name, the same form the SET_ITEM action parses back.
	 */
	private void broadcastStatusChange(String key, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.STATUS", status.name());
		intent.putExtra("com.drarivex.rayvannysongs.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * These forwarders do nothing once cacheMap is null after onDestroy.
	 */
	public final void setProgressAndStatus(String key, int progress, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(key, progress, status);
	}

	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public final void setStatusListener(AudioCacheApi.StatusListener listener)
	{
		this.listener = listener;
	}

	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	/**
	 * Returns true when the key is already pending, already on disk, or a download was started;
	 * false for a null or empty key, no map, or unavailable storage. Example: key flagged
	 * downloaded, file present, overwrite false: status READY, ALREADY_IN_CACHE is sent and no
	 * service starts.
	 */
	public final boolean downloadFile(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(key))
			return true;

		if (cacheMap != null && key != null && key.length() > 0)
		{
			final String MIME_TYPE = "audio/*";
			// When the flag is set but the file is gone, this falls through to a fresh download.
			if (!overwrite && cacheMap.isDownloaded(key))
			{
				String filename = cacheMap.getFilePath(key);
				File target = new File(filename);
				if (target.exists())
				{
					cacheMap.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, filename);
					return true;
				}
			}
			// Nothing is counted or started when storage is unavailable, so the false return
			// leaves activeDownloads and pendingDownloads unchanged.
			if (StorageChecker.isAvailable())
			{
				// Goes foreground and counts the download before FileDownloader starts; the
				// matching decrement comes from a downloader or updater reply. The text is reset
				// because the builder is shared and keeps the last file's title.
				startDownloadForeground(getNotificationBuilder().setContentText("").build());
				// init as pending, later updated to FileDownloader status or error
				cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				// ensure directory storage
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				// generate local filename
				final String filename = cacheMap.generateFileName(key);
				// The generated name is stored on the item before the request is built, where
				// TO_PATH is read back from the map.
				cacheMap.setFileName(key, filename);
				// create the download request
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.drarivex.rayvannysongs.extra.FROM_URI", key);
				intent.putExtra("com.drarivex.rayvannysongs.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("com.drarivex.rayvannysongs.extra.ACCEPT_HEADER", MIME_TYPE);
				intent.putExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY", autoplay);
				// The active cache name goes out with the request and comes back in each reply,
				// where the receiver compares it with currentFileName.
				intent.putExtra("com.drarivex.rayvannysongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.drarivex.rayvannysongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY_INTENT", autoplayIntent);

				// The request always carries OVERWRITE false; the overwrite parameter only decides
				// whether the on-disk shortcut above is skipped.
				intent.putExtra("com.drarivex.rayvannysongs.extra.OVERWRITE", false);

				ArrayList<String> badMimeTypes = new ArrayList<>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.drarivex.rayvannysongs.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

				startService(intent);
				// Once added, a repeat call for the key returns early through isPending.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Built once and reused, so text and progress set on it stay in effect for each later build
	 * until set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public final boolean download(String key)
	{
		return downloadFile(key, false, false, null);
	}

	public final String getFilePath(String key)
	{
		if (cacheMap != null)
			return cacheMap.getFilePath(key);
		return "";
	}

	public final boolean isDownloaded(String key)
	{
		if (cacheMap != null)
			return cacheMap.isDownloaded(key);
		return false;
	}

	public final boolean hasItem(String key)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(key);
		return false;
	}

	/**
	 * The flag set here is the item's downloaded flag.
	 */
	public final void setFlag(String key, boolean flag)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(key, flag);
	}

	public final CacheItem getItem(String key)
	{
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	public final String getFileName(String key)
	{
		if (cacheMap != null)
			return cacheMap.getFileName(key);
		return "";
	}

	public final String getCacheDirectory()
	{
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	/**
	 * Returns true once the item qualifies (map, key, storage, downloaded flag), even when the
	 * path is empty and nothing happens. Deletion runs through FileDeleteTask, whose callback
	 * reports by broadcast after the call returns.
	 */
	public final boolean deleteCache(final String key)
	{
		final String filename;
		if (cacheMap != null
				&& key != null && key.length() > 0
				&& StorageChecker.isAvailable()
				&& cacheMap.isDownloaded(key))
		{
			filename = cacheMap.getFilePath(key);
			if (filename != null && filename.length() > 0)
			{
				File target = new File(filename);
				if (target.exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onFinished(boolean status)
						{
							if (status)
							{
								// The item is unflagged and set READY before DELETED goes out, so
								// listeners see the updated item.
								cacheMap.setDownloaded(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, filename);
							}
							else
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
						}
					});
					task.execute(filename);
				}
				else
				{
					// The file is already gone, so the item is cleared without a DELETED
					// broadcast.
					cacheMap.setDownloaded(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Each branch acts only on replies for the active cache or for keys the active map already
	 * holds. The branches are separate ifs, but each intent carries one action, so at most one
	 * runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.drarivex.rayvannysongs.extra.AUDIO_CACHE_FILENAME");
			// Example: a reply stamped a.cache while b.cache is active gives false, and the reply
			// is handled only if b's map already has the key.
			boolean fromCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
			if ("com.drarivex.rayvannysongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (fromCurrent || cacheMap.hasItem(key))
					{
						String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Adding marks the key pending even when it was not added at request time,
						// so the later decrement checks count it.
						addPendingDownload(key);
						broadcastDownloading(key, filename);
					}
				}
			}
			if ("com.drarivex.rayvannysongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (fromCurrent || cacheMap.hasItem(key))
					{
						String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.TO_PATH");
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

						// The PendingIntent travels with the request and comes back in the reply;
						// one that has been cancelled is ignored.
						if (intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Read before the key is removed below, since isPending would be false
						// afterwards.
						boolean decrementDownloads = fromCurrent || isPending(key);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, filename);
						if (decrementDownloads)
						{
							activeDownloads--;
							// Zero means the last tracked download ended: the map is saved once
							// and the notification removed. The clamp keeps extra replies from
							// leaving the count negative.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// if the download belongs to another cache file, update that file
					if (!fromCurrent)
					{
						// When the reply is for another cache file but the active map also holds
						// the key, the branch above has already updated it here and the other file
						// is updated too.
						String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.TO_PATH");
						// hand the update to AudioCacheUpdater
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
						 && key != null && !key.isEmpty()
						 && filename != null && !filename.isEmpty())
						{
							// All reply extras are copied, then the cache name, KEY and PATH are
							// added; the updater's reply comes back to AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent("com.drarivex.rayvannysongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.drarivex.rayvannysongs.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.drarivex.rayvannysongs.extra.KEY", key);
							updaterIntent.putExtra("com.drarivex.rayvannysongs.extra.PATH", filename);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.drarivex.rayvannysongs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (fromCurrent || cacheMap.hasItem(key))
					{
						long progressBytes = intent.getLongExtra("com.drarivex.rayvannysongs.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.drarivex.rayvannysongs.extra.TOTAL_BYTES", 0);
						String title = intent.getStringExtra("com.drarivex.rayvannysongs.extra.TO_PATH");
						if (title == null)
							title = "";
						else
						{
							// Keeps only the last path segment, trying '/' then '\'; example:
							// /sdcard/cache/song.mp3 becomes song.mp3, and a name with no
							// separator is used whole.
							int cut = title.lastIndexOf('/');
							if (cut < 0)
								cut = title.lastIndexOf('\\');
							if (cut >= 0)
								title = title.substring(cut + 1);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Posted under the foreground notification's id, so it updates that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.drarivex.rayvannysongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (fromCurrent || cacheMap.hasItem(key))
					{
						// The status is set for any matching item, but the pending set and the
						// count change only for current or pending downloads.
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
						if (fromCurrent || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}

						}
					}
				}
			}

			if ("com.drarivex.rayvannysongs.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (fromCurrent || cacheMap.hasItem(key))
					{
						// A message from the downloader is forwarded as-is with the key; otherwise
						// the generic error is sent.
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.drarivex.rayvannysongs.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.drarivex.rayvannysongs.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.drarivex.rayvannysongs.extra.FILE", key);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						if (fromCurrent || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Replies for any name but savingFileName are ignored. Each outcome clears savingFileName and
	 * then starts the load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.drarivex.rayvannysongs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// Only SAVED moves lastSaveTime; after CANCELLED or ERROR the changes still
					// count as unsaved, so the next saveCurrent tries again.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						// loadCache clears queuedFileName when it starts the load; the reset after
						// it covers the case where loadCache skipped the name because it was
						// already loading.
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.drarivex.rayvannysongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.drarivex.rayvannysongs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE folds the loaded file into the active cache and retires that
	 * file; plain LOADED for the active name makes the registered map for it the active one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.MERGE_AND_DELETE", false))
					{
						if (!filename.equals(currentFileName))
						{
							// Needs the loaded map in the registry under filename; if getMap finds
							// none, the reply is ignored.
							AudioCacheMap map = getMap(filename);
							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = itemListener;
								if (map != cacheMap && cacheMap != null)
									map.merge(cacheMap);
								cacheMap = map;
								// The merged map becomes active and is registered under
								// currentFileName; the old file is then deleted, flagged not-found
								// and dropped from the registry.
								putMap(currentFileName, cacheMap);

								File file = getFileStreamPath(filename);
								if (file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onFinished(boolean status)
										{
											// silently ignore error
										}
									});
									task.execute(file.getAbsolutePath());
								}

								markNotFound(AudioCacheService.this, filename);
								if (maps != null)
								{
									maps.remove(filename);
								}

								// Stamped so the merged result counts as unsaved and the next
								// saveCurrent writes it.
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFileName))
					{
						// With migrateCache true, setActiveFile adopts the registered map for this
						// name and merges the current map into it when the two differ.
						setActiveFile(filename, true);
						if (filename.equals(queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared only here; a plain LOADED for a name other than the active one
						// changes nothing, including loadingFileName.
						loadingFileName = "";
					}
				}
			}
			if ("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			// In a merge, a missing file is only flagged not-found; for the name being loaded, an
			// error is broadcast and the marker cleared.
			if ("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
				if (intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			if ("com.drarivex.rayvannysongs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.FILENAME");
				// Errors during a merging load are dropped; only a failed load of the name being
				// loaded is reported.
				if (!intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Sent only after the saver's SAVED reply matched savingFileName.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when the downloader reports DOWNLOADING for a key this service accepts.
	 */
	private void broadcastDownloading(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.drarivex.rayvannysongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.drarivex.rayvannysongs.extra.FROM_URI", key);
		intent.putExtra("com.drarivex.rayvannysongs.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads finished under another cache file. SAVED
	 * fires autoplay and DOWNLOADED whether or not the key is pending; only pending keys change
	 * the pending set and the count, and CANCELLED or ERROR for a key not pending do nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.drarivex.rayvannysongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String filename = intent.getStringExtra("com.drarivex.rayvannysongs.extra.PATH");

					if (intent.getBooleanExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarivex.rayvannysongs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// The key is no longer pending when the downloader receiver already handled it
					// because the active map held the key; then only DOWNLOADED is sent.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, filename);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, filename);
					}

				}
			}
			if ("com.drarivex.rayvannysongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.KEY");
				if (key != null && key.length() > 0
						&& isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
			if ("com.drarivex.rayvannysongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.drarivex.rayvannysongs.extra.KEY");
				if (key != null && key.length() > 0
						&& isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}
}
