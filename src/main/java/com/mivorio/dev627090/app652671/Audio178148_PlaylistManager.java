/*
 * Runs playlist work on a background worker: loading a saved playlist file, building (expanding) a
 * playlist from string-array resources, and saving the current playlist. Each outcome is reported
 * by broadcast. Each status change is also written to SharedPreferences, so other components can
 * query it through the static helpers without binding. onHandleIntent dispatches on the intent
 * action. The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND (or setCurrentPlaylist) left there. CANCEL is handled in
 * onStartCommand on the main thread, which flags and cancels the running loader or expander while
 * the worker is still busy.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178148_PlaylistManager extends IntentService
{
  private static final String PLAYLISTMGR_PREFS = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager";
  private static final String PLAYLISTMGR_PREF_STATUS = "STATUS";

  public static final String PLAYLISTMGR_ACTION_LOAD = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.action.LOAD";
  public static final String PLAYLISTMGR_ACTION_EXPAND = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.action.EXPAND";
  public static final String PLAYLISTMGR_ACTION_SAVE = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.action.SAVE";
  public static final String PLAYLISTMGR_ACTION_CANCEL = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.action.CANCEL";

  public static final String PLAYLISTMGR_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLISTMGR_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLISTMGR_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLISTMGR_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String PLAYLISTMGR_BROADCAST_ERROR = "com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.ERROR";

  public static final String PLAYLISTMGR_EXTRA_FILENAME = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME";
  public static final String PLAYLISTMGR_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String PLAYLISTMGR_EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID";
  public static final String PLAYLISTMGR_EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID";
  public static final String PLAYLISTMGR_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String PLAYLISTMGR_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String PLAYLISTMGR_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String PLAYLISTMGR_EXTRA_STATUS = "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS";
  public static final String PLAYLISTMGR_EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Replaced by each load or save and each expansion, and read on the main thread by
   * onStartCommand and onDestroy to cancel them; volatile makes writes visible across the two
   * threads.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status passed to setStatus; broadcasts read this field, while
   * getStatus reads the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL intent and checked by the worker after a load and before an
   * expansion.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by all instances of the service and outlives any single one within the
   * process.
   */
  private static Playlist currentPlaylist;

  // Returns the result of loading a playlist file
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Create and open playlist loader
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return playlist;
    }
    try
    {
      // Taken before load() so the time spent reading the file does not count toward the
      // playlist's age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled load sets no status here, so the caller keeps its status; a corrupt file
      // sets ERROR_LOADING. Null is returned in both cases.
      if (!loader.isCancelled() && !loader.hasFailed())
      {
        // See how old the saved playlist is
        long age = now - loader.timestamp;
        // For example, with the default maxAge of 86,400,000 ms and a timestamp 25 hours old, age
        // is 90,000,000 and the playlist is STALE; a timestamp in the future gives a negative age
        // and is also STALE, and maxAge <= 0 turns the check off.
        if (maxAge > 0 && (age < 0 || age > maxAge))
        {
          // Too old: do not load
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          // Load
          playlist = loader.getPlaylist(this);
          // Update status
          setStatus(PlaylistStatus.FRESH);
        }
      }
      else if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to report
      // NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Non-null only on the FRESH path.
    return playlist;
  }

  /**
   * Reads the persisted status, or UNKNOWN when none was stored; values are stored by enum name,
   * so renaming a PlaylistStatus constant makes valueOf throw for a previously stored name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMGR_PREFS, 0);
    if (prefs != null && prefs.contains(PLAYLISTMGR_PREF_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMGR_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist plist)
  {
    currentPlaylist = plist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * commit() writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {

    // Save state in memory
    status = newStatus;
    // and persist it on disk
    SharedPreferences prefs = this.getSharedPreferences(PLAYLISTMGR_PREFS, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString(PLAYLISTMGR_PREF_STATUS, newStatus.name());
        edit.commit();
      }
    }
  }

  /**
   * Sends the current in-memory status, so each caller sets the failure status before calling.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLISTMGR_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
   * error broadcast; an IOException from save ends the same way.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Set before the loader is created, so a CANCEL or onDestroy arriving during the write sees
      // SAVING and leaves the loader running until the file is complete.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * These helpers read the persisted status, so they work from any component that has a
   * ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus s = getStatus(context);
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus s = getStatus(context);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }

  public Audio178148_PlaylistManager()
  {
    // The name is passed to IntentService for its worker thread.
    super("Audio178148_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Cancel any pending loader
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Cancel any pending expander
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService calls this on its worker thread, one queued intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Process intent action
    if (intent != null)
    {
      String action = intent.getAction();
      if (PLAYLISTMGR_ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
        // The default maximum age is 24 * 3600 * 1000 = 86,400,000 ms, that is 24 hours.
        long maxAge = intent.getLongExtra(PLAYLISTMGR_EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Check if the operation may have been cancelled in the mean time
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // Note! We do not update status here because loadPlaylist() has already done that
            // Load OK, notify client
            if (playlist != null)
            {
              // File load, send broadcast
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so receivers can fetch it with getCurrentPlaylist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
              }
            }
            // Load Error, notify client
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Status here is STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
        }
        else
        {
          // Reached when the FILENAME extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (PLAYLISTMGR_ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The local variable shadows the static field of the same name.
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          // Check if operation was cancelled
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = this.getResources();
            if (resources != null)
            {
              // Create a new playlist expander
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander != null)
              {
                // Get intent extras and use them to locate resources
                int filesResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_TRACK_TYPES_RES_ID, 0);
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The source playlist's modes, folder and owner are copied onto the expander
                // before expand runs.
                expander.shuffleMode = currentPlaylist.shuffleMode;
                expander.repeatMode = currentPlaylist.repeatMode;
                expander.folder = currentPlaylist.folder;
                expander.ownerClassName = currentPlaylist.ownerClassName;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Check if the operation may have been cancelled in the mean time
          if (expander != null && expander.isCancelled())
          {
            // Operation was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          // Expansion succeded
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            String filename = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
            // A missing FILENAME gives null, and "".equals(null) is false, so autoSave follows the
            // flag; savePlaylist then rejects the null name with ERROR_SAVING.
            boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(PLAYLISTMGR_EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expansion complete, send broadcast
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting so receivers can fetch it with getCurrentPlaylist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(PLAYLISTMGR_EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcastIntent);
            }
            // If user flagged saving after expansion....
            if (autoSave)
            {
              // ...then save playlist
              savePlaylist(playlist, filename);
            }
          }
          // Unknown error expanding
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No current playlist: nothing has been loaded, expanded or set yet.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (PLAYLISTMGR_ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
        // Save playlist (sendBroadcast or broadcastError are done on success or failure!)
        savePlaylist(playlist, filename);
      }
      else if (PLAYLISTMGR_ACTION_CANCEL.equals(action))
      {
        // Note: onStartCommand() does the actual cancelling
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    // worker is still handling an earlier intent.
    if (intent != null)
    {
      String action = intent.getAction();
      if (PLAYLISTMGR_ACTION_CANCEL.equals(action))
      {
        // Set cancellation flag
        cancelled = true;
        // Cancel any pending loader
        if (status != PlaylistStatus.SAVING && loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any pending expander
        if (expander != null)
        {
          expander.cancel();
        }
        // Stop the service
        this.stopSelf();
      }
    }
    // The CANCEL intent is still passed on to IntentService and queued, and onHandleIntent ignores
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

}
