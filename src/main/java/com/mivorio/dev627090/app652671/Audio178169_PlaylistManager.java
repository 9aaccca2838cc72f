/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent picks a path by action. Load reads a file
 * through a PlaylistLoader and checks its age. Expand rebuilds the shared currentPlaylist from
 * four string-array resources. Save writes currentPlaylist through a loader. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can read
 * progress from any context, while cancel requests are acted on in onStartCommand before they are
 * queued.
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

/**
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving
 * requests for playlists in a service on a separate handler thread.
 */
public class Audio178169_PlaylistManager extends IntentService {
	// Actions handled by this IntentService.
	private static final String ACTION_LOAD =
			"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
        	"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.action.CANCEL";

	// Intent extra keys
	private static final String EXTRA_PARAM_FILENAME =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_PLAYLIST_ID =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_STATUS =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";

	// Intent extra keys for expanding and loading
	private static final String EXTRA_PARAM_FILES_RES_ID =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read by the load path with a default of 86400000 ms, which is 24 hours; zero or a negative
	 * value turns the age check off.
	 */
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
        	"com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast actions sent by this IntentService.
	private static final String BROADCAST_PLAYLIST_ERROR =
        	"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
        	"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        	"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
        	"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
        	"com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// SharedPreferences name
	private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.mivorio.dev627090.app652671.Audio178169.PlaylistManager";

	// SharedPreferences keys
	private static final String PREF_KEY_STATUS = "STATUS";

	// Member variables
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so a cancel arriving on the main thread can
	 * mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel request and never cleared, so any later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates the service; the name is used for its worker thread.
	 */
	public Audio178169_PlaylistManager() {
		super("Audio178169_PlaylistManager");
	}

	/**
	 * Also true during EXPANDING, because an expand may finish with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; setStatus stores only enum names, so
	 * valueOf can parse the stored value back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
			String val = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(val);
		}

		return (status);
	}

	/**
	 * True for EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // If maxAge is 0 or less, loadPlaylist accepts a file of any age.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty name fails before any loader is made; with a null name the
				// error broadcast carries no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is judged only after the load returns, from the service flag or
					// from the loader and expander fields, and it wins over a loaded playlist.
					if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist replaces the shared one only here. The broadcast
							// carries just the filename, so receivers fetch the playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedPlaylistIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							sendBroadcast(loadedPlaylistIntent);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left.
						Intent notLoadedPlaylistIntent = new Intent();
						notLoadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, which also covers a loader that reported failure without
						// throwing.
						notLoadedPlaylistIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
						notLoadedPlaylistIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						sendBroadcast(notLoadedPlaylistIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A snapshot, so the whole expand works on one playlist even if setCurrentPlaylist
				// swaps the static meanwhile.
				final Playlist current = currentPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				if (current != null) {
					playlistId = current.id;
					// A missing id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, and nothing here catches it.
					filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes this test. The later save then rejects the null name
					// with ERROR_SAVING.
					if (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
				}
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// If a cancel arrived first, the method returns early and no expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Kept in the field so a cancel or onDestroy can stop it. The copied
							// shuffle, repeat, folder and owner values carry over into the rebuilt
							// playlist.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expander.folder = current.folder;
								expander.ownerClassName = current.ownerClassName;
								playlist =
									expander.expand(filesArray, titlesArray, descriptionsArray, 
										trackTypesArray).build();
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedPlaylistIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedPlaylistIntent);
						}
						// Saves the newly expanded playlist. The status then moves from EXPANDED
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds; a null playlist or an empty name
				// yields ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running work at once. During SAVING the loader is not marked, which lets a save
		// finish. stopSelf without a start id stops the whole service.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued; when it reaches onHandleIntent that method does
		// nothing with it.
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// Like the cancel path, but it only touches a loader or expander that is still pending or
		// running.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) &&
				((playlistFile.isPending()) || (playlistFile.isRunning()))) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so the main thread can set its state while load runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
                // The age is measured from the start of the request. For example, with maxAge
                // 86400000 and a file timestamp 90000000 ms before timeBefore, the age is
                // 90000000, which exceeds maxAge, so the status becomes STALE and null is
                // returned. A future timestamp gives a negative age and is also STALE.
                long timeBefore = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A loader that was cancelled but did not fail leaves the status at LOADING; the
				// caller then reports it as cancelled.
				if (!(playlistFile.isCancelled()) && !(playlistFile.hasFailed())) {
                    long age = timeBefore - playlistFile.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				// This handler must come before the IOException handler because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader and replaces the field. Because status is SAVING,
			// a cancel leaves this loader alone.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savePlaylistIntent = new Intent();
					savePlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savePlaylistIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
					sendBroadcast(savePlaylistIntent);
				}
				catch (IOException io) {
					io.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists the status with commit. commit writes synchronously,
	 * so the value is stored before any broadcast that follows, and receivers calling readStatus
	 * see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must run first, as it does at each call site;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
