/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and rejects it
 * if too old, EXPAND rebuilds the current playlist from four string-array resources and may save
 * it, and SAVE writes the current playlist to a file. Results land in the static currentPlaylist,
 * which other classes reach through the static accessors. LOAD, EXPAND and SAVE record their
 * progress through writeStatus in shared preferences, where readStatus and the is* helpers read it
 * from any context, and outcomes go out as broadcasts. CANCEL is acted on early, in onStartCommand
 * on the main thread, by flagging the tasks the worker checks after each step.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178145_PlaylistManager
    extends IntentService
  { 
    
    /**
     * Static, so it outlives this service instance and is shared with other code. It is replaced
     * only by a successful load or expand, or by setCurrentPlaylist; failures keep the previous
     * playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    /**
     * In-memory copy of the last status; onStartCommand and onDestroy read it to avoid cancelling
     * a loader that is saving.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist()
      {
        return currentPlaylist;
      }

    public Audio178145_PlaylistManager()
      {
        super("Audio178145_PlaylistManager");
      }

    /**
     * Sets the field before persisting, so broadcastError, called next, reports the same value.
     * commit writes synchronously, so another component's readStatus sees the status once this
     * returns.
     */
    private void writeStatus(PlaylistStatus newStatus)
      {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager",
            0);
        if (prefs != null)
          {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
              {
                edit.putString("STATUS",
                    newStatus.name());
                edit.commit();
              }
          }
      }

    /**
     * The status extra tells receivers which failure happened. The filename and id extras are
     * added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename,
        String playlistId)
      {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS",
            this.status.name());
        if (filename != null)
          {
            intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                filename);
          }
        if (playlistId != null)
          {
            intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
          }
        this.sendBroadcast(intent);
      }

    /**
     * Returns the loaded playlist only when it is young enough; otherwise it returns null with the
     * reason left in status. A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename,
        long maxAgeMillis)
      {
        Playlist pl = null;
        this.fileTask = new Playlist.PlaylistLoader();
        try
          {
            if (this.fileTask != null)
              {
                // Taken before load runs, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                this.fileTask.load(this, filename);
                
                // loading may have been cancelled
                if (!this.fileTask.isCancelled())
                  {
                    if (!this.fileTask.hasFailed())
                      {
                        // Example: maxAgeMillis 86400000 and a timestamp 172800000 ms before now
                        // give an age of 172800000, which exceeds the limit, so the result is
                        // STALE and pl stays null.
                        long age = now - this.fileTask.timestamp;
                        // A negative age (a timestamp later than now) is treated as stale too.
                        if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                          {
                            writeStatus(PlaylistStatus.STALE);
                          }
                        else
                          {
                            pl = fileTask.getPlaylist(this);
                            writeStatus(PlaylistStatus.FRESH);
                          }
                      }
                    else
                      {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                      }
                  }
              }
          }
        catch (FileNotFoundException e)
          {
            // file does not exist
            writeStatus(PlaylistStatus.NOT_FOUND);
            pl = null;
          }
        catch (IOException e)
          {
            // Any other read error ends as ERROR_LOADING with pl still null.
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
          }
        // Null means cancelled, failed, stale or not found. On cancel the status is left as the
        // caller set it; a failure without an exception sets ERROR_LOADING.
        return pl;
      }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before fileTask is
     * touched. Success moves the status to SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist pl,
        String filename)
      {
        if ((pl == null) || (filename == null) || "".equals(filename))
          {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename,
                null);
            return;
          }
        this.writeStatus(PlaylistStatus.SAVING);
        // Replaces fileTask; CANCEL and onDestroy leave it alone while SAVING.
        this.fileTask = new Playlist.PlaylistLoader(pl);
        if (fileTask != null)
          {
            try
              {
                this.fileTask.save(this,
                    filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                    filename);
                this.sendBroadcast(intent);
              }
            catch (IOException e)
              {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename,
                    null);
              }
          }
      }

    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
      {
        boolean save;

        boolean error;
        if (intent == null)
          {
            return;
          }

        String action = intent.getAction();
        // Loading from file
        if ("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.LOAD".equals(action))
          {
            // Written before the filename is checked, so isLoading is true for the whole request.
            this.writeStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
            // The default limit is 86400000 ms, one day.
            long maxAge = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
            error = filename == null;
            Playlist pl = null;
            if (!error)
              {
                if ("".equals(filename))
                  {
                    error = true;
                  }
                else
                  {
                    pl = loadPlaylist(filename,
                        maxAge);
                  }
              }
            
            // Order matters: bad input first, then cancellation, then the result. A cancelled load
            // returns null with the status untouched, so it must be caught here rather than
            // reported as NOT_LOADED.
            if (error)
              {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename,
                    null);
              }
            // may have been cancellation
            else if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))
              {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename,
                    null);
              }
            else if (pl != null)
              {
                if (pl != null)
                  {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = pl;
                    broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                        filename);
                    sendBroadcast(broadcast);
                  }
                
              }
            else
              {
                // Reached when loadPlaylist returned null without a cancel.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS",
                    this.status.name());
                broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                    filename);
                sendBroadcast(broadcast);
              }
          }
        
        // Expanding
        else if ("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.EXPAND".equals(action))
          {
            // isSaving and isLoading both report true while this status holds.
            this.writeStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist; without
            // one it goes to the final else, which reports ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            error = playlist == null;
            Playlist pl = null;
            String playlistId = null;
            if (!error)
              {
                playlistId = playlist.id;
                // Each id defaults to 0 when the extra is missing; all four must name string-array
                // resources for getStringArray below.
                int namesId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID",
                    0);
                int titlesId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID",
                    0);
                int descriptionsId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
                int trackTypesId = intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
                // A null filename still lets save depend on the flag, and savePlaylist then fails
                // it. Example: no FILENAME extra with SAVE_AFTER_EXPANDING true gives EXPANDED,
                // then ERROR_SAVING. An empty filename disables saving.
                save = !"".equals(filename);
                if (save)
                  {
                    save = intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                  }
                // Checks for a cancel before any resources are read, then returns without building
                // an expander.
                error = this.cancelled;
                
                if (error)
                  {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null,
                        playlist.id);
                    return;
                  }
                else
                  {
                    if (playlist != null)
                      {
                        Resources resources = this.getResources();
                        if (resources != null)
                          {
                            this.expandTask = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                            if (this.expandTask != null)
                              {
                                String[] fileNames = resources.getStringArray(namesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] typeNames = resources.getStringArray(trackTypesId);
                                // Copies shuffle, repeat, folder and owner so the expanded
                                // playlist keeps the source's settings; id and title go in through
                                // the constructor.
                                expandTask.shuffleMode = playlist.shuffleMode;
                                expandTask.repeatMode = playlist.repeatMode;
                                expandTask.folder = playlist.folder;
                                this.expandTask.ownerClassName = playlist.ownerClassName;
                                pl = expandTask.expand(fileNames,
                                    titles,
                                    descriptions,
                                    typeNames).build();
                              }
                          }
                      }
                  }
                // Checked after expand returns, so a cancel during expansion wins over any result
                // it built.
                error = (this.expandTask != null) && this.expandTask.isCancelled();
                
                // may have been cancellation
                if (error)
                  {
                    this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null,
                        playlistId);
                  }
                else if (pl != null)
                  {
                    this.writeStatus(PlaylistStatus.EXPANDED);
                    if (pl != null)
                      {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID",
                            pl.id);
                        this.sendBroadcast(broadcast);
                      }
                    // Saving follows the broadcast, so the status moves from EXPANDED to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (save)
                      {
                        this.savePlaylist(pl,
                            filename);
                      }
                  }
                else
                  {
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,
                        playlistId);
                  }
              }
            else
              {
                this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null,
                    null);
              }
          }
        // Saving to file
        else if ("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.SAVE".equals(action))
          {
            // Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING with no
            // filename check needed.
            this.writeStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist,
                intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME"));
          }
        // Cancel (handled in onStartCommand)
        else if ("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.CANCEL".equals(action))
          {
            
          }
      }

    @Override
    public void onCreate()
      {
        super.onCreate();
      }

    /**
     * Returns UNKNOWN when nothing has been stored yet, so it can be called before the service
     * ever runs.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
      {
        PlaylistStatus pls = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager",
            0);
        if (prefs != null)
          {
            if (prefs.contains("STATUS"))
              {
                pls = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
              }
          }
        return pls;
      }

    /**
     * EXPANDING counts as saving here, and as loading in isLoading, because an expand may end in a
     * save.
     */
    static boolean isSaving(ContextWrapper ctx)
      {
        PlaylistStatus st = readStatus(ctx);
        return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
      }

    static boolean isLoading(ContextWrapper ctx)
      {
        PlaylistStatus st = readStatus(ctx);
        return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
      }

    static boolean isExpanding(ContextWrapper ctx)
      {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
      }

    /**
     * A loader is cancelled only when no save is in progress, so a destroy does not cut off a
     * write. The expander is always stopped if it is running or pending.
     */
    @Override
    public void onDestroy()
      {
        if ((this.status != PlaylistStatus.SAVING) && (this.fileTask != null) && (fileTask.isRunning() || fileTask.isPending()))
          {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
        if ((this.expandTask != null) && (this.expandTask.isRunning() || this.expandTask.isPending()))
          {
            this.expandTask.cancel();
          }
        super.onDestroy();

      }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist pl)
      {
        currentPlaylist = pl;
      }

    /**
     * Runs on the main thread as soon as the intent arrives, while the worker may still be busy,
     * so the flags reach a running task. The CANCEL intent is still passed to super and queued,
     * and it does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent,
        int flags,
        int startId)
      {
        if ((intent != null) && "com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.CANCEL".equals(intent.getAction()))
          {
            this.cancelled = true;
            if ((this.status != PlaylistStatus.SAVING) && (this.fileTask != null))
              {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
            if (expandTask != null)
              {
                expandTask.cancel();
              }
            this.stopSelf();
          }
        return super.onStartCommand(intent,
            flags,
            startId);
      }
    
  }
