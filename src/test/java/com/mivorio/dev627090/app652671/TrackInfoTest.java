/*
 * Covers the three track info tasks and a screen's track info menu item. The asset and file-URI
 * tasks read tags through Robolectric's metadata retriever, which is filled in advance for the
 * same data source the task opens. The metadata task reads the status of a running stream server.
 * Every result reaches the shared results list through a listener. The screen tests open a screen
 * whose audio services cannot be bound, run its playlist manager by hand, then select context
 * items in group 6 and read the dialog or toast that appears.
 */
package com.mivorio.dev627090.app652671;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Every listener adds to this list and each test reads index 0; JUnit creates a new instance
	 * for each test, so the list starts empty every time.
	 */
	private final List<Object> results = new ArrayList<>();

	/**
	 * get waits up to ten seconds for the background work and throws TimeoutException after that;
	 * idling then delivers onPostExecute, which calls the listener.
	 */
	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTagsFillTrackInfo() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
		// The tags are keyed by descriptor, offset and length, so they must be registered under
		// the same values the task opens, or no tags are found; a tag never registered, like
		// album, comes back as "".
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone A");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Mivorio");

		finish(new AssetTrackInfoTask(results::add).execute(fd));

		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Tone A", info.title);
		assertEquals("Mivorio", info.artist);
		assertEquals("", info.album);
	}

	@Test
	public void fileUriTagsFillTrackInfo() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_ARTIST, "Someone");

		finish(new LocalTrackInfoTask(results::add).execute("file:///sdcard/Music/song.mp3"));

		assertEquals("Someone", ((TrackInfo) results.get(0)).artist);
	}

	@Test
	public void streamStatusLineFillsTrackMetadata() throws Exception {
		StreamServer server = new StreamServer(0, new File("src/main/assets"), "tone_b.wav");
		server.start();
		// This raw HTTP/1.0 request holds a listener connection open during the fetch, which is
		// why every listener count is 1; try-with-resources closes it only after the fetch.
		try (Socket listener = new Socket("localhost", server.getPort())) {
			OutputStream out = listener.getOutputStream();
			out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = listener.getInputStream();
			in.read(new byte[16]); // the server has counted the listener once it answers

			finish(new MetadataFetchTask(new Recorder()).execute("http://localhost:" + server.getPort() + "/"));
		} finally {
			server.stop();
		}

		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals(1, metadata.currentListeners);
		assertEquals(1, metadata.uniqueListeners);
		assertEquals(1, metadata.peakListeners);
		// Expected status: one listener each, the server's maximum, status 1, bitrate 64, and the
		// song title taken from the served file's name without its extension.
		assertEquals(StreamServer.MAX_LISTENERS, metadata.maxListeners);
		assertEquals(1, metadata.streamStatus);
		assertEquals(64, metadata.bitrate);
		assertEquals("tone_b", metadata.getSongTitle());
	}

	/** Through a screen's track info item: a failed status fetch is not repeated, an unopenable asset shows its own title. */
	@Test
	public void screenRemembersAFailedFetchAndShowsAnUnopenableAssetByItsTitle() throws Exception {
		Audio178129 screen = (Audio178129) openScreen(Audio178129.class, Audio178129_PlaylistManager.class);
		Playlist list = Audio178129_PlaylistManager.getCurrentPlaylist();
		AudioItem live = list.getItem(3);
		// Opening and closing a ServerSocket on port 0 yields a port where nothing is listening
		// now, so the first fetch fails and the screen records that URI in lastBadHtml.
		try (ServerSocket free = new ServerSocket(0)) {
			live.uri = "http://localhost:" + free.getLocalPort() + "/";
		}
		trackInfo(screen, 3);
		assertEquals(live.uri, screen.lastBadHtml);
		// A server is then started on the very port that failed, and the dialog shows the item's
		// own title.
		StreamServer server = new StreamServer(Uri.parse(live.uri).getPort(), new File("src/main/assets"), "tone_b.wav");
		server.start();
		try {
			assertEquals(live.title, trackInfo(screen, 3));
		} finally {
			server.stop();
		}

		// Even an asset that cannot be opened gives a dialog titled with the item's title.
		list.getItem(0).uri = "missing.wav";
		assertEquals(list.getItem(0).title, trackInfo(screen, 0));
	}

	@Test
	public void anUnopenableAssetShowsTheToastWhereTheScreenSaysSo() throws Exception {
		Activity screen = openScreen(Audio178165.class, Audio178165_PlaylistManager.class);
		Audio178165_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
		RoboMenuItem item = new RoboMenuItem(0);
		// Group 6 selects the track info action, and the item id is the list position; on this
		// screen an unopenable asset shows a toast instead of a dialog.
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Opens a screen without services; its manager finds no saved list, then expands the arrays. */
	private static Activity openScreen(Class<? extends Activity> type, Class<? extends android.app.IntentService> manager) throws Exception {
		// AsyncTask work runs at once on the calling thread, so the tasks finish within the looper
		// idles below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// No services here: the host would hand the screen's binds a null binder.
		for (Class<?> service : new Class<?>[] { AudioService.class, AudioCacheService.class })
			shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), service));
		Activity screen = Robolectric.buildActivity(type).setup().get();
		// onHandleIntent is protected, so reflection calls it on a built manager, synchronously.
		// Three rounds give time for a handled intent to start further work and for its posts to
		// run. Started services of any other class are taken off the queue and skipped.
		java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (int round = 0; round < 3; round++) {
			for (Intent started; (started = shadowOf(screen.getApplication()).getNextStartedService()) != null;) {
				if (manager.getName().equals(started.getComponent().getClassName()))
					handle.invoke(Robolectric.buildIntentService(manager, started).create().get(), started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	private static String trackInfo(Activity screen, int position) {
		// Removing managed dialog 2 first makes the dialog read afterwards one built for this
		// selection, not one left from a previous call.
		screen.removeDialog(2);
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
	}

	/**
	 * Metadata is stored as the TrackMetadata itself, an error as the string "uri code"; an error
	 * therefore makes the TrackMetadata cast in the stream test fail.
	 */
	private final class Recorder implements MetadataFetchTask.ResultListener {
		@Override
		public void onMetadata(TrackMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onError(String uri, int code) {
			results.add(uri + " " + code);
		}
	}
}
