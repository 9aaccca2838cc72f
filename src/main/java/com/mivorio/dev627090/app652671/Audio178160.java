/*
 * Shows an audio playlist in a RecyclerView above a player bar and drives playback through a bound
 * AudioService, with download and progress state kept by a bound AudioCacheService. The playlist
 * is either built directly from string-array resources or, when expandable, requested from
 * Audio178160_PlaylistManager by intent and received back through PlaylistManagerReceiver, which
 * swaps the playlist field, syncs the player and refreshes the list. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them. Player commands go
 * out as startService intents, and AudioServiceReceiver updates the bar only while the service
 * plays this same playlist.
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

public class Audio178160 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {
    // Preferences shared by all audio activities
    private static final String MIVORIO_PREFS = "com.mivorio.dev627090.app652671.AudioActivity";
    /**
     * Key under which setShuffleMode stores the shuffle mode's enum name() and loadShuffleMode
     * reads it back.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode's enum name(), written by setRepeatMode and parsed by
     * loadRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them to build and fill the progress dialog and the track info dialog.
     */
    private static final int GETTING_TRACK_INFO_DLG = 3;
    private static final int SHOW_TRACK_INFO_DLG = 2;

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Decides where the playlist comes from: true means it goes through the playlist manager
     * service (load, expand, save), false means it is built once from resources in onCreate. It is
     * saved and restored with instance state.
     */
    private boolean playlistExpandable;
    /**
     * Compared against item URIs by isNewBadHtml and carried across recreation under the
     * "LastBad7Html" key; a live stream whose URI equals it is shown with empty metadata instead
     * of being fetched.
     */
    volatile String lastBadHtml;
    /**
     * The six track fields hold the text the track info dialog displays; setTrackInfo fills them
     * and onSaveInstanceState keeps them so the dialog can be redrawn after recreation without
     * refetching.
     */
    String trackTitle;
    String trackDescription;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is parcelled into the
     * saved state so the fetch can start again in onPrepareDialog after a rotation, and
     * showTrackInfo clears it when results arrive.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for the track info dialog; cancelled by the progress dialog's cancel listener
     * and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill its views every
     * time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be visible; onPrepareDialog fills the dialog only
     * when this is set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels.getLabelId, and the share
     * actions pass it to AppLabels.getLabel for the fallback text.
     */
    int accentColor = -1;
    /**
     * Last toolbar swatch color, applied as the background of the music controls bar.
     */
    private int toolbarColor;

    // For restoring from orientation change
    int trackInfoScrollY;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when startProgressIndicator runs before the refresh menu item exists;
     * onCreateOptionsMenu replays the spinner once the item is found.
     */
    private boolean progressPending;

    // For checking for storage/settings permission required for API 23
    private int pendingRequestType = -1;
    /**
     * Playlist index waiting for a permission result. It is set together with pendingRequestType
     * and both go back to -1 when the request ends, is refused or is cancelled, so -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Created in onCreate; refreshList attaches a PlaylistAdapter to it, and onClick, playTrack
     * and the receivers reach the adapter through it.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and refreshList to store and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not created yet or refresh was removed;
     * the progress spinner is set on it.
     */
    private MenuItem refreshItem;
    /**
     * The list the screen shows. It can be replaced by the player's own playlist on connection or
     * by the manager's result on load or expand, so code reads it fresh instead of caching it.
     */
    private Playlist playlist;
    /**
     * When true, refreshList or the player connection starts track 0; onCreate sets it to false.
     */
    private boolean needsRestore;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Last text passed to setTrackTitle, saved with instance state and compared against the
     * no-track string by the receiver.
     */
    private String statusText;

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int lastRotation = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // Audio service
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by playerConnection once connected and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind call until onStop; together with serviceBound it keeps onStart from
     * binding twice while a bind is outstanding.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it
     * once, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio cache service
    private boolean cacheBound;
    /**
     * Set by cacheConnection; many actions use it directly and fall back to a cache service intent
     * when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheRefreshTask playbackProgress;

    /**
     * Visibility the blink runnable applies next; it flips on every call.
     */
    private boolean blinkVisible = false;
    /**
     * Background cache sync started once both services are bound; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    // UI
    private ImageButton playButton;
    /**
     * Play and pause buttons are looked up lazily and kept; updatePlayPauseButtons shows exactly
     * one of them.
     */
    private ImageButton pauseButton;
    /**
     * onStop and playTrack set this to null, which makes updateSeekBar set the title from the
     * player again and setTrackTitle look the view up again.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText and shown or hidden by the blink runnable.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again by updateSeekBar; onStop sets it to null, which also ends the
     * progressUpdater loop at its next run.
     */
    private SeekBar seekBar;

    /**
     * Starting tint for the shuffle and repeat indicators; applyColors overwrites it in onCreate
     * and on each toolbar swatch.
     */
    private int inactiveColor = -536870913;

    /**
     * Tint for the enabled controls and texts, set by applyColors from the toolbar theme or from a
     * swatch color.
     */
    private int activeColor = -536870913;

    // Context menu
    private boolean ringtoneAllowed = true;
    /**
     * The four allowed flags gate both the context menu entries and the handlers, so an entry that
     * is not added also cannot act.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Refreshes the seek bar and the elapsed time once and then posts itself again after 1000 ms
     * while the service reports playing. The loop ends when playback stops, the service is gone or
     * seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Check if the playback service is still running
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position; the elapsed text then shows 0:00.
                    int position = audioService.getPosition();
                    // Also update the current time text
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing lets a pause or stop end the loop without
                    // explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run toggles the elapsed time text between visible and invisible; the controller is
     * started when playback is paused and stopped on playing, preparing or stopped, with the text
     * forced visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flip so the next run applies the opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Label the base activity reports for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * False leaves window coloring to the base activity's default path.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the scroll position, player state and current index before the activity may be
     * killed; refreshList reads listIndex back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * When coming back to an expandable playlist, refreshes the ad and then follows the manager's
     * status: EXPANDED re-runs the expansion, SAVED reloads the stored file with a maximum age of
     * 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178160_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Empty body, so the superclass version of this callback is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The music controls stub, list and ad container looked up in onCreate all come from this
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system write
     * settings screen. If the permission is now granted and an index is pending, the flow moves on
     * to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check for Write Settings permission
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestCode);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Start the playback service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
            }
            return;
        }
        // Pause and stop send the service's own action strings; nothing is sent before the service
        // is connected.
        if (id == R.id.pause) {
            // Pause the playback service
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
            return;
        }
        if (id == R.id.stop) {
            // Stop the playback service
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
            return;
        }
        if (id == R.id.prev) {
            // If the service is playing the current playlist, let it skip back; otherwise just move the selection
            if (isPlayingCurrentPlaylist()) {
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playerIntent);
            } else if (playlist != null) {
                // With no matching player, only the selection moves; the adapter redraw moves the
                // highlighted row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            // Same as previous in the other direction; MANUAL marks the move as user-driven for
            // the playlist.
            if (isPlayingCurrentPlaylist()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playerIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the playlist
        // field, so the icon, preferences and playlists stay in step.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saving the mode and
        // toasting its description.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
            return;
        }
    }

    /**
     * The group id chooses the action and the item id carries the playlist position, as set by
     * menu.add(group, position, ...) in onCreateItemContextMenu. An item id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id != -1) {

            switch (item.getGroupId()) {
                // Ringtone
                case 1:
                    // On API 23 and later, setting a sound first needs the write settings
                    // permission, granted in the system screen, and then the storage permission;
                    // requestWriteSettingsPermission starts the first step and onActivityResult
                    // continues.
                    if (ringtoneAllowed) {
                        // Check for permission to write settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_RINGTONE, id);

                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_RINGTONE, id);
                        }
                    }
                    break;

                // Notification
                case 2:
                    if (notificationAllowed) {
                        // Check for permission to write settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_NOTIFICATION, id);
                        }
                    }
                    break;

                // Alarm
                case 3:
                    if (alarmAllowed) {
                        // Check for permission to write settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_ALARM, id);
                        }
                    }
                    break;

                // Share
                case 4:
                    // Shares a text line for the long-pressed item. When the item or playlist is
                    // missing, a toast is shown and no share intent starts.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                String nowPlaying = buildNowPlayingText(item1);
                                // An empty text falls back to the listening-to string with the app
                                // label.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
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

                // Play
                case 14: {
                    // Groups 14 and 15 both start the item at this position.
                    playTrack(id);
                    break;
                }

                // Play
                case 15: {
                    playTrack(id);
                    break;
                }

                // Pause
                case 16:
                    // Pauses only when the service plays this same playlist and this row is its
                    // current track; other rows do nothing. Auto resume is switched off so the
                    // pause holds.
                    if (audioService != null && playlist != null) {
                        // Pause if the playlists are compatible
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(playerIntent);
                            }
                        }
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null) {
                        // Stop if the playlists are compatible
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(playerIntent);
                            }
                        }
                    }
                    break;

                // Go to start
                case 18:
                    // For the player's current track this seeks to 0 and also clears the stored
                    // progress; for any other row only the stored progress in the cache service is
                    // reset. Without a bound cache service a non-current row is left unchanged.
                    if (audioService != null && playlist != null) {
                        boolean wasUpdated = false;
                        // If the item is the player's current track, go to the start
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            // Reset the saved playback progress for the item
                            if (cacheService != null) {
                                String fromUri = playlist.getUri(id);
                                cacheService.setProgress(fromUri, 0);
                            }
                            wasUpdated = true;

                        } else if (cacheService != null) {
                            String fromUri = playlist.getUri(id);
                            cacheService.setProgress(fromUri, 0);
                            wasUpdated = true;
                        }

                        if (wasUpdated) {
                            // Redraw so rows showing saved progress update.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Get
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        // Only downloadable, non-live items are fetched; the bound service is used
                        // directly, and otherwise a DOWNLOAD intent starts the cache service with
                        // the same URI and autoplay flag.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            String fromUri = item1.uri;
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true here, false for the background variant below.
                                cacheService.download(fromUri, false, true);

                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Get background
                case 12:
                    // Same as group 11 but without autoplay once the download finishes.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            String fromUri = item1.uri;
                            if (cacheService != null) {
                                cacheService.download(fromUri, false, false);

                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancel
                case 13:
                    // Cancel needs the bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            String fromUri = item1.uri;
                            cacheService.cancelDownload(fromUri);
                        }
                    }
                    break;

                // Delete
                case 19:
                    // Deletes the cached copy through the bound service or, when unbound, through
                    // a DELETE intent.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            String fromUri = item1.uri;
                            if (cacheService != null) {
                                cacheService.deleteItem(fromUri);

                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Track info
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog when the progress dialog
                            // is shown, so the item is stored first.
                            pendingTrackItem = item1;
                            showDialog(GETTING_TRACK_INFO_DLG);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores track info and status from the
     * saved state, then picks the playlist source: built here from resources, loaded or expanded
     * by the manager, or left to a manager job already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio178160_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is replaced by the music controls layout; applyColors and
            // onToolbarSwatchReady look up views inside it by id.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // Hide the stub if not inflated
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get UI buttons
        if (playButton == null) {
            // The buttons below all route to onClick; each lookup is null-checked because the
            // layout may lack a control.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create the recycler view and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so fixed size is allowed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }
        // True if track info was being shown or fetched before the restart
        boolean restoringTrackInfo = false;
        // The keys read here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open, so the reload below asks
            // for a maximum age of 0 instead of one day.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back on the bar before the player connects.
                setTrackTitle(statusText);
            }

            // Restore the progress status
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Kept from the saved state so a recreated menu keeps the refresh item and the
            // spinner.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // See if the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared here, so track 0 is not started automatically after this creation.
        needsRestore = false;
        // When the manager is idle, the source is decided now. For example, if the resource arrays
        // mark the playlist expandable, a fresh launch loads the saved file accepting copies up to
        // one day old, while a recreation with track info open asks for maximum age 0.
        if (!Audio178160_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178160_track_types, R.array.Audio178160_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from four parallel string
                // arrays (files, titles, descriptions, types) with the stored shuffle and repeat
                // modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio178160/playlist_652671_627090_178160";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this, R.array.Audio178160_track_files, R.array.Audio178160_track_titles, R.array.Audio178160_track_descriptions, R.array.Audio178160_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                // Owner class name ties the playlist to this screen.
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // A manager job is already running, so the result will arrive through
            // PlaylistManagerReceiver. The flags are only recomputed on a fresh start, because a
            // restored state already carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178160_track_types, R.array.Audio178160_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio178160_PlaylistManager.isExpanding(this)) {
                // The spinner may be deferred through progressPending until the menu exists.
                startProgressIndicator();
            }
        }

        // The player maintains the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the ad view
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the ad container found in the layout.
        AdManager.show(this, adLayout);

        // Initialize status
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The default display may be null; lastRotation then stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the two track info dialogs; anything else goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GETTING_TRACK_INFO_DLG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog creates it again with a fresh listener; with no running task the
                // cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DLG);
                        }
                    }
                });
                break;

            case SHOW_TRACK_INFO_DLG:
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not bring
                // the dialog back.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins share to the action bar when enabled and keeps refresh only for expandable playlists,
     * replaying any spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem must be set before startProgressIndicator, which puts the spinner on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgressIndicator();
            }
        } else {
            // No expandable playlist, so remove the refresh button
            refreshItem = null;
            // Without an expandable playlist refresh has no work to do.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops a running fetch so its callback does not post into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * A true result means the item was handled here; false lets super.onOptionsItemSelected see it
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Share
            case R.id.share: {
                // Prefers the player's track, then the playlist's selected item, and falls back to
                // the listening-to string with the app label.
                String nowPlaying = "";
                // Share the current track of the player, or the selected track of the playlist
                if (audioService != null && audioService.hasTrack()) {
                    // This local shadows the trackTitle field, so the info dialog text is left as
                    // it was.
                    String trackTitle = audioService.getNowPlayingText();
                    // The player's no-track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    // Add the current track's address
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a remote item the URI follows the text after one space; for example a
                    // title "Song" gives the listening-to text for Song, then a space, then the
                    // stream URI.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item1);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                break;
            }

            // Playlist menu
            case R.id.shuffle_mode_on:
                // The handlers in this menu return false so the superclass also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                // Shows only a toast; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                // Stop the playback service
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;

            case R.id.refresh:
                // Preserve the list position
                saveListState();
                expandPlaylist();
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Runs every time a dialog is shown. For the info dialog it copies the track fields into the
     * view, hiding any section whose value is empty. For the progress dialog it starts the fetch
     * that matches the item's kind: live stream metadata, a bundled asset or a local file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DLG) {
            // Nothing to fill before showTrackInfo has set the fields and the view was inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the no-title string instead.
                if (trackTitle != null && trackTitle.length() > 0) {
                    textView.setText(trackTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows its heading, divider and text together or hides all
            // three with GONE, so no empty heading remains.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout has measured the new text;
                    // trackInfoScrollY is restored from the saved state or reset to 0 by
                    // showTrackInfo.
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == GETTING_TRACK_INFO_DLG) {
            // pendingTrackItem can be null when a restored progress dialog has no pending fetch.
            // The dialog is then removed, with a long toast, by a post, rather than inside this
            // prepare call.
            final AudioItem item = pendingTrackItem;
            // No item to fetch; returning early avoids starting a task.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio178160TrackInfoFailureRunnable(this));
                }
                return;
            }

            // Live streams get network metadata unless their URI matches lastBadHtml, in which
            // case the dialog opens right away with empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    // Remember the item so we can get info for it after a rotation
                    pendingTrackItem = item;
                    // The handler gets the item so it can pair results with the right track.
                    MetadataFetchTask task = new MetadataFetchTask(new Audio178160MetadataHandler(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);

                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }

            } else {
                // Remember the item so we can get info for it after a rotation
                pendingTrackItem = item;
                TrackInfoListener listener = new Audio178160TrackInfoHandler(this, item);

                // Read the track info from the bundled asset
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String trackViewPath = item.uri;
                        String directory = playlist != null ? playlist.folder : null;
                        if (directory != null && !"".equals(directory)) {
                            trackViewPath = directory + "/" + trackViewPath;
                        }

                        // An asset that cannot be opened throws IOException, which clears the
                        // fetch state and posts a runnable for the item instead.
                        AssetFileDescriptor descriptor = getAssets().openFd(trackViewPath);
                        // Start the task
                        task.execute(descriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio178160TrackInfoRunnable(this, item));
                        }
                    }

                } else {
                    // Get file metadata
                    LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                    // Files outside the assets are read by URI in the background.
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
     * stored modes, even after the indicator buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle the shuffle mode submenu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                // For example a stored SEQUENTIAL checks the shuffle-off entry and any other
                // stored mode checks shuffle-on.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                // Check the mode
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Handle the repeat mode submenu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF is the default if the switch matches nothing.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                // Check the mode
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestType is the code passed to requestPermissions, one of the three PERMISSIONS_REQUEST
     * values, and pendingRequestCode still holds the playlist index. A grant sets the sound; the
     * pending pair is then cleared whatever the outcome, including for codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case PERMISSIONS_REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back: the pending fetch item, track info fields and scroll,
     * spinner and refresh flags, expandability and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Omitted when null, so getParcelable returns null on restore and no fetch restarts.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read only while the dialog is visible; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with BIND_AUTO_CREATE creates the service if needed; playerConnection
        // then sets audioService and serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; whichever connection completes second starts
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The player broadcasts cover state, now playing text, position, track and error; the
        // receiver ignores them unless the player is on this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // This receiver is registered through AudioCacheService's helper rather than
                // registerReceiver.
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results of the ringtone service arrive on these two actions.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist manager reports load, no load, save, expand and error;
            // PlaylistManagerReceiver reacts to each.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Update the seekbar since it may have just been created
        updateSeekBar();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, stops
     * background sync, and releases the bindings and receivers that onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist
        if (playlistExpandable && !Audio178160_PlaylistManager.isSavingOrExpanding(this)) {
            // The current playlist is handed over through the manager's static field together with
            // the save intent.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // serviceBinding is cleared too so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropping the seek bar also ends the progressUpdater loop, and dropping the title view
        // makes updateSeekBar copy the player's text back after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending so no spinner is replayed.
        stopProgressIndicator();
    }

    /**
     * A first value other than -1 becomes the music bar background; the second value goes to
     * applyColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(i2);
    }

    /**
     * Adds one entry per allowed action, each with the action as group id and the position as item
     * id, which onContextItemSelected decodes. Invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                final int TRACK_INFO = 6;
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio; notification and alarm sounds do not.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, so it must be set
     * before the SAVE intent starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.action.SAVE", null, this, Audio178160_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178160_playlist.json");
        Audio178160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager reads the stored file if it is no older than maxAgeMillis and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.action.LOAD", null, this, Audio178160_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178160_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. The bar is enabled only while
     * the player plays this playlist; then max, position, both time labels, the title and the
     * buttons are taken from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the track duration, so progress and seek positions share its unit.
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title if the player is playing the current playlist
                    if (trackTitleView == null) {
                        // The title is copied only when the view reference was dropped by onStop
                        // or playTrack, so an error text already shown is kept otherwise.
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. fromUser filters out the updates made by
                // the code itself, so only a drag seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek if the player is playing the current playlist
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

                // Reached only when audioService is non-null, because of the check above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the indeterminate progress layout in place of the refresh icon. Without the menu item
     * the request is remembered and onCreateOptionsMenu applies it.
     */
    private void startProgressIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Puts the plain refresh icon back and forgets any deferred request.
     */
    private void stopProgressIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // For setting the ringtone
    private static final int PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
    /**
     * These codes identify the sound type in pendingRequestType, in requestPermissions and in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_ALARM = 3;

    /**
     * Builds the share text for an item. A titled item gives the title with optional album, artist
     * and year in parentheses and a remote URI appended; an untitled one gives its URI or an empty
     * string. The result is always passed through the listening-to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                nowPlaying = item.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example album "A", no artist and year "1999" give "Title (A, 1999)"; artist
                // alone gives "Title (Artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // Remote items carry their URI after a space so it can be opened from the shared
                // text.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request first, since the rationale dialog and system prompt answer later through
     * callbacks. With storage already granted, the sound is set at once and the record cleared;
     * otherwise a prompt is shown, after an explanation when Android says one is due.
     */
    private void setRingtoneWithPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestCode = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener handles both buttons of the explanation dialog, so
                        // which tells them apart: positive asks Android, negative drops the
                        // record.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178160.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
            } else {
                // The request code is the sound type, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSIONS_REQUEST_WRITE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Keeps the pending request and explains why write settings access is needed; OK opens the
     * system screen for this app with request code 50, which onActivityResult handles, while
     * cancel or the negative button clears the request.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestCode = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Let the user grant the permission in the system settings
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the settings screen at this app.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }

                    default:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        });
    }

    /**
     * Passes one click listener to both buttons, so callers distinguish them by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared at once and the dialog
     * work is posted to the main thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, the fields filled and the scroll reset
                    // before showingTrackInfo is set and showDialog runs, because onPrepareDialog
                    // reads all of them.
                    removeDialog(GETTING_TRACK_INFO_DLG);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DLG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and any fetched metadata. Artist, album and year are
     * always cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        // The empty info is recognised by reference, so only the exact instance returned by
        // TrackMetadata.empty() takes the plain branch.
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A stream song title is added below the item title after a blank line; for example
            // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // Builds five lines separated by the system line separator: online or offline status
            // (non-zero streamStatus counts as online), current and unique listeners, peak,
            // maximum listeners and bitrate.
            trackShoutcast = new StringBuilder()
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
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Empty or null text is skipped; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * With -1 the active color comes from the text color of the toolbar theme, otherwise the given
     * color is used. The inactive color is derived from the active one by the theme helper. If the
     * theme attribute is missing, the previous colors stay.
     */
    private void applyColors(int i) {
        if (i == -1) {
            int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, resid));
            }
        } else {
            activeColor = i;
        }
        // Starts from the active color so it is defined even when the theme lookup below fails.
        inactiveColor = activeColor;
        int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, resid), inactiveColor);
        }

        // 1: Play
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // 2: Pause
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // 3: Title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // 4: Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // 5: Previous and 6: Next
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // 7: Shuffle mode
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch to the active tint for modes that are on.
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // 8: Repeat mode
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // 9: Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Looks the label up once and ignores calls when the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of the two buttons. For example the service playing another playlist
     * passes true here but still shows play, because isPlayingCurrentPlaylist is false.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show pause when the service is playing the current playlist
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; other modes reset both
     * drawable and tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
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
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the normal repeat drawable with
     * the active tint, and OFF the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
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
     * Applies the mode to both the screen's playlist and the player's, stores it and updates the
     * icon. The player's playlist is shuffled only when the activity has none or hasSameOrder
     * reports a different order, which avoids a second shuffle when both already match.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save the current mode
        SharedPreferences prefs = getSharedPreferences(MIVORIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a following loadShuffleMode reads the new value.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and on the playlist, updates the icon and stores the enum name
     * for later loads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save the current mode
        SharedPreferences prefs = getSharedPreferences(MIVORIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The gate used by the buttons, the seek bar and the receiver: true only while the service
     * holds a playlist that isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Start the playback service for the selected track
    private void playTrack(int selectedTrack) {
        if (playlist != null) {
            // The index is set before the player receives the playlist, so the list highlights the
            // chosen row.
            playlist.setCurrentIndex(selectedTrack);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is expected to be the PlaylistAdapter set in refreshList; without an item or
        // service nothing is started.
        AudioItem selectedItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(selectedTrack) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the player to load and play the new track
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Unlike the play button, this path sends the exact chosen index.
            playerIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", selectedTrack);
            startService(playerIntent);

            // Dropping the title view lets updateSeekBar take the new track's text.
            trackTitleView = null;

            // Binding again if needed, so playerConnection refreshes the bar; when already bound
            // the bar is updated here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The text is also kept in statusText for saving and for the no-track comparison in the
     * receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores a fresh playlist carrying the current shuffle and repeat modes in the manager's
     * static field, then asks it to expand the resource arrays and save the result. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178160_PlaylistManager.class);

        // Store a playlist with the current settings in the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio178160/playlist_652671_627090_178160";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio178160_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178160_track_files);
        managerIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178160_track_titles);
        managerIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178160_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178160_track_types);
        managerIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178160_playlist.json");
        managerIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startProgressIndicator();
    }

    /**
     * Creates the adapter on first use with this activity as click and menu listener, and
     * otherwise only swaps in the playlist, then scrolls to the row stored by saveListState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178160));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // A missing listIndex scrolls to row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // When needsRestore is set, a stopped player, or one paused on another playlist, is
            // started at track 0.
            if (needsRestore && playlist != null && audioService != null) {
                boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistAsService)) {
                    playTrack(0);
                }
                needsRestore = false;
            }
        }
    }

    // Hands the new playlist to the player, keeping the player's current track selected
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is synced.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.validate();

                // Only sync the player if it is not already using the same playlist
                if (!playerPlaylist.isEqualTo((Object) playlist)) {
                    // A player on an unrelated playlist is left alone and returns here without the
                    // swap below.
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Use the player's current index if it still points at the current item,
                    // otherwise search for the current item in the new playlist
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    // A stored index of -1, or one that no longer points at the playing item, is
                    // replaced by a search in the new list: first by item, then by URI, or -1 when
                    // the player has no item.
                    if (currentTrack == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the player's state so the list shows the same playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }

            // Swap in the updated playlist
            audioService.setPlaylist(newPlaylist);
            // startPosition 0 makes the next play start from the beginning.
            audioService.startPosition = 0;
        }
    }

    /**
     * Parses the stored enum name, defaulting to OFF when the key is missing; the null branch
     * below falls back to the playlist, then to the service, then to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(MIVORIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(MIVORIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, along with the
     * player state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0 so the restore scrolls to the top.
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    // Save the playlist's current state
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
     * Sets an item as ringtone, notification or alarm sound. It needs mounted external storage,
     * rejects live streams, and rejects ringtones on devices without a phone radio; otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index gives a null item and the error toast below.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();

                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);

                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * On connection, takes the service from the binder, refreshes the bar, and either gives the
     * service this playlist or adopts the service's when both are the same list. It then updates
     * the mode icons and starts cache sync if the cache service is already bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Checks the player state and inits the seekbar
            updateSeekBar();
            // A paused player starts the blinking elapsed time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If the service has no playlist, give it ours
            // If it has one and the playlists are compatible, use the player's playlist
            if (playlist != null && audioService != null) {
                // An empty or missing player playlist takes this one, with playback reset to the
                // start and no auto resume.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // If the playlists are compatible, use the player's playlist
                    if (playlist.isSameAs(playerPlaylist)) {
                        // Adopting the player's object keeps the list's index and order in step
                        // with what is playing.
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }

                if (needsRestore) {
                    playTrack(0);
                    needsRestore = false;
                }
            }

            // Update the repeat and shuffle icons
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
            // Only the second of the two connections to arrive starts CacheSyncTask, since it
            // needs both services.
            if (cacheBound) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio178160.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's index file before the sync runs.
            cacheService.queueCacheFile("Audio178160_cache.dat");
            if (serviceBound) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio178160.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The sync path checks cacheBound, so a disconnected cache stops new syncs from the
            // player connection.
            cacheBound = false;
            playbackProgress = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player is on this playlist. It follows state
     * changes in the buttons, seek bar, blink and title, and redraws the list on each of them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    // The state extra holds an enum name; valueOf turns it back into the
                    // PlaybackState.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
                    switch (audioState) {
                        case Stopped: {
                            // The bar may have been dropped in onStop, so it is looked up again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            // Reset the seek bar to indicate that there is nothing playing
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Playing: {
                            // updateSeekBar restarts the progress loop now that playback runs.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // While preparing, pause is shown since a track is about to play, and
                        // position and elapsed text restart from zero.
                        case Preparing: {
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
                        }

                        default:
                            break;
                    }
                    // Rows show per-track state, so any state change redraws them.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }

                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                    // Show the "no track" text instead of nothing
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Keep the title cleared while the player is stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                    // A player error replaces the title text.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED replace the playlist with the manager's,
     * reapply the stored modes, sync the player and refresh the list; NOT_LOADED starts an
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the player is currently using the loaded playlist, swap the new playlist into the player
                boolean playerMustRefresh = false;
                // This check must run before the playlist field is replaced, since it compares the
                // player's list with the old one; a player without a playlist also takes the new
                // one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playerMustRefresh = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio178160_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes win over those saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the player is active, sync its playlist to the new playlist
                    syncPlayerPlaylist(playlist);

                    refreshList();

                    // Update the shuffle and repeat icons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist is saved back so the stored file keeps the current
                    // modes.
                    savePlaylist();

                    if (playerMustRefresh) {
                        // Reached only when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused player restarts the blinking elapsed time after the list change.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except the save, since the expand request already asked the
                // manager to save afterwards.
                boolean playerMustRefresh = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playerMustRefresh = true;
                    }
                }
                Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio178160_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // If the player is active, sync its playlist to the new playlist
                    syncPlayerPlaylist(playlist);

                    refreshList();

                    // Update the shuffle and repeat icons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playerMustRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if the manager returned no playlist.
                stopProgressIndicator();

            } else if ("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev627090.app652671.Audio178160.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Extract the type of error from the intent
                String extra = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
                    // handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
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

    /**
     * Synchronizes the cache index with the playlist and the player state in the background
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * services from the worker thread.
         */
        Audio178160 activity;

        /**
         * Walks the playlist and brings each cached entry in line with disk and player. Finished
         * entries whose file is missing are marked unfinished, queued entries are downloaded when
         * auto download is on, and the current track's entry mirrors the player. Returns true if
         * any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Default result- assume nothing changed
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // If the player is playing this playlist, compare against its current track
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another playlist, samePlaylist is false and
                    // currentItem is AudioItem.empty(), so the current-item branches below are
                    // skipped.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            // Only tracks in the cache index are checked
                            if (activity.cacheService.contains(fromUri)) {
                                // If a track is cached but the file doesn't exist, remove the cache index
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // The file is checked only with caching enabled; with caching off
                                // toUseCache stays false, so every finished entry is marked
                                // unfinished.
                                if (cacheItem.finished) {
                                    boolean toUseCache = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        if (fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(fromUri));
                                            toUseCache = file.exists();
                                        }
                                    }
                                    // File doesn't exist, mark it as not cached
                                    if (!toUseCache) {
                                        activity.cacheService.setFinished(fromUri, false);
                                        result = true;
                                    }
                                }

                                // A PLAYING or STREAMING entry that is no longer the player's
                                // current track becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // If this track is queued and auto caching is on, start caching it
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // The track is no longer being played, mark it as stopped
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // If this is the current item, update the cache item state to match the player
                            if (samePlaylist && isCurrentItem) {
                                // The current track is STREAMING or PLAYING by the player's mode,
                                // PAUSED when paused, and left alone otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the missing-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.contains(fromUri)) {
                                // If a track is cached but the file doesn't exist, remove the cache index
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.finished) {
                                    boolean toUseCache = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        if (fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(fromUri));
                                            toUseCache = file.exists();
                                        }
                                    }
                                    // File doesn't exist, mark it as not cached
                                    if (!toUseCache) {
                                        activity.cacheService.setFinished(fromUri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result as Object to onPostExecute.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object objects) {
            boolean changed = (Boolean) objects;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Force the list to redraw
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
