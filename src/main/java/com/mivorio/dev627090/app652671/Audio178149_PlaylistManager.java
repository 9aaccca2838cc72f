/*
 * Loads, expands and saves a shared Playlist on the IntentService worker thread, reports each
 * outcome by broadcast and stores its progress as a status name in private shared preferences.
 * onHandleIntent dispatches on the action. LOAD reads a file through a PlaylistLoader and checks
 * its age. EXPAND builds a new playlist from string-array resources, using the current shared
 * playlist as the template. SAVE writes the shared playlist. The static sharedPlaylist hands
 * results from one step to the next and to callers, so EXPAND and SAVE fail with an error
 * broadcast unless a playlist was loaded or set first. CANCEL is acted on in onStartCommand on the
 * main thread, so it can flag work that is already running.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178149_PlaylistManager extends IntentService {
	/**
	 * Actions read by onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.action.CANCEL";

	/**
	 * Success broadcasts: LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
	 * EXTRA_PLAYLIST_ID, so receivers can match a reply to its request.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent when a load finishes uncancelled but without a playlist, with the status name in
	 * EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent for failures and cancellations; it always carries EXTRA_STATUS, and a file name or
	 * playlist id only when known.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.ERROR";

	public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name in the SHARED_PREFERENCES_NAME file.
	 */
	private static final String DEFAULT_PLAYLIST_TAG = "STATUS";

	// Extras in/out
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";

	// Extras in
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcasts take EXTRA_STATUS from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance and other classes in the package can
	 * read or replace it.
	 */
	private static Playlist sharedPlaylist;
	static Playlist getPlaylist() { return sharedPlaylist; }

	public Audio178149_PlaylistManager() {
		super("Audio178149_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is also used for saving, so it is left running while the status is SAVING and
		// only marked cancelled for loads.
		if (status != PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Queued intents wait behind the running one, so CANCEL is handled here at once; super is
		// still called, so the intent is also queued and reaches the empty CANCEL branch later.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader!=null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander!=null) {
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86,400 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400*1000);
				// A missing or empty file name fails before any loader is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(fileName,
							maxAgeMillisecs);
					// A cancel that arrived during the load overrides its result, even when the
					// load succeeded.
					if (cancelled ||
						(loader!=null && loader.isCancelled()) ||
						(expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so a
								// receiver calling getPlaylist sees the new one.
								sharedPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is what loadPlaylist left, for example STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, used as the template for the whole expansion.
				final Playlist originalPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				String sourcePlaylistId = null;
				if (originalPlaylist != null) {
					sourcePlaylistId = originalPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int namesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String destFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test; with the save flag set,
					// savePlaylist then rejects null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(destFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before building so a cancel received earlier skips the resource
					// reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										originalPlaylist.id,
										originalPlaylist.title);
								if (expander != null) {
									final String[] names = resources
											.getStringArray(namesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The expander takes the current playlist's modes, folder and owner, then
									// expand() receives the resource arrays.
									expander.shuffleMode = originalPlaylist.shuffleMode;
									expander.repeatMode = originalPlaylist.repeatMode;
									expander.folder = originalPlaylist.folder;
									expander.ownerClassName = originalPlaylist.ownerClassName;
									expandedPlaylist = expander.expand(names,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel from onStartCommand or onDestroy during expand() discards the
					// result and reports CANCELLED_EXPANDING instead.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so receivers get
								// EXPANDED first, then SAVED or ERROR.
								savePlaylist(expandedPlaylist, destFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever playlist is shared when this intent is handled, which may
				// come from an earlier LOAD, EXPAND or setPlaylist.
				final Playlist playlistToSave = sharedPlaylist;
				savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(final Playlist playlistToSave,
			final String fileName) {
		// Starts true and is cleared only when save returns normally, so a null playlist, a null
		// or empty name, or an IOException all end in ERROR_SAVING.
		boolean error = true;
		if (playlistToSave != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Stored in the field so cancellation code can see it; the SAVING status keeps
				// that code from cancelling it.
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null) {
					try {
						loader.save(this, fileName);
						error = false;
						setStatus(PlaylistStatus.SAVED);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (!error) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private Playlist loadPlaylist(final String fileName,
			final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load that has not failed leaves the status at LOADING;
				// onHandleIntent then sees the cancellation and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with now = 1,000,000 and timestamp = 900,000, the age is
					// 100,000 ms and the playlist is fresh under the default; a negative age,
					// meaning a future timestamp, counts as stale.
					final long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so any component with a
	 * ContextWrapper can use them without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXTRA_STATUS comes from the current field, so setStatus has to run first, as every caller
	 * here does.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName!=null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously on the worker thread, so a readStatus call after it
		// returns sees the new value.
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(DEFAULT_PLAYLIST_TAG, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(DEFAULT_PLAYLIST_TAG)) {
			// The contains check maps a missing key to UNKNOWN; a stored string that is not a
			// constant name makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(DEFAULT_PLAYLIST_TAG, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Lets other classes install a playlist for EXPAND or SAVE without going through LOAD.
	 */
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
}
