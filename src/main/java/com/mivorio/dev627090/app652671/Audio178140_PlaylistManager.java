/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued action intent
 * at a time, and reports each outcome as a broadcast. Every step records a PlaylistStatus in
 * shared preferences, so the static readers can query progress from other components. The static
 * currentPlaylist links the actions: load and expand replace it, while expand and save read it, so
 * a load usually comes before an expand or a save. A CANCEL intent is handled on the main thread
 * in onStartCommand. It sets volatile flags that the worker checks between steps.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178140_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance and is shared with other classes through the
	 * accessors below. It is replaced only after a load or an expand succeeds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these fields and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits in an int before widening to
	 * long.
	 */
	public static final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;

	static Playlist getCurrentPlaylist() {
		return Audio178140_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio178140_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. It yields UNKNOWN when nothing has been stored yet, and a stored name that matches
	 * no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Audio178140_PlaylistManager() {
		super("Audio178140_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save under way is not marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy, so CANCEL reaches the running work
	 * instead of waiting in the queue. The intent still goes to super, and the worker ignores it
	 * because it matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// Once set, this stays true for the rest of this service instance.
			cancelled = true;

			if (status != PlaylistStatus.SAVING
					&& loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOADING is persisted first, so readers see the load as running. A null or empty
			// filename skips loading and reports ERROR_LOADING.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

				if (filename != null
						&& !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Each of the three cancel sources is checked after the load returns. When
					// loadPlaylist stops on cancel it leaves the status at LOADING, and the else
					// branch turns that into CANCELLED_LOADING.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigned before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio178140_PlaylistManager.currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();

							broadcast.setAction(Audio178140_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the reason set by loadPlaylist. For example, with the
							// one-day default, a file written 25 hours ago has age 90,000,000 >
							// 86,400,000 and is reported as STALE.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expanding needs a current playlist; without one it reports ERROR_EXPANDING with
				// no id. A missing resource-id extra reads as 0.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = Audio178140_PlaylistManager.currentPlaylist;
				Playlist playlist = null;

				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename can still leave it on,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Stops before any expander exists, so onDestroy and a later cancel find
					// nothing to cancel.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// These settings are copied from the source so the expanded
								// playlist keeps its shuffle, repeat, folder and owner.
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.folder = sourcePlaylist.folder;
								expander.ownerClassName = sourcePlaylist.ownerClassName;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is tested before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Audio178140_PlaylistManager.currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcast);
						}

						// The save runs on this worker thread after the EXPANDED broadcast, so the
						// status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// This branch saves whatever currentPlaylist holds now. A null playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(Audio178140_PlaylistManager.currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or in error. When
	 * cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return playlist;
		}

		try {
			// Taken before load, so the time spent reading the file does not count toward the age.
			long now = System.currentTimeMillis();

			loader.load(Audio178140_PlaylistManager.this, filename);

			if (loader.isCancelled()) {
				return playlist;
			}

			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// A timestamp in the future gives a negative age, which counts as stale. For example,
			// a timestamp 1,000 ms ahead of now gives -1000.
			long ageMilliSecs = now - loader.timestamp;

			// a non-positive max age disables the staleness check
			if (maxAgeMilliSecs > 0
					&& (ageMilliSecs < 0
							|| ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(Audio178140_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Any path that does not reach the return after the SAVED broadcast falls through to
	 * ERROR_SAVING. That covers a null playlist, a null or empty filename and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the load loader. While the status is SAVING, cancel and onDestroy leave
			// this loader untouched.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(Audio178140_PlaylistManager.this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();

				broadcast.setAction(Audio178140_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(broadcast);

				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns. The
	 * blocking write happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());

				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(Audio178140_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status lets receivers tell a cancel from an error. The filename and playlist id are
		// added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}

}
