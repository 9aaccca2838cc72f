/*
 * Runs a screen that shows a fixed list of audio tracks and mirrors playback in a seek bar, play
 * and pause buttons, shuffle and repeat indicators and a title line. It binds to an audio playback
 * service and a cache service. Broadcasts from the playback service, the ringtone service and the
 * playlist manager service drive the views through three receivers. The playlist is built from
 * resource arrays in onCreate, or loaded or expanded by the playlist manager, which answers by
 * broadcast. onStart binds the services and registers the receivers, and onStop saves the list,
 * cancels the cache pass, unbinds and unregisters in that order. Shuffle and repeat modes live in
 * shared preferences and are read back on every query, while the track-info dialogs 3 and 2 run a
 * background fetch and then show its result.
 */
package com.mivorio.dev627090.app652671;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for its own control buttons and the adapter's two callbacks, so
 * PlaylistAdapter rows report taps to onItemClick and long presses to onCreateItemContextMenu.
 */
public class Audio178149 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once, and the share
     * actions use it to build their fallback text.
     */
    int appLabelId = -1;
    /**
     * True when the track arrays need expansion by the playlist manager. It is kept across
     * recreation and decides whether onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or audio-service connection starts track 0 and then clears
     * it. refreshList clears it only once the service is present, so a request made before binding
     * is retried on connect.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a retained configuration change and the next pause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that startProgress ran before the menu existed, so onCreateOptionsMenu can show the
     * spinner later. It is also saved, so a restart during expansion still shows the spinner.
     */
    private boolean progressWhenReady;
    /**
     * Null until the menu is created, and null again when the refresh action is removed;
     * startProgress and stopProgress then only touch the flag.
     */
    private MenuItem refreshItem;
    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) carried across permission dialogs and
     * the settings screen; -1 means no request is waiting.
     */
    private int pendingType = -1;
    /**
     * Playlist position for the waiting request; -1 when none. Every cancel, denial and completion
     * path resets both fields together.
     */
    private int pendingTrack = -1;
    private int swatchColor;
    /**
     * Both colours start equal and are replaced in applyColors, which derives inactiveColor from
     * activeColor when the toolbar theme is available.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only once the connection callback runs; onStop uses it to decide whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart during a pending bind does not bind twice; only
     * onStop clears it.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both which context-menu entries are added and whether a chosen entry acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareInMenu = true;
    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, on the main thread, and used to move dialog work out of
     * onPrepareDialog and off the info listeners' threads.
     */
    private final Handler handler = new Handler();
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int rotation = -1;
    /**
     * A single toast is reused, so quick toggles of shuffle or repeat replace the text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Null while the list is loading or expanding; almost every method checks for null before
     * using it.
     */
    private Playlist playlist;
    private CacheManager cacheManager;
    /**
     * Set when the connection callback runs and cleared only in onDestroy, so it can still refer
     * to the service after onStop unbinds.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Held so onStop can cancel a running pass; each new service connection replaces it.
     */
    private CacheStatusTask cacheStatusTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handles the playlist manager's replies. A loaded list is swapped in and saved, a missing
     * saved list triggers expansion, an expanded list is swapped in and the spinner stops, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced. After the swap, isSameAs would
                // compare the service's list against the new list instead of the old one. The
                // service only gets the loaded list when it had none or was playing this
                // activity's list.
                boolean needResume = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the field is replaced. The stored preferences normally
                // decide them, and the fallback inside the getters still reads the old list at
                // this point.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager class's static accessor rather than from
                // the intent; a null result leaves the current list and views unchanged.
                Playlist newPlaylist = Audio178149_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist may already hand the list to the service; the needResume branch
                    // below also resets the service's start position to 0.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager using the same file
                    // name that loadPlaylist read.
                    savePlaylist();
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A service paused on this list makes the current-time text blink, just as
                        // a Paused broadcast would.
                        if (isCurrentPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources; expandPlaylist
                // starts the spinner and the reply arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, with two differences: no save here, because the
                // expand request asked the manager to save after expanding, and no seek-bar
                // update.
                boolean needResume = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio178149_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list, so a failed expansion
                // does not leave it running.
                stopProgress();
            } else if (!"com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error stops the spinner; any other error status leaves
                        // the views as they are.
                        case ERROR_EXPANDING :
                            stopProgress();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so playback
     * started from another screen never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaying()) {
                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                    String newStateString = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                    int newPlayerTypeID = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the intent carries no state
                    // extra, and IllegalArgumentException for an unknown name.
                    switch (AudioService.PlaybackState.valueOf(newStateString)) {
                        case Stopped:
                        {
                            // onStop clears seekBar, so it is looked up again before resetting the
                            // position.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the no-track
                            // message, so the placeholder survives a stop.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                        case Paused:
                        {
                            updatePlayButtons(false);
                            startBlinking();
                        }
                        break;
                        case Preparing:
                        {
                            // Preparing shows the next track's text and resets the bar and time
                            // before the player reports any position.
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        break;
                        case Playing:
                        {
                            // updateSeekBar sets the bar's maximum from the new duration and
                            // starts the one-second progress loop while playing.
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                        }
                        break;
                        default:
                            break;
                    }
                    // Row appearance depends on playback state, so all rows redraw after every
                    // state change; recyclerView is set in onCreate and used without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The same value drives the bar and the formatted time text, so the two
                        // stay in step between progress-loop ticks.
                        final int newPosition = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to the no-track message. Non-empty text is blanked
                    // while the service is stopped, unless the title already shows that message,
                    // so a stopped player shows no stale track name.
                    if ((status == null) || (status.length() == 0)) {
                        status = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            status = "";
                        }
                    }
                    setTrackTitle(status);
                } else if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URL records with the playlist and
     * the current playback. It returns whether any record changed, so onPostExecute redraws rows
     * only then. The activity field must be set before execute, and both connection callbacks do
     * so.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio178149 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per pass, so a change during the loop takes effect
                // only on the next pass.
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                // With a connected audio service the pass also fixes playing and paused marks;
                // without one it only checks finished files.
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item. No item here then counts as current.
                    AudioItem currentItem = (isPlaylistCurrent ? (activity.audioService.getCurrentItem()) : (AudioItem.empty()));
                    // The size is read once, so items added during the pass are not visited;
                    // cancellation is checked at the top of each iteration.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isItemCurrent = item.isSameTrack(currentItem);
                            // Only URLs the cache service already knows are checked for finished
                            // files and queue state; unknown URLs still get the current-track
                            // marking below.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.finished) {
                                    // a finished item whose file can't be used any more is marked unfinished
                                    if (!allowCache || (activity.cacheService == null) || (url == null) || (url.length() <= 0) || !(new File(activity.cacheService.getFilePath(url)).exists())) {
                                        activity.cacheService.setFinished(url, false);
                                        anyChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // the item is downloadable and it is not a live stream. The
                                // arguments are the same ones context action 12 uses.
                                if (allowQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylistCurrent || !isItemCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the live service state: streaming,
                            // playing or paused. A stopped service leaves the record as it is.
                            if (isPlaylistCurrent && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        anyChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        anyChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service nothing can be playing, so only the finished-file
                    // check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.finished) {
                                    if (!allowCache || (activity.cacheService == null) || (url == null) || (url.length() <= 0) || !(new File(activity.cacheService.getFilePath(url)).exists())) {
                                        activity.cacheService.setFinished(url, false);
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // With no cache service nothing is checked, and the pass reports no change.
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed and boxed again here; it is never
            // null because doInBackground always returns an object.
            Boolean anyChanged = ((Boolean)result).booleanValue();
            // A pass cancelled in onStop leaves the list alone, even if it already changed
            // records.
            if (!isCancelled()) {
                if (anyChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Binds to the playback service. On connect it shares or installs the playlist, restores the
     * blink and seek state, and starts the cache pass once the cache service is also bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceRef reference, and the cast
            // assumes the audio service is behind it.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            Audio178149.this.serviceBound = true;
            updateSeekBar();
            // A service paused on connect makes the time text blink, whichever list it holds.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this activity's list with
                    // start position 0 and auto-resume off.
                    if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                    // A start requested before the service connected runs now, from the first
                    // track.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // The cache pass needs both services. Whichever connection completes second launches
            // it: here when the cache service is already bound, and in cacheConnection when the
            // audio service is.
            if (cacheBound) {
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.activity = Audio178149.this;
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio178149.this.serviceBound = false;
        }
    };
    /**
     * Binds to the cache service and hands it this screen's cache file name on every connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            Audio178149.this.cacheBound = true;
            cacheService.queueCacheFile("Audio178149_cache.dat");
            if (serviceBound) {
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.activity = Audio178149.this;
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio178149.this.cacheBound = false;
            // Disconnecting also drops the cache manager reference.
            Audio178149.this.cacheManager = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible; stopBlinking forces it
     * back to visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the bar and time text from the service, then reposts itself every 1000 ms while
     * the service is playing. The loop ends when playback stops or when seekBar becomes null after
     * onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 is passed to the bar as it is, while the text shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the two managed dialogs: id 2 shows track details in an inflated view, and id 3 is an
     * indeterminate progress dialog shown while the details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2 :
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        // Both ways of closing the details dialog clear the flag, so a recreated
                        // activity does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3 :
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, clears the pending
                        // item and removes dialog 3, so the next request builds it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (infoView != null) {
                    TextView view = (TextView)infoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or null title shows the no-title placeholder instead of an
                        // empty line.
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            view.setText(infoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = infoView.findViewById(R.id.artist_heading);
                    View lineView = infoView.findViewById(R.id.artist_line);
                    view = (TextView)infoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider and a text view, and all
                    // three are hidden when the text is empty. setTrackInfo sets artist, album and
                    // year to empty text, so those sections are hidden after it runs.
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.album_heading);
                    lineView = infoView.findViewById(R.id.album_line);
                    view = (TextView)infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.year_heading);
                    lineView = infoView.findViewById(R.id.year_line);
                    view = (TextView)infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.shoutcast_heading);
                    lineView = infoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.description_heading);
                    lineView = infoView.findViewById(R.id.description_line);
                    view = (TextView)infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll is posted because scrollTo before layout has no content
                            // to scroll; scrollY comes from saved state, or is 0 after
                            // showTrackInfo.
                            final ScrollView scroller = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts the fetch for pendingItem; a null item goes to the error path at the
            // end.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is fetched only when its URI differs from lastBadHtml. When they
                // match, the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    String badHtml = item.uri;
                    if (isNewBadHtml(badHtml)) {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio178149MetadataListener(this, item));
                        trackInfoTask = metadataTask;
                        // The stream URI goes to the metadata task, whose listener reports back to
                        // this activity with the item.
                        metadataTask.execute(new String[] {badHtml});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoListener = new Audio178149TrackInfoListener(this, item);
                    // Assets are opened as file descriptors from the app package, and any other
                    // item is read from its URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // An asset's path is relative to the playlist folder when one is set.
                            // Folder "music" with URI "a.mp3" opens "music/a.mp3". While the
                            // playlist is still loading, no folder is used.
                            String baseFolder = playlist != null ? playlist.folder : null;
                            if ((baseFolder != null) && (!"".equals(baseFolder))) {
                                path = baseFolder + "/" + path;
                            }
                            // openFd throws IOException when the path cannot be opened as an asset
                            // descriptor; the catch then clears the pending state.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // After a failure the pending state is cleared and the item goes
                                // to a runnable posted on the handler rather than run inside
                                // onPrepareDialog.
                                handler.post(new Audio178149TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are read straight from their
                        // URI.
                        LocalTrackInfoTask remoteTask = new LocalTrackInfoTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is removed, with a long toast, on the
                // next loop pass rather than while it is still being prepared.
                if (handler != null) {
                    handler.post(new Audio178149ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestStoragePermission and map to ringtone types 1,
        // 2 and 4. Example: an alarm request with code 3 calls setAsRingtone(track, 4). A denial
        // or empty result does nothing.
        switch (requestCode) {
            case 1 :
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack, 1);
                }
            }
            break;
            case 2 :
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack, 2);
                }
            }
            break;
            case 3 :
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack, 4);
                }
            }
            break;
            default :
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service even when it was playing another list,
                    // starting at the list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio178149.this,
                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio178149.this,
                        audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio178149.this,
                        audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it plays this list. Otherwise
                // only the local current index moves and the rows redraw, with playback untouched.
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio178149.this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio178149.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio178149.this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio178149.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast on
                // each step.
                switch (getRepeatMode()) {
                    case OFF : setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK : setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS : setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default : break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Checks in order that storage is mounted, a list exists, the index is valid, the item is not
     * a live stream and, for type 1, telephony exists. It then passes the item, folder and type to
     * SetRingtoneService. The type must be 1, 2 or 4, because getTypeName throws for anything else
     * on the error paths.
     */
    private void setAsRingtone(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Type 1 (ringtone) is refused on devices with no telephony. This matches
                        // onCreateItemContextMenu, which hides that entry there.
                        if (!hasCellular() && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The folder travels with the item so the service can resolve asset paths
                        // relative to the playlist folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Shown when external storage is not mounted; the text names the sound type through
            // getTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, which may be the same object
     * after onServiceConnected. The service's list is shuffled only when hasSameOrder reports an
     * order different from the local list, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = (playlist != null) ? (!current.hasSameOrder(playlist)) : (true);
                if (shouldShuffle) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // Storing the mode makes the preference the source of truth, since getShuffleMode reads it
        // back; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and so set the mode silently; the indicator buttons pass text
        // and show a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service, the local list and preferences, then updates the indicator;
     * the service is told through its setter rather than through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The preferences value wins whenever the preferences object exists, because SEQUENTIAL is
     * supplied as the default. The fallbacks below run only when no preferences object is
     * returned. valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default; valueOf throws for
     * a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and tint it inactive. SHUFFLE only retints,
     * keeping the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL :
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE :
                {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default :
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS uses the plain repeat drawable
     * tinted active, and OFF and any other mode show it inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF :
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK :
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS :
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so ALL_TRACKS ends up tinted with
                    // activeColor.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default :
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Hands the manager a playlist built with this screen's path, modes and owner class through
     * its static setter before starting the service. The resource array ids and file name travel
     * in the intent, and the manager is asked to save after expanding. The spinner starts, and the
     * reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio178149_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio178149/playlist_652671_627090_178149";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio178149_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178149_track_files);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178149_track_titles);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178149_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178149_track_types);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178149_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The list goes through the manager's static setter because the intent carries only the file
     * name, so the setter must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.action.SAVE", null,
            Audio178149.this, Audio178149_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178149_playlist.json");
        Audio178149_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit is passed through the max-age extra. Callers pass 86400000 ms, which is 24
     * hours, or 0 from onCreate when a track-info dialog was open or a fetch was pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.action.LOAD", null,
            this, Audio178149_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178149_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track where it can be found.
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. A service with no list
        // simply takes the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // When the service's list equals the activity's field, no index mapping is done.
                // When the service plays a different list, the method returns without handing
                // anything over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by item
                    // and then by URI. Example: the index is 3 but item 3 is no longer the current
                    // item, so indexOf finds the item at 1, and 1 is used.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, which savePosition later
                // stores under playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, then restores the scroll
     * position saved by savePosition. A pending start plays track 0 when the service is stopped,
     * or paused on another list; a service paused on this list is left alone.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio178149));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (pendingRefresh) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean needRestart = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !needRestart)) {
                            playTrack(0);
                        }
                        // Cleared only when the service is present, so a request made before
                        // binding is retried in onServiceConnected.
                        pendingRefresh = false;
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primary, final int accent) {
        if (primary != -1) {
            swatchColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(accent);
    }

    /**
     * Sets activeColor from the swatch, or from the toolbar theme's text colour when the swatch is
     * -1. inactiveColor is derived from the theme when a toolbar theme exists and otherwise equals
     * activeColor. Example: swatch -1 and no toolbar theme keep the previous activeColor,
     * initially 0xdfffffff, for both.
     */
    private void applyColors(int swatch) {
        if (swatch == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, theme));
            }
        } else {
            activeColor = swatch;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, theme), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView seekText = (TextView) findViewById(R.id.track_title);
        if (seekText != null) seekText.setTextColor(activeColor);
        seekText = (TextView) findViewById(R.id.time_current);
        if (seekText != null) seekText.setTextColor(activeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start inactive here; updateShuffleIcon and updateRepeatIcon later retint
        // them by mode.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        seekText = (TextView) findViewById(R.id.time_total);
        if (seekText != null) seekText.setTextColor(activeColor);
    }

    /**
     * Before the menu exists, only the flag is set, and onCreateOptionsMenu calls this again to
     * show the spinner.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Passing a null view removes the spinner; the flag is cleared either way, so a later menu
     * creation does not restart it.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            View v = null;
            MenuItemCompat.setActionView(refreshItem, v);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Needs the time view: without it the blink task is not stopped and the visibility is not
     * restored.
     */
    private void stopBlinking() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager counts as having telephony, so only an explicit PHONE_TYPE_NONE
     * blocks the ringtone entry and action.
     */
    private boolean hasCellular() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * statusText keeps the shown text for saving and for the no-track comparisons in the receiver;
     * the view is looked up again after onStop clears it.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Builds the share text from the title and, in brackets, whichever of album, artist and year
     * are present. Example: title "Song", album "A", year "1999" and no artist gives "Song (A,
     * 1999)". Remote items add a space and the URI. An item with no title uses its URI alone, and
     * everything passes through the listening_to format.
     */
    private String nowPlayingText(AudioItem information) {
        String nowPlaying = "";
        if (information != null) {
            nowPlaying = information.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String album = information.album;
                String artist = information.artist;
                String year = information.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (information.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += information.uri;
                }
            } else {
                String url = information.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = information.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Type codes match setAsRingtone: 1 ringtone, 2 notification, 4 alarm; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 4 : typeName = getString(R.string.alarm_sound); break;
            case 2 : typeName = getString(R.string.notification_sound); break;
            case 1 : typeName = getString(R.string.ringtone); break;
            default : throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the list's player
     * state and current index. It runs on pause and before a manual refresh, and refreshList reads
     * listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the service holds the same list; most
     * UI updates from the service depend on this.
     */
    private boolean isCurrentPlaying() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                switch (getRepeatMode()) {
                    case OFF :
                    {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK :
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS :
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default :
                    {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share : {
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String playing = audioService.getNowPlayingText();
                    if ((playing != null) && (playing.length() > 0) && !playing.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, playing);
                    }
                    AudioItem information = audioService.getCurrentItem();
                    if ((information != null) && information.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += information.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                result = true;
            }
            break;
            case R.id.stop : {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio178149.this,
                        audioService.getClass()));
                }
                result = true;
            }
            break;
            case R.id.refresh : {
                // The scroll position is saved before expansion so refreshList can restore it when
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
                result = true;
            }
            break;
            // The shuffle entries leave result false, so the selection also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // The repeat entries act only when a list exists; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178149_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            // If inflation returns no view, the stub is hidden so no empty space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes only through setPlaylist and notifyDataSetChanged, so the list's
        // own size is fixed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean needToGetInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending when the activity was saved makes onCreate ask for a fresh
            // list.
            needToGetInfo = (pendingItem != null);
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While the manager is already loading or expanding, no new request is sent; the receiver
        // registered in onStart picks up its reply.
        if (!Audio178149_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178149_track_types,
                R.array.Audio178149_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a track-info dialog that was showing or a pending fetch
                // forces 0.
                long maxAgeInMillis = (!showingTrackInfo && !needToGetInfo) ? (86400000L) : (0L);
                loadPlaylist(maxAgeInMillis);
            } else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown, without the manager.
                Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
                expander.path = "Audio178149/playlist_652671_627090_178149";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio178149_track_files,
                    R.array.Audio178149_track_titles,
                    R.array.Audio178149_track_descriptions,
                    R.array.Audio178149_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a first launch during a busy manager, the flags are recomputed because there
                // is no saved state to restore them from.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178149_track_types,
                    R.array.Audio178149_track_files);
            }
            if (Audio178149_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.show(this, layout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation.
            rotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0, and the flags prevent a second bind while
        // one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null,
                Audio178149.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter(
                "com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction(
                "com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction(
                "com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction(
                "com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction(
                "com.mivorio.dev627090.app652671.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The audio receiver is registered through the cache service's helper, while the
                // other two use the activity's registerReceiver.
                AudioCacheService.registerAppReceiver(this, audioReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                "com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction(
                "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.mivorio.dev627090.app652671.Audio178149.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Before the service connects this disables the bar, and onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so a killed process still
        // reopens at the same row.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View textContainer = infoView.findViewById(R.id.scrollview);
                if (textContainer != null) {
                    scrollY = textContainer.getScrollY();
                    savedState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", infoTitle);
        savedState.putString("TrackInfoAlbum", infoAlbum);
        savedState.putString("TrackInfoArtist", infoArtist);
        savedState.putString("TrackInfoYear", infoYear);
        savedState.putString("TrackInfoShoutcast", infoShoutcast);
        savedState.putString("TrackInfoDescription", infoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178149_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio178149_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track menu items carry the track position as their item id and the action as their group
        // id. See onCreateItemContextMenu.
        int itemId = item.getItemId();
        boolean result = false;
        // NO_POSITION as item id means no row was chosen, and the superclass handles the item.
        if (itemId != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write settings: without it the settings
                // dialog runs first, and onActivityResult then continues to the storage check. The
                // group number becomes the request type, later mapped to sound types 1, 2 and 4.
                case 1 : {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    // Returns true even when the feature is off, so the superclass never handles
                    // these groups.
                    result = true;
                }
                break;
                case 2 : {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    result = true;
                }
                break;
                case 3 : {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    result = true;
                }
                break;
                // Share describes the long-pressed row rather than the playing track, and falls
                // back to the app label when the text is empty.
                case 4 : {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem information = playlist.getItem(itemId);
                            if (information != null) {
                                String nowPlaying = nowPlayingText(information);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabelId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(Audio178149.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio178149.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                }
                break;
                // Stores the row's item and opens the progress dialog, whose onPrepareDialog
                // starts the fetch.
                case 6 : {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    result = true;
                }
                break;
                // Groups 14 and 15 both start the chosen track.
                case 14 : {
                    playTrack(itemId);
                    result = true;
                }
                break;
                case 15 : {
                    playTrack(itemId);
                    result = true;
                }
                break;
                // Pause acts only when the row is the service's current track in this same list;
                // other rows are ignored but still report handled.
                case 16 : {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio178149.this,
                                audioService.getClass()));
                        }
                    }
                    result = true;
                }
                break;
                // Stop follows the same rule as pause: only the service's current track in this
                // list.
                case 17 : {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio178149.this,
                                audioService.getClass()));
                        }
                    }
                    result = true;
                }
                break;
                // For the playing track, playback seeks to 0 and its cached progress resets. For
                // any other row only the cached progress resets, and the list redraws in both
                // cases.
                case 18 : {
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemIsCurrentAndSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean reloadList = false;
                        if (itemIsCurrentAndSelected) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            reloadList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            reloadList = true;
                        }
                        if (reloadList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                }
                break;
                // Group 11 downloads with the third argument true and AUTOPLAY true, and group 12
                // with false. Without a bound cache service, both send a DOWNLOAD intent instead;
                // streams and items that are not downloadable are skipped.
                case 11 : {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    result = true;
                }
                break;
                case 12 : {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    result = true;
                }
                break;
                // Cancel needs a bound cache service; unlike download and delete, it has no intent
                // fallback.
                case 13 : {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    result = true;
                }
                break;
                // Deletes through the bound service, or through a DELETE intent when none is
                // bound.
                case 19 : {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                }
                break;
            }
        }
        return result || super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item !=  null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellular()) {
                    menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The total-time view is looked up lazily and then kept.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Pause shows only while playing this activity's list; otherwise play shows. Example: another
     * screen's list is playing, so this screen shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean buttonsPlaying = playing && (isCurrentPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears it. It is enabled
        // only while the service plays this list, with its maximum set to the track duration.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is null, which
                    // playTrack and onStop arrange by clearing it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int seekDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (seekDuration != -1) {
                        setTotalTime(TimeFormatter.format(seekDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop only while the service is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. User drags seek the service only while it
                // plays this list, but always update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isCurrentPlaying()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Syncs the play and pause buttons with the service's real state after any
                // refresh.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void playTrack(int position) {
        // Moves the local current index even when the adapter has no item at that position. The
        // service is told only when the adapter returns an item and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (adapter != null) clickedItem = (AudioItem) adapter.getItem(position);
        if (clickedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio178149.this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar take the title from
                // the service.
                titleView = null;
                // If the connection dropped, the play intent itself is used to bind again, and
                // onServiceConnected refreshes the views.
                if (!Audio178149.this.serviceBound) {
                    Audio178149.this.serviceBinding = true;
                    bindService(intent, Audio178149.this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast is created once, then retexted and
     * shown.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Records the request, then runs it at once when storage permission is granted, mapping type 3
     * to sound type 4. Otherwise it asks the system, after a rationale dialog if one is due, using
     * the type as the request code. The answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestType, final int trackNumber) {
        pendingType = requestType;
        pendingTrack = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button reads the pendingType field, which still holds
                            // requestType unless it was reset in the meantime.
                            case DialogInterface.BUTTON_POSITIVE : ActivityCompat.requestPermissions(Audio178149.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType); break;
                            case DialogInterface.BUTTON_NEGATIVE : pendingType = -1; pendingTrack = -1; break;
                            default : pendingType = -1; pendingTrack = -1; break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1 : setAsRingtone(trackNumber, 1); break;
                case 2 : setAsRingtone(trackNumber, 2); break;
                case 3 : setAsRingtone(trackNumber, 4); break;
                default : break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult checks the grant again and continues to the storage step, and any
     * other button or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackNumber) {
        pendingType = requestType;
        pendingTrack = trackNumber;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI targets this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE :
                        pendingType = -1;
                        pendingTrack = -1;
                    break;
                    default :
                        pendingType = -1;
                        pendingTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled: if settings can now be written and a request is
        // pending, the storage step runs; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && pendingTrack != -1) {
                    requestStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True while the details dialog is meant to be visible; saved, restored, and cleared by both
     * ways of closing the dialog.
     */
    boolean showingTrackInfo;
    View infoView;
    /**
     * Saved scroll offset of the details text, restored by the post in onPrepareDialog.
     */
    int scrollY;
    /**
     * The info strings feed the details dialog and are saved across recreation; empty strings hide
     * their sections.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose details are being fetched. It is saved across recreation, and while set it
     * makes onCreate request a fresh list.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch, so cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write on one thread is visible to isNewBadHtml on another.
     */
    volatile String lastBadHtml;

    // Fills the track info dialog texts from the item and, for streams, its server metadata.
    private void setTrackInfo(AudioItem information, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by identity, so only that exact object counts as no
        // metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A stream's song title follows the item title after a blank line. Example:
                // "Station" with song "Tune" becomes "Station", an empty line, then "Tune".
                infoTitle = information.title + newLine + newLine + metadata.getSongTitle();
            } else {
                infoTitle = information.title;
            }
            // A non-zero streamStatus reads as online, followed by listener counts and bitrate,
            // one per line.
            infoShoutcast = ((metadata.streamStatus != 0) ? (getString(R.string.metadata_status_online)) : (getString(R.string.metadata_status_offline)))
                + newLine +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = information.title;
            infoShoutcast = "";
        }
        // Artist, album and year are always emptied, so those sections stay hidden in the dialog.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = information.description;
    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared at once, while the
     * dialog swap is posted to the handler so it runs on the main thread, in order: remove
     * progress, fill info, reset scroll, show details.
     */
    void showTrackInfo(final AudioItem information, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(information, metadata);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(information.uri);
                }
            });
        }
    }

    /**
     * A null value is never new. Example: with lastBadHtml "a", "b" gives true and "a" gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }
}
