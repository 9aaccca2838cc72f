/*
 * Drives the playback service under Robolectric with a simulated media player in which every data
 * source reports the same one-second track. Each test builds a three-item asset playlist, binds
 * the service the way the screens do and hands it the list. It then sends start commands, with a
 * track index where one is needed, and advances the paused main looper's clock so playback moves
 * on. Results are read from the service's getters, from the playlist's own state, and from the
 * broadcasts the application recorded, filtered by action. Every command must be followed by
 * idling, or posted state changes and completions never run.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every simulated track lasts this long, so idling TRACK_MS + 10 carries playback just past
	 * the end and fires completion.
	 */
	private static final int TRACK_MS = 1000;
	private Application app;
	private MediaInfo info;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The MediaInfo is kept in a field so a test can schedule errors on it later; the provider
		// returns this one object for every data source, so all three tracks share its duration
		// and schedule.
		info = new MediaInfo(TRACK_MS, 0);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> info);
	}

	private Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio178161/playlist_652671_627090_178161";
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		// The four arrays are parallel: item i takes file, title, description and type from index
		// i, so item 1 is tone_b.wav with title "B"; unequal lengths would build nothing.
		return expander.expand(new String[] {"tone_a.wav", "tone_b.wav", "tone_c.wav"}, new String[] {"A", "B", "C"},
				new String[] {"a", "b", "c"}, new String[] {"asset", "asset", "asset"}).build();
	}

	/** Bound as the screens bind, with the list handed over. */
	private static <T extends AudioService> T bind(Class<T> type, Playlist playlist) {
		Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START");
		// Casting the binder lets the test check that the bound reference is the very instance
		// created; the playlist must be handed over before any command, because commands act on
		// it.
		T created = Robolectric.buildService(type, intent).create().get();
		@SuppressWarnings("unchecked")
		T service = ((ServiceBinder<T>) created.onBind(intent)).serviceRef.get();
		assertSame(created, service);
		service.setPlaylist(playlist);
		return service;
	}

	private static void command(AudioService service, String action, int index) {
		// An index below zero leaves the track extra out, as pause, stop, next and previous need
		// none; onStartCommand is called directly and idle(0) then runs what it posted without
		// moving the clock.
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
		if (index >= 0)
			intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private static void idle(long ms) {
		// Advancing the paused looper's clock is also what moves the simulated player: idling 300
		// ms while playing adds 300 to getPosition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private List<Intent> broadcasts(String name) {
		List<Intent> found = new ArrayList<Intent>();
		// Broadcasts are kept from the start of the test and never cleared, so list positions
		// count from the first broadcast of the test.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (("com.mivorio.dev627090.app652671.broadcast." + name).equals(intent.getAction()))
				found.add(intent);
		}
		return found;
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts("STATE_CHANGED"))
			states.add(intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE"));
		return states;
	}

	@Test
	public void playsPausesAndStopsTheTrackItIsSent() {
		Playlist list = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		AudioService service = bind(AudioService.class, list);

		// Position trace: 300 after the first idle; it stays at 300 through another 300 ms while
		// paused; playing again resumes from there, so 100 ms more gives 400.
		command(service, service.getPlayAction(), 1);
		assertSame(list, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertSame(list.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		assertEquals(TRACK_MS, service.getDuration());
		idle(300);
		assertEquals(300, service.getPosition());

		command(service, service.getPauseAction(), -1);
		idle(300);
		assertTrue(service.isPaused());
		assertEquals(300, service.getPosition());

		command(service, service.getPlayAction(), 1);
		idle(100);
		assertEquals(400, service.getPosition());

		command(service, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// Only the first play reports Preparing; resuming from pause goes straight to Playing. So
		// broadcast 1 is the first Playing, which carries item B and player type 0.
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		Intent playing = broadcasts("STATE_CHANGED").get(1);
		assertEquals("B", ((AudioItem) playing.getParcelableExtra("com.mivorio.dev627090.app652671.extra.CURRENT_ITEM")).title);
		assertEquals(0, playing.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", -1));
	}

	@Test
	public void nextAndPreviousMoveTheTrack() {
		Playlist list = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		AudioService service = bind(AudioService.class, list);
		command(service, service.getPlayAction(), 0);

		command(service, service.getNextAction(), -1);
		assertEquals(1, list.getCurrentIndex());
		assertSame(list.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		command(service, service.getPreviousAction(), -1);
		assertSame(list.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
		// Three track changes: the first play to index 0, next to 1, and previous back to 0; the
		// third now-playing text is therefore A.
		assertEquals(3, broadcasts("TRACK_CHANGED").size());
		List<Intent> texts = broadcasts("NOW_PLAYING_TEXT_CHANGED");
		assertEquals("A", texts.get(2).getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT"));
	}

	@Test
	public void endOfLastTrackFollowsTheRepeatMode() {
		Playlist list = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		AudioService service = bind(AudioService.class, list);
		command(service, service.getPlayAction(), 2);

		// Under ONE_TRACK the completion of item 2 restarts item 2. After the switch to
		// ALL_TRACKS, one more track length passes the restarted track's end and playback wraps
		// from the last index to 0.
		idle(TRACK_MS + 10);
		assertSame(list.getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(TRACK_MS);
		assertSame(list.getItem(0), service.getCurrentItem());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, playing the last item to its end leaves nothing to advance to, so the
		// service stops.
		command(service, service.getPlayAction(), 2);
		idle(TRACK_MS + 10);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffledListPlaysInItsShuffledOrder() {
		Playlist list = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		AudioService service = bind(AudioService.class, list);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		command(service, service.getPlayAction(), 0);

		List<String> played = new ArrayList<String>();
		// Each pass records the current item and lets one track finish; the loop ends when
		// playback stops after the last item, because repeat is OFF.
		while (service.isPlaying()) {
			played.add(service.getCurrentItem().uri);
			idle(TRACK_MS + 10);
		}
		// The expected order is read back from the playlist itself, not from the array order, so
		// this holds whatever order the shuffle produced.
		assertEquals(List.of(list.getUri(0), list.getUri(1), list.getUri(2)), played);
	}

	@Test
	public void seekAndPlayerErrorAreBroadcast() {
		AudioService service = bind(AudioService.class, playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
		command(service, service.getPlayAction(), 0);
		service.seekTo(500);
		// idle(0) lets the posted position broadcast go out.
		idle(0);
		assertEquals(500, broadcasts("POSITION_CHANGED").get(0).getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", -1));
		assertEquals(500, service.getPosition());

		// The error is scheduled before next, so track B, started by next, reaches it 700 ms in,
		// within the 800 ms idle; the service then stops and names the title in its error message.
		info.scheduleErrorAtOffset(700, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		command(service, service.getNextAction(), -1);
		idle(800);
		assertTrue(service.isStopped());
		assertEquals("Unable to play B", broadcasts("ERROR").get(0).getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE"));
	}

	@Test
	public void soundboardPlaysAndPausesOnItsOwnActions() {
		SoundboardService service = bind(SoundboardService.class, playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
		// The soundboard service answers its own play action, while pause still comes from its
		// getPauseAction.
		command(service, "com.mivorio.dev627090.app652671.soundboard.action.PLAY", 0);
		assertTrue(service.isPlaying());
		idle(200);
		assertEquals(200, service.getPosition());

		command(service, service.getPauseAction(), -1);
		idle(200);
		assertTrue(service.isPaused());
		assertEquals(200, service.getPosition());
		// Only three states, because this service was never stopped.
		assertEquals(List.of("Preparing", "Playing", "Paused"), states());
	}
}
