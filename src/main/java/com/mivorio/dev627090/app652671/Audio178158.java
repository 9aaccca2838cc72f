/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, binds to a playback
 * service and a download-cache service, and turns taps, context-menu picks and option items into
 * intents or direct calls on those services. The playlist comes either straight from resource
 * arrays or from a playlist manager service that loads, expands and saves it and reports back
 * through broadcasts handled by PlaylistManagerReceiver. Player broadcasts drive the seek bar,
 * title text, blinking time and play/pause buttons, and a background task reconciles cache records
 * with player state once both services are bound. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local and the service playlist. Bindings and receivers
 * are set up in onStart and released in onStop, so every service reference must be null-checked
 * between those points.
 */
package com.mivorio.dev627090.app652671;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev627090.app652671.AudioService.PlaybackState;
import com.mivorio.dev627090.app652671.Playlist.ExpandMode;
import com.mivorio.dev627090.app652671.Playlist.RepeatMode;
import com.mivorio.dev627090.app652671.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the list adapter's click and item listener and as the TrackInfoOwner that receives
 * fetched metadata through showTrackInfo and setLastBadHtml.
 */
public class Audio178158 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener,
        TrackInfoOwner {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The six trackInfo strings are the text that dialog 2 displays; they are written by the fetch
     * callbacks, read in onPrepareDialog, and saved and restored through the instance state so an
     * open dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it stays null
     * until the first bind completes; almost every method checks it before use.
     */
    private AudioService playerService;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Overwritten from PodcastPreferences in each onStart; the STREAM default only holds before
     * the first onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view could not be found,
     * and is compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * May be replaced by the service's own Playlist instance when both describe the same list, or
     * by the playlist manager's loaded or expanded list, so code must not hold on to an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Kept so showToast can reuse one Toast and replace its text instead of stacking new toasts.
     */
    private Toast toast = null;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Both colors are recomputed by applyToolbarColors in onCreate and again when the toolbar
     * swatch is ready, so these initial values only matter before then.
     */
    private int normalColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * Vibrant swatch color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarSwatchColor;

    /**
     * The cache sync task needs both services; whichever connection callback arrives second sees
     * the other flag already set and starts UpdateCacheStatusTask.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheRefreshTask cacheListener;

    /**
     * Held so onStop can cancel a running reconciliation before the services are unbound.
     */
    private UpdateCacheStatusTask cacheSyncTask;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    /**
     * True only for an expandable playlist; onCreateOptionsMenu removes the refresh item when it
     * is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is created; also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * The item whose details are being fetched for the progress dialog; saved under
     * "GettingTrackInfo" so onCreate knows a fetch was running and can pick the shorter playlist
     * load age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream whose metadata could not be used; volatile so a value written through
     * setLastBadHtml from any thread is seen by isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; both the OK button and cancelling the dialog set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description view, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    /**
     * -1 means not yet read; onCreate fills it once from AppLabels.
     */
    int themeIndex = -1;
    /**
     * The pair describes a permission flow in progress: pendingPermissionRequest holds the action
     * code 1 (ringtone), 2 (notification) or 3 (alarm) and pendingPermissionType holds the track
     * index; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * playerBound is set by the connection callback, while playerBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * pending.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Whether the track resources need the playlist manager to expand them; decides between
     * asynchronous load or expand and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate the context menu entries and the matching actions in onContextItemSelected;
     * shareMenuEnabled separately controls the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; each tick shows or hides the current time text and then
     * flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; used to move dialog changes out of fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 means the display could not be obtained.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for a playlist item: the title, then the non-empty parts of album,
     * year and artist in parentheses joined by ", ", then the uri for remote items, all passed
     * into the listening_to format string. Example: title "Song", empty album, year "1999", artist
     * "Band", local file gives "Song (1999, Band)"; the same track as a remote item gives "Song
     * (1999, Band) " followed by its uri. A null item yields the format applied to "".
     */
    private String describeTrack(AudioItem trackItem) {
        String trackId = "";
        if (trackItem != null) {
            trackId = trackItem.title;
            // Without a title, the uri alone is used; no parentheses are added and the remote uri
            // is not appended again.
            if (trackId == null || trackId.length() <= 0) {
                String fileName = trackItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackId = trackItem.uri;
                } else {
                    trackId = "";
                }
            } else {
                String album = trackItem.album;
                String year = trackItem.year;
                String artist = trackItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // Parentheses are added only when at least one of album, year or artist is
                // present, so "Song" stays "Song" when all three are empty.
                if (hasAlbum || hasYear || hasArtist) {
                    trackId += " (";
                    if (hasAlbum) {
                        trackId += album;
                        if (hasYear) {
                            trackId += ", " + year;
                        }
                        if (hasArtist) {
                            trackId += ", " + artist;
                        }
                    } else {
                        if (hasYear) {
                            trackId += year;
                            if (hasArtist) {
                                trackId += ", " + artist;
                            }
                        } else {
                            if (hasArtist) {
                                trackId += artist;
                            }
                        }
                    }
                    trackId += ")";
                }
                // For remote items the uri follows the description, separated by one space only
                // when there is already text before it.
                if (trackItem.isRemote()) {
                    if (trackId.length() > 0) {
                        trackId += " ";
                    }
                    trackId += trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackId);
    }

    /**
     * On connection it takes the service instance, refreshes the seek bar, resumes the paused
     * blink, reconciles which Playlist object the activity and service share, applies any pending
     * autoplay, refreshes the mode indicators and starts the cache sync when the cache service is
     * also bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so the activity calls
            // AudioService methods directly instead of through intents.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            updateSeekBar();

            // Keep the current time blinking while paused.
            if (playerService.getState() == PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If the service has no tracks it adopts this list; if it already holds the same list,
            // the activity switches to the service's instance so both share one index and state,
            // and the adapter is pointed at it. A different, non-empty service list is left alone.
            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    playerService.startPosition = 0;
                    playerService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending autoplay request runs only once the service is available, then is
                // cleared so it does not repeat on the next bind.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // The cache service may have connected first; only then can the reconciliation run,
            // since it needs both services.
            if (cacheServiceBound) {
                cacheSyncTask = new UpdateCacheStatusTask();
                cacheSyncTask.activity = Audio178158.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    /**
     * Stores the cache service instance, queues this screen's cache file with it and, if the
     * player is already bound, starts the reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Queues this screen's own cache data file name with the cache service right after
            // each connection.
            cacheService.queueCacheFile("Audio178158_cache.dat");
            if (playerBound) {
                cacheSyncTask = new UpdateCacheStatusTask();
                cacheSyncTask.activity = Audio178158.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the listener reference on disconnect means a later connection starts
            // without the old listener.
            cacheListener = null;
        }
    };
    /**
     * Each tick toggles the current time text between visible and invisible; the service receiver
     * starts the controller on Paused and stops it, restoring visibility, on Preparing, Playing
     * and Stopped.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Supplies the layout the base activity inflates; onCreate then looks up views in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved UI state, and then either starts an
     * asynchronous load of an expandable playlist, builds a fixed playlist at once, or, when the
     * playlist manager is already busy, only restores the refresh state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178158_activity_title);

        // Inflates the music controls into the stub; NO_ID lets the inflated root keep the id from
        // its own layout instead of taking the stub's id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick, which tells them
        // apart by view id; each lookup is null-checked because the controls layout may lack a
        // button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shufBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shufBtn != null) {
            shufBtn.setOnClickListener(this);
        }
        ImageButton repBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repBtn != null) {
            repBtn.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; it selects the label used as fallback share text.
        if (themeIndex == -1) {
            themeIndex = AppLabels.getLabelId(this);
        }

        boolean wasGettingTrackInfo = false;
        // Restores the dialog and fetch state, the title text and the menu flags saved in
        // onSaveInstanceState; a non-null saved pendingTrackItem marks a fetch that was running
        // when the activity was torn down.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist, or build it directly when it can't be expanded.
        needsRefresh = false;
        // When the manager is idle this is a fresh start and the playlist must be obtained;
        // otherwise a load or expand started earlier will finish with a broadcast to
        // PlaylistManagerReceiver.
        if (!Audio178158_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio178158_track_types,
                    R.array.Audio178158_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean wasStopped = !showingTrackInfo && !wasGettingTrackInfo;
                // The age limit is in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, one day. A
                // limit of 0 is passed instead when the track info dialog was showing or a track
                // info fetch was in progress.
                loadPlaylistWithMaxAge(wasStopped ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the stored shuffle and repeat modes, and shown right away without any broadcast
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio178158/playlist_652671_627090_178158";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio178158_track_files,
                        R.array.Audio178158_track_titles,
                        R.array.Audio178158_track_descriptions,
                        R.array.Audio178158_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // If we're rotating while loading or expanding, set the playlist
            // state here.
            if (savedInstanceState == null){
                // Without saved state the expandable flag is not known, so it is recomputed and
                // the refresh action follows it.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178158_track_types,
                        R.array.Audio178158_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already in progress needs its spinner back; showRefreshProgress defers it
            // until the menu item exists.
            if (Audio178158_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // getDefaultDisplay is null-checked; displayRotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply colors, including toolbar colors if possible.
        applyToolbarColors(-1);
    }

    /**
     * Rebinds both services unless already bound or requested, registers the three broadcast
     * receivers that onStop unregisters, and refreshes the seek bar from any service state already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind service
        if (!playerBound && !playerBindRequested) {
            // Marking the request before bindService keeps a second onStart from binding again
            // while the connection is pending.
            playerBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this,
                    AudioService.class);
            // BIND_AUTO_CREATE creates the service if needed; the bind intent carries the play
            // action and player type 0.
            bindIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is rebound whenever it is not connected; its callback sets
        // cacheServiceBound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error. The null
        // checks keep one registration per start, since onStop nulls the receivers.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                // This receiver is registered through AudioCacheService.registerAppReceiver,
                // unlike the other two, which go through registerReceiver.
                AudioCacheService.registerAppReceiver(this, serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listens for the set-ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            // Listens for every result the playlist manager broadcasts for this screen: loaded,
            // not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Services still bound from before can make the seek bar live immediately; otherwise it is
        // disabled until the connection arrives.
        updateSeekBar();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178158_PlaylistManager.readStatus(this);

            // If results have been expanded, expand again and replace old
            // results. If results were loaded, check for updates.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The same one-day limit as in onCreate: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                loadPlaylistWithMaxAge((long) (1000 * 60 * 60 * 24));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Negative positions, such as a click on a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A device without telephony gets no ringtone entry; see hasTelephony for how that is
            // decided.
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // Play always hands the service this playlist and asks it to start at the
                    // list's current index, or at 0 when there is no playlist.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    playIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next only reach the service when it is playing this same list, so
                // they never skip tracks in an unrelated playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    // Without the service playing this list, only the local selection moves; the
                    // redraw shows the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // item.getItemId() is the track position, item.getGroupId() is the selected action.
        int editIndex = item.getItemId();
        // INVALID_POSITION is -1; such items are not row entries and go straight to the base
        // class.
        if (editIndex != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                // Setting a sound may need two grants: write-settings first, resumed in
                // onActivityResult, then storage, handled in requestStoragePermissionFor or
                // onRequestPermissionsResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, editIndex);
                        } else {
                            requestWriteSettingsPermissionFor(1, editIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, editIndex);
                        } else {
                            requestWriteSettingsPermissionFor(2, editIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, editIndex);
                        } else {
                            requestWriteSettingsPermissionFor(3, editIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the describeTrack text of the chosen row as plain text, falling back
                    // to the app label; a missing item or playlist shows a toast instead.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(editIndex);
                            if (selectedItem != null) {
                                String shareTrack = describeTrack(selectedItem);
                                if (shareTrack.length() == 0) {
                                    shareTrack = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Only records the item and shows progress dialog 3; onPrepareDialog for id 3
                    // starts the actual fetch.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(editIndex);
                        if (selectedItem != null) {
                            boolean isUri = (selectedItem.type.isLiveStream());
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play when finished.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(editIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A bound cache service is called directly and the break leaves the
                            // case; otherwise the download is started through an intent, with
                            // AUTOPLAY true here and false for group 12.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                    break;
                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(editIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(editIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen row.
                case 14:
                    playTrack(editIndex);
                    break;
                case 15:
                    playTrack(editIndex);
                    break;
                // Pause and stop only act when the service holds this list and the chosen row is
                // its current track, so they cannot affect a different track.
                case 16:
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(editIndex)) {
                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);
                        Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(editIndex)) {
                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);
                        Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Rewind the track to the start.
                    if (playerService != null && playlist != null) {
                        boolean changed;
                        // The service's current track is sought to 0 and its cache progress
                        // cleared; any other row only has its stored cache progress reset, which
                        // requires the cache service.
                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(editIndex)) {
                            playerService.startPosition = 0;
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(editIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(editIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        // The list is redrawn only when progress was actually reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent to that service.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(editIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;
                default:
                    // Returning here skips the handled = true below, so the base class decides.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the last
        // stored value is not saved.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio178158_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            // Clearing the request flag lets the next onStart bind again.
            playerBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Set views to null so future broadcasts and runnables don't manipulate them.
        titleText = null;
        seekBar = null;
        // Also clears refreshSpinning, so a stopped screen does not keep a pending spinner
        // request.
        hideRefreshProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handt = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareTrack = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the uri of a remote current item; with no loaded track
                // it describes the playlist's current item, and it finally falls back to the app
                // label.
                if (playerService != null && playerService.hasTrack()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareTrack = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackObj = playerService.getCurrentItem();
                    if (trackObj != null && trackObj.isRemote()) {
                        String trackLink = trackObj.uri;
                        if (shareTrack.length() > 0) {
                            shareTrack += " ";
                        }
                        shareTrack += trackLink;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTrack = describeTrack(playlist.getCurrentItem());
                }

                if (shareTrack.length() == 0) {
                    shareTrack = getString(R.string.listening_to,
                            AppLabels.getLabel(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                startActivity(intent);
                handt = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handt = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                savePreferences();
                expandPlaylist();
                handt = true;
                break;
            // Shuffle items leave handt false, so the base class also receives them after the mode
            // is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices need a playlist; without one, nothing is set and the item
                // goes to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handt = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handt = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handt = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handt = true;
                break;
        }

        return handt || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handt = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide share if sharing is not allowed, show it otherwise.
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset on every menu creation, so showRefreshProgress never touches an
        // item from an old menu.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, handt);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL maps to the off entry; every other shuffle mode checks the on
                // entry.
                MenuItem activeShuffleModeItem = shuffleSubmenu.findItem((shuffleMode ==
                        ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (activeShuffleModeItem != null) {
                    activeShuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem activeRepeatModeItem = repeatSubmenu.findItem(menuItemId);
                if (activeRepeatModeItem != null) {
                    activeRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            toolbarSwatchColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is checked under the "material" key through the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || Settings.System.canWrite(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the system "modify system settings" screen.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but NONE,
     * so only a device that reports no phone radio loses the ringtone option.
     */
    private boolean hasTelephony() {
        // Don't show ringtone option if we don't have telephony.
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Records the action and track, then asks the user to open the system write-settings screen
     * for this package; OK starts it with request code 50, while Cancel or dismissing clears the
     * pending pair.
     */
    private void requestWriteSettingsPermissionFor(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;

        DialogInterface.OnClickListener confirmClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog sends both buttons to this one listener, so the button id
                // decides; the default label falls through to the negative branch.
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmClick, cancelClick);
    }

    /**
     * Records the action and track, then carries out the action at once if storage is writable.
     * Otherwise it asks for WRITE_EXTERNAL_STORAGE, after a rationale dialog when the system says
     * one is due, using the action code 1 to 3 as the request code so onRequestPermissionsResult
     * can tell which sound type to set.
     */
    private void requestStoragePermissionFor(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds the
                                // action code recorded above.
                                ActivityCompat.requestPermissions(Audio178158.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmClick, cancelClick);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set now and the pending pair is
            // cleared; no result callback will follow.
            switch(requestCode) {
                case 1:
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Validates before handing off: external storage must be mounted, the index must be valid in
     * the playlist, the item must not be a live stream, and a ringtone also needs telephony. It
     * then sends the item, the playlist folder and the ringtone type to SetRingtoneService; each
     * failure shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist != null && playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        final String UNSUPPORTED_MESSAGE = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, UNSUPPORTED_MESSAGE, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds need no telephony; only TYPE_RINGTONE is
                        // refused on a device without a phone.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                            setSoundIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            setSoundIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setSoundIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setSoundIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String UNSUPPORTED_MESSAGE = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, UNSUPPORTED_MESSAGE, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean isCachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state on a worker
     * thread, returning whether any record changed so onPostExecute can redraw the list. The
     * activity field must be set before execute, and both services are read through it.
     */
    final class UpdateCacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio178158 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean hasChanges;
            // Without a playlist or cache service there is nothing to reconcile, and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheSettingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in as the
                    // current item for the isSameTrack checks below.
                    AudioItem currentItem = playingCurrentPlaylist
                            ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    hasChanges = false;
                    // The loop also checks isCancelled, so onStop's cancel(true) ends the work
                    // between items.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isPlaying = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                // Un-mark downloads whose file is gone or when caching is off.
                                if (cacheItem.finished
                                        && !(cacheSettingEnabled && activity.isCachedFileExists(fileName))) {
                                    activity.cacheService.setFinished(fileName, false);
                                    hasChanges = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started.
                                if (autoDownloadEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isPlaying)) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The item now in the player gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, so its row shows the live state.
                            if (playingCurrentPlaylist && isPlaying) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only check for downloads whose file is gone.
                    int listSize = activity.playlist.size();
                    hasChanges = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.contains(fileName)
                                    && activity.cacheService.getItem(fileName).finished
                                    && !(cacheSettingEnabled && activity.isCachedFileExists(fileName))) {
                                activity.cacheService.setFinished(fileName, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else {
                hasChanges = false;
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hasChanges) {
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A primaryColor of -1 means derive normalColor as the contrast of the toolbar theme color;
     * any other value is used as is. highlightColor starts equal to normalColor and is replaced by
     * the theme's inactive variant when the theme attribute resolves. Transport icons and time
     * texts get normalColor, and the shuffle and repeat indicators get highlightColor until their
     * update methods recolor them by mode.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            // A resource id of 0 means the attribute is not set in the theme, so normalColor keeps
            // its previous value.
            int textThemeResId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (textThemeResId != 0) {
                int playbackColorTint = ThemeUtils.getStyleColor(this, textThemeResId);
                normalColor = ThemeUtils.getContrastColor(playbackColorTint);
            }
        } else {
            normalColor = primaryColor;
        }

        highlightColor = normalColor;
        int accentTextThemeResId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (accentTextThemeResId != 0) {
            int accentThemeColor = ThemeUtils.getStyleColor(this, accentTextThemeResId);
            highlightColor = ThemeUtils.getInactiveColor(accentThemeColor, normalColor);
        }

        // normalColor
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(normalColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // highlightColor
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(normalColor);
        }
    }

    /**
     * Moves the playlist's current index, then asks the service to play that position. The item is
     * looked up through the adapter, and nothing is sent without both an item and a bound service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Update playlist index.
            playlist.setCurrentIndex(position);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }
        if (selectedItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoResume(false);
            Intent commandIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            commandIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", position);
            startService(commandIntent);

            // Clearing titleText makes updateSeekBar, which sets the title only when titleText is
            // null, refresh the title for the new track.
            titleText = null;
            // The same command intent doubles as the bind intent when the service is not yet
            // bound.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(commandIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this same
     * playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                    // name.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink with the time visible and resets the seek bar and time to 0:00.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeText != null) {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeText != null) {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again here before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeText != null) {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already shows the no_track
                            // placeholder or is null.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after each state change so rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        // Position updates arrive only while the seek bar exists; onStop nulls it,
                        // so these are skipped after stop.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder. A stopped player
                    // whose title is not that placeholder gets an empty title instead, matching
                    // the Stopped case above.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (playerService != null) {
                        if (playerService.getState() == PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the current one while
     * keeping the stored modes, a missing saved list triggers an expand, and an expanding error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // True when the service has no playlist or already holds this one; only then is
                // the service given the new list after the swap below.
                boolean playlistModified =
                        (playerService != null &&
                                (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSameAs(playlist)));

                // Preserve whatever the mode was before potentially overwriting it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through a static holder, not through the intent, so
                // it is read from there.
                Playlist loadedPlaylist = Audio178158_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist keeps the service's current track selected in the
                    // new list before the list is shown.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again so the stored file matches the list in
                    // use.
                    savePlaylist();
                    if (playlistModified) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getState() == PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No usable saved list, for example one past its age limit, so a fresh expand is
                // started.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean playlistModified =
                        (playerService != null &&
                                (playerService.getPlaylist() == null ||
                                        playerService.getPlaylist().isSameAs(playlist)));

                // Preserve whatever the mode was before potentially overwriting it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio178158_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistModified) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist currentPlaylist = playerService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // If the service's index is -1 or points to a different item than the one
                    // playing, the playing item is located in the new list, first by item and then
                    // by uri; example: service index 2 but playing the track now at index 5 gives
                    // currentIndex 5.
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
                        AudioItem nowPlaying = playerService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player's state is copied so savePreferences writes the right playerState
                // name.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * The time and title views are looked up again whenever the cached reference is null, which
     * happens after onStop or playTrack clear them.
     */
    private void setTotalTimeText(String newText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(newText);
        }
    }

    private void setCurrentTimeText(String newText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(newText);
        }
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when the title view cannot be found, so it can be saved and
        // restored later.
        statusText = newTitle;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(newTitle);
        }
    }

    /**
     * Updates the seek bar and current time from the service once a second and reposts itself only
     * while the player is playing; a null seekBar, as after onStop, ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getPosition();
                    // A position of -1 shows 0:00 as the time text.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // Reset seekbar and current time.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the seek bar, times and play/pause buttons from the player service.
     **/
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service plays this list; otherwise it is disabled so
            // drags cannot seek an unrelated track.
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    // The maximum is the service duration, so progress and seek positions use the
                    // same units as getPosition and seekTo.
                    seekBar.setMax(playerService.getDuration());
                    if (titleText == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int currentPosition = playerService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = playerService.getDuration();
                    if(totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop while playing; a paused player gets a
                    // single update.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, which keeps the service's own position updates
                        // from feeding back into seekTo.
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * JSON file afterwards. The expander built here carries the path, modes and owner class and is
     * handed over through the manager's static holder; the result arrives as PLAYLIST_EXPANDED or
     * ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio178158_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio178158/playlist_652671_627090_178158";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio178158_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178158_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178158_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178158_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178158_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                "Audio178158_playlist.json");
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Has the manager write the current list to the JSON file; the list object is passed through
     * the static holder, and PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.action.SAVE",
                null, this, Audio178158_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                "Audio178158_playlist.json");
        // Audio178158_PlaylistManager saves this object.
        Audio178158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, handled by adopting the list, or
     * PLAYLIST_NOT_LOADED, which starts an expand; the age limit is passed through unchanged.
     */
    private void loadPlaylistWithMaxAge(long milliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app652671.Audio178158.PlaylistManager.action.LOAD",
                null, this, Audio178158_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                "Audio178158_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(loadIntent);
    }

    /**
     * Writes the scroll row, player state and current track to this activity's private
     * preferences, separate from the shared preferences file that holds the shuffle and repeat
     * modes; commit writes synchronously before returning.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Remember the first fully visible row of the list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so the top row is stored
            // instead.
            if(index == -1) {
                index = 0;
            }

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // This section shows the trackInfoShoutcast text, the stream status lines built in
                // showTrackInfo.
                View cartHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View cartDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView cartText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(cartHeading != null) {
                        cartHeading.setVisibility(View.VISIBLE);
                    }
                    if(cartDivider != null) {
                        cartDivider.setVisibility(View.VISIBLE);
                    }
                    if(cartText != null) {
                        cartText.setText(trackInfoShoutcast);
                        cartText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(cartHeading != null) {
                        cartHeading.setVisibility(View.GONE);
                    }
                    if(cartDivider != null) {
                        cartDivider.setVisibility(View.GONE);
                    }
                    if(cartText != null) {
                        cartText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the view has laid out its new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                // Live streams get server metadata unless their uri matches lastBadHtml, in which
                // case the dialog opens at once with blank details.
                if(item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // Fetch the stream's server metadata.
                        pendingTrackItem = item;
                        // A failed fetch records this uri. The next info request for the same
                        // stream then skips the fetch and shows blank details.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataResultListener(this, item));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        // This stream had no usable metadata last time.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // The callback clears the fetch state, closes the progress dialog and opens
                    // the info dialog; a missing title falls back to the item's title, and a null
                    // info leaves album, artist and year empty.
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String title = info != null ? info.title : null;
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        currentTask = assetTask;
                        try {
                            String localFileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when it is set: folder "music"
                            // and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                            // opens "a.mp3".
                            String distinctFileName = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + localFileName : localFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(distinctFileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog is still shown, with
                            // blank metadata, via a posted runnable.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callbacks);
                        currentTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Records the uri of a stream whose metadata could not be used, so the next info request for
     * that stream skips the fetch.
     */
    public void setLastBadHtml(String html) {
        lastBadHtml = html;
    }

    /**
     * False for a null uri, so such a stream goes straight to blank details instead of a fetch.
     */
    private boolean isNewBadHtml(String fileName) {
        return (fileName != null && !fileName.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state, then on the handler's thread closes the progress dialog and fills
     * the trackInfo fields. A stream song title is appended after two line breaks: item "Radio"
     * with song "Tune" gives "Radio", a blank line, then "Tune". The status block lists online or
     * offline, listeners, peak, maximum and bitrate; artist, album and year are emptied.
     */
    public void showTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        currentTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");
                    // An empty result is detected by comparing the reference against
                    // TrackMetadata.empty(), or by a null value.
                    if(trackInfo == TrackMetadata.empty() || trackInfo == null) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if(trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero streamStatus is shown as online, and zero as offline.
                        trackInfoShoutcast = getString((trackInfo.streamStatus != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled and the dialog removed; with no task,
                        // the cancel just closes the dialog.
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Sequential mode shows the icon in the dimmer highlightColor and shuffle in normalColor, so
     * the active state stands out.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon; ALL_TRACKS keeps the plain repeat icon but uses normalColor,
     * while OFF uses highlightColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themeColor);
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and describe the same list; used
     * as the guard before sending track-specific commands.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (playerService != null && playlist != null) && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * The stored preference wins, and a missing entry reads as SEQUENTIAL; valueOf never returns
     * null, so the playlist and service fallbacks are reached only when the preferences object is
     * null. An unknown stored name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local list, shuffling it when turning shuffle on, and on the service's
     * list, which is shuffled too only when its order differs from the local one. Then it updates
     * the indicator, stores the mode under PLAYLIST_MODE and shows the toast if text was given.
     */
    private void setShuffleMode(ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Pushes the mode to the service and the local list, then updates the indicator and stores it
     * under REPEAT_MODE so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(RepeatMode repeat, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the Toast once and reuses it, so quick mode changes replace the message instead of
     * queueing new ones.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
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
     * OK and Cancel share one click listener, which must check the button id; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmClick,
            DialogInterface.OnCancelListener cancelClick) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmClick)
            .setNegativeButton(android.R.string.cancel, confirmClick)
            .setOnCancelListener(cancelClick)
            .create()
            .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        playerService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or swaps in the
     * new list. It then restores the scroll row saved by savePreferences and runs a pending
     * autoplay of track 0 when the service is stopped, or paused while holding a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio178158));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restore index of the first visible item in the list
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(needsRefresh && playlist != null && playerService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
                if(playerService.isStopped() || playerService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * With the refresh item present, its view becomes an indeterminate progress layout; before the
     * menu exists, the request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);

            refreshSpinning = false;
        } else {
            // Start progress when the menu item is created.
            refreshSpinning = true;
        }
    }

    /**
     * Restores the refresh item's normal icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }
}
