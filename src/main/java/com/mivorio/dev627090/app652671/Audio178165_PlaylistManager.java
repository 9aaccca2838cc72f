/*
 * Runs playlist work on a single background thread, handling LOAD, EXPAND and SAVE intents one at
 * a time and reporting each outcome by broadcast. The static currentPlaylist is the state the
 * actions share: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded
 * playlist, and SAVE writes it to a file. So EXPAND and SAVE need a playlist already put there by
 * an earlier LOAD or by setCurrentPlaylist. Every status change is also written to
 * SharedPreferences, so the static checks can read it without a service instance. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the loader or expander while the worker
 * thread is still inside them.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178165_PlaylistManager extends IntentService {

    // Status of the Playlist Manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set to true once a cancel action has been received.
    private volatile boolean cancelled;

    // The playlist currently loaded
    private static Playlist currentPlaylist;

    /**
     * The loader of the current load or save. The main thread marks it CANCELLED only when status
     * is not SAVING, so a save in progress is never interrupted.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander built by the latest EXPAND. It stays in this field afterwards, so later cancel
     * and isCancelled checks see it too.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio178165_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio178165_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the stored status says the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the instance field, so callers outside the service can use
        // it.
        return Audio178165_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status says the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // Read once so that both comparisons test the same value.
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    /**
     * Returns true if the stored status says the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    /**
     * Falls back to UNKNOWN when the preferences or the STATUS key are missing. Otherwise it maps
     * the stored enum name that setStatus wrote back through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;

    }

    /**
     * Keeps the volatile field for this instance's main-thread checks and the stored copy for the
     * static checks in step.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        // Save the new status in shared preferences,
        // so the static status checks can read it.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously before returning, so a static check made right after
                // this call already sees the new status.
                prefsEditor.commit();
            }
        }

    }

    /**
     * The STATUS extra carries the current field status, so receivers can tell which failure
     * happened. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the action the worker thread is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Stop the worker thread if the service is cancelled.
        if ((intent != null) && ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

            this.cancelled = true;

            // A save is left to finish; only a load's loader is marked cancelled.
            if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (this.expander != null)
                this.expander.cancel();

            // Stop the service
            this.stopSelf();

       }

        // The CANCEL intent is still queued here, and it reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {

        // Marks cancelled only a loader that is still running or pending, and never during a save.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();

    }

    /**
     * Runs on the worker thread; an intent with no action or an unknown action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // Load a playlist.
            if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.LOAD".equals(action)) {

                // Set before the read so the static checks report LOADING for its whole duration.
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {

                    // Get the playlist.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of three cancel signals discards the result, even a playlist that was
                    // fully read.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = loadedPlaylist;
                                intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);

                                this.sendBroadcast(intent2);
                            }

                        } else {

                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is the one loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(intent2);

                        }

                    }

                } else {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            // Expand a playlist
            } else if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.EXPAND".equals(action)) {

                // Set first so the static checks report EXPANDING during resource reads and
                // expansion.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Get the intent data.
                Playlist unexpandedPlaylist = currentPlaylist;
                // With no current playlist there is nothing to expand, so ERROR_EXPANDING is
                // broadcast with no id.
                if (unexpandedPlaylist != null) {

                    // Kept in a local so the result broadcasts below can name the original
                    // playlist.
                    String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // Get the resource ids
                    int folderResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", 0);
                    // All four resource ids default to 0 when absent; each one is read with
                    // getStringArray below.
                    int titleResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                    // Trace: filename "" gives false; filename null makes "".equals(null) false,
                    // so the flag is read. savePlaylist then rejects the null filename and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) ?
                            intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
                            false;

                    Playlist newPlaylist;
                    // A cancel that arrived before expansion started ends the action here, with no
                    // result broadcast beyond the error.
                    if (this.cancelled) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        newPlaylist = null;
                        return;

                    } else if (unexpandedPlaylist != null) {

                        // Get the resources to load the track arrays from.
                        Resources res = getResources();
                        if (res != null) {

                            // Expand the unexpanded playlist.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (this.expander != null) {

                                // The four arrays are passed to expand in this same order.
                                String[] folderIds = res.getStringArray(folderResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                // Copies shuffle mode, repeat mode, folder and owner so the
                                // expanded playlist keeps the original's settings.
                                this.expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                this.expander.repeatMode = unexpandedPlaylist.repeatMode;
                                this.expander.folder = unexpandedPlaylist.folder;
                                this.expander.ownerClassName = unexpandedPlaylist.ownerClassName;

                                // expand runs on this thread and can be cancelled from the main
                                // thread through this.expander; the check below catches that.
                                newPlaylist = this.expander.expand(
                                    folderIds,
                                    titles,
                                    descriptions,
                                    trackTypes
                                    ).build();

                            } else {
                                newPlaylist = null;
                            }

                        } else {
                            newPlaylist = null;
                        }

                    } else {
                        newPlaylist = null;
                    }

                    // Report cancellation, success or failure of the expanding.
                    if ((this.expander != null) && (this.expander.isCancelled())) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);

                    } else if (newPlaylist != null) {

                        // EXPANDED is set before the broadcast. An optional save afterwards moves
                        // status on to SAVING, then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the unexpanded one for later SAVE and
                            // EXPAND actions.
                            currentPlaylist = newPlaylist;
                            intent2.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                            this.sendBroadcast(intent2);
                        }

                        // If the playlist is to be saved after expanding, save it.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);

                    } else {

                        // Reached when any branch above left newPlaylist null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);

                    }

                } else {

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            // Save the current playlist
            } else if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again itself; setting it here covers the broadcast path
                // when its checks fail.
                this.setStatus(PlaylistStatus.SAVING);

                // Get the intent data and save the playlist.
                String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            // Cancelling is handled in onStartCommand.
            } else if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.CANCEL".equals(action)) {
            }

        }

    }

    /**
     * Loads a playlist.
     *
     * @param filename The name of the saved playlist file to load.
     * @param maxFileAge The maximum age in milliseconds that the playlist can be before it is considered stale.
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {

        Playlist loadedPlaylist = null;

        // Stored in the field before open so a cancel on the main thread can set its state
        // during the read.
        this.loader = new Playlist.PlaylistLoader();

        // The loader is stored in the field before load so a main-thread cancel can reach it
        // during the read.
        if (this.loader != null) {

            try {

                // Captured before the read, so the age is measured from the start of loading, not
                // from its end.
                long startLoadingTime = System.currentTimeMillis();
                this.loader.load(this, filename);

                // When the load was cancelled, status stays LOADING and null is returned; the
                // caller checks isCancelled to report it.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    // Example: a timestamp 90,000,000 ms before the start gives an age of
                    // 90,000,000. With the default max of 86,400,000 that is stale. A negative
                    // age, from a timestamp later than the start, is also stale. A maxFileAge of 0
                    // or less turns the check off.
                    long playlistAge = startLoadingTime - this.loader.timestamp;

                    // If the playlist is stale, discard it.
                    if ((maxFileAge > 0) && ((playlistAge < 0) || (playlistAge > maxFileAge))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist.
                        loadedPlaylist = this.loader.getPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);
                    }

                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch precedes the IOException catch because FileNotFoundException is a
                // subclass of it, so a missing file reports NOT_FOUND and not ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other read failure is reported as ERROR_LOADING and null is returned.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return loadedPlaylist;

    }

    /**
     * Saves the given playlist to the given file.
     *
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Nothing is written without a playlist and a non-empty filename; otherwise the method
        // falls through to the error tail.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            // With status SAVING, the cancel paths in onStartCommand and onDestroy leave the new
            // loader alone.
            setStatus(PlaylistStatus.SAVING);

            // Wrap the playlist in a PlaylistLoader and save it.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null)
                return;

            try {

                // Replaces any loader left by a previous load with one that wraps this playlist.
                this.loader.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                // Notify listeners that the playlist is saved.
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);

                // Returns early so a successful save skips the error status and broadcast below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Reached after an IOException or when the preconditions above fail.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);


    }

}
