/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by the intent action. Each step writes its progress to a volatile field and
 * saves the same status name in a private SharedPreferences file, so the static is…Expanding
 * queries can read it from any context. Results go into the static currentPlaylist, which expand
 * and save then read, so a load or a setCurrentPlaylist call must come before them. Outcomes go
 * out as broadcasts: loaded, not loaded, expanded, saved, or a shared error broadcast that carries
 * the status name. CANCEL intents are caught in onStartCommand on the main thread, which sets a
 * flag and cancels the active expander, and also the loader unless a save is under way.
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

public class Audio178155_PlaylistManager extends IntentService {
	
	/**
	 * Holds the same value setStatus writes to preferences. onDestroy and onStartCommand read it,
	 * and the broadcasts copy it into the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * One loader object serves both loading and saving, because savePlaylist replaces it. That is
	 * why the cancel paths check for SAVING before they mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it needs
	 * volatile for the write to be seen.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a service instance that stops between intents.
	 */
	private static Playlist currentPlaylist;
	
	public Audio178155_PlaylistManager() {
		super("Audio178155_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when there is no STATUS key. Otherwise valueOf turns the stored name back
	 * into a constant, and it throws IllegalArgumentException if the name matches none.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * For example, a stored EXPANDING makes both this and isSavingOrExpanding true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Same rule as a CANCEL intent. A save still running is not interrupted by the service
		// being destroyed.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
				// × 60 × 60 × 1000, or one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns. A cancel during the
					// load therefore reports CANCELLED_LOADING and leaves currentPlaylist
					// unchanged, even if a playlist was read.
					if  (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent playlistBroadcastIntent = new Intent();
						playlistBroadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
						playlistBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistBroadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get the new one. The status stays
							// FRESH, as set by loadPlaylist.
							currentPlaylist = loadedPlaylist;
							playlistBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistBroadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				 
				// The expansion works on a local copy, so it is not affected if currentPlaylist is
				// reassigned meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					// A missing resource-id extra leaves 0, and getStringArray(0) then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveToFilename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
					// Saving needs the boolean extra set true and a filename that is not empty. A
					// null filename passes this test, but savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = "".equals(saveToFilename) ? false : intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before the expansion starts ends it here, with no
					// expander built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expandTask != null) {
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);

								// Copies the playback settings and owner so the expanded playlist
								// keeps them.
								expandTask.shuffleMode = originalPlaylist.shuffleMode;
								expandTask.repeatMode = originalPlaylist.repeatMode;;
								expandTask.folder = originalPlaylist.folder;;
								expandTask.ownerClassName = originalPlaylist.ownerClassName;

								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel wins over a null result, so a cancelled expansion never reports
					// ERROR_EXPANDING.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						// EXPANDED is set and broadcast before the optional save. The save then
						// moves the status on to SAVING, and after that to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(playlistBroadcastIntent);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, saveToFilename);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist was last loaded or expanded gets saved. savePlaylist deals
				// with a null one.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled. The intent still goes on to super, and onHandleIntent
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.CANCEL".equals(action)) {
				// stop attempt to load playlist.
				// stop attempt to expand playlist
				// stop attempt to save playlist (leave it alone)
				
				cancelled = true;

				if (status != PlaylistStatus.SAVING && fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// stopSelf() without a start id stops the service whatever is still queued, and
				// this leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the load finishes without being cancelled or failing and the
	 * file is young enough. In every other case it returns null and sets the matching status. The
	 * current time is read before the load, so the time spent loading does not count toward the
	 * age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			result = null;
			try {
				final long currentTime = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// check if playlist file saved too long ago
					final long timeSinceCreated = currentTime - fileTask.timestamp;
					// Zero or negative max age turns the age check off. A negative age, with the
					// timestamp later than now, counts as stale. With the default, a file saved 25
					// hours ago is STALE, getPlaylist is skipped and null comes back.
					if (maxAgeMillis <= 0 || (timeSinceCreated >= 0 && timeSinceCreated <= maxAgeMillis)) {
						result = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					// The loader reports cancellation and failure through its own flags instead of
					// exceptions, so both are handled here.
					setStatus(fileTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Rejects a null playlist or a missing filename with ERROR_SAVING. Otherwise it writes through
	 * a new loader and broadcasts PLAYLIST_SAVED, or on an IOException broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing fileTask means a CANCEL during this save finds the status SAVING and
			// leaves the loader alone.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveBroadcastIntent = new Intent();
					saveBroadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveBroadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes at once on the calling thread, so another component calling getStoredStatus
	 * straight afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The status extra is always attached. Filename and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) errorBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) errorBroadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorBroadcastIntent);
	}
}
