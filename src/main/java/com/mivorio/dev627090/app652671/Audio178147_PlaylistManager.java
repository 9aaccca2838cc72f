/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast intent. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and stores it in the
 * static currentPlaylist. An expand builds a fuller playlist from that shell plus four
 * string-array resources and may then save it; a save writes currentPlaylist to a named file.
 * Every step records its status both in a volatile field and in private SharedPreferences, so the
 * static query methods can read progress from other components. A CANCEL request is seen on the
 * main thread in onStartCommand, which flags and cancels the running loader or expander before the
 * worker checks for cancellation.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio178147_PlaylistManager extends IntentService {

    /**
     * Loader used by the most recent load or save; it is written on the worker thread and read on
     * the main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Expander from the most recent EXPAND, kept in a field so a CANCEL or onDestroy can stop it
     * while expand is still running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread, possibly while the worker is in the
     * middle of a request.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the
     * process; EXPAND and SAVE act on it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio178147_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio178147_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time on its worker thread, so
        // requests never overlap; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.LOAD".equals(action)) {
                //
                // Loading playlist
                //
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                // The default age limit is 24*60*60*1000 = 86,400,000 ms, one day; zero or less
                // turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A missing filename skips loading and reports ERROR_LOADING; a null name sends no
                // FILENAME extra, while an empty one is sent as is.
                if (filename != null && !"".equals(filename)) {
                    //
                    // Load playlist
                    //
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    //
                    // Check for cancellation
                    //
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Checked after the load returns because a CANCEL can arrive at any point
                        // during it; any of the three sources counts, and it overrides a playlist
                        // that did load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    //
                    // Broadcast status
                    //
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist; the FRESH status was
                            // already set in loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    //
                    // Failure
                    //
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                //
                // Missing filename
                //
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.EXPAND".equals(action)) {
                //
                // Expanding playlist
                //
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a shell playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it ends with ERROR_EXPANDING and an ERROR broadcast with no id.
                Playlist shellPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (shellPlaylist != null) {
                    playlistId = shellPlaylist.id;
                    // Each of the four ids must name a string-array resource; the default 0 is not
                    // a valid resource id.
                    int filesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one keeps the flag as passed
                    // and savePlaylist then reports ERROR_SAVING. Example: filename null with the
                    // flag true gives an EXPANDED broadcast followed by an ERROR one.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    //
                    // Check for cancellation
                    //
                    if (cancelled) {
                        // Only a CANCEL that arrived before expanding began is caught here; one
                        // that arrives during expand is caught by the expander check below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shellPlaylist.id);
                        return;
                    //
                    // Expand
                    //
                    } else if (shellPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can cancel it midway; the shell's shuffle and repeat
                            // modes, folder and owner class are copied onto it so the expanded
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(shellPlaylist.id, shellPlaylist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.shuffleMode = shellPlaylist.shuffleMode;
                                expander.repeatMode = shellPlaylist.repeatMode;
                                expander.folder = shellPlaylist.folder;
                                expander.ownerClassName = shellPlaylist.ownerClassName;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    // Shouldn't happen
                    } else {
                        expandedPlaylist = null;
                    }

                    //
                    // Cancelled while expanding
                    //
                    if (expander != null && expander.isCancelled()) {
                            // Checked even when expand returned a playlist, so a late cancel
                            // discards the result and leaves currentPlaylist unchanged.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    //
                    // Broadcast status
                    //
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist, not the shell.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        //
                        // Do we need to save?
                        //
                        if (saveAfterExpanding)
                            // Save current playlist
                            savePlaylist(expandedPlaylist, filename);
                    //
                    // Failure
                    //
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                //
                // Failure
                //
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.SAVE".equals(action)) {
                //
                // Saving playlist
                //
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Writes through a new loader and broadcasts PLAYLIST_SAVED on success; every other path,
     * whether a null or empty argument or an IOException, falls through to ERROR_SAVING and an
     * ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        //
        // Playlist
        //
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field; a CANCEL leaves the loader doing the save alone.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null)
                return;
            //
            // Save
            //
            try {
                // An IOException here skips the success broadcast and reaches the shared error
                // path after the if block.
                playlistStorage.save(this, filename);
                //
                // Broadcast status
                //
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // The early return keeps the success path from running into the ERROR_SAVING code
                // below.
                return;
            //
            // Save error
            //
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //
        // Null playlist or error
        //
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the status in memory and in private SharedPreferences under STATUS; commit writes
     * synchronously on the calling thread, so getStatus in another component sees the value once
     * this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR action with the current status name; FILENAME and PLAYLIST_ID are added only
     * when not null, so receivers tell load and save errors from expand errors by which extra is
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error. A
     * cancelled load leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Time is taken before loading so the load's own duration does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (playlistStorage.isCancelled()) {
                    playlist = null;
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistStorage.timestamp;
                    // Example with the default limit: a loader timestamp of 1,000 and now of
                    // 90,000,000 give age 89,999,000, above 86,400,000, so STALE. A negative age,
                    // meaning a timestamp later than now, is also treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service has
     * stopped; with no stored value it returns UNKNOWN. valueOf requires the stored string to be
     * an exact constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets callers supply the shell playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running so the write is not cut short; otherwise a
        // pending or running loader is marked CANCELLED, which the worker sees through
        // isCancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isPending() || playlistStorage.isRunning())
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        // Call base class
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancellation flag
        if (intent != null && "com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancel
            cancelled = true;
            // Unlike onHandleIntent this runs on the main thread, so these flags reach a request
            // the worker is still handling; a loader that is saving is left alone.
            if (status != PlaylistStatus.SAVING && playlistStorage != null)
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, and onDestroy then repeats the cancellation for anything
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so SAVING set by the SAVE action or by a save after expanding
     * both count.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
