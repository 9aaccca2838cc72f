/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. onHandleIntent dispatches on the intent action:
 * loading reads a stored playlist through a Playlist.PlaylistLoader and keeps it only if it is
 * within a maximum age, expanding builds a new playlist from four string-array resources plus the
 * current playlist's id, title and modes, and saving writes a playlist to a named file. A
 * successful load or expansion is kept in a static field shared across the process, and every
 * status change is mirrored into private SharedPreferences so other components can query progress
 * through the static helpers. Cancel requests are acted on in onStartCommand, which runs on the
 * main thread while the worker may be busy, by flagging and cancelling the loader or expander in
 * flight.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate thread.
 */
public class Audio178161_PlaylistManager extends IntentService {
    /**
     * Actions for this service; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL
     * is acted on in onStartCommand and matches no branch when it later reaches onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.action.CANCEL";
    /**
     * setStatus stores the status enum name under this key in this preferences file, which is what
     * lets getStatus read it from any ContextWrapper without a reference to the service.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds; the four resource-id extras below are ints that default to 0
     * when absent.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; the ERROR and NOT_LOADED broadcasts also
     * carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";

    /**
     * Replaced only after a successful load or expansion, and read as the input for expanding and
     * for ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until a status has been stored; in the shown code only setStatus writes the
     * key, always from an enum name, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)  {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                rv = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rv;
    }
    /**
     * These helpers read the persisted status on every call rather than the service's own field,
     * so they work without an instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * playlistFile holds the loader of the latest load or save and playlistExpander the latest
     * expander; they are volatile because onStartCommand and onDestroy read them on the main
     * thread while the worker writes them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and not cleared in this class, so later loads and expansions handled by
     * the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio178161_PlaylistManager() {
        super("Audio178161_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is skipped while saving, so destroying the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here because the worker processes intents in order; if it waited
            // in the queue it would run only after the load or expansion it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // on whatever loader or expander is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued for onHandleIntent, where it falls
        // through every branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day; a zero or negative maxAge turns off the age check in
            // loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            // A null filename gives an error broadcast without a filename extra, while an empty
            // one includes the empty string.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading so that a cancel arriving mid-load wins over any result; the
            // expander checked here may be left over from an earlier expand in this instance.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Send the broadcast.
                    Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistLoaded);
                }
            }
            else {
                // Reached when loadPlaylist returned null without a cancel, so the status extra
                // tells receivers why, for example STALE or NOT_FOUND.
                Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistNotLoaded);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                Resources res;
                // A missing id stays 0, and Resources.getStringArray throws
                // Resources.NotFoundException for it, which is not caught here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still lets save be true here, in which case savePlaylist ends in
                // ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else {
                    if (playlist != null) {
                        res = getResources();
                    }
                    else {
                        res = null;
                    }
                    if (res == null) {
                        playlist = null;
                    }
                    else {
                        // The new playlist takes the current playlist's id, title, shuffle and
                        // repeat modes, folder and owner class, with tracks from the four arrays
                        // in this order.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander == null) {
                            playlist = null;
                        }
                        else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(typesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.folder = playlist.folder;
                            expander.ownerClassName = playlist.ownerClassName;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expansion wins over a built playlist; playlistId
                // was captured beforehand so the error still names the original playlist.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        // Send the broadcast.
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded broadcast goes out before saving starts, so receivers may
                        // see it while the status moves on to SAVING or SAVED.
                        currentPlaylist = playlist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(playlistExpanded);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist, playlistId is still null, so the error broadcast
                // carries only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a null or empty filename skips the write and ends in
            // ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist, filename);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist rv = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while load() runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.hasFailed() && !playlistFile.isCancelled()) {
                    // For example, with maxAge one day (86,400,000 ms) and a file stamped
                    // 90,000,000 ms before now, ageAtOpen exceeds maxAge, the status becomes STALE
                    // and null is returned.
                    long ageAtOpen = now - playlistFile.timestamp;
                    // A stored playlist older than maxAge (or dated in the future) is not used.
                    if (maxAge > 0 && (ageAtOpen < 0 || ageAtOpen > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        rv = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    /**
     * Success sets SAVED, broadcasts the filename and returns early; invalid input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile with a loader wrapping the playlist, while status is SAVING,
            // means a cancel leaves this save alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast.
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before writing so broadcasts sent afterwards use the new status; commit()
     * writes synchronously, so getStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)  {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(SHARED_PREFS_KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field at send time, so callers set the status before
     * calling; null filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if  (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }
}
