/*
 * Runs a screen that shows an audio playlist and plays it through a bound AudioService, keeping
 * the seek bar, play and pause buttons, title, shuffle and repeat indicators in step with that
 * service. onStart binds the audio and cache services and registers broadcast receivers, and
 * onStop saves the playlist and undoes each of those steps. When both services are connected, a
 * CacheSyncTask compares the cache records with the playlist on a background thread. Playlists
 * that need expanding or loading go through Audio178165_PlaylistManager, whose broadcasts replace
 * the local playlist and pass it to the service. Context menu items set a track as a ringtone,
 * notification or alarm after permission checks, share it, manage its download, or show its track
 * info in a managed dialog.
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
import android.text.format.DateUtils;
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

import com.mivorio.dev627090.app652671.Playlist.AdvanceReason;
import com.mivorio.dev627090.app652671.Playlist.ExpandMode;
import com.mivorio.dev627090.app652671.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app652671.Playlist.RepeatMode;
import com.mivorio.dev627090.app652671.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Holds two copies of the playlist that can diverge: the local playlist shown by the RecyclerView
 * adapter, and the queue held by audioService. Most playback decisions first ask
 * isPlayingThisPlaylist, so controls act on the service only when both describe the same list.
 * Otherwise they move only the local cursor. The class is its own click listener and adapter
 * listener, so list taps and control buttons all come back through onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio178165 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {
    /**
     * -1 until onCreate fills it from AppLabels.getLabelId. It is passed to AppLabels.getLabel to
     * build the fallback share message.
     */
    int themeId = -1;

    /**
     * Carries a sound request through the permission steps: 1 is ringtone, 2 is notification and 3
     * is alarm, matching the switches in ensureStoragePermission and onRequestPermissionsResult.
     * -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track waiting for a sound permission, or -1. onActivityResult
     * resumes the flow only when both pending values are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    /**
     * Starting colours only. applyThemeColors overwrites both: iconColor marks active controls and
     * accentColor marks an inactive shuffle or repeat indicator.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int swatchColor;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind in onStop. audioService itself
     * is not cleared on disconnect, so it can be non-null while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but may not have connected yet, so onStart does not bind
     * a second time. onStop resets it so the next start binds again.
     */
    private boolean serviceStartRequested = false;

    /**
     * Gates for the context menu entries and for their handlers in onContextItemSelected. The
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread, including those posted from track info callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int screenRotation = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Saved settings
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. They are filled by showTrackInfo, read in onPrepareDialog
     * and saved in onSaveInstanceState, so the dialog can be rebuilt after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read from other threads through hasNewTrackInfo, hence volatile. It is saved and restored
     * under the key "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK button and by
     * cancelling it, and onPrepareDialog fills the dialog only when this is true.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a progress request made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it for playlists
     * that are expanded or loaded by the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True when the track arrays need expanding through the playlist manager. It controls saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
     * removed. The progress helpers check it before swapping the action view.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRefreshTask loadTask;
    /**
     * Created by whichever service connection finishes second, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop. This ends the
     * progressUpdater chain, which checks it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its child views each time the dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * Item whose track info is being fetched. It is saved across recreation so onCreate can tell
     * that a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Visibility that the next blinker tick will apply to the current time label.
     */
    private boolean blinkState = false;
    private boolean cacheServiceBound;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each tick flips the current time label between visible and invisible. The blinker starts
     * when playback pauses, and the stop paths show the label again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    private static boolean defaultEnabled = true;

    /**
     * A single connection object is used for both bindService and unbindService, which is why it
     * is kept in a field.
     */
    private ServiceConnection audioConnection = new AudioConnection();

    /**
     * Runs on every bind. An empty service queue receives this playlist. A queue that is the same
     * playlist replaces the local one, so the service and the adapter share one object. In both
     * cases startPosition is reset and play-on-start is turned off, so binding alone never starts a
     * track.
     */
    public class AudioConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef rather than returning it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called only after serviceBound is set. It enables the seek bar when the service
            // already plays this playlist.
            updateSeekBar();

            // A service found paused on connection starts the blinker.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue == null || queue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(queue)) {
                    playlist = queue;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Points the adapter at the service's instance too, so the list redraws from
                    // the same object the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(queue);
                    }
                }

                // Starts track 0 only after the service holds the playlist; doing it earlier would
                // have no service to send the play intent to.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators use the modes stored in preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // The sync needs both services. CacheConnection runs the same block, so whichever
            // connection finishes second starts the task.
            if (cacheServiceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178165.this;
                cacheSyncTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. playTrack checks it to bind again, while audioService
            // keeps its last value.
            serviceBound = false;
        }
    }

    ;

    private ServiceConnection cacheConnection = new CacheConnection();

    /**
     * Connection to AudioCacheService. When the audio service is already bound, it also starts the
     * cache sync.
     */
    public class CacheConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Asks the cache service to queue this activity's own cache file by name before any
            // sync runs.
            audioCacheService.queueCacheFile("Audio178165_cache.dat");

            if (serviceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178165.this;
                cacheSyncTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the reference to the refresh task, which relies on the cache service.
            loadTask = null;
        }
    }

    ;

    /**
     * Builds "title (artist, album, year)" and includes only the non-empty parts. For example,
     * title "Song" with artist "Band", no album and year "1999" gives "Song (Band, 1999)". A
     * remote item has its uri appended after a space. With no title, the uri alone is used. The
     * result is always wrapped in the listening_to format string, even when the item is null.
     */
    private String buildTitleText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text += item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0)
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Records the request, then branches on the storage permission. If granted, it applies the
     * sound at once. If the system wants a rationale, it shows a confirm dialog first. Otherwise
     * it asks directly, using requestType as the request code so onRequestPermissionsResult can
     * match 1, 2 or 3.
     */
    private void ensureStoragePermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178165.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later
                                // onActivityResult or permission result cannot act on it.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {

            // Got the permission -- proceed
            switch (requestType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     * onCreate passes 0 while track info is pending or showing, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.LOAD", null,
                this, Audio178165_PlaylistManager.class);

        // Set playlist filename
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178165_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called when a track info fetch finishes. It clears the task and the pending item at once,
     * then posts all view work to uiHandler, so it can be called from any thread. It fills the
     * dialog fields and reopens DIALOG_TRACK_INFO, replacing the progress dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog is shown, so both never
                    // appear together.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Compared by reference: besides null, only the instance returned by
                    // TrackMetadata.empty() counts as no info.
                    if (info == null || info == TrackMetadata.empty()) {
                        // No online track info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // For example, item title "Station" with song title "Tune" gives
                        // "Station", two line breaks, then "Tune".
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block: online when streamStatus is non-zero, then the
                        // current, unique, peak and maximum listener counts, and the bitrate, one
                        // per line.
                        trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Cleared so onPrepareDialog hides these sections; this stream path fills only
                    // title, status and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top. Only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE shows the active icon colour and keeps the current drawable. SEQUENTIAL and any
     * other value reset the drawable and use the inactive accent colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle == null)
            return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to both the local playlist and the service queue, updates the indicator,
     * and stores the mode's name under "PLAYLIST_MODE", which getShuffleMode reads back. The toast
     * appears only when a message is given, so the options menu path stays silent.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist activePlaylist = playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist queue = null;
        if (audioService != null)
            queue = audioService.getPlaylist();
        if (queue != null) {
            queue.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Shuffles the service queue only when it does not already match the order just
                // given to the local playlist. This keeps the two from ending up in different
                // shuffled orders.
                if (activePlaylist == null || !queue.hasSameOrder(activePlaylist)) {
                    queue.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so renaming a ShuffleMode constant would make valueOf in
                // getShuffleMode throw on old preferences.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the state through icon and colour. OFF uses the plain icon in the inactive colour,
     * ONE_TRACK uses the repeat-one icon in the active colour, and ALL_TRACKS uses the plain icon
     * in the active colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null)
            return;

        switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(Audio178165.this, R.attr.colorPrimary));
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Same pattern as setShuffleMode. It sets the mode on the service and the local playlist,
     * updates the indicator and stores the enum name under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, so each caller tells OK from Cancel by the which
     * argument. Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause is shown only when the caller reports
     * playing and the service is on this playlist, so playback of another playlist still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean updatedState) {
        boolean isPlaying = (updatedState && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastTrackInfoHtml. onPrepareDialog passes a
     * stream uri, and a false result skips the network fetch.
     */
    private boolean hasNewTrackInfo(String html) {
        if (html != null && !html.equals(lastTrackInfoHtml))
            return true;
        return false;
    }

    /**
     * On OK, opens the system screen for this package's write-settings access with request code
     * 50. onActivityResult picks up that code and, if access was granted, continues with
     * ensureStoragePermission using the saved request.
     */
    private void ensureWriteSettingsPermission(final int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages. Otherwise it shows the shared toast with the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A mainColor of -1 means "derive from the toolbar theme": the icon colour becomes that
     * theme's text colour. If the theme attribute is missing, the previous iconColor stays. The
     * accent starts equal to the icon colour and becomes the theme's inactive shade of it when a
     * toolbar theme exists. Each control is tinted only if it is in the layout.
     */
    private void applyThemeColors(int mainColor) {
        if (mainColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, resId));
            }
        } else {
            iconColor = mainColor;
        }
        accentColor = iconColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, resId), iconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(iconColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(iconColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(iconColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is asked for. Each failure shows its own long toast. Only when
     * every check passes does it hand the item, the playlist folder and the sound type to
     * SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the label lazily and caches it. If the layout lacks it, the call does nothing.
     */
    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(formattedTime);
    }

    /**
     * Moves the local cursor first, then resolves the item through the adapter rather than the
     * playlist. Without a connected service it returns after moving the cursor. Otherwise it hands
     * this playlist to the service, sends a play intent with the index, and either binds again or
     * refreshes the seek bar.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar look it up again and set the
            // title from the service's now-playing text.
            trackTitleView = null;
            // Covers the case where the service disconnected earlier: audioService is still set
            // but serviceBound is false, so it binds again.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(formattedTime);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers may pass only the three types used here.
     */
    private String getSoundTypeName(int soundType) {
        String result;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Builds a playlist with the same cache path and current modes and registers it with the
     * manager. It then sends EXPAND with the resource array ids and asks the manager to save the
     * result. Progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178165_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        // Must match the path used in onCreate, so both paths share one cache.
        expander.path = "Audio178165/playlist_652671_627090_178165";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local variable shadows the field. The built playlist reaches the activity only
        // through the manager's broadcast.
        Playlist playlist = expander.build();

        Audio178165_PlaylistManager.setCurrentPlaylist(playlist);

        // Get files and titles from resources
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178165_track_files);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178165_track_titles);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178165_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178165_track_types);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178165_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Keeps the text in statusText as well, so onSaveInstanceState can restore it and the
     * receivers can compare against it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
     * row saved by savePosition, row 0 if none was saved. A pending refresh starts track 0 only if
     * the service is stopped, or paused on a different playlist, so playback of this list is not
     * restarted.
     */
    private void refreshList() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio178165));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist queue = audioService.getPlaylist();
            boolean isSame = playlist.isSameAs(queue);
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Reads the mode saved by setRepeatMode and defaults to OFF. Enum.valueOf throws instead of
     * returning null, so the fallback chain below runs only when no preferences object is
     * returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for shuffle, with SEQUENTIAL as the default and the key
     * "PLAYLIST_MODE".
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. It also saves the
     * playlist's player state and current index. refreshList reads "listIndex" back. Nothing is
     * saved before the layout manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the service's queue is the same playlist as the local one, as judged by
     * isSameAs. Most playback controls check this before acting on the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23. On earlier versions the access is treated
     * as already granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as no
     * telephony, and that blocks the ringtone option.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tMan != null) {
            if (tMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    // Hands the given playlist to the service, carrying over the current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validate();

                // If the service queue is not equal to the local playlist and is not the same list
                // as the new one, it returns without changing the service. This keeps the service
                // on an unrelated playlist.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;

                    // The current index is recomputed when it is -1 or no longer points at the
                    // item the service is playing. The item is searched by identity, then by uri.
                    // For example, if the playing track moved from index 3 to index 5 in the new
                    // list, the new list's current index becomes 5.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, meaning not found, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's live state, so the saved and displayed player state match
                // actual playback.
                newPlaylist.playerState = audioService.getState();
            }

            // With no previous queue, the new playlist goes straight to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the cache records in line with the playlist and with the service's playback. It marks
     * missing files unfinished, resumes queued downloads, and moves stale PLAYING or STREAMING
     * marks to STOPPED. The caller must set activity before execute. The result is a Boolean that
     * says whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio178165 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is off, every finished record fails the file check below and is
                // marked unfinished.
                boolean keepOriginalFiles = CacheSettings.isCacheEnabled();
                boolean resumeOnStartup = CacheSettings.isAutoDownloadEnabled();
                CacheItem cacheItem;
                CacheItem.CacheState itemState;
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is set to
                    // AudioItem.empty(), and isSamePlaylist alone keeps the status branch below
                    // from running.
                    AudioItem current = null;
                    if (isSamePlaylist)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Checked on each item, so cancel(true) from onStop stops the loop at the
                        // next item.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isSameTrack = item.isSameTrack(current);
                        if (activity.audioCacheService.contains(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            // A finished record whose file no longer exists on disk is marked
                            // unfinished, so it can be fetched again.
                            if (cacheItem.finished) {
                                boolean validFile = keepOriginalFiles && activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();

                                if (!validFile) {
                                    activity.audioCacheService.setFinished(uri, false);
                                    needsRefresh = true;
                                }
                            }

                            itemState = cacheItem.state;
                            // Queued downloads resume only when auto-download is enabled. They are
                            // started without autoplay and never for live streams or items that
                            // are not downloadable.
                            if (resumeOnStartup && itemState == CacheItem.CacheState.QUEUED) {
                                // Resume the queued download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);  // Don't autoplay
                                }

                            } else if (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on a track the service is not
                                // playing is left over, so it is reset to STOPPED.
                                if (!isSamePlaylist || !isSameTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING depending on how
                        // it plays, or PAUSED. Other service states leave the record untouched.
                        if (isSamePlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    needsRefresh = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    needsRefresh = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }

                } else {
                    // Just remove obsolete cache files without replacing them
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.finished) {

                                boolean validFile = keepOriginalFiles && activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                if (!validFile) {
                                    activity.audioCacheService.setFinished(uri, false);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && needsRefresh && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * If the menu item exists, it shows the spinner now. Otherwise it sets startProgressWhenReady,
     * so onCreateOptionsMenu can show it later.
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
     * Also clears the deferred request, so a menu created later does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Disabled unless the service plays this playlist. With a track, the bar's maximum is the
     * duration, and the position and times are shown, with "0:00" used where the service reports
     * -1. While playing, it schedules progressUpdater one second later. The change listener is
     * installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Sets the title only when the cached title view was cleared, as playTrack and
                // onStop do.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    // Reacts only to user drags. It seeks only when the service plays this
                    // playlist, but the time label follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the bar and current time from the service once per second. It reschedules itself
     * only while the service is playing, so pausing or stopping ends the loop. A null seekBar
     * after onStop also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Hands the playlist to the manager through its static setter, then sends SAVE with the JSON
     * file name. The PLAYLIST_SAVED reply is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.action.SAVE", null,
                this, Audio178165_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178165_playlist.json");
        Audio178165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0)
            playTrack(position);
    }

    /**
     * Each menu entry encodes the row in its item id and the action in its group id: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes both. The info
     * entry is added only when an item exists at that row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by ensureWriteSettingsPermission. If access was still not
        // granted, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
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
     * play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist. prev and next go to the service only when it plays this playlist. Otherwise they
     * move the local cursor and redraw the list. The shuffle indicator toggles between two modes,
     * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio178165.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // 0 is the player type sent with every play and start request in this class.
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio178165.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio178165.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio178165.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio178165.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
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
                }
                break;
        }
    }

    /**
     * The item id is the list position from onCreateItemContextMenu, and the group id picks the
     * action. Groups 1 to 3 need write-settings access before storage permission. Some actions
     * apply only when the service plays this playlist and the row is its current track. Every
     * matched group reports handled even when its guard skipped the action, and unmatched groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // Write-settings access comes first. Only then is storage permission
                            // checked, inside ensureStoragePermission.
                            ensureStoragePermission(1, position);
                        } else {
                            ensureWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            ensureWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            ensureWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildTitleText wraps its text in the listening_to format, so the
                                // fallback below applies only if that wrapped text is empty.
                                String message = buildTitleText(audioItem);

                                // Default message
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            boolean isLive = item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            // Only records the item. onPrepareDialog for this dialog starts the
                            // actual fetch.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Downloads with autoplay. When the cache service is not bound, the same request
                // is sent as a DOWNLOAD intent instead.
                case 11:
                    // Download
                    if (playlist != null) {
                        // Check that the file type can be cached
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as the previous group, but the download does not autoplay.
                case 12:
                    // Download
                    if (playlist != null) {
                        // Check that the file type can be cached
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancel
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(position);
                    handled = true;
                    break;

                case 15:
                    playTrack(position);
                    handled = true;
                    break;

                // Pauses only when the chosen row is the service's current track of this playlist.
                // Play-on-start is also turned off.
                case 16:
                    // Pause playback
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio178165.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop playback
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio178165.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                // On the currently playing row, it seeks the service to 0 and resets the cached
                // progress. On any other row, only the cached progress is reset, and only when the
                // cache service is bound.
                case 18:
                    // Reset to beginning
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case 19:
                    // Remove item from cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then gets a
     * playlist in one of three ways. It builds from resources when nothing needs expanding, loads
     * a cached copy when expanding is needed, or waits when the manager is already busy. Theme
     * colours are applied last, after every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178165_activity_title);

        // The controls must be inflated before the button lookups below, or every findViewById for
        // them would return null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppLabels.getLabelId(this);

        boolean needLoadPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog keeps the cached playlist from expiring.
            // It is loaded with a maximum age of 0 instead of one day.
            needLoadPlaylist = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize the list and start expanding or loading, if needed
        pendingRefresh = false;
        // Skips starting a new load or expansion while the manager is busy, so two requests for
        // the same file never run together.
        if (!Audio178165_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178165_track_types, R.array.Audio178165_track_files);
            if (!playlistExpandable) {
                // Created playlist in resources -- no need to load or expand
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.path = "Audio178165/playlist_652671_627090_178165";

                PlaylistExpander tracks = builder.fromResources(this, R.array.Audio178165_track_files,
                        R.array.Audio178165_track_titles, R.array.Audio178165_track_descriptions,
                        R.array.Audio178165_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                // A playlist built from resources is ready at once, so the list is filled now and
                // no manager broadcast is awaited.
                playlist = tracks.build();

                refreshList();

            } else {
                // Created playlist by expanding or loading a cached version
                needRefreshAction = true;

                // Try loading the cached version
                long maxAge = 0;
                if (!showingTrackInfo && !needLoadPlaylist) {
                    // Expire the cache after 24 hours, unless track info is being shown
                    final long ONE_DAY = DateUtils.DAY_IN_MILLIS;
                    maxAge = ONE_DAY;
                }

                loadPlaylist(maxAge);
            }

        } else {
            // The playlist manager is already loading or expanding
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio178165_track_types, R.array.Audio178165_track_files);

            if (Audio178165_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get screen orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // -1 derives the colours from the toolbar theme. onToolbarSwatchReady may apply them again
        // later with a sampled accent.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates trackInfoView once, and
     * onPrepareDialog fills it. The progress dialog, when cancelled, stops the running fetch and
     * removes itself, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                return dialog;
            case DIALOG_GET_TRACK_INFO:
                dialog = new android.app.ProgressDialog(this);
                ((android.app.ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((android.app.ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forces share into the action bar, or removes it when hidden. It keeps the refresh item only
     * when needRefreshAction is set, and shows any progress deferred while the menu did not exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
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

        // Calls the base class's menu hook, which takes the inflater and a flag set to false.
        boolean visible = super.onCreateOptionsMenu(inflater, menu, false);
        return visible;
    }

    /**
     * Cancels a running fetch so its callback does not open a dialog on a destroyed activity.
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
     * Shuffle items leave handled false, so the superclass also sees them. Repeat items act only
     * when a playlist exists. Refresh saves the scroll row before expanding. Share builds its text
     * from the service's now-playing text plus the uri for remote items, or else from the local
     * current item, and falls back to the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio178165.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared, so the message falls through to the
                    // current item or the app label.
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, text);

                    // Append the location when the item has a subtitle
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying += item2.uri;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlaying = buildTitleText(item2);
                    }
                }

                // Default message
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, themeId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and current track every time the screen leaves the foreground.
        savePosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream status, description)
     * is shown only when its text is non-empty. For the progress dialog, this is where the fetch
     * starts. A live stream is queried online, an asset is read through a file descriptor, and any
     * other item is read as a local file. Failures post Audio178165ErrorRunnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Update dialog's content before showing
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // Scrolling is posted so it runs after the new text has been laid
                                // out. Scrolling at once could be cut short before the content
                                // height is known.
                                scrollView.post(new Runnable() {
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
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GET_TRACK_INFO:
                // Start track info task
                if (pendingTrackItem != null) {
                    boolean isLive = pendingTrackItem.type.isLiveStream();
                    if (isLive) {
                        final AudioItem item = pendingTrackItem;
                        // When hasNewTrackInfo reports nothing new for this uri, the dialog opens
                        // with empty metadata instead of fetching.
                        if (hasNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;

                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio178165MetadataListener(this, item));
                            trackInfoTask = shoutcastTask;
                            String url = item.uri;
                            shoutcastTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                    } else {
                        // Stream is not live -- use offline metadata
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;

                        TrackInfoListener callbacks = new Audio178165TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder when one is
                                // set. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(url);
                                assetTask.execute(assetFd);
                            } catch (IOException e) {
                                // On an open failure, both task fields are cleared so a later
                                // request starts fresh.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio178165ErrorRunnable(this));
                                }
                            }
                        } else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callbacks);
                            trackInfoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to get track info for
                    if (uiHandler != null) {
                        uiHandler.post(new Audio178165ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update menu options before showing them
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int mode = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(mode);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission. An empty grantResults, for
     * instance after the user cancels, is treated as a denial. The pending request is cleared for
     * every code, unrelated ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the user returns to this screen, an expanded playlist is expanded again, and a
        // saved one is reloaded with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio178165_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match those read in onCreate. The scroll offset is captured only
        // while the info dialog is open.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the audio service only when no bind is pending, and binds the cache service if it is
     * not bound. It registers the three receivers that onStop unregisters. The final updateSeekBar
     * usually runs before the service connects, so it leaves the bar disabled until
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // This receiver is registered through AudioCacheService.registerAppReceiver, unlike
            // the two below. onStop still removes it with unregisterReceiver.
            if (audioServiceReceiver != null)
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio178165_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // Cached views are dropped so the next start looks them up again. Clearing seekBar also
        // ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background alone. The accent colour is always applied
     * again to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(swatchColor);
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids for the managed dialogs: the track info dialog and the progress dialog shown while
     * fetching.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GET_TRACK_INFO = 3;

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
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates the
     * title, buttons, blinker and seek bar for each state, then redraws the list. POSITION_CHANGED
     * moves the bar. NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws if the extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    case Preparing:
                    case Playing:

                        // Preparing resets the position display to zero. Playing calls
                        // updateSeekBar, which also restarts the one-second progress loop.
                        if (state == AudioService.PlaybackState.Preparing) {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                        } else {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title after a stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, new non-empty text replaces the title with an empty string
                    // unless the title already shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace the local playlist,
     * reapply the stored modes, sync it to the service and redraw. NOT_LOADED falls back to
     * expanding. ERROR stops the spinner when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Captured before the local playlist is replaced, because afterwards the
                // comparison would be against the new instance.
                boolean wasPlayingSameAsService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio178165_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved again right away. The expanded path skips
                    // this, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    // When the service was idle or on this playlist, it now holds the new
                    // instance, starting at startPosition 0.
                    if (wasPlayingSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Restarts the blinker if the service is paused on the newly loaded playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or expired saved playlist is rebuilt by expanding the resources.
                expandPlaylist();

            } else if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlayingSameAsService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio178165_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app652671.Audio178165.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws on an unknown status name. Only
                    // ERROR_EXPANDING needs action, because it is the only error that leaves the
                    // refresh spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    ;
}
