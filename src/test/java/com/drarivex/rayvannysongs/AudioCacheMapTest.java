/*
 * Tests AudioCacheMap on its own: LRU eviction with file deletion, unique file names, merging, and
 * a write and read round trip. Songs' files go to the Music folder under Robolectric's external
 * storage.
 */
package com.drarivex.rayvannysongs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void aFullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception
	{
		// The host is made only to mark external storage as mounted and to run the FileDeleteTask
		// that eviction starts.
		AudioCacheHost host = new AudioCacheHost();
		final List<String> reports = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (key, filename, status) -> reports.add(key + " " + filename + " " + status));
		new File(map.getDirectory()).mkdirs();
		map.setFileName("a", "a.mp3");
		map.setDownloaded("a", true);
		File file = new File(map.getFilePath("a"));
		assertTrue(file.createNewFile());
		map.setStatus("b", CacheItem.Status.READY);
		// Reading a makes it the most recent, which leaves b the least recently used.
		map.getItem("a");
		map.setStatus("c", CacheItem.Status.READY); // drops b, never downloaded: no report
		map.setStatus("d", CacheItem.Status.READY); // drops a and its file
		// Lets the delete task finish and its report reach the listener on the main looper.
		host.run();
		// The host's own @After only runs when the host is the test class, so it is closed by
		// hand.
		host.close();
		assertEquals(asList("a " + file.getPath() + " true"), reports);
		assertFalse(file.exists());
		assertFalse(map.hasItem("a") || map.hasItem("b"));
		assertTrue(map.hasItem("c") && map.hasItem("d"));
	}

	@Test
	public void generatedFileNamesAreTheUriNameMadeUnique() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		// Item a already has song.mp3, and a file named taken.mp3 is made in the folder.
		map.setFileName("http://host/a/song.mp3", "song.mp3");
		new File(map.getDirectory()).mkdirs();
		assertTrue(new File(map.getDirectory(), "taken.mp3").createNewFile());
		assertEquals("song.mp3", map.generateFileName("http://host/a/song.mp3"));
		// Another key that wants song.mp3 gets song 1.mp3; the query string is not part of the
		// last path segment.
		assertEquals("song 1.mp3", map.generateFileName("http://host/b/song.mp3?id=1"));
		// A file already in the folder counts as taken even when no item names it.
		assertEquals("taken 1.mp3", map.generateFileName("http://host/taken.mp3"));
		assertEquals("a_b.mp3", map.generateFileName("http://host/a%3Ab.mp3"));
		// A URI with no last path segment gets just the number.
		assertEquals("1", map.generateFileName("http://host/"));
	}

	@Test
	public void theMergedMapsItemsWinAndAnEmptyKeyChangesNothing()
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		AudioCacheMap other = new AudioCacheMap(10, null);
		map.setFileName("a", "mine.mp3");
		map.setFileName("b", "b.mp3");
		other.setFileName("a", "theirs.mp3");
		other.setDownloaded("a", true);
		other.setFileName("c", "c.mp3");
		// An empty key adds no item, so the merge can't carry one over.
		other.setStatus("", CacheItem.Status.ERROR);
		map.merge(other);
		assertEquals("theirs.mp3", map.getFileName("a"));
		assertTrue(map.isDownloaded("a"));
		assertEquals("b.mp3", map.getFileName("b"));
		assertEquals("c.mp3", map.getFileName("c"));
		assertFalse(map.hasItem(""));
	}

	@Test
	public void aWrittenFileReadsBackWithItsSongsReady() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFileName("a", "a.mp3");
		map.setDownloaded("a", true);
		map.setStatus("a", CacheItem.Status.DOWNLOADED);
		map.setFileName("b", "b.mp3");
		File file = File.createTempFile("cache", ".json");
		map.write(file);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(file);
		assertTrue(read.isDownloaded("a"));
		assertEquals("a.mp3", read.getFileName("a"));
		// Status isn't stored, so DOWNLOADED comes back as READY.
		assertEquals(CacheItem.Status.READY, read.getItem("a").getStatus());
		assertFalse(read.isDownloaded("b"));
		assertEquals("b.mp3", read.getFileName("b"));
	}
}
