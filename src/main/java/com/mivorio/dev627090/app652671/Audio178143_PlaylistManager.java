/*
 * Runs playlist load, expand and save jobs in the background, one intent at a time on the
 * IntentService worker thread. The working playlist is held in a static field: LOAD sets it on
 * success, EXPAND replaces it with an expanded copy, and SAVE writes it to a file. Each step
 * records a PlaylistStatus in memory and in shared preferences under "STATUS", so other components
 * can poll it through readStatus and the isX helpers. Outcomes are sent as broadcasts
 * (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR). A CANCEL
 * intent is acted on in onStartCommand on the main thread, so it can reach the loader or expander
 * while onHandleIntent is still busy with an earlier job.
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

public class Audio178143_PlaylistManager
        extends
            IntentService {
    
    
    /**
     * Static, so it outlives each service instance and is shared with the callers that use the
     * accessors below.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Whatever is set here is what a later SAVE or EXPAND intent works on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
    
    // MEMBER VARIABLES
    
    private volatile PlaylistStatus status;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in the code shown, so later LOAD or EXPAND intents handled by the same
     * instance also take their cancelled branches.
     */
    private volatile boolean cancelled;
    
    
    // CONSTRUCTION
    
    public Audio178143_PlaylistManager()
    {
        // IntentService uses this string as the name of its worker thread.
        super("Audio178143_PlaylistManager");
        
        // Only the in-memory copy starts as UNKNOWN; preferences are not written until the first
        // setStatus, so readStatus can still return a value left by an earlier run.
        status = PlaylistStatus.UNKNOWN;
    }
    
    
    // PUBLIC HELPER FUNCTIONS
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those written in setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                    "com.mivorio.dev627090.app652671.Audio178143.PlaylistManager",
                    Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // False for UNKNOWN and for every finished or error state.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    
    // PRIVATE HELPER FUNCTIONS
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Returns null unless the file loads without cancel or error and is fresh enough. On
        // cancel the caller's LOADING status is left as it is; an error reported without an
        // exception sets ERROR_LOADING.
        Playlist playlist = null;
        
        // Stored in the field before load starts, so a CANCEL handled in onStartCommand can mark
        // this loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less turns the check off. With the default of
                    // 86400000 and a timestamp 90000000 ms before now, age exceeds the limit and
                    // the result is STALE with no playlist. A negative age, meaning a timestamp
                    // later than now, is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The playlist is out of date. Don't use it.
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
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING and an ERROR broadcast for that filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a load. Because status is now SAVING,
            // onStartCommand and onDestroy do not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the final status.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returning here keeps the error tail below from running after a successful save.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                // Drop through to broadcast error
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                    "com.mivorio.dev627090.app652671.Audio178143.PlaylistManager",
                    Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is already stored before any
                // broadcast that follows a setStatus call.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlist_id)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status field as it is, so callers set the error status before calling.
        broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcast);
    }
    
    
    // SERVICE FUNCTIONS
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a pending or running load is cancelled, by
        // setting its state directly.
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((expander != null)
            && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is blocked inside a load or an expansion.
        if ((intent != null) &&
            ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            
            if ((status != PlaylistStatus.SAVING) && (loader != null)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename check, so even the missing-filename path
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is checked after loadPlaylist returns, so a cancel during the
                    // load reports CANCELLED_LOADING even if a playlist was read. An expander left
                    // cancelled by an earlier EXPAND on this instance also leads here.
                    if (cancelled || 
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast PLAYLIST_LOADED to activity
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one. The status stays FRESH
                            // from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Broadcast PLAYLIST_NOT_LOADED to activity
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);

                    }
                }
            }
            else if ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot, so a setCurrentPlaylist call made during expansion does
                // not change the base.
                final Playlist basePlaylist = currentPlaylist;
                String playlist_id = null;
                if (basePlaylist != null) {
                    playlist_id = basePlaylist.id;
                    // Each of the four ids must name a string array resource. A missing extra
                    // gives 0, for which getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = (
                        (!("".equals(filename))
                         && intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    
                    Playlist playlistToSave = null;
                    
                    // A cancel that arrived before expansion starts returns here, without creating
                    // an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        // Create the expander class
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL can reach it
                            // through expander.cancel().
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                // Get string arrays from resources
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy properties from the base playlist
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.folder = basePlaylist.folder;
                                expander.ownerClassName = basePlaylist.ownerClassName;
                                // build may return null, which leads to ERROR_EXPANDING below.
                                playlistToSave = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked after expand returns, so a cancel takes priority
                    // over any playlist that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (playlistToSave != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast PLAYLIST_EXPANDED to activity
                        if (playlistToSave != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current playlist before
                            // PLAYLIST_EXPANDED is sent.
                            currentPlaylist = playlistToSave;
                            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistToSave.id);
                            sendBroadcast(broadcast);
                        }
                        
                        // Save the playlist
                        if (savePlaylist) {
                            // The save runs after the expand broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlistToSave, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    
                }
                else {
                    // With no current playlist, playlist_id is still null, so the ERROR broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.SAVE".equals(action)) {
                // With valid input, savePlaylist sets SAVING again; with invalid input, the status
                // goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the static playlist holds at this moment. If it is null, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
