/*
 * Runs playlist jobs one at a time on a background worker thread and reports each result through
 * broadcasts. A LOAD intent reads a playlist file through Playlist.PlaylistLoader, checks how old
 * it is, and puts a fresh result into a static cache. An EXPAND intent builds a fuller playlist
 * from string-array resources, starting from the cached one, and can then save it; a SAVE intent
 * writes the cached playlist. Each step records a PlaylistStatus in a volatile field and in a
 * shared preferences file, so other components can poll progress through the static helpers.
 * EXPAND and SAVE rely on an earlier LOAD or setCachedPlaylist call having filled the cache.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178131_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives each service instance; it holds the last loaded or expanded playlist,
     * and EXPAND and SAVE read it.
     */
    private static Playlist cachedPlaylist;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so a playlist file older than one day counts as stale
     * unless the intent supplies another limit.
     */
    public static final long DEFAULT_MAX_AGE_MSECS = 86400000;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MSECS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the preferences file; the status is kept under PREF_STATUS as the enum constant's
     * name.
     */
    private static final String PREFSFILE = "com.mivorio.dev627090.app652671.Audio178131.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio178131_PlaylistManager() {
        super("Audio178131_PlaylistManager");
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns the playlist only when the file exists and is young enough. Otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING. It also returns null, leaving the status
     * unchanged, if the loader is already cancelled after load; a failed loader sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The loader is kept in a field, not a local, so onStartCommand and onDestroy can mark it
        // cancelled while load is running.
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                // The time is taken before loading, so the age is measured against when the
                // request began.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                // Cancellation is checked before failure so a cancelled load is not reported as an
                // error; onHandleIntent then reports CANCELLED_LOADING instead.
                if (this.storage.isCancelled()) {
                    return null;
                }
                if (this.storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - this.storage.timestamp;
                // A maxAge of zero or less turns off the age check. Example: timestamp 1,000, now
                // 90,000 gives age 89,000, which is within the default limit, so the playlist is
                // FRESH. A timestamp later than now gives a negative age and counts as STALE.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = this.storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the stored status, so it reports the last setStatus from any instance, even after the
     * service has stopped; UNKNOWN is returned if nothing was stored yet. Mode 0 is private mode.
     * valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences(PREFSFILE, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast. While the status is SAVING, onStartCommand and onDestroy leave the loader alone,
     * so a started save runs to its end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.storage = new Playlist.PlaylistLoader(playlist);
        if (this.storage != null) {
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first and then persisted. commit writes synchronously, so the stored status
     * is updated before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = getSharedPreferences(PREFSFILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the intent, so callers set the failing status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read the persisted status, not the field, so they work from any context without
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return PlaylistStatus.EXPANDING == getStatus(wrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipping this while SAVING lets a write in progress finish even when the service is torn
        // down.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the one-day default applies.
                long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DEFAULT_MAX_AGE_MSECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                // Cancellation takes priority over the result: even a loaded playlist is then
                // dropped, not cached, and reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent2 = new Intent();
                        broadcastIntent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is filled before the broadcast, so receivers that call
                        // getCachedPlaylist see the new playlist. The status stays FRESH, as
                        // loadPlaylist set it.
                        cachedPlaylist = playlist;
                        broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that the rest of this branch works on one playlist.
                Playlist toExpand = cachedPlaylist;
                if (toExpand != null) {
                    String playlistId = toExpand.id;
                    // Missing ids default to 0, which is not a valid resource id, and
                    // getStringArray throws for it; callers supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; saving is then attempted and ends in
                    // ERROR_SAVING.
                    if (!"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began stops the job here, and no
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(tracktypesResId);
                                // Shuffle, repeat, folder and owner settings are copied from the
                                // cached playlist, so the expanded one keeps them; build then
                                // produces the new Playlist.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.shuffleMode = toExpand.shuffleMode;
                                playlistExpander.repeatMode = toExpand.repeatMode;
                                playlistExpander.folder = toExpand.folder;
                                playlistExpander.ownerClassName = toExpand.ownerClassName;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled from the main thread during expand, so this is
                    // checked before the result is trusted.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cached one before any save; a
                            // save then overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                            cachedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no cached playlist to expand, so neither a filename nor a playlist
                    // id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is nothing cached or no
                // filename.
                setStatus(PlaylistStatus.SAVING);
                String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cachedPlaylist, filename2);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL can reach the job that onHandleIntent is
        // running on the worker thread. The cancelled flag is never cleared, so any later LOAD or
        // EXPAND handled by this same instance reports cancellation. stopSelf leads to onDestroy,
        // which also cancels a loader or expander that is still running or pending.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.status != PlaylistStatus.SAVING && this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included; onHandleIntent treats CANCEL as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
