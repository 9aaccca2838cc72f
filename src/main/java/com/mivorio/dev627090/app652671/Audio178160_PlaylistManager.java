/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records a PlaylistStatus both in a volatile field and
 * in shared preferences so other components can poll it through the static helpers. LOAD reads a
 * file through Playlist.PlaylistLoader and puts the result in the static currentPlaylist. EXPAND
 * builds a new playlist from four string-array resources, using that current playlist's settings,
 * and can then save it. SAVE writes currentPlaylist to a file. CANCEL acts in onStartCommand on
 * the main thread, so it can flag the running loader or expander while onHandleIntent is busy.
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

public class Audio178160_PlaylistManager extends IntentService {
	public static final String PREFS_NAME = "com.mivorio.dev627090.app652671.Audio178160.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String ACTION_BASE = "com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_BASE+"LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE+"EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE+"SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE+"CANCEL";

	public static final String BROADCAST_BASE = "com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+"PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE+"PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE+"PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE+"PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";	

	public static final String EXTRA_BASE = "com.mivorio.dev627090.app652671.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_BASE+"FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE+"STATUS";
	
	/**
	 * Mirrors the last value passed to setStatus; the cancel paths read it, and it is copied into
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader or expander of the job in progress, so the cancel paths running on the main
	 * thread can reach it; volatile makes the worker's assignment visible to them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND handling; this class only ever
	 * sets it to true.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	
	public Audio178160_PlaylistManager() {
		super(Audio178160_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override 
	public void onDestroy() {
		// A loader is not flagged while status is SAVING, so a save already under way runs to
		// completion; only pending or running jobs are flagged.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();	// Tell expander to abort.
		}
		super.onDestroy();		
	}

	/**
	 * Reads the persisted status rather than the field, so it works when no service instance
	 * exists; gives UNKNOWN when the key is absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if((settings != null) && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
    }
    
    /**
     * Updates the field, then commits synchronously, so a poller using getStatus sees the new
     * value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
    	SharedPreferences settings =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if(editor != null) {
    			editor.putString(PREF_STATUS, aStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Adds the current status name so receivers can tell which step failed or was cancelled;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio178160_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio178160_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(Audio178160_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(Audio178160_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);      		
    }
    
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
			loader = new Playlist.PlaylistLoader();
			if(loader != null) {
				try {
					// The time is taken before loading, so age is measured from the start of the
					// load. With maxAge 86400000 and a file timestamp 90000000 ms earlier,
					// ageMillis exceeds maxAge: status becomes STALE and null is returned. A
					// timestamp in the future (negative age) is STALE too; a maxAge of zero or
					// less turns the check off.
					long nowMillis = System.currentTimeMillis();
					loader.load(this, filename);
					// A cancelled load leaves the status unchanged and returns null.
					if(!loader.isCancelled() && !loader.hasFailed()) {
						long ageMillis = nowMillis - loader.timestamp;
						if((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge))) {
							// Playlist is too old.
							setStatus(PlaylistStatus.STALE);
						} else {
							pl = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch(FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING );
				}
			}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		boolean error = false;
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast, without creating a loader.
		if((pl != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVING is set before the loader is replaced, so the cancel paths in onStartCommand
			// and onDestroy leave this saving loader alone.
			loader = new Playlist.PlaylistLoader(pl);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);                        					
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}                 					
			} else
				error = true;
		} else
			error = true;
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// job is still running; the CANCEL intent is still passed to super and queued, and
		// onHandleIntent ignores it.
		if(intent != null) {
			final String action = intent.getAction();			
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if((status != PlaylistStatus.SAVING) && (loader != null)) { 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();	// Tell expander to abort.
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to 86400000 ms, that is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if((filename != null) && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// A playlist is broadcast only when neither the service nor the loader or
					// expander was cancelled; otherwise the load is reported as CANCELLED_LOADING,
					// even if a playlist was read. The expander checked here may be left over from
					// an earlier EXPAND job.
					if(!cancelRequested && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if(pl != null) {
							if(pl != null) {
								Intent i = new Intent();
								i.setAction(Audio178160_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = pl;
								i.putExtra(Audio178160_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(i);                        					
							}
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Status tells receivers whether the playlist was STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(Audio178160_PlaylistManager.EXTRA_STATUS, status.name());
							i.putExtra(Audio178160_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(i);                        					
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename never reaches loadPlaylist and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
				// one it ends as ERROR_EXPANDING with no id in the broadcast.
				Playlist pl = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if(pl != null) {
					playlistId = pl.id;
		        	// Each resource id defaults to 0 when its extra is absent.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// Saving is skipped for an empty filename; a null filename still passes, and
		        	// savePlaylist then reports ERROR_SAVING.
		        	final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	if(cancelRequested) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, pl.id);
		        		return;
		        	} else if(pl != null) {
		        		Resources rsrc = getResources();
		        		if(rsrc != null) {
		        			// The source playlist's shuffle and repeat modes, folder and owner
		        			// class are copied, so the expanded playlist keeps its settings.
		        			expander = new Playlist.PlaylistExpander(pl.id, pl.title);
		        			if(expander != null) {
		        				String[] files = rsrc.getStringArray(filesResId), titles = rsrc.getStringArray(titlesResId), descriptions = rsrc.getStringArray(descriptionsResId), trackTypes = rsrc.getStringArray(trackTypesResId);
		        				expander.shuffleMode = pl.shuffleMode;
		        				expander.repeatMode = pl.repeatMode;
		        				expander.folder = pl.folder;
		        				expander.ownerClassName = pl.ownerClassName;
		        				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
		        	// Cancellation is checked before the result, so a cancelled expansion reports
		        	// CANCELLED_EXPANDING even when build returned a playlist.
		        	if((expander != null) && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	} else if(expandedPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(Audio178160_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							// If saving follows, status moves from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							currentPlaylist = expandedPlaylist;
							i.putExtra(Audio178160_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(i);                        					
						}
		        		if(saveAfterExpanding) {
		        			savePlaylist(expandedPlaylist, filename);
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist or a missing
				// filename ends as ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Normally done in onStartCommand
			}
		}
	}
}
