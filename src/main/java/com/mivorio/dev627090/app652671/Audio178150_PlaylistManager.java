/*
 * Runs playlist jobs (load, expand and save) on the IntentService worker thread, one intent at a
 * time. Progress is written to a private preference so other components can read it through the
 * static helpers, even after the service has stopped. Outcomes are reported as broadcasts. The
 * static currentPlaylist is shared by all instances: LOAD and EXPAND replace it, and SAVE writes
 * it out. CANCEL is handled in onStartCommand on the main thread, so it can reach a loader or
 * expander that onHandleIntent is still running, though a save in progress is left to finish.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178150_PlaylistManager extends IntentService {
	
	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio178150_PlaylistManager() {
		super("Audio178150_PlaylistManager");
	}

    /**
     * Fields 19 to 22 are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is what getCurrentPlaylist returns to callers
     * outside the service.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/**
	 * Keeps the field and the stored name in step. commit() writes synchronously, so a receiver
	 * that calls readStatus after a later broadcast sees this value.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager", MODE_PRIVATE); 
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit(); 
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Lets callers tell from the stored status whether a load or an expansion is still under way.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus savedStatus = readStatus(ctx);
		return (savedStatus == PlaylistStatus.LOADING) || savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus savedStatus = readStatus(ctx);
		return (savedStatus == PlaylistStatus.SAVING) || savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string only ever comes from
	 * setStatus as an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus playlistStatus=PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager", MODE_PRIVATE); 
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
	    		playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return playlistStatus;
	}
	
	/**
	 * The current status goes into the extra so a receiver can tell which stage failed. Filename
	 * and playlist id are added only when non-null, so receivers must allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is allowed to complete; a pending or running load is stopped by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once. The
	 * CANCEL intent is still passed to super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
    		if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String fname = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
    			// Default maximum age is 24*3600*1000 = 86,400,000 ms, one day.
    			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600* 1000);
    			// A null or empty filename skips loading and is reported as ERROR_LOADING.
    			if (fname != null && !"".equals(fname)) {
    				Playlist playlist = loadPlaylist(fname, maxAgeMillis);
    				// Cancellation is checked before the result, so a playlist that finished
    				// loading just as CANCEL arrived is dropped and does not become current.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(fname, null);
    				}
    				else if (playlist != null) {
		            	if (playlist != null) {
			    			Intent bintent = new Intent();
			    			bintent.setAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The playlist is made current before sending, so receivers calling
			    			// getCurrentPlaylist get the new one.
			    			setCurrentPlaylist(playlist);
			        		bintent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", fname);
			    			sendBroadcast(bintent);
		            	}
    				}
    				else {
    					// The status extra gives the reason set by loadPlaylist: STALE, NOT_FOUND
    					// or ERROR_LOADING.
    					Intent bintent = new Intent();
    					bintent.setAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    					bintent.addCategory(Intent.CATEGORY_DEFAULT);
    					bintent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
    					bintent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", fname);
    					sendBroadcast(bintent);
    				}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
    			}
    		}
    		else if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.EXPAND".equals(action)) {
   				// Expansion needs a current playlist. Its id, title, modes, folder and owner carry
   				// over, and missing resource-id extras default to 0.
   				setStatus(PlaylistStatus.EXPANDING);
    			String playlistId;
    			int filesResId;
    			int titlesResId;
    			int descriptionsResId;
    			int trackTypesResId;
				Playlist playlist = null;
                Playlist previousPlaylist = currentPlaylist;
    			if (previousPlaylist != null) {
    				playlistId = previousPlaylist.id;
    				filesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
    				titlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
    				descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String fname = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
    				boolean saveAfterExpanding = false;
    				// A null filename passes this test, so the save flag is still read and
    				// savePlaylist then rejects the null name with ERROR_SAVING.
    				if (!"".equals(fname)) {  //an empty filename disables saving
	    				saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    				}
    	    		// Catches a CANCEL that arrived before expansion started.
    	    		if (cancelled) {
    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
    	    		}
    	    		else if (previousPlaylist != null) {	    			
						//build the expanded playlist from the resource arrays
						Resources res = getResources();
						if (res != null) {
						    expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
							if (expander != null) {
		    	    			String[] filesArray;    	    			
		    	    			String[] titlesArray;
		    	    			String[] descriptionsArray;
		    	    			String[] trackTypesArray;
		    	    			filesArray = res.getStringArray(filesResId);
	    	    				titlesArray = res.getStringArray(titlesResId);
	    	    				descriptionsArray = res.getStringArray(descriptionsResId);
	    	    				trackTypesArray = res.getStringArray(trackTypesResId);    	    		
	    	    				// The expanded playlist keeps the shuffle and repeat modes, folder and
	    	    				// owner of the playlist it replaces.
	    	    				expander.shuffleMode = previousPlaylist.shuffleMode;
	    	    				expander.repeatMode = previousPlaylist.repeatMode;
	    	    				expander.folder = previousPlaylist.folder;
	    	    				expander.ownerClassName = previousPlaylist.ownerClassName;
								// expand() fills the expander from the four parallel resource
								// arrays, and build() yields the new playlist.
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}	    				
    	    		}
                    // Covers a cancel from onStartCommand or onDestroy while expand() was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        //broadcast success and/or save
		                Intent bintent = new Intent();
    	    			// EXPANDED is stored before the broadcast. If a save follows, the status
    	    			// then moves on to SAVING and then to SAVED or ERROR_SAVING.
    	    			setStatus(PlaylistStatus.EXPANDED);
		            	if (playlist != null) {
			    			bintent.setAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
			        		bintent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    			sendBroadcast(bintent);
		    			}
		            	// The save runs on the same worker thread after the expanded broadcast, so
		            	// receivers learn of the expansion before the file is written.
		            	if (saveAfterExpanding) {
                            savePlaylist(playlist, fname);
		            	}
                    }
                    else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                    }
    			}
                else {
	    			// Reached when there is no current playlist to expand, so no id can be
	    			// reported.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
    		}
    		else if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(Audio178150_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.CANCEL".equals(action)) {
                //cancellation is handled in onStartCommand()
            }
    	}
	}

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is
     * fresh; every other path returns null after recording why in the status.
     */
    private Playlist loadPlaylist(String fname, long maxAgeMillis) {
		Playlist playlist=null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the age.
				long beforeMillis = System.currentTimeMillis();
				loader.load(this, fname);
				// A cancelled loader leaves the status at LOADING and returns null; the caller
				// detects the cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long actualAgeMillis = beforeMillis - loader.timestamp;
					// For example, with the default 86,400,000 ms and a file stamped two days
					// earlier, the age is 172,800,000 and the playlist is STALE. A timestamp in
					// the future gives a negative age, also STALE, and a maxAgeMillis of 0 or less
					// turns the check off.
					if (maxAgeMillis > 0 && (actualAgeMillis < 0 || actualAgeMillis > maxAgeMillis)) {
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
     * A null playlist or a null or empty filename is rejected before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String fname) {
        if (playlist == null || fname == null || "".equals(fname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so an earlier load is no longer reached; CANCEL leaves a save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fname);
                    // SAVED is recorded only when save() returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent bintent = new Intent();
                    bintent.setAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", fname);
                    sendBroadcast(bintent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fname, null);
                }
            }
        }
    }

}
