/*
 * Robolectric tests that call the playlist manager services' onHandleIntent directly, so each
 * request runs synchronously on the test thread. After each request they check the status read
 * back from the service and the broadcasts recorded by the application shadow. The current
 * playlist is static and is set and read through static methods, so tests set it themselves before
 * expanding. The broadcast list keeps growing within a test, so checks look at its last entry or
 * compare its size with an earlier count.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for action and broadcast names; X is the prefix for extra keys.
	 */
	private static final String P = "com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.";
	private static final String X = "com.mivorio.dev627090.app652671.PlaylistManager.extra.";
	private static final String FILE = "Audio178129_playlist.json";
	private Audio178129_PlaylistManager manager;

	@Before
	public void setUp() {
		// The service must be created before its files directory can be used.
		manager = Robolectric.buildIntentService(Audio178129_PlaylistManager.class).create().get();
	}

	/**
	 * Throws if nothing has been broadcast yet, so call it only after a request that sends one.
	 */
	private String lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	private PlaylistStatus load(String filename) {
		manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", filename));
		return Audio178129_PlaylistManager.readStatus(manager);
	}

	/**
	 * Sets a bare playlist holding only a path and repeat mode as current, then expands it from
	 * four array resources and saves it to FILE.
	 */
	private void expandAndSave() {
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(manager);
		shell.path = "Audio178129/playlist_652671_627090_178129";
		shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Audio178129_PlaylistManager.setCurrentPlaylist(shell.build());
		manager.onHandleIntent(new Intent(P + "action.EXPAND")
				.putExtra(X + "FILES_RES_ID", R.array.Audio178129_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio178129_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio178129_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio178129_track_types)
				.putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true));
	}

	@Test
	public void expandsSavesAndLoadsAFreshFile() {
		expandAndSave();
		assertEquals(PlaylistStatus.SAVED, Audio178129_PlaylistManager.readStatus(manager));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", lastBroadcast());
		Playlist expanded = Audio178129_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());

		// Clearing the static playlist makes sure the one checked below came from the file.
		Audio178129_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.FRESH, load(FILE));
		assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast());
		Playlist loaded = Audio178129_PlaylistManager.getCurrentPlaylist();
		// Checks both the track order and the track contents, so a reordered copy fails.
		assertTrue(loaded.hasSameOrder(expanded) && loaded.isSameAs(expanded));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void oldMissingOrUnnamedFilesAreNotLoaded() throws Exception {
		expandAndSave();
		File file = new File(manager.getFilesDir(), FILE);
		// Backdates the file by 2 × 86,400,000 ms, which is two days; its content is still valid,
		// so STALE comes from its age alone.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(PlaylistStatus.STALE, load(FILE));
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
		// A lone brace is not valid JSON, so the load fails while parsing rather than finding
		// nothing.
		java.nio.file.Files.write(file.toPath(), "{".getBytes());
		assertEquals(PlaylistStatus.ERROR_LOADING, load(FILE));
		file.delete();
		assertEquals(PlaylistStatus.NOT_FOUND, load(FILE));
		// An empty name is reported as a load error, not as a missing file, and is followed by the
		// ERROR broadcast.
		assertEquals(PlaylistStatus.ERROR_LOADING, load(""));
		assertEquals(P + "broadcast.ERROR", lastBroadcast());
	}

	@Test
	public void cancelStopsALoad() {
		expandAndSave();
		// The cancel goes through onStartCommand with flags 0 and start id 1, and the test expects
		// it to stop both the load and the expand that follow.
		manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, load(FILE));
		// Taken after the cancelled load so the cancelled expand can be shown to add exactly one
		// broadcast.
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		expandAndSave();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio178129_PlaylistManager.readStatus(manager));
		assertEquals(sent + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void aFailedLoadOrACancelledExpandIsReportedOnce() throws Exception {
		Audio178160_PlaylistManager other = Robolectric.buildIntentService(Audio178160_PlaylistManager.class).create().get();
		java.nio.file.Files.write(new File(other.getFilesDir(), FILE).toPath(), "{".getBytes());
		other.onHandleIntent(new Intent(Audio178160_PlaylistManager.ACTION_LOAD).putExtra(X + "FILENAME", FILE));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio178160_PlaylistManager.getStatus(other));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// This service puts the status name in the last broadcast as a string extra.
		assertEquals("ERROR_LOADING", sent.get(sent.size() - 1).getStringExtra(X + "STATUS"));
		Audio178160_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(other).build());
		other.onStartCommand(new Intent(Audio178160_PlaylistManager.ACTION_CANCEL), 0, 1);
		int count = sent.size();
		// An EXPAND with no extras is still expected to end as cancelled with a single broadcast.
		other.onHandleIntent(new Intent(Audio178160_PlaylistManager.ACTION_EXPAND));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio178160_PlaylistManager.getStatus(other));
		assertEquals(count + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
