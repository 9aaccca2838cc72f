/*
 * Plays one fixed playlist through a bound AudioService and shows it as a RecyclerView with play,
 * pause, seek, shuffle and repeat controls. Audio178151_PlaylistManager loads, expands and saves
 * the list as a started service and answers by broadcast to PlaylistManagerReceiver.
 * AudioServiceReceiver applies playback broadcasts only while the service holds this list. onStart
 * binds the audio and cache services and registers both receivers, and onStop undoes each step.
 * Once both services are connected, CacheSyncTask reconciles every item's cache state in the
 * background. Long-press actions cover downloads, track info through dialogs 3 and 2, and setting
 * system sounds after permissions.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev627090.app652671.Playlist.ShuffleMode;
import com.mivorio.dev627090.app652671.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and both PlaylistAdapter callbacks. The adapter therefore
 * reports row taps and context-menu requests back to this activity by list position.
 */
public class Audio178151 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.AdapterClickListener,PlaylistAdapter.AdapterItemListener {
    /**
     * Supplies the content layout for MivorioActivity. onCreate later looks up the recycler, the
     * control buttons and the music_controls stub inside this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Non-null only between onStart and onStop. onStart registers a receiver only while this is
     * null, so the same receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in onServiceConnected. onServiceDisconnected and onStop leave it in place, and only
     * onDestroy sets it to null, so a non-null value does not prove the bind is still live.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the download and delete actions fall
     * back to started-service intents, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Registered with registerReceiver in onStart and unregistered in onStop, where it is set back
     * to null.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds. It guards
     * unbindService in onStop and, together with bindRequested, a second bind in onStart.
     */
    private boolean serviceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed. It is saved with instance
     * state, so a recreated activity shows the spinner again once onCreateOptionsMenu runs.
     */
    private boolean startProgressWhenReady;
    /**
     * Read in onCreateOptionsMenu to keep or remove the refresh item. It is set to true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource playlist has to be expanded by the manager. When true, onStop saves
     * the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Checked in updateList and onServiceConnected. Both play track 0 and reset the flag when it
     * is set and the service is known.
     */
    private boolean pendingPlaylistSync;
    /**
     * The lookup behind dialog 3. It is non-null while a fetch may still deliver a result, so
     * cancelling dialog 3 and onDestroy can stop the task through this field. The helper listeners
     * set it back to null when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, and saved and restored with the instance state; compared against stream URIs in
     * isNewHtml.
     */
    volatile String lastBadHtml;

    // Start Fields used to save instance state
    private static final String kShowingTrackInfo = "ShowingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each save and its matching read must
     * use the same constant. kGettingTrackInfo holds the AudioItem whose fetch was still running.
     */
    private static final String kGettingTrackInfo = "GettingTrackInfo";
    private static final String kLastBad7Html = "LastBad7Html";
    private static final String kTrackTitle = "TrackInfoTitle";
    private static final String kTrackAlbum = "TrackInfoAlbum";
    private static final String kTrackArtist = "TrackInfoArtist";
    private static final String kTrackYear = "TrackInfoYear";
    private static final String kTrackShoutcast = "TrackInfoShoutcast";
    private static final String kTrackDescription = "TrackInfoDescription";
    private static final String kTrackInfoScrollY = "TrackInfoScrollY";
    private static final String kStartProgressWhenReady = "StartProgressWhenActionReady";
    private static final String kNeedRefreshAction = "NeedRefreshAction";
    private static final String kPlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String kStatusText = "StatusText";
    // End Fields used to save instance state

    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingPosition hold the ringtone, notification or alarm action (1,
     * 2, 3) and the list position while permission screens are open; -1 in either means nothing is
     * pending.
     */
    private int pendingPosition = -1;

    /**
     * True while cacheConnection is connected. Each connection callback starts CacheSyncTask only
     * when the other service is also ready.
     */
    private boolean cacheBound;

    /**
     * Set when a bind to the audio service has been asked for, from onStart or playTrack. onStop
     * resets it only together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * The latest sync task, started by whichever service connects second. onStop cancels it and
     * clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable passes it
     * the activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate asks AppLabels. The share actions pass it to AppLabels.getLabel to
     * build their fallback text.
     */
    int appLabelId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * The parent class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list the adapter shows. After onServiceConnected adopts the service's matching list,
     * this may be the very instance the service plays, so index and mode changes made here also
     * reach the service.
     */
    private Playlist playlist;
    /**
     * seekBar and titleView are cleared in onStop and looked up again when needed. updateSeekBar
     * looks the bar up afresh on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * True while dialog 2 should be showing. It is set just before showDialog(2), cleared by the
     * dialog's OK button or by cancelling, and saved with instance state so a recreated activity
     * reopens the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the ScrollView in dialog 2. It is captured only when the dialog is
     * showing at save time and reset to 0 whenever new info is set, so only a recreated dialog
     * reopens part-way down.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. onPrepareDialog hides any row whose string
     * is null or empty; the title instead falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item that dialog 3 is fetching info for. It is set before showDialog(3) and cleared when
     * the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
     * instance state and compared against no_track when playback stops.
     */
    private String statusText;
    /**
     * Created on first use by showToast and then reused for every mode-change message.
     */
    private Toast toast = null;

    private int swatchColor;
    /**
     * Both colors stay at this default until applyColors runs.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Feature switches. Each hides its context-menu or options-menu entry when false, and the
     * ringtone, notification, alarm and share actions check theirs again when selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the pause blink. Each tick of blinkTask flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Paused broadcasts and a paused service on connect start this controller. Every other
     * playback state stops it and makes the time visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the time when blinkVisible is true and then flips it, so the
                // time blinks on and off.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control bar by view id. Play, pause and stop go to the service as
     * started-service intents built from its own action strings, and each does nothing while
     * audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the index refers
                    // to this list; the index falls back to 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Addressed to the service's own class with its play action. The extras name
                    // the track to play and the player type.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart sends in its bind intent.
                    playIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go through the service;
                // otherwise only the local index moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local index moves here. notifyDataSetChanged redraws every row, so
                    // the highlighted current row follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells the playlist that the move came from the user rather than from
                    // a finished track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button works as a
                // two-way toggle.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffle(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffle(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeat(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeat(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeat(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists;
                        // otherwise the earlier stored values stay as they were.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the scroll row on every pause, so the next updateList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. resultCode is not consulted; the
        // permission is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retries the pending action only if both values survived; a denial clears them.
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestPermissionAndSet(pendingRequestCode, pendingPosition);
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Builds the controls and the list, restores the dialog and progress state, then starts
     * loading or building the playlist. The services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178151_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps its own id; onToolbarSwatchReady later
            // looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gave no view, the stub is hidden instead of being left in the layout.
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because setPlayPauseVisibility toggles them. The
        // other buttons only need a click listener.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler must exist in the layout, because the next call would throw on null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Give the RecyclerView a fixed size.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager to position elements within a RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is resolved once per instance; -1 marks it as not yet looked up.
        if (appLabelId == -1) appLabelId = AppLabels.getLabelId(this);

        boolean restoreTrackInfo;

        // Track info is restored if the dialog was showing or a fetch was in progress, that is, if
        // a kGettingTrackInfo item was saved.
        if (savedInstanceState != null) { //Restore state
            showingTrackInfo = savedInstanceState.getBoolean(kShowingTrackInfo);
            // The bad URI is kept across recreation, so isNewHtml still refuses a stream whose
            // lookup failed before.
            this.lastBadHtml = savedInstanceState.getString(kLastBad7Html);
            // getParcelable returns null when the key is missing, which is the case whenever no
            // fetch was pending at save time.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(kGettingTrackInfo);
            restoreTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(kTrackTitle);
            trackInfoAlbum = savedInstanceState.getString(kTrackAlbum);
            trackInfoArtist = savedInstanceState.getString(kTrackArtist);
            trackInfoYear = savedInstanceState.getString(kTrackYear);
            trackInfoShoutcast = savedInstanceState.getString(kTrackShoutcast);
            trackInfoDescription = savedInstanceState.getString(kTrackDescription);
            // The default of 0 covers saves made while dialog 2 was hidden, when no scroll value
            // is written.
            trackInfoScrollY = savedInstanceState.getInt(kTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(kStatusText);
            // The title is restored before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            // Restore the progress indicator in the action bar if needed
            startProgressWhenReady = savedInstanceState.getBoolean(kStartProgressWhenReady);
            needRefreshAction = savedInstanceState.getBoolean(kNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(kPlaylistIsExpandable);
        } else {
            restoreTrackInfo = false;
        }
        // A sync is never carried over from a previous instance.
        this.pendingPlaylistSync = false;

        // Unless the manager is loading or expanding, the list is either loaded from the saved file
        // or built directly from resources.
        if (!Audio178151_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178151_track_types, R.array.Audio178151_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. A max age of 0 is passed when track info is
                // being shown or restored.
                this.loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 24 * 60 * 60 * 1000L /*Milliseconds in a day*/ : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path is used in expandPlaylist; the two must stay identical.
                builder.path = "Audio178151/playlist_652671_627090_178151";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio178151_track_files, R.array.Audio178151_track_titles, R.array.Audio178151_track_descriptions, R.array.Audio178151_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences, so a freshly built list starts with the user's
                // saved shuffle and repeat choices.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // With a non-expandable list everything is ready at once: updateList attaches the
                // adapter and restores the scroll row without waiting for any broadcast.
                updateList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; a recreation keeps the restored
            // flags. Here the playlist stays null until a PlaylistManager broadcast supplies one.
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value, so the refresh action
                // exists exactly when the list is expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178151_track_types, R.array.Audio178151_track_files);
            }
            // The spinner is shown while an expansion begun by an earlier instance is still
            // running.
            if (Audio178151_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Specify the audio stream volume to modify
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Set up a reference to the LinearLayout we just added
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        //Call the AdManager to configure an ad view
        AdManager.show(this, layout);
        
        // -1 means no toolbar color yet, so theme colors are used.
        applyColors(-1);
    }

    /**
     * Registered in onStart through AudioCacheService.registerAppReceiver and unregistered in
     * onStop, so it reacts only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service is playing this activity's
            // playlist, so another screen's playback never changes these controls.
            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");

                    // The STATE extra must be present and must be a PlaybackState name; a null or
                    // unknown value makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Passing true shows pause here, because the outer check already
                            // ensures the service is on this list.
                            setPlayPauseVisibility(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Preparing resets the seek bar and time to 0:00 and stops any pause
                            // blinking, so the previous track's position is not shown while the
                            // next one loads.
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopped can arrive before updateSeekBar has run, so the bar is
                            // looked up here if needed.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            setPlayPauseVisibility(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // text, which stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads duration and position from the service and
                            // starts the one-second progress ticks.
                            updateSeekBar();
                            setPlayPauseVisibility(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While paused, the current time blinks; any other state stops the
                        // blinking and leaves the time visible.
                        case Paused:
                            setPlayPauseVisibility(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's play state follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra gives 0, which puts the bar at the start and the time
                        // text at its formatted zero.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A stopped service blanks the title
                    // unless no_track is already shown, which matches the Stopped case above.
                    if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                    // A broadcast without a message leaves the title as it was.
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Results that arrive while the activity is stopped are not received; onRestart asks the
     * manager again based on its saved status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Receives results from Audio178151_PlaylistManager. Each loaded or expanded list
            // replaces playlist and is pushed to the service only when the service was on the old
            // one.
            if ("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying must be computed before playlist is replaced below, because
                // afterwards isSameAs would compare against the new list. A service with no
                // playlist counts as playing this one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the loaded list is assigned, so the
                // user's current shuffle and repeat choices override whatever was stored in the
                // file.
                ShuffleMode playlistMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();
                // The manager hands the list over through a static getter, not through the intent.
                // A null list leaves playlist, adapter and service unchanged.
                Playlist pl = Audio178151_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncPlaylist runs before updateList, so the adapter receives a list whose
                    // current index already matches the service's track.
                    syncPlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back here; the EXPANDED branch does not save,
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        // wasPlaying can be true only when audioService is non-null, so this call
                        // always has a service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar is refreshed against the new list, because
                    // isPlayingThisPlaylist now compares against it.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering rule as the LOADED branch: decide wasPlaying before the list is
                // swapped.
                boolean wasPlaying = audioService == null ? false : (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSameAs(playlist));
                ShuffleMode playlistMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();
                Playlist pl = Audio178151_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress indicator is hidden even when no cached playlist came back, so a
                // failed expansion never leaves it spinning.
                hideProgress();
            } else if ("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored, so only a named status can hide the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name, otherwise valueOf throws;
                    // only ERROR_EXPANDING affects the UI.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter and restores the saved scroll row. If a sync is pending and
     * the service is known, it may also play from the first track.
     */
    private void updateList() {
        if (recyclerView != null) {
            // The adapter is created once and later only handed the new playlist, so scroll
            // position and holders survive list swaps.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178151));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the first fully visible row saved by savePosition; the default
                // is 0.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            //Check if there's a pending action to transfer user to the current track.
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                // wasPlaying is read before playTrack, which replaces the service's playlist. &&
                // binds tighter than ||, so this plays track 0 when the service is stopped, or
                // when it is paused on a different list.
                boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());

                //Play the first track of the new list if currently playing a track in the old one.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !wasPlaying) {
                    playTrack(0);
                }
                // The flag is cleared whether or not a track was started, so a sync is tried only
                // once.
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * The stored name wins. The playlist, then the service, then SEQUENTIAL are used only when no
     * mode could be read from preferences.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode orderMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored string must be a ShuffleMode name, otherwise valueOf throws.
            orderMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            } else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = ShuffleMode.SEQUENTIAL; //Default
            }
        }
        return orderMode;
    }

    /**
     * Same lookup order as getShuffleMode, reading REPEAT_MODE from the same file, with OFF as the
     * last default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored string must be a RepeatMode name, otherwise valueOf throws.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF; //Default
            }
        }
        return repeatMode;
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is found on first use and cached; later calls only set its text.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // The pause button is shown only when playing and the service is on this playlist;
        // otherwise play is shown. Exactly one of the two is visible.
        boolean playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and preferences, then updates
     * the indicator. A non-empty text is also shown as a toast.
     */
    private void setShuffle(ShuffleMode orderMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = orderMode;
            // Only SHUFFLE calls shuffle(). SEQUENTIAL just sets the mode field on the list.
            if (orderMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // When the service already holds the local instance, adopted in onServiceConnected,
        // hasSameOrder prevents a second shuffle.
        Playlist pl = audioService == null ? null : audioService.getPlaylist();
        if (pl != null) {
            pl.shuffleMode = orderMode;
            if (orderMode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list,
                // or when there is no local list.
                if (playlist == null ? true : !pl.hasSameOrder(playlist)) pl.shuffle();
            }
        }
        // The indicator follows the requested mode even when neither list exists.
        updateShuffleIndicator(orderMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Shuffle and repeat are stored in one preferences file under PLAYLIST_MODE and
                // REPEAT_MODE; the getters below read the same file and keys.
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so no toast is shown for them.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so repeated taps update its text instead of creating a new
            // toast each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE gets the active tint and every other mode the inactive tint. Both colors come from
     * applyColors.
     */
    private void updateShuffleIndicator(final ShuffleMode orderMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // orderMode must be non-null, because switching on a null enum throws. SHUFFLE only
            // re-tints and keeps the current drawable.
            switch (orderMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffle, this tells the service directly through setRepeatMode and sets the local
     * list's field without reordering anything.
     */
    private void setRepeat(RepeatMode repeatMode, String text) {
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
                // Stored by enum name under the key that getRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint. repeatMode must be non-null, because a switch on null throws.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    //Tint it with active color
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. The group id chooses the action and the item id carries
        // the position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an existing item; the sound and share entries
                // appear for any valid position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneEnabled && isCellular()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decides both whether the ringtone entry is offered and whether setRingtone accepts a
     * ringtone request.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) playTrack(position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean r;
        // The menu item id is the list position and the group id is the action, as built in
        // onCreateItemContextMenu; -1 goes straight to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            // Groups 1 to 3 change system sounds. On API 23 and later they need write-settings
            // access first, then storage permission.
            switch (menuItem.getGroupId()) {
                case 1: //ringtone
                    if (ringtoneEnabled) {
                        // With settings access already granted, the storage-permission step runs
                        // next. Otherwise the action is parked in the pending fields until the
                        // settings screen returns.
                        if (canWriteSettings()) {
                            requestPermissionAndSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: //notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: //alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: { //share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String messageText = formatNowPlaying(audioItem);
                                // An item with no usable text falls back to "listening to" plus
                                // the app label.
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                // A plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(Audio178151.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio178151.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case 6: {//track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // dialog 3 reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Groups 11 and 12 differ only in the autoplay flag. The bound-service call and
                // the fallback intent must pass the same value.
                case 11: { // Download and start playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are queued; other
                        // items are ignored without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument carries the autoplay flag; the second is
                                // false in both groups.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // When the cache service is not bound, the request is sent as a
                                // started-service intent with the URI and autoplay extra.
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 12: { // Download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 13: { // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Groups 14 and 15 both just play the position. playTrack sets the current index,
                // hands the list to the service and sends the play intent.
                case 14: {//start track
                    playTrack(position);
                }
                break;
                case 15: {
                    playTrack(position);
                }
                break;
                case 16: { //pause track
                    // Pause and stop act only when the position is the current item of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // startPosition and auto-resume are reset on the service before the intent
                        // is sent, as playTrack also does.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case 17: { //stop track
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case 18: { //reset the track position
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        // nowPlaying means the service holds this list and the position is its
                        // current index, whatever the playback state.
                        boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        // For the playing item, both the player and the cached position go back to
                        // 0. For other items only the cached position is reset, and only when the
                        // cache service is bound.
                        if (nowPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // seekTo(0) moves the live player, while setProgress below resets the
                            // position the cache service remembers for that URI.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            doRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: { //Delete cache item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    // Unknown groups return the superclass result directly instead of reporting
                    // the item as handled.
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group reports the item as handled, even when its guard did nothing.
            r = true;
        } else {
            r = super.onContextItemSelected(menuItem);
        }
        return r;
    }

    /**
     * Plays one position of this list through the service, binding first if needed. For example,
     * tapping row 3 sets index 3, hands the list over and sends play with TRACK_INDEX 3.
     */
    private void playTrack(int position) {
        // The index is set before the adapter is queried, so the adapter already shows the new
        // current row. Nothing is sent to the service when the adapter or service is missing.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item from the adapter ends the method here without contacting the service.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // The whole list is handed over every time, so the service plays this activity's list
            // even if it was on another one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio178151.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes updateSeekBar reload the title from the service, because it
            // only sets the title when titleView is null.
            titleView = null; //Request reload of text from audioService
            // When the service is not bound yet, the play intent doubles as the bind intent;
            // onServiceConnected then calls updateSeekBar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True whenever the service holds the same list by isSameAs, whether it is playing, paused or
     * stopped. Most receivers and controls depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration is the bar's maximum; -1 from the service means unknown and shows 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 is treated like an unknown duration: the bar goes to 0 and
                    // the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Progress ticks start only while playing; progressUpdater keeps
                        // rescheduling itself every 1000 ms until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Setting a listener replaces the previous one, so repeated calls do not stack
                // listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist;
                        // programmatic updates do not loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {

                    }
                });
                // Play and pause buttons follow the service state once the bar is enabled.
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // With no service, or with another list playing, the bar is disabled and keeps its
                // last progress.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Binding this Client to the AudioPlayer Service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service must return a ServiceBinder, whose serviceRef gives the
            // AudioService instance.
            ServiceBinder b = (ServiceBinder) service;
            // audioService is set here and kept after onServiceDisconnected, which only clears
            // serviceBound.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blink at once, so the time blinks after reconnecting.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service with no or an empty playlist is given this activity's list. For the
                // same playlist, the service's instance is adopted and handed to the adapter, so
                // both share one index and order.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(pl);
                }
                // A pending sync waits for the service connection and then starts from the first
                // track.
                if (pendingPlaylistSync) {
                    //Start playing from the first track of the new list.
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
            // Indicators are refreshed from preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            if (cacheBound) {
                // The sync starts here when the cache service connected first; cacheConnection
                // covers the other order, so either way it starts once both are bound.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178151.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop still skips unbindService once it sees serviceBound
            // false.
            serviceBound = false;
        }
    };

    /**
     * Hands list to the audio service while keeping the service's current track. Does nothing when
     * the service is not bound or list is null.
     */
    private void syncPlaylist(Playlist list) {
        if (audioService == null) return;
        if (list == null) return;
        Playlist pl = audioService.getPlaylist();
        if (pl != null) {
            Playlist.validate();
            // The service's list is compared with the playlist field, not with list; when the
            // check finds them equal, the index resolution below is skipped.
            if (!pl.isEqualTo((Object)playlist)) {
                //It must be a different playlist, so see if it's a new version
                if (!pl.isSameAs(list)) {
                    //The playlist hasn't changed, so let it play
                    return;
                }
                //Sync current playlist position.
                int index = pl.getCurrentIndex();
                // The service's index is kept only if it is valid and still points at the item the
                // service is playing. Otherwise the playing item is looked up in the new list,
                // first by item and then by URI, and the index becomes -1 if it is not found.
                if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                    // For example, if the service's index is -1, its current item is searched for
                    // in list; when found at position 2, the new list's current index becomes 2.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = list.indexOf(audioItem);
                        if (index == -1) {
                            index = list.indexOfUri(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An unresolved index (-1) leaves the new list's current index as it was.
                if (list.isValidIndex(index)) list.setCurrentIndex(index);
            }
            // The new list takes the service's playback state whenever the service already had a
            // playlist, even if the early return above was not taken.
            list.playerState = audioService.getState();
        }
        // Reached when the service had no playlist or when the index was synced; the service then
        // plays from the new list, starting at position 0.
        audioService.setPlaylist(list);
        audioService.startPosition = 0;
    }
    
    /**
     * Saves by publishing the list through the static setter, then sending SAVE with the file name
     * that loadPlaylist also uses.
     */
    private void savePlaylist() {
        // The manager receives only the filename; the list itself travels through
        // setCurrentPlaylist.
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.action.SAVE", null, this, Audio178151_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178151_playlist.json");

        // The list is published before startService, so the manager already finds it when the SAVE
        // intent is handled.
        Audio178151_PlaylistManager.setCurrentPlaylist(this.playlist);
        
        startService(intent);
    }
    
    /**
     * Rebuilds the list from resource arrays in the manager. The cached playlist seeds id, modes
     * and owner; SAVE_AFTER_EXPANDING is true, so the EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio178151_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio178151/playlist_652671_627090_178151";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed list is published before the EXPAND intent starts, so the manager has it as
        // soon as it begins.
        Audio178151_PlaylistManager.setCurrentPlaylist(builder.build());

        // These resource ids and the file name are the same ones onCreate and loadPlaylist use, so
        // the expanded, saved and loaded lists describe one playlist.
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178151_track_files);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178151_track_titles);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178151_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178151_track_types);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178151_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showProgress();
    }
    
    /**
     * Mirrors audioConnection for AudioCacheService; the two together start CacheSyncTask once
     * both services are bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The index file name is set on every connection.
            cacheService.queueCacheFile("Audio178151_cache.dat");
            if (serviceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178151.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService stays set after a disconnect; only the flag is cleared.
            cacheBound = false;
        }
    };

    private boolean isNewHtml(String html) {
        // Null is never new; any other value is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows the stream info of trackInfoItem; called by AudioResultListener and for a stream whose
     * status page failed before.
     */
    void showDialog(final AudioItem trackInfoItem, final TrackMetadata metadata) {
        // Clearing task and item first means a later state save no longer records a fetch in
        // progress.
        dismissPrepareProgress();
        // Posted to the main handler because the callback may arrive after onPrepareDialog or from
        // the task's completion path; dialog calls must run on the main thread.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Dialog 3 is removed rather than dismissed, so it is not restored on the next
                // recreation.
                removeDialog(3);
                // setTrackInfo fills the fields that onPrepareDialog reads, so it has to run
                // before showDialog(2).
                setTrackInfo(trackInfoItem, metadata);
                prepareSourceIfEpisodeMissing();
                // The flag is set before showDialog so that the check in onPrepareDialog passes
                // and the rows are drawn.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** The lookup is over: no task runs and no item waits for its info. */
    void dismissPrepareProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New info always opens at the top; only a recreated dialog uses a saved scroll offset. */
    void prepareSourceIfEpisodeMissing() {
        trackInfoScrollY = 0;
    }

    /** Called by the helpers as they show the info: the lookup state is cleared as in dismissPrepareProgress. */
    void dismissPlayProgress() {
        dismissPrepareProgress();
    }

    /**
     * Creates managed dialogs: 2 is the track info view and 3 is the progress shown while a lookup
     * runs. The activity keeps created dialogs and calls onPrepareDialog before each showing, so
     * their content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: { //show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the AlertDialog supplies its own container.
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                // Both closing the dialog with its button and cancelling it clear
                // showingTrackInfo, so the dialog is not reopened after recreation.
                final Dialog di = builder.setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = di;
            }
            break;
            case 3: { //show progress dialog while downloading track info
                // Indeterminate, with no end point. It stays until a helper removes dialog 3 or
                // the user cancels it.
                ProgressDialog pDialog = new ProgressDialog(Audio178151.this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a fetch is pending; a late result then never
                        // reaches showDialog(AudioItem, TrackMetadata) through this task.
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the task's background thread if it is
                            // running.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, including the re-show after recreation, so
     * the rows of dialog 2 and the fetch of dialog 3 are both driven from fields saved with
     * instance state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each field's heading, divider line and text are shown together or hidden
                // together, depending on whether the value is non-empty.
                if (showingTrackInfo && infoView != null) {
                    // An empty title falls back to track_has_no_title, so unlike the other rows
                    // the title is never hidden.
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            String s = getString(R.string.track_has_no_title);
                            titleText.setText(s);
                        }
                    }
                    /////////////////////////////////////////////////
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    /////////////////////////////////////////////////
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    /////////////////////////////////////////////////
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    /////////////////////////////////////////////////
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    // The stream section is non-empty only after setTrackInfo received real
                    // metadata; the tag-based helpers blank it.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    /////////////////////////////////////////////////
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied in a post, so it runs after the
                                // ScrollView has laid out the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    /////////////////////////////////////////////////
                }
            }
            break;
            case 3: {
                // Dialog 3 starts a metadata fetch each time it is prepared. trackInfoItem is kept
                // while the fetch runs, and onSaveInstanceState stores it under kGettingTrackInfo.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // The item type picks the lookup: live streams fetch station metadata, while
                    // files read their tags.
                    boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        // A stream whose URI equals lastBadHtml is not fetched again and opens
                        // the info dialog with empty metadata. A null URI also counts as not new.
                        if (isNewHtml(audioItem.uri)) {
                            // The task is stored before execute, so cancelling dialog 3 can stop
                            // it even while it is starting.
                            MetadataFetchTask task = new MetadataFetchTask(new AudioResultListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showDialog(audioItem, TrackMetadata.empty());
                        }
                    } else { //isAudioFile
                        // Assets and other files both show their tags.
                        TrackInfoListener callback = new Audio178151TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            // This task receives an opened asset file descriptor rather than a
                            // path string.
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uriStr = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set,
                                // for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                // While the playlist is still loading, the uri is used as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uriStr : uriStr;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the fallback below.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows the info dialog, with
                                // the item's own title and description, instead of leaving the
                                // progress dialog up.
                                e.printStackTrace();
                                dismissPrepareProgress();
                                // The fallback is posted rather than run directly, so it removes
                                // dialog 3 only after onPrepareDialog has returned.
                                handler.post(new TrackInfoFallback(this, audioItem));
                            }
                        } else {
                            // Files outside the assets are read by URI.
                            LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, as after a recreation that lost it, the progress
                    // dialog is removed with a toast; posted so it runs after onPrepareDialog
                    // returns.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Handles the options menu. Share, stop, refresh and the go-to item report handled; the repeat
     * items report handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Share composes "listening to" plus now-playing text and the URI when shareable; with
        // nothing to say it falls back to the app label.
        switch (item.getItemId()) {
            case R.id.share: {
                String messageText = "";
                // A prepared service takes priority over the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it adds no text.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A remote item appends its URI after a space, for example the listening_to
                    // text followed by the stream address.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageText.length() > 0) messageText += " ";
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = formatNowPlaying(audioItem);
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);

                startActivity(intent);

                handled = true;
            }
            break;
            // Stop is reported as handled even when there is no service to send it to.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                setShuffle(ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffle(ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeat(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeat(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeat(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            // This entry only shows a message; it does not scroll the list.
            case R.id.goto_current_track: {
                 Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                 toast.show();
                 handled = true;
            }
            break;
            case R.id.refresh: {
                // Position is saved before expanding, so the rebuilt list scrolls back to the same
                // row.
                savePosition();
                expandPlaylist();
                handled = true;
            }
            break;
            default:
                handled = false;
        }
        // A handled item short-circuits the or, so the superclass sees only unhandled items.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each showing of the menu, so the check marks follow mode changes made from the
     * control bar as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                ShuffleMode playlistMode = getShuffleMode();
                // Check marks reflect the stored preferences, not the service.
                MenuItem item = shuffleMode.findItem(playlistMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                RepeatMode repeatMode1 = getRepeatMode();
                int id;
                // Any mode outside the three known ones checks the OFF item.
                switch (repeatMode1) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem item = repeatMode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, keeps or removes share and refresh, and remembers refreshItem so that
     * showProgress and hideProgress can swap its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);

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

        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed is applied here.
        if (needRefreshAction) {
            // refreshItem stays null until this point, so any earlier showProgress call was only
            // recorded in startProgressWhenReady.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch color; the controls' background is left as it was.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) mc.setBackgroundColor(this.swatchColor);
        }

        // applyColors runs even when the swatch is -1, so the control tints follow the toolbar
        // color.
        applyColors(toolbarColor);
    }

    private void applyColors(int toolbarColor) {
        // -1 uses the toolbar theme's control color, otherwise the given toolbar color; the
        // inactive color is derived from the active one when a theme is found.
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            this.activeColor = toolbarColor;
        }
        // For example, with a red toolbar color and no toolbar theme, both colors become red, so
        // the indicators show the same tint in every mode.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), this.activeColor);
        }

        // Play and pause are both tinted, whichever of them is currently visible.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(activeColor);

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator re-tint
        // them for the current modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) totalText.setTextColor(activeColor);
    }

    /**
     * Walks the playlist in the background to correct cached flags and play states. It returns
     * whether any entry changed, so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs doInBackground off the main thread and reads playlist, cacheService and
         * audioService through this field, so it must be set before execute().
         */
        Audio178151 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The settings are read once before the loop, so every item is judged against the
                // same values.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // True whenever the service holds this list, whether it is playing, paused or
                    // stopped.
                    boolean wasPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another list, current is AudioItem.empty();
                    // isCurrent is only ever read together with wasPlaying, which is false in that
                    // case.
                    AudioItem current = wasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            // Items the cache service does not know skip the flag and state
                            // checks, but the current item's state is still written further down.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag is cleared when storage is unavailable, the URI is
                                // empty, or the cached file no longer exists on disk; any such
                                // change sets needRefresh so the list is redrawn.
                                if (cacheItem.finished) {
                                    if (!(storageAvailable && activity.cacheService != null && uri != null
                                            && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        // For example, a finished item whose file was deleted gets
                                        // its finished flag set to false, and needRefresh becomes
                                        // true.
                                        activity.cacheService.setFinished(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading only when auto-download is
                                // allowed, the item is downloadable and it is not a stream; the
                                // final false matches the "download to cache" menu action, so
                                // playback does not start.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on any item other than the
                                    // service's current one is reset to STOPPED, so at most the
                                    // current item shows as active.
                                    if (!wasPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current item's cache state is rewritten to match the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left
                            // unchanged when stopped.
                            if (wasPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    } //End for
                } else {
                    // With no bound audio service, only the cached-file check runs; playback
                    // states are left untouched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    if (!(storageAvailable && activity.cacheService != null && uri != null
                                            && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        activity.cacheService.setFinished(uri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    } //End for
                }
            }

            return new Boolean(needRefresh);
        }

        // Handle the results of the task on the UI thread
        // since this thread has access to the View hierarchy
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is refreshed only when the task was not cancelled and at least one cache
            // entry changed.
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Saves what onCreate reads back: the dialog state and contents, the bad URI, the status text,
     * and the progress and menu flags. This method does not put the playlist in the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; dismissPrepareProgress clears it.
        if (trackInfoItem != null) outState.putParcelable(kGettingTrackInfo, trackInfoItem);
        // The field lastBadHtml is saved under the kLastBad7Html key, and onCreate reads that key
        // back into the same field.
        outState.putString(kLastBad7Html, lastBadHtml);
        outState.putBoolean(kShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previous value is not saved.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(kTrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(kTrackTitle, trackInfoTitle);
        outState.putString(kTrackAlbum, trackInfoAlbum);
        outState.putString(kTrackArtist, trackInfoArtist);
        outState.putString(kTrackYear, trackInfoYear);
        outState.putString(kTrackShoutcast, trackInfoShoutcast);
        outState.putString(kTrackDescription, trackInfoDescription);
        outState.putBoolean(kStartProgressWhenReady, startProgressWhenReady);
        outState.putBoolean(kNeedRefreshAction, needRefreshAction);
        outState.putBoolean(kPlaylistIsExpandable, playlistExpandable);
        outState.putString(kStatusText, statusText);
    }
    
    /**
     * Binds both services, registers both receivers and refreshes the seek bar; onStop reverses
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // bindRequested keeps a second bind from starting while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0, the same type the play
            // button sends.
            Intent startIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, Audio178151.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Guarded only by cacheBound, which becomes true when cacheConnection connects.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once and unregistered in onStop, where the field is cleared
        // again.
        if (audioReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            ifilter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registered through AudioCacheService's helper, with this activity as the
                // context.
                AudioCacheService.registerAppReceiver(this, audioReceiver, ifilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, ifilter);
            }
        }

        // On a first start the service is not known yet, so this only disables the bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status re-expands; a
        // SAVED status reloads with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178151_PlaylistManager.readStatus(this);
            // Any other status leaves the current list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio178151_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the services are unbound, so its loop stops between
        // items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // bindRequested is reset so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are cleared so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        // The spinner is removed on stop. Only a new expansion started later shows it again.
        hideProgress();
    }

    /**
     * Ticks once a second: it reads the position, updates the bar and the time text, and reposts
     * itself only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // SeekBar clamps -1 to its minimum, so the bar sits at the start, matching
                        // the 0:00 text.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling stops as soon as the service reports it is not playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void hideProgress() {
        // Also clears any deferred request, so the spinner does not reappear when the menu is
        // rebuilt.
        if (refreshItem != null) {
            // A null action view puts the normal refresh icon back.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void showProgress() {
        // Before the menu exists there is no refresh item, so the request is remembered and
        // onCreateOptionsMenu shows it.
        if (refreshItem != null) {
            // The progress layout replaces the refresh icon until hideProgress clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Builds share text for one item: the title with any album, artist and year in parentheses, or
     * the URI when there is no title, followed by the URI for remote items.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String messageText = "";
        if (audioItem != null) {
            messageText = audioItem.title;
            if (messageText == null || messageText.length() <= 0) {
                // For example, an empty title with URI a.mp3 gives just a.mp3 inside the
                // listening_to text.
                messageText = audioItem.uri; //Use filename
                if (messageText == null || messageText.length() <= 0)
                    messageText = "";
                else
                    messageText = audioItem.uri;
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title "Song", album "Live", artist "Band" give "Song (Live, Band)".
                    // Without a title, the URI is used with no details.
                    messageText = messageText + " (";
                    if (hasAlbum) {
                        messageText = messageText + album;
                        if (hasArtist) messageText = messageText + ", " + artist;
                        if (hasYear) messageText = messageText + ", " + year;
                    } else if (hasArtist) {
                        // With no album, the artist comes first: title Song and artist Band with
                        // no year give Song (Band).
                        messageText = messageText + artist;
                        if (hasYear) messageText = messageText + ", " + year;
                    } else if (hasYear) {
                        messageText = messageText + year;
                    }
                    messageText = messageText + ")";
                }
                if (audioItem.isRemote()) {
                    if (messageText.length() > 0) messageText += " ";
                    messageText += audioItem.uri;
                }
            }
        } else {
            messageText = "";
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, messageText);
    }

    /**
     * Asks the manager to load the saved file, passing the max age in milliseconds; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178151.PlaylistManager.action.LOAD", null, this, Audio178151_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178151_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used by setRingtone are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setRingtone(int position, int type) {
        // Needs mounted external storage. Streams are refused for every type, and ringtones are
        // refused on devices without a phone radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex is checked first, so an out-of-range position, including -1 from
                // cleared pending values, shows the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder for resolving relative
                        // assets, and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. Back or a tap
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the action before leaving for the system settings screen, so onActivityResult can
     * resume it. Every outcome except the positive button clears it.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings page for this package; the answer returns
                        // through onActivityResult with code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * The action code doubles as the permission request code, so onRequestPermissionsResult maps
     * 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestPermissionAndSet(int requestCode, int position) {
        // The values are recorded before any prompt, so onRequestPermissionsResult knows which
        // item and action to use.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested again
                // once the user accepts it.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The rationale path requests with pendingRequestCode, which was
                                // set from requestCode above.
                                ActivityCompat.requestPermissions(Audio178151.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Without a rationale, the system dialog is requested directly, using requestCode
                // as the permission request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission already granted, the action runs at once and the pending
            // values are cleared.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The position comes from pendingPosition, since the result carries only the code. An
        // empty grant array means the request was cancelled.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
                break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
                break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
                break;
            default:
                // Other codes go to the superclass, but the pending values below are still
                // cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Fills the track info fields read by onPrepareDialog for dialog 2. audioItem must be
     * non-null.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // Missing metadata, or the TrackMetadata.empty() instance, shows only the item title and
        // blanks the stream section.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            // Example: item title "Radio" and song title "Tune" give "Radio", an empty line, then
            // "Tune".
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            String onOffline;
            // Any non-zero streamStatus counts as online.
            if (metadata.streamStatus != 0) {
                onOffline = getString(R.string.metadata_status_online);
            } else {
                onOffline = getString(R.string.metadata_status_offline);
            }
            // Five lines: status, current and unique listeners, peak, maximum and bitrate, each
            // built from its own format string.
            trackInfoShoutcast = onOffline + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are always blanked here, so those rows are hidden in the info
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A pending fetch is cancelled so its result cannot reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // audioService is set to null only here, so it outlives onStop; anything running after
        // destroy sees null.
        this.audioService = null;
    }
}
