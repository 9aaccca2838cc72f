/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, and reports
 * each outcome through a broadcast with CATEGORY_DEFAULT. The current playlist lives in the static
 * loadedPlaylist field, so instances and other classes share it: LOAD fills it, EXPAND reads it
 * and replaces it with the expanded copy, and SAVE writes it to a file, so EXPAND and SAVE expect
 * a playlist to be loaded or set first. Every status change goes through setStatus, which updates
 * the volatile field and commits the enum name to shared preferences, where the static readStatus
 * helpers read it from other components. A CANCEL intent is acted on at once in onStartCommand on
 * the main thread, which marks the running loader or expander as cancelled so the worker thread
 * notices.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio178154_PlaylistManager extends IntentService {
    /**
     * Action strings that onStartCommand and onHandleIntent match against; senders must use
     * exactly these values.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts; every one is sent with CATEGORY_DEFAULT and the extras
     * below.
     */
    private static final String broadcastPlaylistLoaded = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistExpanded = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastPlaylistSaved = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcastError = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read from incoming intents and written into outgoing broadcasts; their prefix
     * differs from the action strings, so senders and receivers must copy them exactly.
     */
    private static final String extraFilename = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
    private static final String extraStatus = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
    private static final String extraPlaylistId = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraMaxAgeMilliseconds = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraFilesResId = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String prefsName = "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager";
    private static final String prefAppStatus = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent; the worker thread checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is reachable by other classes
     * through the accessors below.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets other classes read the result of LOAD or EXPAND after the matching broadcast arrives.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets another class supply the playlist that a later EXPAND or SAVE will use without a LOAD
     * first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio178154_PlaylistManager() {
        super("Audio178154_PlaylistManager");
    }

    /**
     * Returns the playlist only when it loads and is fresh enough, otherwise null with the reason
     * left in status. For example, with maxAgeMillis of one day (86,400,000) and a file timestamp
     * two hours old, age is 7,200,000, so the result is FRESH; a timestamp in the future gives a
     * negative age and counts as STALE. A maxAgeMillis of zero or less turns the age check off. If
     * the loader ends cancelled without failing, status is left unchanged and the caller's
     * cancellation check reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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
     * Rejects a null playlist or a null or empty filename with an ERROR_SAVING broadcast;
     * otherwise saves through a loader wrapped around the playlist and broadcasts PLAYLIST_SAVED
     * or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            Intent intent = new Intent();
            intent.setAction(broadcastError);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(extraStatus, status.name());
            if (filename != null) {
                intent.putExtra(extraFilename, filename);
            }
            sendBroadcast(intent);
            return;
        }
        // Must be set before the loader is assigned: onDestroy and a CANCEL only mark the loader
        // cancelled when status is not SAVING, so this keeps a save from being cut off.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(broadcastPlaylistSaved);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(extraFilename, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            Intent intent = new Intent();
            intent.setAction(broadcastError);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(extraStatus, status.name());
            if (filename != null) {
                intent.putExtra(extraFilename, filename);
            }
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks any running or pending load as cancelled, unless a save is under way, so the
        // worker thread does not go on after the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs intents one at a time
            // and would only see CANCEL after the current work ends. The intent still goes to
            // super, so it is queued and ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // When the sender gives no maximum age, cached playlists up to one day old count
                // as fresh.
                final long maxAgeMilliseconds = intent.getLongExtra(extraMaxAgeMilliseconds, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // An empty filename is still put in the error broadcast; only a null one is left
                // out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    Intent di = new Intent();
                    di.setAction(broadcastError);
                    di.addCategory(Intent.CATEGORY_DEFAULT);
                    di.putExtra(extraStatus, status.name());
                    if (filename != null) {
                        di.putExtra(extraFilename, filename);
                    }
                    sendBroadcast(di);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins over a successful load: a playlist loaded just before a
                    // CANCEL is dropped and not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        Intent di = new Intent();
                        di.setAction(broadcastError);
                        di.addCategory(Intent.CATEGORY_DEFAULT);
                        di.putExtra(extraStatus, status.name());
                        di.putExtra(extraFilename, filename);
                        sendBroadcast(di);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent di = new Intent();
                            di.setAction(broadcastPlaylistLoaded);
                            di.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            di.putExtra(extraFilename, filename);
                            sendBroadcast(di);
                        }
                    } else {
                        Intent di = new Intent();
                        di.setAction(broadcastPlaylistNotLoaded);
                        di.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        di.putExtra(extraStatus, status.name());
                        di.putExtra(extraFilename, filename);
                        sendBroadcast(di);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is currently stored; with none, the outer
                // else reports ERROR_EXPANDING without a playlist id.
                Playlist playlist = loadedPlaylist, newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource ids of parallel string arrays that the expander combines into
                    // tracks; absent extras default to 0.
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(extraFilename);
                    boolean save = false;
                    // Saving is only requested when the filename is not empty; a null filename
                    // passes this test and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    }
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        Intent di = new Intent();
                        di.setAction(broadcastError);
                        di.addCategory(Intent.CATEGORY_DEFAULT);
                        di.putExtra(extraStatus, status.name());
                        if (playlist.id != null) {
                            di.putExtra(extraPlaylistId, playlist.id);
                        }
                        sendBroadcast(di);
                        return;
                    } else if (playlist != null) {
                        Resources res = null;
                        if ((res = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] filenames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            if (expander != null) {
                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.folder = playlist.folder;
                                expander.ownerClassName = playlist.ownerClassName;
                                // id and title go to the constructor; shuffle and repeat modes,
                                // folder and owner are copied from the loaded playlist.
                                newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked first, so a cancel during expand is reported as CANCELLED_EXPANDING
                    // even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        Intent di = new Intent();
                        di.setAction(broadcastError);
                        di.addCategory(Intent.CATEGORY_DEFAULT);
                        di.putExtra(extraStatus, status.name());
                        if (playlistId != null) {
                            di.putExtra(extraPlaylistId, playlistId);
                        }
                        sendBroadcast(di);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent di = new Intent();
                            di.setAction(broadcastPlaylistExpanded);
                            di.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one before the broadcast,
                            // and it is what gets saved below.
                            loadedPlaylist = newPlaylist;
                            di.putExtra(extraPlaylistId, newPlaylist.id);
                            sendBroadcast(di);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and a separate saved or error broadcast later.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        Intent di = new Intent();
                        di.setAction(broadcastError);
                        di.addCategory(Intent.CATEGORY_DEFAULT);
                        di.putExtra(extraStatus, status.name());
                        if (playlistId != null) {
                            di.putExtra(extraPlaylistId, playlistId);
                        }
                        sendBroadcast(di);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    Intent di = new Intent();
                    di.setAction(broadcastError);
                    di.addCategory(Intent.CATEGORY_DEFAULT);
                    di.putExtra(extraStatus, status.name());
                    sendBroadcast(di);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the currently stored playlist; if none is stored, savePlaylist sends an
                // ERROR_SAVING broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(extraFilename);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelled in onStartCommand()
            }
        }
    }

    /**
     * Uses commit, which writes synchronously on the worker thread, so a readStatus call from
     * another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        Editor editor = null;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString(prefAppStatus, newStatus.name());
            editor.commit();
        }
    }

    /**
     * Builds an error broadcast carrying the current status and, when given, the filename and
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        if (filename != null) {
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise turns the stored name back into
     * the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(prefAppStatus)) {
            retval = PlaylistStatus.valueOf(prefs.getString(prefAppStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * True while the last persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the last persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
