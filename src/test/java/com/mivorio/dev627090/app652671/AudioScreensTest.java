/*
 * Parameterized Robolectric test that opens each audio screen from the home list and drives it
 * against real AudioService and AudioCacheService instances and a local stream server. Screens'
 * binds resolve to those two instances, and settle plays the host's part: it runs the commands and
 * workers the screen starts, one per looper idle. Each screen name is a prefix for its resources
 * (_activity_title, _track_titles, _track_types) and for its playlist manager's broadcasts. One
 * long test walks through sync, playlist management, controls, track info, rotation, sharing,
 * ringtones, caching and playlist modes in order, because each step relies on the state the one
 * before left.
 */
package com.mivorio.dev627090.app652671;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Each audio screen, opened from the home screen, does its jobs through the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
	/**
	 * "{0}" labels each run with its screen name.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio178129" },
				{ "Audio178131" },
				{ "Audio178140" },
				{ "Audio178148" },
				{ "Audio178150" },
				{ "Audio178154" },
				{ "Audio178145" },
				{ "Audio178151" },
				{ "Audio178157" },
				{ "Audio178155" },
				{ "Audio178161" },
				{ "Audio178162" },
				{ "Audio178163" },
				{ "Audio178165" },
				{ "Audio178168" },
				{ "Audio178169" },
				{ "Audio178143" },
				{ "Audio178147" },
				{ "Audio178149" },
				{ "Audio178158" },
				{ "Audio178160" },
		});
	}

	private final String name;
	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private AudioService audio;
	private AudioCacheService cache;
	private Activity screen;
	/**
	 * RINGTONE_TYPE values of the SetRingtoneService starts, as strings, in the order settle saw
	 * them; the service itself is never run.
	 */
	private final List<String> ringtones = new java.util.ArrayList<String>();
	/**
	 * Last dot-separated part of each worker's action: "x.y.LOAD" gives "LOAD". It accumulates
	 * over the whole test.
	 */
	private final List<String> managed = new java.util.ArrayList<String>();

	public AudioScreensTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		// The live item reaches the stand-in server through the stream_server_url setting's port.
		int port = android.net.Uri.parse(app.getString(R.string.stream_server_url)).getPort();
		// The port is fixed, so binding may fail while an earlier run still holds it. Tries up to
		// 601 times, 100 ms apart, then throws the last BindException.
		for (int tries = 0; server == null; tries++) {
			try {
				server = new StreamServer(port, new File("src/main/assets"), "tone_a.wav");
			} catch (java.net.BindException busy) {
				if (tries == 600) throw busy;
				Thread.sleep(100);
			}
		}
		server.start();
		// AsyncTasks run inline when submitted, so lookups finish within settle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Granted so the storage writes and the ringtone setting are not refused.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS);
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent play = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, app, AudioService.class);
		// A bind with this intent returns this instance's binder, so the test inspects the very
		// service the screen drives; the intent must equal the one the screens bind with.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, play.getComponent(), audio.onBind(play));
		Intent caching = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(caching, caching.getComponent(), cache.onBind(caching));
	}

	@After
	public void tearDown() {
		server.stop();
		ShadowPausedAsyncTask.reset();
	}

	/** Runs what the screen started: the playback and cache commands and its playlist manager. */
	private void settle() throws Exception {
		// Handles one started intent per round, at most 20, and returns once none is pending;
		// anything still queued after 20 rounds waits for the next call.
		for (int round = 0; round < 20; round++) {
			shadowOf(getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) {
				return;
			}
			// The host also lists the screens' binds here; a bind carries no command.
			String target = started.getComponent().getClassName();
			// Commands go to the shared instances, not new ones, so their state stays visible to
			// the assertions.
			if (target.equals(AudioService.class.getName())) {
				audio.onStartCommand(started, 0, 1);
			} else if (target.equals(AudioCacheService.class.getName()) && started.getAction() != null) {
				cache.onStartCommand(started, 0, 1);
			} else if (target.equals(SetRingtoneService.class.getName())) {
				ringtones.add(String.valueOf(started.getIntExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", 0)));
			} else if (target.endsWith("_PlaylistManager") || target.endsWith("Loader") || target.endsWith("Saver")
					|| target.endsWith("Downloader")) {
				IntentService worker = Robolectric.buildService(Class.forName(target).asSubclass(IntentService.class), started).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				// onHandleIntent is protected in android.app.IntentService, outside the test's
				// package, so reflection needs setAccessible.
				handle.setAccessible(true);
				handle.invoke(worker, started);
				managed.add(String.valueOf(started.getAction()).replaceAll(".*\\.", ""));
			}
		}
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		settle();
	}

	private void itemMenu(int group, int position) throws Exception {
		// Fakes a context-menu choice: the item id is set to the row position and the group id to
		// the chosen entry's group.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		settle();
	}

	/** The entry of that group in the menu that a long press on the row builds, or null. */
	private MenuItem rowEntry(int position, int group) {
		RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition is null for a row not laid out, so the list scrolls
		// there and the looper is idled first.
		tracks.scrollToPosition(position);
		shadowOf(getMainLooper()).idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		tracks.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		// Builds the row's real context menu and returns the first entry of the group; null is how
		// the tests check that an entry is not offered.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private int indexOfType(String type) {
		// Row index of the first track whose type in the screen's "<name>_track_types" array
		// equals type, or -1 when none has it.
		return Arrays.asList(screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_types", "array", app.getPackageName()))).indexOf(type);
	}

	private String dialogTitle() throws Exception {
		// Waits up to 50 rounds of 20 ms plus a settle each for a shown dialog with a title view,
		// since the live lookup reads over the network.
		for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
				|| ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null); i++) {
			Thread.sleep(20);
			settle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// If no such dialog ever appeared, this fails with a NullPointerException rather than an
		// assertion message.
		return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void openedFromHomeTheScreenDoesItsJobs() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		ListAdapter entries = list.getAdapter();
		String title = home.getString(home.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
		int position = 0;
		// Scans the home list for the entry whose text is the screen's title; a title that is not
		// listed runs past the end and throws.
		while (!title.equals(entries.getItem(position).toString())) {
			position++;
		}
		list.performItemClick(null, position, position);
		Intent open = shadowOf(home).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
		screen = controller.get();
		settle();

		String[] titles = screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
		RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
		// One row per entry of the screen's "<name>_track_titles" array.
		assertEquals(titles.length, tracks.getAdapter().getItemCount());

		// A play state no track has: the cache sync stops it when the screen next has both services.
		String remote = app.getString(R.string.remote_track_url);
		cache.setStatus(remote, CacheItem.CacheState.PLAYING);
		// Stopping and restarting the screen makes it connect to both services again, which runs
		// the sync.
		controller.stop().start();
		settle();
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(remote).state);

		// Its playlist manager found no file, expanded the list, saved it on stop, and loads it for the next screen.
		Robolectric.buildActivity(screen.getClass(), open).setup();
		settle();
		// containsAll ignores the order the workers ran in; the message prints the collected list
		// on failure.
		assertTrue(managed.toString(), managed.containsAll(Arrays.asList("LOAD", "EXPAND", "SAVE")));
		// Each screen's playlist manager has its own action prefix, built from the screen name.
		String loaded = "com.mivorio.dev627090.app652671." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> loaded.equals(sent.getAction())));

		// Playback controls reach the service, and the controls follow its broadcasts.
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		// next then prev move the current index from 0 to 1 and back.
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stop is a menu entry, not a button, so it is clicked through the activity's options
		// menu.
		shadowOf(screen).clickMenuItem(R.id.stop);
		settle();
		assertTrue(audio.isStopped());

		// Track info for an asset and for a live item.
		itemMenu(6, indexOfType("asset"));
		String asset = dialogTitle();
		assertTrue(asset, asset.startsWith(titles[indexOfType("asset")]));
		// The host prepares a managed dialog only when it creates it: drop it so the next lookup shows afresh.
		ShadowDialog.getLatestDialog().dismiss();
		screen.removeDialog(2);
		itemMenu(6, indexOfType("live"));
		String live = dialogTitle();
		// The live title ends with the song the server reports, named after the tone_a.wav it was
		// given at setup.
		assertTrue(live, live.endsWith("tone_a"));

		// Turned while an asset's info is fetched, the screen restores the lookup before its list is back.
		// The host shows the saved progress dialog again; Robolectric's recreate does not, so the test does.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
		screen.onContextItemSelected(rowEntry(indexOfType("asset"), 6));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen = controller.recreate().get();
		screen.showDialog(3);
		String restored = dialogTitle();
		// The recreated screen finishes the lookup and shows the asset's info, which proves the
		// pending item survived the recreation.
		assertTrue(restored, restored.startsWith(titles[indexOfType("asset")]));

		// Share sends the "listening to" text.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		// The share chooser's first started activity carries the "Listening to" text.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));

		// Ringtone, notification and alarm reach SetRingtoneService.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService("phone")).setPhoneType(1);
		for (int group = 1; group <= 3; group++) {
			itemMenu(group, indexOfType("asset"));
		}
		// Groups 1, 2 and 3 must start SetRingtoneService with RingtoneManager's TYPE_RINGTONE
		// (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), in that order.
		assertEquals(Arrays.asList("1", "2", "4"), ringtones);

		// The row menu offers download for the remote item alone; it fills the cache, then delete empties it.
		// Download plays nothing; Download and play plays the item, cached already or once downloaded.
		int file = indexOfType("file");
		// Group 12, download, is absent for the asset and live rows.
		assertNull(rowEntry(indexOfType("asset"), 12));
		assertNull(rowEntry(indexOfType("live"), 12));
		screen.onContextItemSelected(rowEntry(file, 12));
		// Before settle runs the downloader, the row offers group 13 instead.
		assertNotNull("cancel while queued", rowEntry(file, 13));
		settle();
		assertTrue(audio.isStopped());
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone_b.wav").toPath()),
				Files.readAllBytes(new File(cache.getFilePath(remote)).toPath()));
		// Group 11, download and play, finds the file cached and plays it at its own row index.
		screen.onContextItemSelected(rowEntry(file, 11));
		settle();
		assertTrue(audio.isPlaying());
		assertEquals(file, audio.getPlaylist().getCurrentIndex());
		shadowOf(screen).clickMenuItem(R.id.stop);
		// Group 19 deletes the cached file; afterwards the cache neither reports it nor has it on
		// disk.
		screen.onContextItemSelected(rowEntry(file, 19));
		settle();
		assertFalse(cache.hasFile(remote) || new File(cache.getFilePath(remote)).exists());
		// With nothing cached, download and play still ends with the remote uri playing.
		screen.onContextItemSelected(rowEntry(file, 11));
		settle();
		assertTrue(audio.isPlaying());
		assertEquals(remote, audio.getCurrentItem().uri);
		shadowOf(screen).clickMenuItem(R.id.stop);
		settle();

		// Shuffle and repeat switch, and are kept for the next start.
		click(R.id.indicator_shuffle);
		// One click on each indicator moves from the default to SHUFFLE and ONE_TRACK.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		// The modes are kept under enum names, in the preferences file named after AudioActivity's
		// class.
		android.content.SharedPreferences kept = app.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", 0);
		assertEquals("SHUFFLE", kept.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", kept.getString("REPEAT_MODE", null));
	}
}
