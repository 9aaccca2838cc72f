/*
 * Background service that loads, expands and saves the shared current playlist, one request at a
 * time. IntentService queues LOAD, EXPAND and SAVE intents and runs them in onHandleIntent on its
 * worker thread. CANCEL is acted on at once in onStartCommand, by setting flags that the worker
 * checks. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so
 * other components can poll it through the static status helpers. Results go out as broadcasts:
 * loaded, expanded, saved, not loaded, or a generic error carrying the status, filename and
 * playlist id.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178129_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist produced here is visible to every component in the process through
	 * getCurrentPlaylist. It is replaced here after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * writes it through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Last loader created by loadPlaylist or savePlaylist, kept so that a cancel can reach work in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared in this instance, so every later LOAD or EXPAND handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;

	public Audio178129_PlaylistManager() {
		super("Audio178129_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut short. A loader is cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) // Cancel running/pending loader. Saving should be allowed to complete.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) // Cancel running/pending expander.
				playlistExpander.cancel();
		}
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in the queue so it takes effect while an earlier intent is
			// still being processed on the worker thread.
			if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true; // Prevent subsequent loading/expanding of playlists.
				if (status != PlaylistStatus.SAVING && playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// The intent is still handed to the superclass below, which queues it;
				// onHandleIntent then ignores it.
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                // Zero or a negative max age disables the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                  86400000L); // One day.
				// A missing or empty filename fails at once with ERROR_LOADING. The error
				// broadcast then carries no filename when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading finishes, so a cancel wins over a
					// playlist that did load. The status becomes CANCELLED_LOADING and the
					// playlist is discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra tells receivers why nothing was loaded, for example
						// NOT_FOUND or STALE.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already held in the shared field. With none, it
				// fails with ERROR_EXPANDING and no id.
				Playlist origPlaylist = getCurrentPlaylist();
				if (origPlaylist != null) {
					Playlist playlist = null;
					String id = origPlaylist.id;
					// These four extras name string-array resources for files, titles, subtitles
					// and suffixes. Any missing extra defaults to 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int subtitlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int suffixesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
					// Playlist is saved after expansion only if the filename is not empty and SAVE_AFTER_EXPANDING is set.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander is stored in the field before expanding so that
							// CANCEL or onDestroy can stop it midway.
							playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] subtitles = resources.getStringArray(subtitlesResId);
								String[] suffixes = resources.getStringArray(suffixesResId);
								// Modes, folder and owner are copied so the expanded playlist
								// keeps the original's settings.
								playlistExpander.shuffleMode = origPlaylist.shuffleMode;
								playlistExpander.repeatMode = origPlaylist.repeatMode;
								playlistExpander.folder = origPlaylist.folder;
								playlistExpander.ownerClassName = origPlaylist.ownerClassName;
								playlist = playlistExpander.expand(files, titles, subtitles, suffixes).build();
							}
						}
					}
					// An expander cancelled during expand wins over any result it built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, on the same worker thread, and
						// sends its own saved or error broadcast.
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared playlist. savePlaylist reports ERROR_SAVING if no playlist is
				// loaded or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled by onStartCommand method.
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough. Otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename); // Throws FileNotFoundException.
				// If load already left the loader cancelled or failed, nothing loads; a failure sets
				// ERROR_LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = now - playlistLoader.timestamp;
					// Example: with the one-day default and a timestamp two days old, age
					// 172800000 exceeds 86400000, so the status is STALE and nothing is returned.
					// A timestamp in the future gives a negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) { // Only check age if max age > 0.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a loader that wraps it and broadcasts PLAYLIST_SAVED on success.
	 * Any other outcome falls through to the shared error path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while the status is SAVING, so onDestroy and CANCEL leave this
			// save alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is null or empty, or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status helpers read the persisted value, so they work from any component without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Updates the in-memory status and persists its enum name. commit writes synchronously, so the
	 * value is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status plus whichever of filename and playlist id are non-null, so
	 * receivers must treat both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager", 0);
		if (prefs != null)
			status = (prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status);
		return status;
	}
}
