/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in the static currentPlaylist so other classes can read it
 * after the service stops. Each step records a PlaylistStatus in two places: the volatile status
 * field and shared preferences, which the static readStatus helpers query. Each step reports its
 * outcome by broadcast. A cancel intent is acted on in onStartCommand: it raises the cancelled
 * flag and cancels the active loader or expander, which the worker checks after its step returns.
 * Expanding works on the playlist left by an earlier load or expand, and can chain into a save.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio178158_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; broadcastError copies it into the error broadcast, so callers must set it
	 * first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current playlist, either loaded from a data file or produced by
	// expanding the previous one.
	private static Playlist currentPlaylist;

	/**
	 * The loader and expander of the latest request, kept so a cancel or onDestroy on the main
	 * thread can stop them; savePlaylist also reuses mPlaylistLoader for saving.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so once set, every later load
	 * or expand handled by this service instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	public Audio178158_PlaylistManager() {
		super("Audio178158_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller of
	 * these two accessors.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the load finished and the file passed the age check. If the loader ends
	 * cancelled without throwing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader != null) {
			try {
				// now is taken before loading, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				mPlaylistLoader.load(this, filename);
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
					// Example: with maxAge 86400000 (24 hours), a file stamped 90000000 ms before
					// now is STALE and yields null; a timestamp later than now gives a negative
					// age and is also STALE.
					final long age = now - mPlaylistLoader.timestamp;
					// If maxAge <= 0, the caller does not want to consider file
					// age.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						p = mPlaylistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (mPlaylistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Reads the last status that setStatus committed, from any context; gives UNKNOWN if none was
	 * stored, and Enum.valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefsSettings = c.getSharedPreferences(
				"com.mivorio.dev627090.app652671.Audio178158.PlaylistManager", 0);
		if (prefsSettings != null && prefsSettings.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefsSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success broadcasts BROADCAST_PLAYLIST_SAVED with the filename; a null playlist, a null or
	 * empty filename, or an IOException instead ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist to save, replacing any loader left from an
			// earlier load.
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader == null) {
				return;
			}
			try {
				mPlaylistLoader.save(this, filename);

				// Write status to shared preferences, then broadcast that
				// the playlist has been successfully saved
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);

				// Returning here skips the error path below, which every other way out of this
				// method reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		// The status is also persisted so that clients can query it later.
		this.status = s;
		final SharedPreferences prefsSettings = getSharedPreferences(
				"com.mivorio.dev627090.app652671.Audio178158.PlaylistManager", 0);
		if (prefsSettings != null) {
			final SharedPreferences.Editor editor = prefsSettings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlistId extras are added only when non-null, so receivers must allow for
	 * either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These readStatus-based checks let other components see progress without binding to the
	 * service, but only as of the last committed status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so that a save in progress is not marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (mPlaylistExpander != null
				&& (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
			mPlaylistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Service, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 86400000 ms (24 hours); passing 0 or less accepts a file
				// of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading because a cancel intent arrives on the
					// main thread while load blocks the worker; a cancelled expander from an
					// earlier request also counts.
					if (!cancelled && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled())
							&& (mPlaylistExpander == null || !mPlaylistExpander
									.isCancelled())) {
						if (p != null) {
							if (p != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// Reached with NOT_FOUND, ERROR_LOADING or STALE set by loadPlaylist,
							// which receivers get as EXTRA_STATUS.
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// The status is set before broadcastError because the broadcast reads it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load or expand left in currentPlaylist;
				// with none, it fails at once with ERROR_EXPANDING and no playlist id.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					// The four resource ids name string arrays of files, titles, descriptions and
					// track types that are passed to the expander; each defaults to 0 when absent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; when saving was requested,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean savePlaylist = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// An early cancel returns before any resources are read or any expander is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						if (p != null) {
							Resources res = getResources();
							if (res != null) {
								mPlaylistExpander = new Playlist.PlaylistExpander(p.id, p.title);
								if (mPlaylistExpander != null) {
									final String[] files = res
											.getStringArray(filesResId);
									final String[] titles = res
											.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
									final String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// The current playlist's shuffle and repeat modes, folder and
									// owner class are copied onto the expander before expand and
									// build run.
									mPlaylistExpander.shuffleMode = p.shuffleMode;
									mPlaylistExpander.repeatMode = p.repeatMode;
									mPlaylistExpander.folder = p.folder;
									mPlaylistExpander.ownerClassName = p.ownerClassName;
									expanded = mPlaylistExpander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces currentPlaylist even if build returned a playlist.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the expanded list.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(i);
						}
						// The save runs after the expanded broadcast on the same worker thread, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio178158_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a long load or expand is still running on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag to prevent proceeding to use the playlist object
				cancelled = true;
				// If loading or expanding, abort
				if ((status != PlaylistStatus.SAVING) && mPlaylistLoader != null) {
					// A save in progress is not cancelled, matching onDestroy.
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mPlaylistExpander != null) {
					mPlaylistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super.onStartCommand; onHandleIntent does nothing
		// for that action.
		return super.onStartCommand(intent, flags, startId);
	}

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.ERROR";

	// Extras for broadcasts
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
	/**
	 * Used both as a request extra and in the loaded, not-loaded, saved and error broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";

	// Intent actions
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.action.CANCEL";

	// Extras for intents
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
