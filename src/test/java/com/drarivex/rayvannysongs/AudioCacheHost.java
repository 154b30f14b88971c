/*
 * Plays Android's part around the services under Robolectric, for the service tests and for
 * running real downloads by hand. step collects the intents the app started from the shadow
 * application. It builds each class's service once and calls onStartCommand with rising start IDs.
 * It destroys a service when it is stopped, or when it stops itself after its latest start. run
 * repeats step until nothing is left or a condition holds. A receiver records each AudioCache
 * reply in received, and actions reads them back by their last word.
 */
package com.drarivex.rayvannysongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The system's part, which Robolectric leaves out: creates each service that an intent names, one
 * instance per class, hands it the intents started for it, stops it when it stops itself or is
 * stopped, and idles the main looper. Records and prints each AudioCache broadcast.
 *
 * Its test is the start command, which `mvn test` leaves out:
 * mvn -q test -Dtest=AudioCacheHost -Durls="URL URL..." [-Dcache=FILENAME]
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost
{
	static final String PREFIX = "com.drarivex.rayvannysongs.";

	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts starts per service class, as Android's start IDs do, so that a stopSelf can be
	 * matched to the latest start.
	 */
	private final Map<String, Integer> startIds = new HashMap<>();
	private final BroadcastReceiver receiver;
	/**
	 * AsyncTasks queued or running; step treats any of them as work still to do.
	 */
	private final AtomicInteger tasks = new AtomicInteger();

	public AudioCacheHost()
	{
		// AudioCacheMap downloads to external storage, which the tests need mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run as on Android, counted so that the host knows when they are done
		ShadowPausedAsyncTask.overrideExecutor(command ->
		{
			// The count goes up before the task is queued and down after it runs, even if it
			// throws, so no queued task is missed.
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() ->
			{
				try
				{
					command.run();
				} finally
				{
					tasks.decrementAndGet();
				}
			});
		});
		IntentFilter filter = new IntentFilter();
		// Only the AudioCache replies are heard, not the worker services' own broadcasts.
		for (String action : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
				// Printed as the action without PREFIX, then each extra as the last dot-separated
				// part of its name with its value.
				StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
				for (String key : intent.getExtras().keySet())
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
				System.out.println(line);
			}
		};
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
	}

	/**
	 * Destroys the services and stops listening, so that nothing of a test reaches the next one:
	 * Robolectric keeps the support library's statics from test to test.
	 */
	@After
	public void close()
	{
		for (String name : new ArrayList<>(services.keySet()))
			stop(name);
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
	}

	/**
	 * Starts AudioCacheService with the action (AudioCache.action.NAME) and string extras given as
	 * name, value pairs.
	 */
	void send(String action, String... extras)
	{
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action).setClass(application, AudioCacheService.class);
		// Extras go in pairs; a trailing name with no value is dropped.
		for (int i = 0; i + 1 < extras.length; i += 2)
			intent.putExtra(PREFIX + "extra." + extras[i], extras[i + 1]);
		application.startService(intent);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return services.containsKey(type.getName()) ? (T)services.get(type.getName()).get() : null;
	}

	List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	private void stop(String name)
	{
		services.remove(name).destroy();
		startIds.remove(name);
	}

	/**
	 * One round of the host's part; true while work is left: a worker service still running, an
	 * AsyncTask, a message on the main looper or a service started and not yet handed its intent.
	 */
	private boolean step() throws Exception
	{
		// The looper is idled first so that replies already posted are delivered, and any services
		// they start get their intents in this round.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			// Each class's service is built and created once, as Android keeps one instance, and
			// later starts reuse it.
			if (!services.containsKey(name))
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			startIds.put(name, startIds.getOrDefault(name, 0) + 1);
			services.get(name).get().onStartCommand(intent, 0, startIds.get(name));
		}
		while ((intent = shadowOf(application).getNextStoppedService()) != null)
			if (services.containsKey(intent.getComponent().getClassName()))
				stop(intent.getComponent().getClassName());
		// AudioCacheService is left out of busy since it keeps running after its work is done.
		boolean busy = false;
		for (String name : new ArrayList<>(services.keySet()))
		{
			// as on Android, stopSelf(startId) stops the service only after its latest start
			ShadowService shadow = shadowOf(services.get(name).get());
			// A stopSelf with an older start ID, as when another start came in after it, leaves
			// the service running.
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == startIds.get(name))
				stop(name);
			else if (!name.equals(AudioCacheService.class.getName()))
				busy = true;
		}
		// destroying a service idles the main looper, and what that delivers may start services
		return busy || tasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()
				|| shadowOf(application).peekNextStartedService() != null;
	}

	/**
	 * Does the host's part until the work is done.
	 */
	void run() throws Exception
	{
		run(null);
	}

	/**
	 * Does the host's part until the condition holds, or with none until the work is done.
	 */
	void run(BooleanSupplier until) throws Exception
	{
		// A 30-second deadline turns a hung service into a failure instead of a hung test.
		long end = System.currentTimeMillis() + 30000;
		// step runs before the first check, so run(() -> true) does exactly one round; with no
		// condition, the loop ends at the first round that finds no work.
		for (boolean busy = step(); until == null ? busy : !until.getAsBoolean(); busy = step())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Worker threads and the HTTP server run on their own threads, so short pauses let
			// them progress between rounds.
			Thread.sleep(5);
		}
	}

	@Test
	public void start() throws Exception
	{
		// -Durls takes URLs separated by whitespace; -Dcache names the cache file, songs.json by
		// default.
		String[] urls = System.getProperty("urls", "").trim().split("\\s+");
		send("START", "FILENAME", System.getProperty("cache", "songs.json"));
		for (String url : urls)
			send("DOWNLOAD", "FROM_URI", url);
		send("SAVE_CACHE");
		// With no condition, run returns once every download, save and AsyncTask is done.
		run();
		AudioCacheService service = service(AudioCacheService.class);
		for (String url : urls)
		{
			// the song's file, with its size and MD5 sum, as Robolectric deletes its folder at the end
			File file = new File(service.getFilePath(url));
			// BigInteger with signum 1 reads the digest as unsigned, and %032x pads it to 32 hex
			// digits; a missing file prints a dash.
			String md5 = file.isFile() ? String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))) : "-";
			System.out.println(url + ": " + service.getItem(url).getStatus() + " " + file + " " + file.length() + " bytes, MD5 " + md5);
		}
	}
}
