/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one start intent
 * at a time, and reports each outcome with a broadcast in the default category. The latest
 * playlist it loads or expands goes into a static field. Other classes read or replace that field
 * through getCurrentPlaylist and setCurrentPlaylist, and the expand and save actions take their
 * input from it, so an expand needs a playlist loaded or set first. Every step writes a status
 * both to a volatile field and to private SharedPreferences, so other components can poll progress
 * with readStatus. Cancel requests are caught in onStartCommand on the main thread, which can flag
 * the active loader or expander while the worker is still busy.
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

public class Audio178151_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the status; KEY_STATUS stores the enum
     * constant's name as a string.
     */
    private static final String USER_PREFS = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions a caller sets on the start intent; onHandleIntent dispatches on them, except CANCEL,
     * which takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts sent back; each broadcast also adds CATEGORY_DEFAULT, so receivers
     * must match that category too.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers should
     * reference these constants rather than rebuild the strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Default maximum age of a loaded playlist file: one day. */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Replaced on every load and save; volatile so onStartCommand and onDestroy on the main thread
     * see the loader the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the main thread reads it to avoid cancelling a
     * loader while a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives it affects every later intent handled by
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * A constructor is required, and must call the super {@link IntentService#IntentService(String)}
     * constructor with a name for the worker thread.
     */
    public Audio178151_PlaylistManager() {
        super("Audio178151_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a missing filename moves
                // the status from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, a file older than one day is rejected; a value of zero or less
                // turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a playlist read before a cancel is
                    // discarded; an expander left cancelled by an earlier expand also makes this
                    // load report cancellation.
                    if (cancelled || ((fileTask != null) && fileTask.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only the filename travels in the broadcast; receivers fetch the
                            // playlist itself through getCurrentPlaylist, and the status stays
                            // FRESH as set by loadPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
                        // tells receivers why nothing was loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename is reported as a load error carrying the same
                    // filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    // All four ids are needed: a missing extra yields 0, which is not a valid
                    // resource id, so getStringArray would throw for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even when the flag is set; a null filename
                    // passes this test and is then refused by savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean needToSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The early return skips expansion entirely and leaves currentPlaylist
                    // untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else {
                        if (source != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before expanding so onStartCommand or
                                // onDestroy can cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    // The four arrays come from the resource ids and are passed to
                                    // expand together as parallel lists.
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // Shuffle and repeat modes, folder and owner are copied from
                                    // the source so the expanded playlist keeps them.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    // Copied from the source so the expanded playlist keeps the
                                    // same shuffle and repeat modes, folder and owner.
                                    currentExpander.shuffleMode = source.shuffleMode;
                                    currentExpander.repeatMode = source.repeatMode;
                                    currentExpander.folder = source.folder;
                                    currentExpander.ownerClassName = source.ownerClassName;
                                    playlist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a successful build: the playlist is dropped and an
                    // error is broadcast with the source id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set and broadcast before any save, so with saving requested
                        // the status then moves on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        if (needToSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough, setting FRESH, STALE, ERROR_LOADING or NOT_FOUND. For example, with maxAge
     * 86400000 and a timestamp 90000000 before now, age exceeds maxAge, so STALE is set and null
     * returned. A cancelled loader leaves the status at LOADING and returns null; the caller then
     * sees isCancelled and reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before load, so the age is measured from the time of the request.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long age = now - fileTask.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the age check is off.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the new loader is installed, so a cancel arriving from then on
            // leaves the saving loader alone.
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    return;
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Static and takes any ContextWrapper, so activities can query progress without binding to the
     * service; returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper mContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = mContextWrapper.getSharedPreferences(USER_PREFS,
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
                .name()));
        }
        return status;
    }

    /**
     * Convenience checks built on readStatus; they reflect the last persisted status, not whether
     * the service is still alive.
     */
    static boolean isExpanding(ContextWrapper mContextWrapper) {
        return readStatus(mContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper mContextWrapper) {
        PlaylistStatus status = readStatus(mContextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper mContextWrapper) {
        PlaylistStatus status = readStatus(mContextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code supply the playlist that a later expand or save works on without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the new status is readable through readStatus as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status name from the field, so callers must call setStatus before this for the
     * broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A loader that is saving is not marked cancelled, so a save in progress still
                // completes.
                if ((status != PlaylistStatus.SAVING) && (fileTask != null)) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, which then reaches onHandleIntent
        // and is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Do not allow the file task to be cancelled if it's busy saving.
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander is cancelled only while it is pending or running.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
