/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView with play, pause, previous,
 * next, shuffle, repeat and a seek bar, sends most playback commands to AudioService as started
 * intents, and reads playback state back through a bound connection. The playlist either comes
 * straight from resource arrays in onCreate or arrives from Audio178169_PlaylistManager through
 * load and expand broadcasts, after which syncPlaylistWithService hands it to the service. onStart
 * binds AudioService and AudioCacheService and registers three receivers, and onStop undoes each
 * of those steps, so the two must stay paired. Whichever service connects second starts
 * CacheSyncTask to reconcile cache flags with the list. Context menu groups lead to ringtone
 * setting through a permission chain, sharing, a track info dialog and cache actions.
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

public class Audio178169 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady only when the swatch colour is not -1, then painted onto the
     * music controls container.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
     * Stopped branches compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every method
     * checks it for null, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks or onStop; audioConnection
     * reads it to decide whether it is the second connection and must start CacheSyncTask.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created by whichever service connection arrives second and cancelled in onStop, so a sync
     * never runs after the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, so both need it non-null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved on rotation and reapplied by a posted
     * scroll in onPrepareDialog, and reset to 0 when fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfo or restored from the bundle, and
     * onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is non-null only
     * during a lookup, is saved as a parcelable, and onPrepareDialog reads it to choose the fetch
     * task.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write from another thread is seen by the main thread. isNewBadHtml compares a
     * stream uri against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track list can be expanded by the playlist manager. It decides between
     * loading a saved playlist and building one in place, and also gates savePlaylist in onStop
     * and the reloads in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next sync point (service connect or refreshPlaylistView) plays track 0 and
     * clears the flag, so the automatic start happens at most once.
     */
    private boolean pendingPlaylistSync;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null when the menu has not been built yet or the refresh
     * action was removed, which is why showRefreshProgress falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheManager pendingTask;
    /**
     * The seek bar and text views are looked up lazily and cached. onStop nulls seekBar and
     * trackTitleText so they are found again, and the nulled title also makes updateSeekBar
     * refetch the now playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels, and share uses it for the
     * fallback label.
     */
    int themeId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index saved across the
     * permission flows; -1 in both means nothing is pending, and every exit path of those flows
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start equal and are recomputed by applyThemeColors; active tints play, pause,
     * previous, next and text, while inactive tints the shuffle and repeat indicators when a mode
     * is off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBound is true only inside a live connection. serviceBindRequested stops onStart from
     * binding twice while a bind is in flight, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context menu entries and their handlers; all of them start enabled and nothing
     * shown changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinker tick, so the current time text alternates between visible and
     * invisible while paused.
     */
    private boolean indicatorVisible = false;
    /**
     * Created with the activity, so the Runnables posted from showTrackInfo and onPrepareDialog
     * run on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service already holds, then refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and play/pause buttons reflect the service's state
            // as soon as the bind completes.
            updateSeekBar();

            // A service that is already paused starts the blinking time display at once instead of
            // waiting for a state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases: an empty service playlist is replaced by this one; a playlist that is
            // the same as the service's is swapped for the service's instance so both share one
            // object and the adapter shows it; any other service playlist is left playing
            // untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Consumes a deferred autostart of the first track, which needs the service that
                // has just connected.
                if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
            // Modes come from shared preferences first, so the indicators stay right even before a
            // playlist exists.
            updateModeIndicators();

            // Only the second connection to arrive starts the sync, because CacheSyncTask needs
            // both the audio and the cache service.
            if (cacheServiceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178169.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; it mirrors audioConnection's rule of starting CacheSyncTask
     * only when both services are bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Asks the cache service to queue this activity's own cache data file name.
            cacheService.queueCacheFile("Audio178169_cache.dat");

            if (serviceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178169.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing pendingTask here drops any reference into the departed service.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible. blinker.start is
     * called when playback is paused, and stop is always paired with forcing the label visible so
     * it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (indicatorVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });
    /**
     * Polls the service position about once a second. It reposts itself only while isPlaying is
     * true, so it stops on its own when playback pauses or stops and must be restarted by
     * updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the callback runs on its thread and goes away
                        // with the view.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, non-empty artist, album and year are added
     * in that order inside parentheses, and remote items also get their uri: title "Song", artist
     * "A", year "1999", remote uri U gives "Song (A, 1999) U". Without a title the uri alone is
     * used, and a null item or one with neither title nor uri gives an empty string inside
     * listening_to.
     */
    private String formatNowPlaying(AudioItem nowPlaying) {
        String nowPlayingTitle = (nowPlaying != null ? nowPlaying.title : "");
        if ((nowPlayingTitle == null) || (nowPlayingTitle.length() == 0)) {
            nowPlayingTitle = (nowPlaying != null ? nowPlaying.uri : "");
            if ((nowPlayingTitle == null) || (nowPlayingTitle.length() == 0)) {
                nowPlayingTitle = "";
            } else {
                nowPlayingTitle = nowPlaying.uri;
            }
        } else {
            String artist = nowPlaying.artist;
            String album = nowPlaying.album;
            String year = nowPlaying.year;
            boolean hasArtist = (artist != null) && (artist.length() != 0);
            boolean hasAlbum = (album != null) && (album.length() != 0);
            boolean hasYear = (year != null) && (year.length() != 0);
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingTitle += " (";
                if (hasArtist) {
                    nowPlayingTitle += artist;
                    if (hasAlbum) {
                        nowPlayingTitle += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingTitle += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingTitle += album;
                    if (hasYear) {
                        nowPlayingTitle += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingTitle += year;
                }
                nowPlayingTitle += ")";
            }
            if (nowPlaying.isRemote()) {
                if (nowPlayingTitle.length() > 0) {
                    nowPlayingTitle += " ";
                }
                nowPlayingTitle += nowPlaying.uri;
            }
        }

        String status = getString(R.string.listening_to, nowPlayingTitle);
        return status;
    }

    /**
     * Stores the request so the asynchronous permission callbacks can find it. If storage write is
     * granted it sets the sound at once; otherwise it either shows a rationale dialog first or
     * asks directly, and onRequestPermissionsResult finishes the job.
     */
    private void startSaveTrack(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale path asks with pendingRequestCode, which was just set to requestCode,
            // so both paths deliver the same code to onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio178169.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale clears the pending
                                        // state so a later callback cannot act on a stale item.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 select ringtone, notification and alarm. Any other code only clears
            // the pending fields.
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is how old a saved
     * copy may be in milliseconds, and the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.action.LOAD", null, this, Audio178169_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178169_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. The check against TrackMetadata.empty() is by
     * reference, so only that exact instance counts as empty. With a song title the dialog title
     * becomes, for example, "Station", a blank line, then "Song". Artist, album and year are
     * always cleared, because stream info does not fill them.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (streamStatus non-zero means online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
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
     * Called when a lookup finishes. Task references are dropped at once, while dialog work is
     * posted to the handler so it runs on the activity's thread: the progress dialog (3) is
     * removed before the info dialog (2) is shown with a reset scroll.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected. If the service holds a different playlist that is not the same as the new one, it
     * returns without handing anything over; with no service playlist the new one is handed over
     * directly.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds the activity's current playlist object or an
                // equal one, no track matching is needed.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // First tries the service playlist's own current index and checks that its
                    // item really is the track the service is on.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    boolean matchingTrackFound = false;
                    if (currentTrackIndex != -1) {
                        AudioItem item = servicePlaylist.getItem(currentTrackIndex);
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (AudioItem.areSame(item, serviceItem)) {
                            matchingTrackFound = true;
                        }
                    }
                    if (!matchingTrackFound) {
                        // Find the service's current track in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Matching by item first and by uri second lets a reloaded playlist,
                            // whose items may be new objects, still find the track; for example a
                            // service on uri U at index 4 maps to wherever U now sits.
                            currentTrackIndex = playlist.indexOf(serviceItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // isValidIndex rejects -1 and any index past the end, so a track that is not found
                    // leaves the new playlist's current index as it was.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the live playback state so savePlaybackState later stores the real player
                // state for this playlist.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            // startPosition 0 makes the next play start the track from its beginning.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service playlist already has the same order as the freshly shuffled
                // local one, it is not shuffled again, so both stay in one order.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Same preferences file and key that getShuffleMode reads, so the choice outlives the
        // activity; commit writes synchronously.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator and stores
     * the mode name under REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sequential and unknown modes reset the icon and tint it inactive. Shuffle only changes the
     * tint to active and keeps whatever drawable the button shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted inactive; ONE_TRACK swaps to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences, falling back as described in the getters, and repaints
     * both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back or an outside tap, so callers must clear pending state in both.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist. If the
     * service plays some other playlist this screen offers play, whatever the service state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
     * True only when the cache service is bound, the uri is non-empty and the service's file path
     * for it exists on disk.
     */
    private boolean cacheFileExists(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A uri counts as new when it is non-null and differs from lastBadHtml; with lastBadHtml "U",
     * uri "U" gives false and uri "V" gives true.
     */
    private boolean isNewBadHtml(String newHtml) {
        boolean isNew = (newHtml != null) && !newHtml.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Needed on devices where modifying system settings must be granted from the system screen.
     * The pending request is kept until onActivityResult with code 50 resumes it through
     * startSaveTrack.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * -1 means no swatch colour: the active colour then comes from the toolbar theme's text
     * colour, or stays as it was if that theme attribute is missing. The inactive colour is
     * derived from the active one when the toolbar theme exists and otherwise equals it.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeResId));
            }
        } else {
            activeIconColor = swatchColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeResId), activeIconColor);
        }

        // Local lookups shadow the cached button fields; only the tint is applied here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView) findViewById(R.id.track_title);
        if (currentText != null) {
            currentText.setTextColor(activeIconColor);
        }
        currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeIconColor);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.prev);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        currentText = (TextView) findViewById(R.id.time_total);
        if (currentText != null) {
            currentText.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone is not requested on a device without phone service.
     * Each failure shows its own toast, and success hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds the total time view and silently does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Selects the index in the playlist, hands that playlist to the service and asks it to play
     * the index. Nothing is sent when the adapter has no item at that index or the service is not
     * yet bound.
     */
    private void playTrack(int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }
        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (pla != null ? (AudioItem) pla.getItem(newTrackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The action and target class come from the bound service, so the intent reaches
                // whatever AudioService subclass is running.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio178169.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", newTrackIndex);
                startService(intent);

                // Nulling the cached title view makes updateSeekBar fetch the new now playing text
                // instead of keeping the old title.
                trackTitleText = null;

                // Binds with the same intent if the connection was lost; audioConnection then
                // refreshes the controls, otherwise they are refreshed here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Treats the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it assumes yes.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, both of which hide the refresh
     * spinner started at the end.
     */
    private void expandPlaylist() {
        String playlistFile = "Audio178169_playlist.json";
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio178169_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio178169/playlist_652671_627090_178169";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The shared current playlist is set to an expander-built playlist before the service
        // starts, with the current shuffle and repeat modes; the resource ids for the tracks
        // travel in the intent extras.
        Audio178169_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        int filesId = R.array.Audio178169_track_files;
        int titlesId = R.array.Audio178169_track_titles;
        int descriptionsId = R.array.Audio178169_track_descriptions;
        int trackTypesId = R.array.Audio178169_track_types;

        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Keeps statusText in step with the label, so the text survives rotation even when the view is
     * missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
     * saved list position and may autostart track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178169));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is this activity's private file, where savePlaybackState stores
            // listIndex; the default 0 scrolls to the top.
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending sync starts track 0 only when the service is stopped, or paused on some
            // other playlist; in every case the flag is cleared so it runs once.
            if (pendingPlaylistSync && (playlist != null) && (audioService != null)) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Preferences win. Playlist.RepeatMode.valueOf throws on an unknown stored name. The playlist,
     * service and OFF fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode nextRepeatMode = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            nextRepeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (nextRepeatMode == null) {
            if (playlist != null) {
                nextRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                nextRepeatMode = audioService.getRepeatMode();
            } else {
                nextRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return nextRepeatMode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference first, defaulting to SEQUENTIAL,
     * then the playlist, the service and SEQUENTIAL when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode nextShuffleMode = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            nextShuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (nextShuffleMode == null) {
            if (playlist != null) {
                nextShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                nextShuffleMode = audioService.getShuffleMode();
            } else {
                nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return nextShuffleMode;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same as the one on screen; many controls switch
     * between service commands and local list changes on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view, or, before the menu is built,
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this
     * playlist. It sets maximum, position and time labels from the service, restarts
     * progressUpdater if playing, and hooks user drags to seeking.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Maximum and progress share the service's units, so progress positions map
                    // straight onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Restarts the once-per-second poll, which stops itself whenever playback
                        // is not playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the one playing; otherwise
                // the drag just moves the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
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

                // Runs only in the enabled branch, so a disabled bar leaves the buttons as they
                // were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot before starting the save
     * service, which then writes it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.action.SAVE", null, Audio178169.this, Audio178169_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178169_playlist.json");
        Audio178169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the playlist index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the index yields an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asked through the static parentChecker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. If permission is now granted the stored
     * request resumes; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must be set; a flow that was cancelled meanwhile left -1 and nothing
                // resumes.
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    startSaveTrack(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control button. Previous and next go to the service only while this playlist is
     * playing; otherwise they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio178169.this, audioService.getClass());
                    // The service plays the playlist's current index, or index 0 when there is no
                    // playlist.
                    int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio178169.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio178169.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio178169.this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio178169.this, audioService.getClass()));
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
                // Toggles between sequential and shuffle based on the stored mode, with a toast
                // saying which is now on.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed by a
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in the context menu; the item id is the playlist index.
     * Groups 14 to 19 cover play, pause, stop, rewind and cache actions. Unhandled groups fall
     * through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // An item id of -1 carries no playlist index, so nothing is dispatched.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    handled = true;
                    if (ringtoneMenuEnabled) {
                        // Sound setting first needs the write-settings grant; with it the flow
                        // goes straight to the storage check, without it the settings screen is
                        // offered.
                        if (canWriteSettings()) {
                            startSaveTrack(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    handled = true;
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveTrack(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveTrack(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    handled = true;
                    if (shareMenuEnabled) {
                        // Shares a text/plain message built from the chosen item, or from the app
                        // label when that text comes out empty.
                        String nowPlaying = null;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem nowPlayingItem = playlist.getItem(id);
                            if (nowPlayingItem != null) {
                                nowPlaying = formatNowPlaying(nowPlayingItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        nowPlaying);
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
                    handled = true;
                    if (playlist != null) {
                        AudioItem nowPlayingItem = playlist.getItem(id);
                        if (nowPlayingItem != null) {
                            nowPlayingItem.type.isLiveStream();
                            gettingTrackInfoItem = nowPlayingItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download only downloadable non-stream items; 11 passes true as
                // the third argument and as AUTOPLAY, 12 passes false. An unbound cache service is
                // reached through a started DOWNLOAD intent.
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem playListItem = playlist.getItem(id);
                        if (playListItem != null) {
                            if (playListItem.isDownloadable() && !playListItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(playListItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playListItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if (playlist != null) {
                        AudioItem playListItem = playlist.getItem(id);
                        if (playListItem != null) {
                            if (playListItem.isDownloadable() && !playListItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(playListItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playListItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with none the choice is ignored.
                case 13:
                    handled = true;
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem playListItem = playlist.getItem(id);
                            if (playListItem != null) {
                                cacheService.cancelDownload(playListItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the chosen index.
                case 14:
                    handled = true;
                    playTrack(id);
                    break;
                case 15:
                    handled = true;
                    playTrack(id);
                    break;
                // Pause acts only when the chosen index is the current track of the playlist the
                // service is playing.
                case 16:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean validTrack = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                validTrack = playlist.isCurrentIndex(id);
                            }
                            if (validTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, Audio178169.this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Stop uses the same current-track check as pause before sending the stop action.
                case 17:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean validTrack = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                validTrack = playlist.isCurrentIndex(id);
                            }
                            if (validTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, Audio178169.this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // For the playing track, seeks the service to 0 and resets the stored cache
                // progress; for any other track only the cache progress is reset, which needs the
                // cache service. Either way the list is redrawn when something changed.
                case 18:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;
                            boolean validTrack = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                validTrack = playlist.isCurrentIndex(id);
                            }
                            if (validTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                                refresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                    refresh = true;
                                }
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the item's cached data, through the bound service or through a started
                // DELETE intent when unbound.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        AudioItem playListItem = playlist.getItem(id);
                        if (playListItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(playListItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playListItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
        }
        // Handled groups consume the event; everything else goes to the superclass.
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons, restores track info and flags from the bundle,
     * then gets a playlist in one of three ways: wait for a load already running, ask the manager
     * to load an expandable list, or build a fixed list from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178169_activity_title);

        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            controlsContainer.setInflatedId(-1);
            View inflated = controlsContainer.inflate();
            if (inflated == null) {
                controlsContainer.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in many
        // handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppLabels.getLabelId(this);
        }

        boolean trackInfoInProgress = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restore counts as in progress when a lookup item was saved or the dialog was
            // showing; it decides the max age passed to loadPlaylist below.
            trackInfoInProgress = (gettingTrackInfoItem != null) || showingTrackInfo;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;

        // A load already running, for example across rotation, is not restarted; its broadcast
        // will deliver the playlist. Expandability is recomputed only on a fresh start, since
        // restores read it from the bundle.
        if (Audio178169_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178169_track_types,
                        R.array.Audio178169_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Restores the refresh spinner when an expansion is still running.
            if (Audio178169_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio178169_track_types,
                    R.array.Audio178169_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist up to a day old is accepted unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoInProgress ? 86400000L : 0L);
            } else {
                // A non-expandable list is built straight from the four resource arrays and shown
                // at once, with the stored shuffle and repeat modes applied.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio178169/playlist_652671_627090_178169";
                playlistExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio178169_track_files,
                        R.array.Audio178169_track_titles,
                        R.array.Audio178169_track_descriptions,
                        R.array.Audio178169_track_types
                );
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys then control music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the lookup progress; both are managed dialogs, so
     * onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag so it is not
                                // reopened after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3:
                // Progress dialog while track info is being read
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog so a later
                        // request rebuilds it fresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Makes share always visible or removes it, and keeps the refresh item only when a refresh
     * action is needed. A progress request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and false to this activity's base class helper.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any lookup so its result is not delivered to a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Repeat choices count as handled only with a playlist. Shuffle choices are applied but left
     * unhandled, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the list position before expanding, because the new playlist scrolls back to
            // the stored row.
            case R.id.refresh:
                savePlaybackState();
                handled = true;
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now playing text, adding the uri for remote items, then the
            // local current item; if both give nothing the app label is used.
            case R.id.share:
                handled = true;
                String title = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += nowPlaying.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        title = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        title);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio178169.this, audioService.getClass()));
                }
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saving on pause keeps list position and player state even if the process is killed
     * afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 shows or hides each section (title, artist, album, year, stream status,
     * description) by whether its string is set. Dialog 3 starts the lookup suited to the item
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final Runnable scrollTask = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            // Posted so the scroll is applied after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(scrollTask);
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets a metadata fetch only when its uri differs from lastBadHtml;
            // otherwise the dialog opens at once with the empty metadata.
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio178169MetadataListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener callbacks = new Audio178169TrackInfoListener(this, item);
                    // Asset items are opened from the app's assets, prefixed by the playlist
                    // folder when one is set: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio178169TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read as a local file or uri by LocalTrackInfoTask.
                        LocalTrackInfoTask localFileTask = new LocalTrackInfoTask(callbacks);
                        infoTask = localFileTask;
                        localFileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to look up, for example after a restore without a saved item, so the
                // progress dialog is removed on the next handler turn and a toast says the track
                // info could not be got.
                if (handler != null) {
                    handler.post(new Audio178169ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedMode = shuffleModeMenu.findItem(shuffleModeId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedMode = repeatModeMenu.findItem(repeatModeId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish a storage request for ringtone, notification or alarm using the stored
     * item index; other codes go to super. Pending state is cleared afterwards whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * When returning to an expandable list, reloads according to the manager's saved status: an
     * expanded status expands again and a saved status loads a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, dialog flag and contents, scroll offset, refresh flags and status
     * text, mirroring the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view only while the dialog is showing;
                // otherwise no offset is stored and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers that onStop removes, then refreshes
     * the seek bar from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio bind is skipped while one is already requested, since onServiceConnected has
        // not yet arrived to set serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, Audio178169.this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio service receiver is registered through AudioCacheService's helper rather than
        // directly, while the other two use registerReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist on stop unless the manager is already saving.
        if (playlistExpandable && !Audio178169_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync is cancelled before unbinding, since it works with both services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping cached views makes the next start look them up again and refetch the title.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background colour of -1 leaves the controls unpainted; the accent colour always goes to
     * applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgColor, int accentColor) {
        if (bkgColor != -1) {
            controlsBackgroundColor = bkgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies playlist manager results: a loaded or expanded playlist gets the stored modes, is
     * synced to the service and shown; a failed load triggers an expansion; an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one; a service with no playlist always syncs.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio178169_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    // A freshly loaded playlist is written back at once through the playlist
                    // manager.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist starts the blinking time display, as on
                    // connect.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio178169_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app652671.Audio178169.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Follows service broadcasts to update title, buttons, seek bar and blinker. Every broadcast
     * is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing resets the position to 0:00, stops blinking and shows pause
                        // ahead of playback.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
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
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the progress poll, which stops on its own
                            // once playback leaves the playing state.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redrawn after each state change so rows can show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates are applied only while the seek bar is cached.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                    // An empty now playing text becomes the no_track placeholder. While stopped,
                    // real text is blanked unless the title already shows the placeholder.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread, walking the playlist to make cache flags agree with playback: it
     * clears finished flags as described inside, starts queued downloads, moves stale playing or
     * streaming items to stopped and marks the current track as playing, streaming or paused.
     * onPostExecute redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio178169 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateView;

            // The activity field must be set before execute; both service connections do so.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in as now playing, so
                    // no item here counts as the current track.
                    AudioItem nowPlayingItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    updateView = false;
                    // Cancellation is checked on every step so onStop can end a long walk early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean uriMatches = item.isSameTrack(nowPlayingItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the finished flag unless auto-delete is on and the cached file still exists
                                if (cacheItem.finished && !(autoDelete && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setFinished(uri, false);
                                    updateView = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when allowQueue is set and the
                                // item is downloadable and not a live stream.
                                if (allowQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingCurrentPlaylist || !uriMatches) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateView = true;
                                    }
                                }
                            }
                            // The current track of the playing playlist takes its status from the
                            // service's live state; a stopped service leaves it as it was.
                            if (playingCurrentPlaylist && uriMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the finished flags are reconciled; playback
                    // status is left alone.
                    int size = activity.playlist.size();
                    updateView = false;
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).finished
                                    && !(autoDelete && activity.cacheFileExists(uri))) {
                                activity.cacheService.setFinished(uri, false);
                                updateView = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                updateView = false;
            }

            // The Boolean tells onPostExecute whether any flag changed.
            return new Boolean(updateView);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateView = (Boolean) result;
            // Skips the redraw after cancellation or when nothing changed.
            if (!isCancelled() && updateView && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
