package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand instead, so it takes effect while a request is still running. Every
 * status change is also written to shared preferences.
 */
public class Audio178157_PlaylistManager extends IntentService
{
    private static final String PREFS_ID = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

	/** Action to load a playlist, specified by file path/name in Intent.getExtra. */
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.action.LOAD";
	/** Action to expand the current playlist with items detailed by resource IDs in Intent.getExtra. */
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.action.EXPAND";
	/** Action to save the current playlist, filename to save as specified in Intent.getExtra. */
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.action.SAVE";
	/** Action to cancel loading or expanding a playlist. */
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.action.CANCEL";

	/** Filename of the playlist, specified as a String in an intent's extras. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
	/** Maximum age of saved playlist (in milliseconds) before it is considered too old to use. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Resource ID of the array of item files to use to create a playlist. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID of the array of item titles to use to create a playlist. */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID of the array of item descriptions to use to create a playlist. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID of the array of item track types to use to create a playlist. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Status of the PlaylistManager. */
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
	/** Id of the playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";
	/** Flag to indicate whether the playlist should be saved after expansion. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcast sent after a playlist has been loaded successfully, filename in Intent.getExtra. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast sent after a playlist has NOT been loaded successfully, filename in Intent.getExtra. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast sent after a playlist has been expanded successfully, playlist id in Intent.getExtra. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast sent after a playlist has been saved successfully, filename specified in Intent.getExtra. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast indicating that an error occurred with a playlist. */
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app652671.Audio178157.PlaylistManager.broadcast.ERROR";

	/** Loader, used to load and save playlists. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** Expander, used to populate the playlist with items. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Current loaded playlist, static so it is always available. */
	private static Playlist currentPlaylist;

	/** Status of PlaylistManager, kept in sync with the stored status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Flag set when cancel request received, so that loading and expanding stop. */
    private volatile boolean cancelled;

	public Audio178157_PlaylistManager()
	{
		super("Audio178157_PlaylistManager");
	}

	/**
	 * Returns the playlist last loaded or expanded, or null if neither has succeeded yet in this
	 * process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Loads the cached playlist file, unless it is older than the maximum age.
	 * @param fileName File name to load.
	 * @param maxAgeInMillisecs Maximum age (in milliseconds) of the cached file. File older
	 * than that is considered stale.
	 * @return The loaded playlist, or null if the file is stale or could not be loaded.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before reading, so a slow read does not add to the file's
				// measured age.
				final long currentTimeMilliSecs = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

		        // A cancelled or empty read sets ERROR_LOADING here and null is returned; the caller
		        // turns a cancelled read into CANCELLED_LOADING.
		        if (!playlistLoader.isCancelled() &&
		        	!playlistLoader.hasFailed())
		        {
		        	final long fileAgeMilliSecs = (currentTimeMilliSecs - playlistLoader.timestamp);
		        	// A maxAge of 0 or less turns the age check off. A negative age, meaning the
		        	// timestamp is in the future, counts as stale. Example: with max 86,400,000
		        	// ms, a file written 25 hours ago has an age of 90,000,000 and is STALE.
		        	if ((maxAgeInMillisecs > 0) &&
		        		((fileAgeMilliSecs < 0) ||
		        		 (fileAgeMilliSecs > maxAgeInMillisecs)))
		        	{
						setStatus(PlaylistStatus.STALE);
		        	}
		        	else
		        	{
			        	playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		        	}
		        }
		        else
		        {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets clients without a service instance read the last status; an absent key gives UNKNOWN. A
	 * stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
 		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(PREFS_KEY_STATUS))
    		{
    			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the specified file name.
	 * @param playlist Playlist to save.
	 * @param filename File name to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) &&
			(filename != null) &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a message to notify all registered receivers that the playlist has been saved.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returning here keeps the error path below for failures only.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus already sees the new value before any broadcast
	 * that follows.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		// For clients that can't get or bind to the service, need to store and provide access to the status.
		final SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(PREFS_KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * The status extra carries whatever status is current, so callers set the error status first.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Broadcast a message to notify all registered receivers that an error has occurred.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
 		final PlaylistStatus status = getStatus(contextWrapper);
 		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
 		final PlaylistStatus status = getStatus(contextWrapper);
 		return ((status == PlaylistStatus.LOADING) ||
 				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
 		final PlaylistStatus status = getStatus(contextWrapper);
 		return ((status == PlaylistStatus.SAVING) ||
 				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// If we're saving the playlist, don't cancel it.
 		// Only abort the playlist loader while it is busy.
 		if ((status != PlaylistStatus.SAVING) &&
 			(playlistLoader != null) &&
        	(playlistLoader.isRunning() ||
        	 playlistLoader.isPending()))
        {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		// Only cancel the playlist expander while it is busy.
 		if ((playlistExpander != null) &&
			(playlistExpander.isRunning() ||
			 playlistExpander.isPending()))
        {
        	playlistExpander.cancel();
        }

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself.
	 * @param intent The value passed to Context.startService(Intent).
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24*3600*1000 = 86,400,000 ms, one day. The product
				// fits in an int before it is widened to long.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// Any of the three cancellation sources turns the outcome into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled &&
						((playlistLoader == null) ||
						 !playlistLoader.isCancelled()) &&
						((playlistExpander == null) ||
						 !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							// Broadcast a message to notify all registered receivers that the playlist has been loaded.
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
	    					// Broadcast a message to notify all registered receivers that the playlist has
	    					// NOT been loaded.
	    					final Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Carries the status that loadPlaylist left: STALE, NOT_FOUND
				            // or ERROR_LOADING.
				            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    					sendBroadcast(broadcastIntent);
						}
					}
					else
					{
	 					setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on a snapshot of the static field.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// An absent extra gives 0, which is not a valid resource ID; getStringArray in
					// expandPlaylist would then throw Resources.NotFoundException.
					final int filesId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test and reads the flag; savePlaylist then
					// rejects it with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					final Playlist newPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					}
					else
					{
						newPlaylist = expandPlaylist(playlist,
													 filesId,
													 titlesId,
													 descriptionsId,
													 trackTypesId);
					}
					// The expander can be cancelled from onStartCommand while expandPlaylist runs.
					// That cancellation overrides a non-null result.
					if ((playlistExpander != null) &&
						playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast a message to notify all registered receivers that the playlist has been expanded.
						if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting so the broadcast id and
							// getCurrentPlaylist agree.
							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			                sendBroadcast(broadcastIntent);
						}

		                // The save runs after the EXPANDED broadcast, so status moves on to SAVING
		                // and then SAVED or ERROR_SAVING.
		                if (saveAfterExpanding)
		                {
		                	savePlaylist(newPlaylist, filename);
		                }
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a request
	 * already in progress. The CANCEL intent is still passed to super and queued, and
	 * onHandleIntent matches no branch for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
            	// Nothing resets this flag, so later LOAD or EXPAND requests on this instance are
            	// treated as cancelled.
            	cancelled = true;

            	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
		        {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
				if (playlistExpander != null)
		        {
		        	playlistExpander.cancel();
		        }

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a new playlist with the same id and source, filled from four string-array resources.
	 * Returns null if the playlist or resources are null.
	 */
	private Playlist expandPlaylist(final Playlist playlist,
									final int filesId,
									final int titlesId,
									final int descriptionsId,
									final int trackTypesId)
	{
		if (playlist != null)
		{
			final Resources res = getResources();
			if (res != null)
			{
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (playlistExpander != null)
				{
					final String[] files        = res.getStringArray(filesId);
					final String[] titles       = res.getStringArray(titlesId);
					final String[] descriptions = res.getStringArray(descriptionsId);
					final String[] trackTypes   = res.getStringArray(trackTypesId);

					Playlist.PlaylistExpander expander = playlistExpander;
                    // Carries the current playlist's shuffle and repeat modes, folder and owner
                    // over to the expanded one.
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.repeatMode = playlist.repeatMode;
                    expander.folder = playlist.folder;
                    expander.ownerClassName = playlist.ownerClassName;

					return expander
							.expand(files,
							   titles,
							   descriptions,
							   trackTypes)
							.build();
				}
			}
		}

		return null;
	}
}
