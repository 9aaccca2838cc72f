/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE.
 * LOAD and EXPAND store their result in the static current playlist, which EXPAND and SAVE later
 * read. Each step records its status both in a volatile field and in shared preferences, so other
 * components can poll it through the static readStatus helpers. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, where it flags the running loader or expander but leaves a
 * save under way alone.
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

public class Audio178168_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the latest loader so the main thread can cancel it; savePlaylist replaces it with a
	 * saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared here, so a LOAD or EXPAND handled later by the same instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND write it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gives UNKNOWN when no STATUS key is stored; a stored name matching no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio178168_PlaylistManager() {
		super("Audio178168_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels a running or pending loader unless a save is under way by writing its state
	 * directly, and cancels any active expander.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The worker thread is busy with the current intent, so cancelling happens here; super
			// still queues this intent, and onHandleIntent later ignores it because no branch
			// matches CANCEL.
			if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.action.CANCEL".equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
				// Default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result, so a playlist finished just before CANCEL
					// is dropped and reported as CANCELLED_LOADING; the expander checked may be
					// one left by an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
	            Intent broadcast = new Intent();
	            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            setCurrentPlaylist(playlist);
	            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
	            sendBroadcast(broadcast);
						}
					}
					else {
            // Here status holds what loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
            // so receivers can tell why nothing loaded.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Captured before expanding so error broadcasts can name the playlist even
					// when no new one is built.
					String playlistId = currentPlaylist.id;
					// A missing extra leaves 0, which is no valid resource id, so getStringArray
					// below throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
            if (resources != null){
            	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            	if (expander != null) {
  		        String[] filenameRes = resources.getStringArray(filesResId);
  		        String[] titlesRes = resources.getStringArray(titlesResId);
  		        String[] descriptionsRes = resources.getStringArray(descriptionsResId);
  		        String[] trackTypesRes = resources.getStringArray(trackTypesResId);
  		        // Copies the playback settings and owner onto the expander so the expanded
  		        // playlist keeps them.
  		        expander.shuffleMode = currentPlaylist.shuffleMode;
  		        expander.repeatMode = currentPlaylist.repeatMode;
  		        expander.folder = currentPlaylist.folder;
  		        expander.ownerClassName = currentPlaylist.ownerClassName;
  		        playlist = expander.expand(filenameRes, titlesRes, descriptionsRes, trackTypesRes).build();
            	}
            }
					}
					// Checked after expand returns because the main thread may cancel the expander
					// while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
	            Intent broadcast = new Intent();
	            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            setCurrentPlaylist(playlist);
	            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            sendBroadcast(broadcast);
						}
						// The save follows the EXPANDED broadcast, so receivers see the new
						// playlist before SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the saved
	 * timestamp is within maxAge; otherwise returns null with status already set. With maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge and the result is
	 * STALE; maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
	        long age = now - loader.timestamp;
	        // A saved playlist older than maxAge (or dated in the future) counts as stale
	        if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        	setStatus(PlaylistStatus.STALE);
	        }
	        else {
        		playlist = loader.getPlaylist(this); 
        		setStatus(PlaylistStatus.FRESH);
	        }
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
        // Any other read error counts as ERROR_LOADING.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success broadcasts SAVED and returns early; every other path, including bad arguments and
	 * IOException, falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader; a later CANCEL or onDestroy leaves this save alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	      try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
          return;
				}
				catch (IOException e) {
	        e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first for the main thread; commit writes synchronously, so readStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
      	spe.putString("STATUS", status.name());
      	spe.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so callers set it first; receivers use it to tell cancelled from
	 * failed steps, and filename or id appear only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
    	broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
    	broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcast);
	}

}
