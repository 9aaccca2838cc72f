/*
 * Shows a playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or requested from Audio178155_PlaylistManager, which loads, expands or
 * saves it in the background and replies by broadcast to PlaylistManagerReceiver. Shuffle and
 * repeat modes live in a shared preferences file and are copied onto both the activity's playlist
 * and the service's. Services are bound and receivers registered in onStart and released in
 * onStop. Once both services are connected, CacheSyncTask reconciles cache records with the
 * playback state.
 */
package com.mivorio.dev627090.app652671;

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

public class Audio178155 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {
    /**
     * Static, so all instances share it; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistSync;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private int lastRotation = -1;
    /**
     * Set as soon as a bind is issued, so onStart and playTrackAt do not bind again while the
     * connection is pending. onStop clears it only after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * True when the track list has to go through Audio178155_PlaylistManager. It gates the refresh
     * action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle. It is restored in onCreate and compared with the no_track
     * string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private Audio178155.CacheSyncTask cacheSyncTask;
    /**
     * A URL that hasNewContent treats as already tried: a live stream with this URI gets empty
     * metadata instead of a network fetch. Here it is only restored from saved state, under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset and texts of the track info dialog. onTrackInfoReady fills them,
     * onPrepareDialog renders them, and onSaveInstanceState keeps them so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it, preparing dialog 3 reads it,
     * and a result or a cancel clears it. A non-null saved value makes onCreate load the playlist
     * with an age limit of 0.
     */
    AudioItem pendingTrack;
    private static boolean enabled = true;
    /**
     * True while bound to AudioCacheService. Together with serviceBound it decides which
     * connection callback starts CacheSyncTask.
     */
    private boolean cacheBound;
    /**
     * The fetch started when dialog 3 is prepared. Cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * True while the track info dialog should be visible. Both its OK button and its cancel
     * listener clear it, and it is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * One Toast is reused, so a new message updates the existing toast's text instead of creating
     * another.
     */
    private Toast toast = null;

    private boolean serviceBound = false;
    private final Handler handler = new Handler();

    /**
     * Label id resolved in onCreate while still -1. It names the app in the fallback share text.
     */
    int appId = -1;

    private AudioCacheService cacheService;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Menu type (1 to 3) and track index held while a permission dialog or the system settings
     * screen is open. A value of -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when AudioService binds. It stores the service, refreshes the seek bar, reconciles
        // the two playlists and restores the indicators, then starts CacheSyncTask if the cache
        // service is already bound.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service object itself through serviceRef, so the activity
            // calls the service's methods directly.
            ServiceBinder binder = ((ServiceBinder) service);
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called only after audioService is assigned, because updateSeekBar reads it.
            updateSeekBar();

            // A player that is already paused starts the blinking time display, the same as a
            // Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Three cases. A service without tracks takes this playlist, with start position 0 and
            // no auto-resume. A service holding the same playlist keeps it, and the activity
            // adopts the service's instance and rebinds the adapter, so both share one object for
            // current index and state. Otherwise the service keeps its other playlist untouched.
            if (Audio178155.this.playlist != null && Audio178155.this.audioService != null) {
                Playlist audioPlaylist = Audio178155.this.audioService.getPlaylist();

                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    Audio178155.this.audioService.setPlaylist(Audio178155.this.playlist);
                    Audio178155.this.audioService.startPosition = 0;
                    Audio178155.this.audioService.setAutoResume(false);
                } else if (Audio178155.this.playlist.isSameAs(audioPlaylist)) {
                    Audio178155.this.playlist = audioPlaylist;
                    Audio178155.this.audioService.startPosition = 0;
                    Audio178155.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio178155.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A start request made before the service was available runs now and is then
                // cleared.
                if (Audio178155.this.pendingPlaylistSync) {
                    Audio178155.this.playTrackAt(0);
                    Audio178155.this.pendingPlaylistSync = false;
                }
            }

            Audio178155.this.updateShuffleIndicator(Audio178155.this.loadShuffleMode());
            Audio178155.this.updateRepeatIndicator(Audio178155.this.loadRepeatMode());

            // Each connection callback checks the other's flag, so the task starts when the second
            // of the two services connects.
            if (cacheBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178155.this;
                cacheSyncTask.execute();
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when AudioCacheService binds. It stores the service, queues the activity's cache
        // file name with it, and starts CacheSyncTask if AudioService is already bound.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = ((ServiceBinder) service);
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.queueCacheFile("Audio178155_cache.dat");

            if (serviceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178155.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackLoader = null;
        }
    };

    private CacheManager trackLoader;
    /**
     * These flags start true and are not reassigned in this class. They decide which context menu
     * entries are added and which context actions run.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Tints for the controls. applyTheme recomputes both from the toolbar theme or from the
     * palette colour.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarColor;
    private boolean retainingConfig;

    // Toggles the current time display on each tick
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, and so on while blinkTask runs.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second and writes the position to the seek bar and the time
     * label. It reposts itself only while the service reports playing, so the loop ends on pause
     * or stop and updateSeekBar starts it again. After onStop clears seekBar it also stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 from the service is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean blinkVisible = false;

    private AudioService audioService;

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty, comma-separated in parentheses, then the URI for remote items. Example: title
     * Song, no artist, album LP, year 1999 gives Song (LP, 1999). An item without a title yields
     * its URI alone, and a null item an empty text. The result always goes through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            nowPlayingText = audioItem.title;

            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = nowPlayingText + " (";

                    if (haveArtist) {
                        nowPlayingText = nowPlayingText + artist;

                        if (haveAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText = nowPlayingText + album;

                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // Remote items also carry their URI, separated from the title part by a space.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + audioItem.uri;
                }

            } else {
                // Without a title the URI stands alone, so it is not appended a second time.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the track straight away and clears the pending pair. The request code passed
     * to requestPermissions is the menu type, which onRequestPermissionsResult maps to a ringtone
     * type.
     */
    private void checkStoragePermissionThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog comes first. OK sends the
            // request with the stored type; Cancel, back or an outside touch clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178155.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio178155.this.pendingPermissionType);
                                break;
                            default:
                                Audio178155.this.pendingPermissionType = -1;
                                Audio178155.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio178155.this.pendingPermissionType = -1;
                        Audio178155.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes out at once, and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu types map to ringtone types 1, 2 and 4, the only values typeName accepts. For
            // example, an alarm request (type 3) calls setTrackAs(index, 4).
            switch (type) {
                case 1:
                    setTrackAs(index, 1);
                    break;
                case 2:
                    setTrackAs(index, 2);
                    break;
                case 3:
                    setTrackAs(index, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the age limit through
     * unchanged. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.LOAD", (Uri) null, this, Audio178155_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178155_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Called with a finished fetch. The task state is cleared at once. The dialog work is posted
     * to the handler created with the activity: it removes the progress dialog, fills the info
     * fields and shows dialog 2.
     */
    void onTrackInfoReady(AudioItem track, TrackMetadata shoutcast) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            final AudioItem ab = track;
            final TrackMetadata metadata = shoutcast;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 makes onCreateDialog build a fresh progress dialog for the
                    // next request.
                    removeDialog(3);

                    // A null result, or the empty sentinel compared by identity, shows only the
                    // item title and leaves the stream section empty, which hides it.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = ab.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");

                        // A current song title goes below the item title after a blank line, for
                        // example Station, an empty line, then Song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = ab.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = ab.title;
                        }

                        // Five lines: online or offline depending on whether streamStatus is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                                + separator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                                + separator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                                + separator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }

                    // Artist, album and year are always cleared, so those sections stay hidden for
                    // every stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ab.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewContent(ab.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent tint. Any other mode resets the
     * drawable and uses the toolbar icon tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, stores it, updates the
     * indicator and optionally shows a toast. Either playlist may be absent and is then skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeChangeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            // The service's list is shuffled only when hasSameOrder says it differs from the
            // activity's list. A list whose order already matches the one just shuffled is not
            // shuffled again.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleAudioPlaylist = true;

                if (playlist != null) {
                    shuffleAudioPlaylist = !audioPlaylist.hasSameOrder(playlist);
                }

                if (shuffleAudioPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Modes go to a named preferences file that loadShuffleMode and loadRepeatMode read.
        // commit writes synchronously, so a read right after sees the new value.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the indicator buttons produce a toast.
        if (modeChangeMessage != null && modeChangeMessage.length() > 0) {
            this.showToast(modeChangeMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent tint;
     * OFF and anything else use the toolbar icon tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, then stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeChangeMessage != null && modeChangeMessage.length() > 0) {
            this.showToast(modeChangeMessage);
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by comparing which with
     * BUTTON_POSITIVE. Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only while the service is playing this activity's playlist, and play
     * otherwise, so at most one of the two is visible. The button references are found on first
     * use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && this.isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml. A null URL therefore never starts a metadata
     * fetch.
     */
    private boolean hasNewContent(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Shows an explanation. On OK it opens the system screen for modifying system settings for
     * this package, with request code 50, and onActivityResult continues the flow when the user
     * returns.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keeps the service's current track when a reloaded playlist replaces its playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign the loaded list to the playlist field first, so the isEqualTo test
        // compares the service's list with the new one. If the service's list is not isSameAs the
        // loaded one, the method returns without handing anything over. Otherwise the current
        // position is carried over, the player state copied, and the loaded list given to the
        // service with start position 0.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.validate();

                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // If the service's own index is -1 or no longer points at the item it is
                    // playing, that item is looked up in the loaded list, first as an item and
                    // then by URI. Example: the service plays an item at index 3 of its old copy
                    // and the reload has it at index 5, so the loaded list's current index becomes
                    // 5. If it is not found, no index is set.
                    int currentPosition = audioPlaylist.getCurrentIndex();

                    if (currentPosition == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentPosition = loadedPlaylist.indexOf(currentItem);

                            if (currentPosition == -1) {
                                currentPosition = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentPosition)) {
                        loadedPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // The player state is copied whenever the service already had a playlist,
                // including the equal case.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means no palette colour, so the accent comes from the text colour of the
     * toolbar theme; any other value is used directly. The icon tint is then derived from the
     * accent under the same theme. If the theme attribute is absent, the accent keeps its previous
     * value. Controls and time labels get the accent, and the shuffle and repeat indicators get
     * the icon tint.
     */
    private void applyTheme(int appPrimaryColor) {
        if (appPrimaryColor == -1) {
            int themeToolbarResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeToolbarResourceId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeToolbarResourceId));
            }
        } else {
            this.accentColor = appPrimaryColor;
        }

        this.toolbarIconColor = this.accentColor;
        int accentThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (accentThemeResourceId != 0) {
            this.toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, accentThemeResourceId), this.accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, then the kind
     * of track. Live streams are refused, and a ringtone (type 1) also needs a phone, while
     * notification and alarm sounds do not. The work itself goes to SetRingtoneService with the
     * item, the playlist folder and the type. ringtoneType must be 1, 2 or 4, since typeName
     * throws for anything else when a message needs it.
     */
    private void setTrackAs(int index, int ringtoneType) {
        String externalStorageStatus = Environment.getExternalStorageState();
        AudioItem audioTrack = null;

        // Environment.MEDIA_MOUNTED has the value "mounted"; any other storage state refuses the
        // request with a toast.
        if ("mounted".equals(externalStorageStatus)) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioTrack = playlist.getItem(index);
                }

                if (audioTrack != null) {
                    if (audioTrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.isPhoneAvailable() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", audioTrack);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Marks the index as current and reads the item through the adapter, so refreshPlaylistView
     * must have installed one. It then hands the playlist to the service and starts it with the
     * play action and TRACK_INDEX. Without an item or a service reference nothing is started.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Clearing titleView makes the next updateSeekBar take the title again from the
            // service's now-playing text.
            titleView = null;

            // audioService can still be set while unbound after onStop, because only onDestroy
            // drops it. In that case the activity binds again and onServiceConnected refreshes the
            // seek bar; when bound, it is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int ringtoneType) {
        String selectedTypeName;

        switch (ringtoneType) {
            case 1:
                selectedTypeName = getString(R.string.ringtone);
                break;
            case 2:
                selectedTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                selectedTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return selectedTypeName;
    }

    /**
     * Builds a base playlist with the stored modes and this class as owner and stores it in the
     * manager's static slot. It then starts the EXPAND action with the resource arrays of files,
     * titles, descriptions and types and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, whose handler hides the spinner shown here.
     */
    private void startPlaylistExpand() {
        final Intent expandIntent = new Intent("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178155_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio178155/playlist_652671_627090_178155";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio178155_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178155_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178155_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178155_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178155_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178155_playlist.json");
        expandIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * statusText is recorded before the view is touched, so the value is kept even when the view
     * is not found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Installs the adapter the first time, with the activity as context and as both listeners, and
     * afterwards only swaps its playlist. It then scrolls to the row stored by savePlaylistState,
     * or row 0 if none was stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178155));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start runs here only when the service is bound; otherwise
            // onServiceConnected takes care of it.
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean isThisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||. Playback starts when the service is stopped, or when
                // it is paused on some other playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylistPlaying) {
                    playTrackAt(0);
                }

                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a mode. The fallbacks below apply only when no preferences object is
     * returned, and then try the playlist, the service and OFF in that order.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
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
     * Same pattern as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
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
     * Stores the first fully visible row, or 0 when no row is fully visible, as in an empty list.
     * It also stores the player state and current index. These go to the activity's own
     * preferences, separate from the mode file, and refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Code 50 is the return from the write-settings screen. If the permission is now held and a
     * request is pending, the storage check continues with the same type and index; otherwise the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    this.checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not it is actually
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the control bar. Play, pause and stop are sent to the service as intents and do
     * nothing until a service reference exists.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and starts from its current index, or from 0
                    // without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they just move this playlist's cursor and redraw the rows, without starting
                // playback.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The menu item's id carries the track index and its group id carries the action. Groups 1 to
     * 4 and 6 come from onCreateItemContextMenu, and groups 11 to 19 act on the cache and the
     * player. An item id of -1 has no track, so the superclass handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int itemId = menuItem.getGroupId();
        handled = true;

        // Groups 1 to 3 need two permissions: write settings first, then storage. Each step may
        // detour through a dialog or the settings screen before setTrackAs runs. When the matching
        // allow flag is off, the item is still reported as handled.
        switch (itemId) {
            case 1:
                if (allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionThenSet(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share builds its text from the selected track and falls back to the app label
                // when that text is empty.
                if (allowShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackToShare = playlist.getItem(index);
                        if (trackToShare != null) {
                            String nowPlayingText = buildNowPlayingText(trackToShare);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            // Group 6 only records the track and shows progress dialog 3; onPrepareDialog starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(index);
                    if (trackInfo != null) {
                        trackInfo.type.isLiveStream();
                        pendingTrack = trackInfo;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download downloadable, non-live tracks, either directly through the
            // bound cache service or by starting it with a DOWNLOAD intent. They differ only in
            // the flag passed as the last argument or as the AUTOPLAY extra: true for 11 and false
            // for 12.
            case 11:
                if (playlist != null) {
                    AudioItem ab = playlist.getItem(index);
                    if (ab != null && ab.isDownloadable() && !ab.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(ab.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", ab.uri);
                            downloadIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem ab = playlist.getItem(index);
                    if (ab != null && ab.isDownloadable() && !ab.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(ab.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", ab.uri);
                            downloadIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem ab = playlist.getItem(index);
                    if (ab != null) {
                        cacheService.cancelDownload(ab.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
                playTrackAt(index);
                break;
            case 15:
                playTrackAt(index);
                break;
            // Pause and stop (groups 16 and 17) act only when the service holds this playlist and
            // the selected row is its current track; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (playlist.isSameAs(audioPlaylist)) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (playlist.isSameAs(audioPlaylist)) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                }
                break;
            // Group 18 resets progress to 0. For the current track of the service's playlist the
            // service also seeks to 0; otherwise only the cache record changes, and without a
            // cache service nothing changes. The list is redrawn only after a change.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSameAs(audioPlaylist);
                    boolean progressChanged = false;

                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        progressChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            progressChanged = true;
                        }
                    }

                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
        }

        return handled;
    }

    /**
     * Builds the controls and wires their clicks, restores the saved dialog and title state, then
     * picks where the playlist comes from. If the manager is already expanding, no new request is
     * made and the spinner is shown while it is busy. Theme colours are applied last, with -1 so
     * they come from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isReload = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178155_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();

            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since playTrackAt, onClick and the receivers call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appId == -1) {
            this.appId = AppLabels.getLabelId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A track whose info was being fetched marks this as a reload, which lowers the
            // playlist age limit to 0 below.
            if (pendingTrack != null) {
                isReload = true;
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
                this.setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;

        if (!Audio178155_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178155_track_types, R.array.Audio178155_track_files);

            // A list that needs no expansion is built synchronously from the four resource arrays,
            // so no manager round trip or refresh action is involved.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio178155/playlist_652671_627090_178155";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio178155_track_files, R.array.Audio178155_track_titles, R.array.Audio178155_track_descriptions, R.array.Audio178155_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // 86400000 equals 24 × 60 × 60 × 1000, one day in milliseconds, the age limit
                // passed to the manager. A shown or pending info dialog lowers it to 0.
                long maxAgeMilliseconds = 86400000;

                if (showingTrackInfo || isReload) {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylist(maxAgeMilliseconds);
            }
        } else {
            // On a fresh launch during an expansion, the expandable flag is recomputed and the
            // refresh action enabled to match. After recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178155_track_types, R.array.Audio178155_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio178155_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView, so that onPrepareDialog and
     * onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog; cancelling
     * it stops the running fetch and removes the dialog, so the next request builds a new one.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Looks up the seek bar again and enables it only when the service holds this playlist. With a
     * track loaded, it sets the maximum to the duration, shows position and total (-1 shows as
     * 0:00), sets the title only if titleView was cleared, and starts the updater while playing.
     * It then installs the drag listener and syncs the play and pause buttons. In the disabled
     * case the buttons are left as they were.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this activity's playlist; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item exists only while
     * needRefreshAction is set, and a spinner requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);

            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases grant this permission at
     * install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE, as a device without telephony does. A null
     * TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate spinner in the refresh item. If the menu is not built yet, it sets
     * progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();

        switch (itemId) {
            // Share prefers the service's now-playing text, skipping the no_track placeholder and
            // adding the URI for a remote item. Without a loaded track it describes this
            // playlist's current item, and if neither yields text it names the app.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }

                            nowPlayingText = nowPlayingText + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            // Refresh stores the scroll position first, so the rebuilt list returns to it.
            case R.id.refresh:
                this.savePlaylistState();
                this.startPlaylistExpand();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass is offered the item as
            // well.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the playlist in the manager's static slot and then starts SAVE with the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.action.SAVE", null, this, Audio178155_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178155_playlist.json");
        Audio178155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the scroll position, player state and current index every time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
        }
    }

    /**
     * Adds entries only for a valid index. Each entry uses its action as the group id and the
     * track index as the item id, which is the layout onContextItemSelected decodes. Track info
     * needs an item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * For dialog 2 it fills each section and hides the heading, divider and text of any empty
     * field. For dialog 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView contentView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (contentView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        contentView.setText(trackInfoTitle);
                    } else {
                        contentView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        // Posting the scroll makes it run after the layout pass for the new text,
                        // so the saved offset applies to the filled view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Live streams whose URL is not marked by lastBadHtml get a metadata fetch; others
            // complete at once with empty metadata. Files use an asset task or a local URI task,
            // depending on isAsset.
            AudioItem trackInfo = pendingTrack;

            if (trackInfo != null) {
                if (trackInfo.type.isLiveStream()) {
                    if (this.hasNewContent(trackInfo.uri)) {
                        pendingTrack = trackInfo;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio178155MetadataListener(this, trackInfo));
                        this.trackInfoTask = shoutcastTask;
                        String trackInfoUrl = trackInfo.uri;
                        shoutcastTask.execute(new String[]{trackInfoUrl});
                    } else {
                        TrackMetadata shoutcastMetadata = TrackMetadata.empty();

                        onTrackInfoReady(trackInfo, shoutcastMetadata);
                    }
                } else {
                    pendingTrack = trackInfo;
                    TrackInfoListener assetHandler = new Audio178155TrackInfoListener(this, trackInfo);
                    if (trackInfo.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(assetHandler);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = trackInfo.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            // Asset URIs are relative to the playlist folder. For example, folder
                            // music and URI a.mp3 open music/a.mp3.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);

                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted in place of a result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio178155TrackInfoRunnable(this, trackInfo));
                            }
                        }
                    } else {
                        LocalTrackInfoTask uriInfoTask = new LocalTrackInfoTask(assetHandler);
                        this.trackInfoTask = uriInfoTask;
                        String trackUrl = trackInfo.uri;
                        uriInfoTask.execute(new String[]{trackUrl});
                    }
                }
            } else if (this.handler != null) {
                // With no pending track, an error runnable is posted.
                this.handler.post(new Audio178155ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem modeMenuItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatMenuItem = repeatSubmenu.findItem(repeatMenuItemId);

                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed to requestPermissions, and they map to
     * ringtone types 1, 2 and 4. An empty result array means the request was interrupted, so
     * nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list: a stored manager status of EXPANDED expands the list again, and
     * SAVED reloads it with a one-day limit. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio178155_PlaylistManager.getStoredStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * -1 means no palette colour. The primary colour paints the control bar, and the dark colour,
     * even when -1, goes to applyTheme as the accent source.
     */
    @Override
    protected void onToolbarSwatchReady(int appPrimaryColor, int appPrimaryColorDark) {
        if (appPrimaryColor != -1) {
            this.toolbarColor = appPrimaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(appPrimaryColorDark);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is written only while the
     * info dialog is shown; otherwise onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollContainer;

        if (showingTrackInfo && trackInfoView != null) {
            scrollContainer = trackInfoView.findViewById(R.id.scrollview);

            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service without sending a start command, binds the cache service with
     * BIND_AUTO_CREATE, registers each of the three receivers if it is not registered yet, and
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // onStart in that window does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, 0x00000001);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache sync, unbinds both services, unregisters the receivers and clears cached
     * views. Clearing titleView and seekBar makes the next updateSeekBar look them up and set the
     * title again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio178155_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player. The activity
     * field must be set before execute, because doInBackground reads it at once. It returns
     * whether any record changed, and onPostExecute then redraws the list unless the task was
     * cancelled. isCancelled is checked between tracks, so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio178155 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int trackCount;
            boolean cacheChanged;

            // Both the playlist and the cache service are needed; otherwise the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean mobileFileAccessAllowed = CacheSettings.isCacheEnabled();
                boolean mobileStreamingAllowed = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, audioTrack is the service's current item when the service
                // holds this playlist, and the empty item otherwise.
                if (activity.audioService != null) {
                    boolean currentIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioTrack = currentIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    cacheChanged = false;

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(audioTrack);

                            if (activity.cacheService.contains(audioUri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(audioUri);
                                boolean finishedValid = true;

                                // A finished record is kept only if caching is enabled and the
                                // file at its cache path exists; otherwise its finished flag is
                                // cleared.
                                if (cachedItem.finished) {
                                    if (mobileFileAccessAllowed && activity.cacheService != null && audioUri != null && audioUri.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(audioUri));

                                        if (!file.exists()) {
                                            finishedValid = false;
                                        }
                                    } else {
                                        finishedValid = false;
                                    }

                                    if (!finishedValid) {
                                        activity.cacheService.setFinished(audioUri, false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cachedItem.state;

                                // With auto-download enabled, a QUEUED, downloadable, non-live
                                // track starts downloading. Otherwise a record still marked
                                // PLAYING or STREAMING for a track the service is not playing is
                                // set to STOPPED.
                                if (mobileStreamingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentIsPlaying || !isCurrentTrack)) {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current track becomes STREAMING or PLAYING while
                            // playing, or PAUSED when paused; a stopped service leaves its record
                            // unchanged.
                            if (currentIsPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the finished-file check runs.
                    trackCount = activity.playlist.size();
                    cacheChanged = false;

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            if (activity.cacheService.contains(audioUri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(audioUri);
                                boolean finishedValid = true;

                                if (cachedItem.finished) {
                                    if (mobileFileAccessAllowed && activity.cacheService != null && audioUri != null && audioUri.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(audioUri));

                                        if (!file.exists()) {
                                            finishedValid = false;
                                        }
                                    } else {
                                        finishedValid = false;
                                    }

                                    if (!finishedValid) {
                                        activity.cacheService.setFinished(audioUri, false);
                                        cacheChanged = true;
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

                cacheChanged = false;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;

            if (!isCancelled()) {
                if (cacheUpdated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio178155.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                    // Preparing shows pause and resets the time. Stopped resets the time, shows
                    // play and blanks the title unless it is the no_track text. Playing refreshes
                    // the seek bar, which restarts the updater, and Paused starts blinking. The
                    // rows are redrawn after every state change.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. A non-empty text that arrives while the player
                    // is stopped is blanked, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED passes through without action; ERROR shows its message as the
                    // title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new playlist with the stored
     * modes, sync it with the service and redraw. LOADED also saves it and updates the seek bar
     * and blink state, while EXPANDED hides the spinner. NOT_LOADED starts an expansion, ERROR
     * with ERROR_EXPANDING hides the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaylistPlaying = true;
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false with no service or when the
                // service holds some other playlist, true when it holds none or this one. A false
                // value also keeps the later audioService calls from running when the service is
                // null.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaylistPlaying = false;
                }

                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio178155_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    // When this playlist was playing, the service is given the new instance even
                    // if syncServicePlaylist returned early.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio178155.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaylistPlaying = false;
                }

                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio178155_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio178155.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app652671.Audio178155.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio178155.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
