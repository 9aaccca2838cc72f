/*
 * Runs a playlist screen that shows tracks taken from resource arrays, drives playback through a
 * bound AudioService and mirrors per-track cache states from a bound AudioCacheService. onCreate
 * either builds the playlist at once from the arrays or asks the Audio178147_PlaylistManager
 * service to load or expand it. In that second case the result comes back as a broadcast, and the
 * list itself is handed over through the manager's static current-playlist slot. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so service-driven
 * updates arrive only while the screen is started. Player changes flow back through
 * AudioServiceReceiver and a one-second progress runnable, gated on the service playing this
 * screen's own playlist. Ringtone requests and track-info lookups keep their progress in fields so
 * they survive permission prompts, the settings screen and recreation.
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
 * Owns one Playlist object and compares it with the service's list through isSameAs. Most playback
 * UI only reacts when the two match, which isPlayingCurrent checks. It is its own click listener
 * for the control panel and its own row and item listener for PlaylistAdapter.
 */
public class Audio178147 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterItemListener {

    /**
     * Shared by every instance and used only by isParentReachable, which passes it this activity
     * and the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheRefreshTask cacheObserver;
    /**
     * Holds -1 until onCreate fills it from AppLabels.getLabelId. Share actions pass it to
     * AppLabels.getLabel to build the fallback "listening to" text when no track description is
     * available.
     */
    int labelIndex = -1;
    private static boolean initialized = true;
    /**
     * Set when the audio service connects. It is cleared on disconnect and in onStop, and it
     * decides whether onStop must unbind.
     */
    private boolean bound = false;
    /**
     * Set just before bindService is called, so onStart does not request a second binding while
     * the first is still pending. Only onStop resets it, and only when bound is true.
     */
    private boolean binding = false;
    /**
     * True while AudioCacheService is connected. Together with bound, it decides when
     * CacheSyncTask may run.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next service connection or showPlaylist with a connected service starts track
     * 0 and then clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retaining;
    /**
     * True when the track list has to be built by the manager service instead of straight from the
     * arrays. It is kept in instance state, and onRestart and onStop check it before reloading or
     * saving the playlist.
     */
    private boolean playlistExpandable;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a ringtone, notification, alarm or share choice. The
     * share-action flag decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private TextView titleView;
    /**
     * Last text passed to setTitle, kept even when the title view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and kept in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean progressWhenReady;
    private CacheSyncTask refreshTask;
    private MenuItem refreshMenuItem;
    /**
     * Sound-type code of a ringtone request waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm, and -1 for none. It doubles as the runtime-permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending ringtone request applies to, or -1. It is reset together with
     * pendingRequestCode on every way out of the permission flow.
     */
    private int pendingItemId = -1;
    /**
     * Scroll offset of the track-info dialog. It is saved while the dialog shows and reapplied
     * when the description is laid out again.
     */
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The trackInfo strings are filled by applyTrackMetadata and read by onPrepareDialog(2). They
     * round-trip through the instance-state bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Created on first use and then reused, so a new shuffle or repeat message replaces the one
     * already shown instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and applied to the music_controls panel
     * background.
     */
    private int toolbarColor;
    /**
     * Both colors start at the same literal until applyColors replaces them. Active marks enabled
     * controls and modes, and inactive marks modes that are switched off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Track whose info is being fetched for dialog 3. It is stored as a parcelable so recreation
     * can restart the lookup, and it is cleared once results are shown, on cancel and in
     * onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for dialog 3. It is kept so cancelling the progress dialog or
     * destroying the activity can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream uri equal to this value skips the metadata fetch and shows the dialog without
     * metadata. It is volatile so a write from any thread is seen by the main-thread check.
     */
    volatile String lastBadHtml;
    /**
     * Phase of the paused-time blink. Each blinker run shows the label when true and hides it when
     * false, then flips the phase.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so every runnable posted to it runs on the main
     * thread. That is why showTrackInfo and the dialog error paths post through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Non-null only between onStart registration and onStop unregistration. onStart checks for
     * null so it never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Connection for AudioService. The service reference it stores is dropped only in onDestroy,
     * while onStop merely unbinds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws. The service instance is read
            // from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            bound = true;
            // Runs again now that a service exists, because the call in onStart usually happens
            // before the connection and leaves the seek bar disabled.
            updateSeekBar();
            Audio178147.alwaysFalse();
            // A service that is already paused when the screen binds starts the elapsed-time blink
            // straight away, matching the Paused broadcast handling.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty list that matches
            // this one, the activity adopts the service's object so both share one current index.
            // If the service has no list, or an empty one, it gets the activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment, isPlayingCurrent compares the object with itself,
                        // and the adapter is switched to the same instance so its rows follow the
                        // service.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(Audio178147.alwaysFalse());
                        Audio178147.alwaysFalse();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(Audio178147.alwaysFalse());
                }
                Audio178147.alwaysFalse();
                // Pending autoplay starts from the first track only once, and only after the
                // service has the list.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            refreshIndicators();
            // CacheSyncTask needs both services. Each connection callback checks the other flag,
            // so whichever connects second starts the task. For example, if audio connects first
            // with cacheBound false, nothing runs; when the cache connects and sees bound true,
            // the sync starts.
            if (cacheBound) {
                refreshTask = new CacheSyncTask();
                refreshTask.activity = Audio178147.this;
                refreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only bound is cleared here. The service reference stays set until onDestroy.
            bound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It queues the activity's cache file and can start the
     * cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file name is tied to this activity, so its cache state is kept apart from other
            // screens that use the same service.
            cacheService.queueCacheFile("Audio178147_cache.dat");
            Audio178147.alwaysFalse();
            // Mirrors the check in audioConnection, so the sync runs once both connections are up,
            // whatever order they arrive in.
            if (bound) {
                refreshTask = new CacheSyncTask();
                refreshTask.activity = Audio178147.this;
                refreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the observer with the connection means nothing keeps watching a cache
            // service that is gone.
            cacheObserver = null;
            Audio178147.alwaysFalse();
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so another screen's playback never moves this seek bar or
     * title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        Audio178147.alwaysTrue();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A new track is loading. The title comes from the service, and the seek bar
                    // and elapsed time go back to 0 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // When playback stops, the title is blanked unless it already shows the
                    // no_track text, which is left as the visible empty marker.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, because the adapter marks the playing row
                // from playlist and service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updateSeekBar sets from getDuration. The same number is formatted for the
                    // elapsed-time label.
                    int pos = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                } else {
                    Audio178147.alwaysFalse();
                }
            } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio178147.alwaysTrue();
                // An empty or missing title becomes the no_track text. A real title is blanked
                // while the service is stopped and the current title is not no_track. For example,
                // "Song" arriving after a stop gives an empty title.
                String title = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitle(title);
            } else if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here. TRACK_CHANGED is registered but falls through every
                // branch without acting, and an error without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist field is replaced, so it compares the
                // service with the old list. A service with no list counts as matching and is
                // given the new one below.
                boolean playlistMatchesPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat and shuffle choices override whatever modes the loaded file
                // carried, so a reload never changes the user's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // The manager service hands the loaded list over through this static slot, not
                // through the intent. A null slot leaves the screen as it was.
                Playlist playlist = Audio178147_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio178147.this.playlist = playlist;
                    Audio178147.this.playlist.repeatMode = repeatMode;
                    Audio178147.this.playlist.shuffleMode = playlistMode;
                    // syncPlaylist moves the service's current track and state onto the new list
                    // and hands the list to the service before the adapter is pointed at it.
                    syncPlaylist(Audio178147.this.playlist);
                    showPlaylist();
                    refreshIndicators();
                    // Loaded lists are written back at once. The expanded branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playlistMatchesPlayer) {
                        audioService.setPlaylist(Audio178147.this.playlist);
                        audioService.startPosition = 0;
                    }
                    Audio178147.alwaysTrue();
                    updateSeekBar();
                    Audio178147.alwaysFalse();
                    if (audioService != null
                            && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    Audio178147.alwaysFalse();
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved here and the
                // refresh spinner is hidden afterwards.
                boolean playlistMatchesPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist playlist = Audio178147_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio178147.this.playlist = playlist;
                    Audio178147.this.playlist.repeatMode = repeatMode;
                    Audio178147.this.playlist.shuffleMode = playlistMode;
                    syncPlaylist(Audio178147.this.playlist);
                    showPlaylist();
                    refreshIndicators();
                    if (playlistMatchesPlayer) {
                        audioService.setPlaylist(Audio178147.this.playlist);
                        audioService.startPosition = 0;
                    }
                    Audio178147.alwaysFalse();
                }
                // Runs even when the slot was empty, so a finished expansion always removes the
                // spinner.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is registered but handled by no branch. For ERROR, the status
                // extra must name a PlaylistStatus constant, or valueOf throws.
                String status = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion failure changes the UI, by removing the spinner that
                    // expandPlaylist showed. Other error statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No action is taken for either result.
            if ("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Audio178147.alwaysFalse();
        }
    }

    /**
     * Label reported for this screen by the base class's analytics hook.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the long-press menu for one row. The menu item id is the playlist index and the group
     * id is the action, which onContextItemSelected reads back. An invalid index gives an empty
     * menu, and a missing item keeps the menu but drops the track-info entry and uses the generic
     * header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "listening to" text from the title plus whichever of artist, album and year are
     * non-empty. For example, title "Song", no artist, album "A" and year "1999" give "Song (A,
     * 1999)". Remote items also append their uri. An item without a title falls back to its uri,
     * and a null item gives an empty description inside the format string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null
                && item.title != null
                && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null
                    && artist.length() > 0;
            boolean hasAlbum = album != null
                    && album.length() > 0;
            boolean hasYear = year != null
                    && year.length() > 0;
            if (!hasArtist
                    && !hasAlbum
                    && !hasYear) {
                desc = item.title;
            } else {
                // The parenthesised part joins the present fields with ", " in artist, album, year
                // order, so no leading separator appears when the artist is missing.
                String s = item.title + " (";
                if (hasArtist) {
                    s += artist;
                    if (hasAlbum) {
                        s += ", " + album;
                    }
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasAlbum) {
                    s += album;
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasYear) {
                    s += year;
                }
                s += ")";
                desc = s;
            }
            // For remote items the uri is appended after a space, so the shared text also carries
            // the stream or file address.
            if (item.isRemote()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        } else if (item != null
                && item.uri != null
                && item.uri.length() > 0) {
            desc = item.uri;
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Adapter row taps arrive here. Negative positions, which the adapter may report for a row
     * that is gone, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Asks the shared ParentChecker whether this activity's parent screen can be reached, using
     * the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from a resource array, not code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Constant flags; calling them has no effect.
    static boolean alwaysTrue() {
        return true;
    }

    static boolean alwaysFalse() {
        return false;
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * index. Groups 1 to 3 run two permission gates, first system-settings write access and then
     * storage access, and the gates may resume the request later through pendingRequestCode.
     * Anything not matched here is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so the superclass handles it unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = true;
        switch (menuItem.getGroupId()) {
            // The ringtone, notification and alarm cases differ only in the type code. Codes 1, 2
            // and 3 are kept here and for permission requests, and later map to setRingtone types
            // 1, 2 and 4.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Sends plain text through ACTION_SEND. A missing playlist or item shows a toast
            // instead, and an empty description falls back to the app label text.
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and opens progress dialog 3. The actual lookup starts in
            // onPrepareDialog(3), which reads pendingItem.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it when done. It calls the bound cache service
            // directly when available, or otherwise starts the service with the same uri and an
            // AUTOPLAY flag. Live streams and items that are not downloadable are skipped.
            case 11: // download to cache now and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            // Same as the previous case but without autoplay, so the track is only cached.
            case 12: // download to cache now
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service. Unlike download and delete,
            // there is no start-service fallback.
            case 13: // remove from cache
                if (playlist != null
                        && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen row from the beginning through playTrack.
            case 14:
                playTrack(itemId);
                break;
            case 15:
                playTrack(itemId);
                break;
            // Pauses only when the service is playing this playlist and the chosen row is its
            // current track. Pausing any other row does nothing.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same rule as pause: the chosen row must be the current track of the
            // matching playlist.
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds a track to 0. For the current track of the matching playlist the service
            // also seeks. The cached resume point is reset whenever the cache service is bound,
            // and rows redraw only if something changed.
            case 18:
                if (audioService != null
                        && playlist != null) {
                    boolean doRefresh;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        doRefresh = true;
                    } else {
                        doRefresh = false;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE start intent
            // when the cache service is not connected.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
        }
        // Unknown groups fall through to the superclass, so base-class context items keep working.
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Clears the task and pending-item references at once, then on the main thread swaps progress
     * dialog 3 for info dialog 2. The trackInfo fields are filled before showDialog(2), because
     * onPrepareDialog reads them.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog both dismisses the progress dialog and forgets it, so the next
                    // lookup builds a fresh one.
                    removeDialog(3);

                    applyTrackMetadata(item, metadata);

                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog(2) fills the views. It is also
                    // saved so a recreated activity knows the dialog was open.
                    showingTrackInfo = true;
                    showDialog(2);

                    Audio178147.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields that dialog 2 shows. Real metadata adds the song line and a
     * listener-statistics block. Null metadata or the shared empty instance, which is compared by
     * identity, gives just the item title and no statistics. Artist, album and year are cleared on
     * every call.
     */
    private void applyTrackMetadata(
            AudioItem item,
            TrackMetadata metadata) {
        if (metadata != null
                && metadata != TrackMetadata.empty()) {
            String line = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            if (title.length() > 0) {
                // The song title is placed after a blank line. For example, item "Radio X" with
                // song "Tune" gives "Radio X", an empty line, then "Tune", using the platform line
                // separator.
                trackInfoTitle = item.title + line + line + title;
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus counts as online. Each statistic is its own line, built from
            // a format string resource.
            trackInfoShoutcast = (metadata.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + line
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners))
                    + line
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))
                    + line
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))
                    + line
                    + getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Inflates the options menu and trims it to the screen's state. When progressWhenReady is set,
     * a spinner request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // refreshMenuItem is null whenever the item is removed, which is the case
        // showRefreshProgress and hideRefreshProgress check.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled decides whether the superclass also sees the item. The shuffle cases leave it false,
     * and the repeat cases set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This entry only reports that there is no current track. It does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the scroll position first, so showPlaylist can restore it after the expanded
            // list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends a remote item's uri. Without a service track, it describes the playlist's
            // current item. If nothing is found, it falls back to the app label.
            case R.id.share:
                String text = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null
                            && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means the swatch gave no background color, so the panel keeps its color. The
     * title color, even -1, is always passed to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(
            int color,
            int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleColor);
    }

    /**
     * A title color of -1 means "use the toolbar theme's text color". The inactive color is then
     * derived from the active one through the toolbar theme. Without a toolbar theme attribute,
     * active and inactive stay equal.
     */
    private void applyColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        // The theme is looked up again on purpose, because the inactive tint is derived from
        // whichever active color was chosen above.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist. Otherwise it is
            // disabled and keeps its last position.
            if (audioService != null
                    && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means it has not been looked up since onStop or playTrack
                    // cleared it, so the service's now-playing text is applied again.
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 means unknown and shows as 0:00. The bar's
                    // maximum comes from getDuration, so position and maximum share a unit.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(formatTime(pos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The one-second updater is scheduled only while playing. It keeps
                    // rescheduling itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. The service seeks only when it plays this playlist, but the
                // elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser
                                && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });
                // The buttons are set from the live playing flag every time the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's list matches this
     * one. Most player-driven UI updates depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The argument means "is playing". Pause shows only when playing and the service plays this
     * playlist, and play shows in every other case. For example, playing another screen's list
     * leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean visibility) {
        boolean playlistMatchesPlayer = visibility
                && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistMatchesPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistMatchesPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An overload for String arguments, separate from Activity.setTitle. It updates the
     * track-title label in the control panel, not the window title.
     */
    private void setTitle(String title) {
        // Stored first, so the text is remembered and saved even when the view does not exist yet.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The bar and the label both go back to 0, even when the seek bar is not in the layout.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The view is found lazily and cached. Like the total-time view, it is never cleared, unlike
     * titleView and seekBar.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Counts the device as having a phone unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A missing service therefore counts as a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Second permission gate for ringtone requests, after write-settings access. It stores the
     * request, then asks for storage permission, showing a rationale dialog first when the
     * platform advises it. With permission granted, it runs the request at once and clears the
     * pending fields.
     */
    private void setRingtoneWithPermission(
            int type,
            int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;

        // The runtime request uses the type code (1, 2 or 3) as its request code, so
        // onRequestPermissionsResult can tell which sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when the button is pressed, so
                                        // it uses the value stored above, even if the listener
                                        // fires later.
                                        ActivityCompat.requestPermissions(Audio178147.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale clears both
                                        // pending fields, so a later settings result cannot replay
                                        // the request.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu code 3 (alarm) maps to setRingtone type 4, while 1 and 2 pass through
            // unchanged.
            switch (type) {
                case 1:
                    setRingtone(itemId, 1);
                    break;
                case 2:
                    setRingtone(itemId, 2);
                    break;
                case 3:
                    setRingtone(itemId, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Before Android 6.0 (API 23) no runtime write-settings grant exists, so it always returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean executeSetRingtone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            executeSetRingtone = Settings.System.canWrite(this);
        }
        return executeSetRingtone;
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package. onActivityResult with code 50 checks the grant and continues with the storage step.
     */
    private void requestWriteSettings(
            int type,
            int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev627090.app652671"));
                                // Request code 50 is the one onActivityResult looks for to resume
                                // the pending ringtone request.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or an outside tap goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * @param type The type of sound to set as a ringtone
     */
    private void setRingtone(
            int itemId,
            int type) {
        // External storage must be in the "mounted" state, or a toast names the sound type that
        // could not be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound, so the
                    // user gets a toast naming the chosen type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio178147.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhone()
                            || type != 1) {
                        // Type 1 (ringtone) also needs a phone, while notification and alarm
                        // sounds do not. The item, the playlist folder and the type travel to
                        // SetRingtoneService as intent extras.
                        Intent intent = new Intent(Audio178147.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio178147.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio178147.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio178147.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4, the types setRingtone uses. Any other value, such as the menu code
     * 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeLabel;
        switch (type) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            Intent intent;
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // they only move this list's current index and redraw the rows, without starting
                // playback.
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.next) {
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is saved and
                // shown as a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Must be set before execute. Both call sites assign it just before starting the task.
         */
        Audio178147 activity;

        /**
         * Runs over every playlist item and corrects cache records. It clears the finished flag on
         * files that are gone or when caching is off, starts queued downloads when auto-download
         * is on, and sets the current track's state from the player. It returns whether any record
         * changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needUpdate = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next sync.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatchesPlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, the empty placeholder item stands
                    // in, so isSameTrack finds no current item in this list.
                    AudioItem currentItem = playlistMatchesPlayer
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item, so cancelling from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameTrack(currentItem);
                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // A record marked finished is unmarked when caching is
                                    // disabled or its file no longer exists, which isCached checks
                                    // on disk.
                                    if (cacheItem.finished) {
                                        if (!cachingEnabled
                                                || !activity.isCached(uri)) {
                                            activity.cacheService.setFinished(uri, false);
                                            needUpdate = true;
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued items start downloading only when auto-download is
                                    // on. The item must be downloadable and not a live stream, and
                                    // it is fetched without autoplay.
                                    if (autoDownload
                                            && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable()
                                                && !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark on any item that is not the
                                        // player's current track is reset to STOPPED.
                                        if (!playlistMatchesPlayer
                                                || !isCurrentItem) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                                // The current item's state is set from the live service: STREAMING
                                // or PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused. Each write counts as a change.
                                if (playlistMatchesPlayer) {
                                    if (isCurrentItem) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                                needUpdate = true;
                                            } else {
                                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                                needUpdate = true;
                                            }
                                        } else if (activity.audioService.isPaused()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the finished flags are checked. Playing
                    // states are left alone because there is no player to compare with.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.finished) {
                                        if (!cachingEnabled
                                                || !activity.isCached(uri)) {
                                            activity.cacheService.setFinished(uri, false);
                                            needUpdate = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. All rows redraw only when a record changed and the task was
            // not cancelled.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }
    }

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * The blink starts on Paused broadcasts, on connection to a paused service, and after a paused
     * playlist reloads.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null
                && currentTimeView != null) {
            blinker.stop();
            // Forced visible after stopping, because the blink may have stopped in its hidden
            // phase. Without the time view, the blinker is not stopped either.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the control panel, the list and the saved state, then gets a playlist one of three
     * ways. A fixed list is built at once. An expandable list is loaded from the saved file
     * through the manager service. If the manager is already busy, the screen waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178147_activity_title);

        // The controls live in a ViewStub that is inflated with the music_controls layout. If
        // inflation returns no view, the stub is hidden.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // The inflated panel keeps the id from its own layout.
            playerStub.setInflatedId(View.NO_ID);
            View panelView = playerStub.inflate();
            if (panelView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons. The other buttons only
        // need this activity as their click listener.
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


        // The layout must contain the recycler view, since it is used without a null check here
        // and in later calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelIndex == -1) {
            labelIndex = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the values written by onSaveInstanceState under the same keys. A pending lookup
        // or an open info dialog marks the state as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Applies the saved title at once, so the panel is not blank while the service binds.
            if (statusText != null) {
                setTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is made.
        if (!Audio178147_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays. A list that does not need expanding
            // is built here on the main thread from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178147_track_types, R.array.Audio178147_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio178147/playlist_652671_627090_178147";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio178147_track_files,
                        R.array.Audio178147_track_titles,
                        R.array.Audio178147_track_descriptions,
                        R.array.Audio178147_track_types);
                // The current stored shuffle and repeat choices are applied before build, so the
                // first view matches the indicators.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                showPlaylist();
            } else {
                needRefreshAction = true;
                // The saved file may be at most 86400000 ms (24 hours) old. When track info is
                // being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
        } else {
            // Only a fresh start recomputes expandability here. After recreation, the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178147_track_types, R.array.Audio178147_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio178147_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The contentAdLayout container is handed to AdManager.show.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Themed colors are applied at once, before any palette swatch arrives.
        applyColors(-1);
    }

    /**
     * Binds both services and registers the three receivers that are undone in onStop. The play
     * intent used to bind starts the audio service too, because it carries the START action.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bound and binding checks keep a quick stop and start from issuing a second bind
        // while one is pending.
        if (!bound
                && !binding) {
            binding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver is registered through AudioCacheService.registerAppReceiver, while
        // the ringtone and playlist receivers use registerReceiver directly.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for every playlist-manager outcome, so loads and expansions started in onCreate,
        // onRestart or the refresh item update this screen.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Usually runs before the service connects, which leaves the bar disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position and current track are saved every time the screen loses
        // focus.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entry that matches the stored shuffle mode and the stored repeat mode,
     * with OFF as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. A last status of EXPANDED triggers a new expansion,
        // and SAVED reloads the file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio178147_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set. onCreate reads a missing parcelable as null,
        // which means no lookup to resume.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These keys must match the ones onCreate reads, including the "LastBad7Html" spelling.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live only while it is showing. Otherwise no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes everything onStart set up, in a fixed order: save the list, cancel the sync task,
     * unbind both services, unregister the receivers, then drop cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable
                && !Audio178147_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync is cancelled before unbinding, so it is not left working on services this
        // screen is releasing.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (bound) {
            unbindService(audioConnection);
            bound = false;
            binding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after restart. A null titleView also lets updateSeekBar
        // reapply the service's title.
        titleView = null;
        seekBar = null;

        // The spinner is removed and progressWhenReady cleared, so a restarted screen does not
        // show a stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished metadata task is cancelled, so its result does not post a dialog for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission. A grant runs the stored item
        // with types 1, 2 or 4. A denial does nothing, and other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so each permission answer is used
        // once.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen continues to the storage-permission step
            // only when access is now granted and a request is still pending. Otherwise the
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingItemId != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to this playlist and to the service's, saves it and updates the indicator.
     * Switching to shuffle reorders this list.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode playlistMode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled only when its order differs from this one.
                    // When both are the same object, shuffle() above already reordered it, and a
                    // second shuffle would scramble it again.
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        // Stored under the same preference file and key that getShuffleMode reads. commit writes
        // synchronously before the toast.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shuffle icon stays the same and only its tint shows the mode: active color for SHUFFLE,
     * inactive for SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service, to this playlist and to the preference file, so a later
     * load or reconnect restores it.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the service position once a second while playing. An unknown position of -1 is written
     * to the bar as is, with 0:00 shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // When playback stops, the chain ends. updateSeekBar restarts it on the next
                    // Playing broadcast or connection.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    Audio178147.alwaysFalse();
                }
            }
        }
    };

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with 0 when none is fully visible.
            // showPlaylist scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Uses the activity's own preferences, unlike the mode settings, which live in a named
            // file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Asks the manager service to write the current playlist to the JSON file. The list itself is
     * passed through the static slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.SAVE", null, this, Audio178147_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178147_playlist.json");
        Audio178147_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.LOAD", null, this, Audio178147_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178147_playlist.json");
        // The manager receives the maximum age of the saved file in milliseconds together with the
        // file name.
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. It
     * seeds the static slot with an empty list that carries the path, modes and owner, and shows
     * the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178147_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio178147/playlist_652671_627090_178147";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio178147_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178147_track_files);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178147_track_titles);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178147_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178147_track_types);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178147_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name must match a RepeatMode constant exactly, since valueOf throws
            // otherwise. A missing key gives OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks apply only if no preferences object is returned.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same rule as getRepeatMode: a stored value must be an exact ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncPlaylist(Playlist generated) {
        // Does nothing without a service or a new list. Otherwise the service ends up holding the
        // new list, except when the early return below fires.
        if (audioService != null
                && generated != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // This block runs only when the service holds neither this activity's current list
                // nor a list that differs from the new one.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(generated)) {
                        return;
                    }
                    // The index is kept only when it points at the item the service is playing.
                    // Otherwise the item is searched for in the new list, first by item and then
                    // by uri. For example, an item that moved from position 2 to 5 is found at 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = generated.indexOf(currentItem);
                            if (index == -1) {
                                index = generated.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (generated.isValidIndex(index)) {
                        generated.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, so row states match
                // the player from the first draw.
                generated.playerState = audioService.getState();
            }
            audioService.setPlaylist(generated);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call and then only swaps its playlist. It then scrolls to
     * the row saved by savePosition, and may autoplay if pendingRefresh is set.
     */
    private void showPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178147));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (pendingRefresh
                    && playlist != null
                    && audioService != null) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, playback starts when the service is stopped,
                // or when it is paused on a different playlist.
                if (audioService.isStopped()
                        || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Starts playback of one index. It sets the playlist's current index, checks through the
     * adapter that the item exists, hands the list to the service, and asks it to play from the
     * start. The recycler view must exist.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemId) : null;
        if (audioItem != null
                && audioService != null) {
            // The whole list is handed over so next and previous follow this screen's order.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", itemId);
            startService(intent);

            // Cleared so updateSeekBar reapplies the service's now-playing title for the new
            // track.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the bar later.
            if (!bound) {
                binding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean isCached(String path) {
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Both indicators follow the stored preferences, not the playlist's fields.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Puts an indeterminate progress view on the refresh item. If the menu is not built yet, it
     * records the request so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item, so a later menu build shows no
     * spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Used for both the elapsed and total labels, with the same units the service reports.
     */
    static String formatTime(int i) {
        return TimeFormatter.format(i);
    }

    /**
     * Null counts as not new, and a uri equal to lastBadHtml counts as already failed. Only other
     * uris are fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null
                && !html.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so messages from quick taps replace each other instead of queuing.
     */
    private void showToast(String message) {
        if (message != null
                && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class calls this to set the layout, which must contain the views looked up in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Dialog 2 shows track info, and its OK and cancel both clear showingTrackInfo. Dialog 3 is
     * the fetch progress, and cancelling it stops the running task and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio178147.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio178147.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cleanup happens only when a task is still running. A cancel after completion has
                // nothing left to stop.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True from showTrackInfo until dialog 2 is closed. It is saved in instance state, and
     * onPrepareDialog(2) fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * For dialog 2, fills each section and hides its heading, divider and text when the value is
     * empty. For dialog 3, starts the lookup for pendingItem, choosing a task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo
                    && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, trackInfoShoutcast and description each toggle three views
                // together, so an empty value leaves no stray heading or line.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView propertyView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (propertyView != null) {
                        propertyView.setText(trackInfoArtist);
                        propertyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (propertyView != null) {
                        propertyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                propertyView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (propertyView != null) {
                        propertyView.setText(trackInfoAlbum);
                        propertyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (propertyView != null) {
                        propertyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                propertyView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (propertyView != null) {
                        propertyView.setText(trackInfoYear);
                        propertyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (propertyView != null) {
                        propertyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                propertyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (propertyView != null) {
                        propertyView.setText(trackInfoShoutcast);
                        propertyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (propertyView != null) {
                        propertyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                propertyView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (propertyView != null) {
                        propertyView.setText(trackInfoDescription);
                        propertyView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // description has been laid out and the view can scroll that far.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (propertyView != null) {
                        propertyView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, the metadata task fetches from the uri unless that uri last
                // failed. In that case the dialog opens at once with the empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new AudioMetadataListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Files use a listener that reports back through AudioTrackInfoListener.
                    // Packaged assets are read through a file descriptor, and other uris through
                    // LocalTrackInfoTask.
                    pendingItem = item;
                    TrackInfoListener listener = new AudioTrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A folder prefixes the asset name: folder "audio" and file "a.mp3"
                            // give "audio/a.mp3". While the playlist is still loading, no folder
                            // is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            // openFd throws for assets stored compressed. The catch then shows the
                            // dialog without metadata, through a posted runnable.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            // Clearing the task and item first means the posted runnable shows a
                            // fresh dialog, and cancelling progress afterwards finds nothing to
                            // stop.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // A uri that is neither a live stream nor an asset is passed as a path or
                        // uri string to the local reader task.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item, the progress dialog is removed, with a long toast, on the
                // next main-thread pass.
                handler.post(new AudioInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
