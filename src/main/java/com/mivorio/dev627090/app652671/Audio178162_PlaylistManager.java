/*
 * Runs playlist work one request at a time on an IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as
 * broadcasts. The latest status is kept both in a field and in private shared preferences, so the
 * static queries can read it from any context. The loaded or expanded playlist lives in a static
 * field shared across the process. CANCEL is acted on in onStartCommand by setting flags that the
 * running work checks once loading or expanding returns.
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

public class Audio178162_PlaylistManager extends IntentService {

	/**
	 * Set only when LOAD or EXPAND succeeds; EXPAND uses it as input and SAVE writes it, so a SAVE
	 * or EXPAND issued before any success finds it null.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value persisted by setStatus; the main-thread paths read it to avoid cancelling
	 * a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class sets it back to false, so once set, any LOAD or EXPAND this instance
	 * handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio178162_PlaylistManager() {
		super("Audio178162_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been persisted yet; otherwise the name stored by
	 * setStatus is mapped back to the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish because the loader is marked cancelled only when status
	 * is not SAVING; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can take effect while
	 * onHandleIntent is still busy; super still queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is new
	 * enough; stale, missing, failed and cancelled loads all return null. A cancelled load that
	 * did not fail leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time taken before loading. For example, with the
					// one-day default of 86400000 and a timestamp two hours old, the age is
					// 7200000, so the load counts as FRESH.
					long lastModifiedInMillis = now - loader.timestamp;
					// A maxAge of zero or less turns off the age check. A negative age, meaning a
					// timestamp later than now, is treated as STALE.
					if ((maxAgeInMillis <= 0L) || (lastModifiedInMillis >= 0L && lastModifiedInMillis <= maxAgeInMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING, with an error broadcast carrying whatever filename was given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean fail = true;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						fail = false;
						// Broadcast that playlist has been saved
						{
							// create intent
							Intent intent = new Intent();
							// add action to intent
							intent.setAction("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.broadcast.PLAYLIST_SAVED");
							// add category to intent
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// add extra data to intent
							intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
							// broadcast intent
							sendBroadcast(intent);
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}			
			}
		}
		if (fail) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a static status query made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Checked after loading because a CANCEL that arrives during load only
					// sets flags. Cancellation wins over any loaded result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist here means stale, not found or failed; the NOT_LOADED
						// broadcast carries the status name so receivers can tell which.
						if (playlist != null) {
							if (playlist != null) {
								{
									// create intent
									Intent intent2 = new Intent();
									// add action to intent
									intent2.setAction("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.broadcast.PLAYLIST_LOADED");
									// add category to intent
									intent2.addCategory(Intent.CATEGORY_DEFAULT);
									// save resultant playlist
									currentPlaylist = playlist;
									// add extra data to intent
									intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
									// broadcast intent
									sendBroadcast(intent2);
								}
							}
						} else {
							{
								// create intent
								Intent intent2 = new Intent();
								// add action to intent2
								intent2.setAction("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								// add category to intent2
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// add extra data to intent2
								intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
								// add extra data to intent2
								intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
								// broadcast intent2
								sendBroadcast(intent2);
							}
						}
					}
				} else {
					// A missing or empty filename fails without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once, so the id and modes used below come from the same playlist even if
				// the static field changes during expansion.
				Playlist unexpanded = currentPlaylist;
				String filename = null;
				String savedPlaylistId = null;
				boolean saveAfterExpanding = false;
				if (unexpanded != null) {
					savedPlaylistId = unexpanded.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
					// Only an empty filename clears the flag. A null filename leaves it set, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion starts skips reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, unexpanded.id);
						return;
					} else {
						if (unexpanded != null) {
							Resources r = getResources();
							if (r != null) {
								// The expander takes the id and title from the unexpanded
								// playlist, and the shuffle and repeat modes, folder and owner
								// class name are copied onto it before expanding.
								expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
								if (expander != null) {
									String[] filenames = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									expander.shuffleMode = unexpanded.shuffleMode;
									expander.repeatMode = unexpanded.repeatMode;
									expander.folder = unexpanded.folder;
									expander.ownerClassName = unexpanded.ownerClassName;
									playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Stays true when expansion returned no playlist, which leads to
					// ERROR_EXPANDING below.
					boolean fail = true;
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, savedPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							fail = false;
							if (playlist != null) {
								// Broadcast that playlist has been expanded
								{
									// create intent
									Intent intent2 = new Intent();
									// add action to intent
									intent2.setAction("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									// add category to intent
									intent2.addCategory(Intent.CATEGORY_DEFAULT);
									// save expanded playlist
									currentPlaylist = playlist;
									// add extra data to intent
									intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									// broadcast intent
									sendBroadcast(intent2);
								}
							}
							// The save runs after the EXPANDED broadcast, so the final persisted
							// status becomes SAVED or ERROR_SAVING rather than EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						if (fail) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, savedPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// has neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if ("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist; the early set covers onDestroy
				// and CANCEL arriving before savePlaylist starts.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so callers set the error status first; the filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		// create intent
		Intent intent = new Intent();
		// add action to intent
		intent.setAction("com.mivorio.dev627090.app652671.Audio178162.PlaylistManager.broadcast.ERROR");
		// add category to intent
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add extra data to intent
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// broadcast intent
		sendBroadcast(intent);
	}
}
