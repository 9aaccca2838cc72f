/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves the asset files.
 * Each test starts a fresh cache service, which loads its map, and runs the worker services it
 * starts by hand on this thread. Only the cancel test runs the downloader on its own thread.
 * Broadcasts are delivered by idling the main looper. Downloads, the broadcasts and item state,
 * cancellation, deletion and the saved map across a restart are each checked.
 */
package com.mivorio.dev627090.app652671;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the cache's broadcast actions; the state name is appended, as in
	 * "...broadcast.DOWNLOADED".
	 */
	private static final String BROADCAST = "com.mivorio.dev627090.app652671.AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port, read back through getPort(); files are served
		// from the assets folder.
		server = new StreamServer(0, new File("src/main/assets"), "tone_a.wav");
		server.start();
		startCache();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the cache service as a screen does on connecting, and runs the loader it starts. */
	private void startCache() throws Exception {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		// The cache map file is named here, before the loader that reads it is run.
		cache.queueCacheFile("Test_cache.dat");
		runNextStarted();
	}

	/** Runs the IntentService started last on this thread and delivers its broadcasts. */
	private void runNextStarted() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		// Resolves the service class from the intent's component, so any IntentService the cache
		// starts can be run here.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create();
		// getDeclaredMethod finds only methods the class declares itself, so the started service
		// must override onHandleIntent. The protected method is reachable because the test shares
		// the package.
		type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started.get(), intent);
		started.destroy();
		// Idling the main looper delivers what the worker posted or broadcast, so the cache state
		// is current when this returns.
		shadowOf(getMainLooper()).idle();
	}

	private String downloadTone() throws Exception {
		String uri = "http://localhost:" + server.getPort() + "/tone_b.wav";
		// true means the download was accepted; the worker it started runs on the next line.
		assertTrue(cache.download(uri, false, false));
		runNextStarted();
		return uri;
	}

	@Test
	public void downloadLandsInTheCacheFolder() throws Exception {
		String uri = downloadTone();
		File file = new File(cache.getFilePath(uri));
		// The file must sit directly in the cache directory and hold exactly the served bytes.
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone_b.wav").toPath()), Files.readAllBytes(file.toPath()));
		List<String> sent = new ArrayList<String>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if (broadcast.getAction().startsWith(BROADCAST + "DOWNLOAD")) {
				sent.add(broadcast.getAction());
			}
		}
		// Only actions starting with "DOWNLOAD" are kept, so the list checks that both states were
		// sent, in this order, once each.
		assertEquals(Arrays.asList(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED"), sent);
		assertTrue(cache.getItem(uri).finished);
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// "/" is the stand-in's endless live stream.
		String uri = "http://localhost:" + server.getPort() + "/";
		cache.download(uri, false, false);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create();
		// The served stream never ends, so onHandleIntent would block this thread; it runs on its
		// own thread instead.
		Thread thread = new Thread(() -> downloader.get().onHandleIntent(intent));
		thread.start();
		// Polls every 10 ms and idles the looper so the DOWNLOADING state posted from the worker
		// reaches the cache.
		while (cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		cache.cancelDownload(uri);
		// Hands the cancel command the cache just started to the same downloader instance while
		// its onHandleIntent still runs on the other thread.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Waits at most 5 s for the worker to give up, so a download that ignores the cancel fails
		// the next assertion rather than hanging.
		thread.join(5000);
		assertFalse(thread.isAlive());
		shadowOf(getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
		// A cancelled download leaves no partial file behind.
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = downloadTone();
		File file = new File(cache.getFilePath(uri));
		// AsyncTasks now run inline when submitted, so the deletion has finished before the
		// assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertTrue(cache.deleteItem(uri));
		shadowOf(getMainLooper()).idle();
		assertFalse(file.exists());
		// The item is still known after deletion, but no longer marked finished.
		assertFalse(cache.getItem(uri).finished);
	}

	@Test
	public void mapIsSavedAndLoadedBackAfterRestart() throws Exception {
		String uri = downloadTone();
		String path = cache.getFilePath(uri);
		// Destroying the service starts the map save, which the next line runs before a new
		// service is started to load it.
		controller.destroy();
		runNextStarted();
		startCache();
		assertEquals(path, cache.getFilePath(uri));
		assertTrue(cache.getItem(uri).finished);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
	}
}
