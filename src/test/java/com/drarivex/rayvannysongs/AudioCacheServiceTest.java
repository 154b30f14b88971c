/*
 * Drives AudioCacheService end to end through AudioCacheHost, against a local HTTP server started
 * for each test. Every test gets its own cache file and a service already STARTed on it, with the
 * start's replies cleared. It then sends actions, runs the host, and checks the recorded replies,
 * the service's items and the files on disk. Tests that must act mid-download wait for a condition
 * with run(until).
 */
package com.drarivex.rayvannysongs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * The jobs of AudioCacheService, through the host as Android joins the services, with songs served
 * on 127.0.0.1: /*.mp3 as audio, /slow.mp3 slowly, /*.html as a page, /missing.mp3 as 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.drarivex.rayvannysongs.extra.";

	@Rule
	public final TestName name = new TestName();
	private final byte[] song = new byte[50000];
	private HttpServer server;
	private AudioCacheHost host;
	private AudioCacheService service;
	private String cacheFile;

	@Before
	public void setUp() throws Exception
	{
		// Seed 1 gives the same 50,000 song bytes on every run, so files can be compared byte for
		// byte.
		new Random(1).nextBytes(song);
		// Port 0 picks a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A 404 still sends the body, so only the status code marks the song as missing.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, song.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// The body is sent in 1000-byte chunks, 50 in all; with 50 ms after each,
				// /slow.mp3 takes about 2.5 seconds, time enough to stop it midway.
				for (int i = 0; i < song.length; i += 1000)
				{
					out.write(song, i, 1000);
					out.flush();
					if (path.equals("/slow.mp3"))
						Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e)
			{
				// the downloader went away
			}
		});
		server.start();
		// each test its own cache file, as the service's registry of maps outlives a test
		cacheFile = name.getMethodName() + ".json";
		host = new AudioCacheHost();
		host.send("START", "FILENAME", cacheFile);
		// START is run to completion and its replies are cleared, so each test sees only its own.
		host.run();
		service = host.service(AudioCacheService.class);
		host.received.clear();
	}

	@After
	public void tearDown()
	{
		host.close();
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void aDownloadedSongStaysInTheCacheUntilDeleted() throws Exception
	{
		String url = url("/song.mp3");
		host.send("DOWNLOAD", "FROM_URI", url);
		host.run();
		assertTrue(host.actions().containsAll(asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
		assertTrue(service.isDownloaded(url));
		assertArrayEquals(song, Files.readAllBytes(Paths.get(service.getFilePath(url))));

		host.received.clear();
		// A second DOWNLOAD of a cached song is answered with ALREADY_IN_CACHE rather than fetched
		// again.
		host.send("DOWNLOAD", "FROM_URI", url);
		host.send("DELETE", "FROM_URI", url);
		host.run();
		assertTrue(host.actions().containsAll(asList("ALREADY_IN_CACHE", "DELETED")));
		// a song found in the cache leaves no download notification behind
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void aPageOrAMissingSongEndsInAnErrorWithAMessage() throws Exception
	{
		// Both are requested at once; the messages come in request order because FileDownloader
		// handles one request at a time.
		host.send("DOWNLOAD", "FROM_URI", url("/page.html"));
		host.send("DOWNLOAD", "FROM_URI", url("/missing.mp3"));
		host.run();
		List<String> messages = new ArrayList<>();
		for (Intent intent : host.received)
			if (intent.getAction().endsWith(".ERROR"))
				messages.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(2, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("text/html"));
		assertTrue(messages.get(1), messages.get(1).contains("404"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page.html")).getStatus());
		// The page's partial file is removed, so nothing is left at the song's path.
		assertFalse(new File(service.getFilePath(url("/page.html"))).exists());
	}

	@Test
	public void stoppingTheDownloaderCancelsTheTransfer() throws Exception
	{
		final String url = url("/slow.mp3");
		host.send("DOWNLOAD", "FROM_URI", url);
		// Waits until the service sees the transfer under way before stopping the downloader.
		host.run(() -> service.getItem(url).getStatus() == CacheItem.Status.DOWNLOADING);
		// Stopping FileDownloader sets its cancelled flag, so the transfer ends at its next chunk.
		host.application.stopService(new Intent(host.application, FileDownloader.class));
		host.run(() -> service.getItem(url).getStatus() == CacheItem.Status.CANCELLED);
		host.run();
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}

	@Test
	public void aLoadSentDuringASaveRunsAfterItAndBringsTheSongsBack() throws Exception
	{
		// The QUEUED status makes one STATUS_CHANGE, the first of the three replies expected.
		host.send("SET_ITEM", "FROM_URI", "http://songs/a.mp3", "STATUS", "QUEUED");
		host.send("SAVE_CACHE");
		host.send("LOAD_CACHE");
		// the saver waits for the map while the test holds it: a load that didn't wait for the
		// save would find no file
		synchronized (AudioCacheService.getMap(cacheFile))
		{
			// A single round hands the saver its intent; the sleep gives the saver's thread time
			// to reach write and block there.
			host.run(() -> true);
			Thread.sleep(200);
		}
		host.run();
		// The order shows that the load waited for the save.
		assertEquals(asList("STATUS_CHANGE", "SAVED", "LOADED"), host.actions());
		assertTrue(service.hasItem("http://songs/a.mp3"));
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.read(host.application.getFileStreamPath(cacheFile));
		assertTrue(saved.hasItem("http://songs/a.mp3"));
	}

	@Test
	public void startLoadsASavedCacheFileAndAMissingFileIsAnError() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFileName("http://songs/b.mp3", "b.mp3");
		map.write(host.application.getFileStreamPath("saved-" + cacheFile));
		// A START naming a saved file loads that file into the service.
		host.send("START", "FILENAME", "saved-" + cacheFile);
		host.run();
		host.send("LOAD_CACHE", "FILENAME", "missing-" + cacheFile);
		host.run();
		// A missing file comes back from the service as ERROR.
		assertEquals(asList("LOADED", "ERROR"), host.actions());
		assertTrue(service.hasItem("http://songs/b.mp3"));
	}

	@Test
	public void aDownloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception
	{
		String url = url("/song.mp3");
		host.send("DOWNLOAD", "FROM_URI", url);
		// The active cache file is switched while the song downloads, and the finished download is
		// expected in the earlier file, not the new one.
		host.send("START", "FILENAME", "next-" + cacheFile);
		host.run();
		assertTrue(host.actions().contains("DOWNLOADED"));
		assertFalse(service.hasItem(url));
		AudioCacheMap earlier = new AudioCacheMap(10, null);
		earlier.read(host.application.getFileStreamPath(cacheFile));
		assertTrue(earlier.isDownloaded(url));
		assertArrayEquals(song, Files.readAllBytes(Paths.get(earlier.getFilePath(url))));
	}

	@Test
	public void aMergeAndDeleteLoadFoldsAnOldFileIntoTheActiveCache() throws Exception
	{
		String old = "old-" + cacheFile;
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFileName("http://songs/old.mp3", "old.mp3");
		map.write(host.application.getFileStreamPath(old));
		host.send("SET_ITEM", "FROM_URI", "http://songs/new.mp3", "STATUS", "READY");
		// The loader is started directly with MERGE_AND_DELETE. The test expects the old file's
		// items in the active cache, the file gone, and the service to report it not found.
		host.application.startService(new Intent(host.application, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", old)
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.run();
		assertTrue(host.actions().contains("LOADED"));
		assertTrue(service.hasItem("http://songs/old.mp3") && service.hasItem("http://songs/new.mp3"));
		assertFalse(host.application.getFileStreamPath(old).exists());
		assertTrue(AudioCacheService.isNotFound(host.application, old));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void setItemChangesTheStatusAndTellsABoundClient() throws Exception
	{
		// onBind's binder is cast back to its service type to reach the calls a bound client has.
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
		final List<String> heard = new ArrayList<>();
		api.setStatusListener((key, status) -> heard.add(key + " " + status));
		host.send("SET_ITEM", "FROM_URI", "http://songs/a.mp3", "STATUS", "ERROR");
		// An unknown status name and an empty key are expected to change nothing and report
		// nothing.
		host.send("SET_ITEM", "FROM_URI", "http://songs/a.mp3", "STATUS", "NO_SUCH_STATUS");
		host.send("SET_ITEM", "FROM_URI", "", "STATUS", "READY");
		host.run();
		assertEquals(CacheItem.Status.ERROR, api.getItem("http://songs/a.mp3").getStatus());
		assertEquals(asList("http://songs/a.mp3 ERROR"), heard);
		assertEquals(asList("STATUS_CHANGE"), host.actions());
		assertEquals("ERROR", host.received.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
