/*
 * Drives one audio playlist screen. It builds or loads the track list, binds to AudioService for
 * playback and to AudioCacheService for download state, and mirrors both in a seek bar, play and
 * pause buttons and a RecyclerView. Commands go out as startService intents. State comes back
 * through AudioServiceReceiver, and list load results through PlaylistManagerReceiver. Track
 * details use dialog 3, which starts a background lookup, and dialog 2, which shows its result.
 * Shuffle and repeat choices persist in shared preferences and override what a loaded list
 * carries. Setting a track as a system sound passes through write-settings access, then storage
 * permission, then SetRingtoneService.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons wired in onCreate and as both adapter
 * listeners. A tapped row therefore arrives in onItemClick, and a long-pressed row asks
 * onCreateItemContextMenu for its entries. The adapter built in refreshList receives this activity
 * for its listener arguments.
 */
public class Audio178145 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {

    /**
     * One static checker serves every instance of this screen, including recreated ones.
     * isParentReachable passes it this activity and a fixed key string and returns its answer
     * unchanged.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * These four overrides give the base class fixed answers for this screen. A toolbar is used,
     * the window color is not handled here, the screen is not a detail screen, and the parent
     * class names come from a string-array resource.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String getListeningText(AudioItem item) {
        // Builds the share text. Example: title "Song", no artist, album "Best", year "1999" gives
        // "Song (Best, 1999)". A stream then adds a space and item.uri. With no title only the URL
        // is used, without metadata. The result always goes through R.string.listening_to,
        // including for a null item.
        String temp = "";
        if (item != null) {
            temp = item.title;
            if (temp != null && temp.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty. The nested branches then join the present ones with a comma and
                // space, in that fixed order. Example: title "Song", artist "A", no album and year
                // "2001" give "Song (A, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    temp = temp + " (";
                    if (hasArtist) {
                        temp = temp + artist;
                        if (hasAlbum) {
                            temp = temp + ", " + album;
                        }
                        if (hasYear) {
                            temp = temp + ", " + year;
                        }
                    } else if (hasAlbum) {
                        temp = temp + album;
                        if (hasYear) {
                            temp = temp + ", " + year;
                        }
                    } else if (hasYear) {
                        temp = temp + year;
                    }
                    temp = temp + ")";
                }
                // The URI is appended only for remote items and only on the titled path, after a
                // separating space. Example: "Song" for a remote item becomes "Song", a space,
                // then its uri, while a local item keeps just "Song".
                if (item.isRemote()) {
                    if (temp.length() > 0) {
                        temp = temp + " ";
                    }
                    temp = temp + item.uri;
                }
            } else {
                String url = item.uri;
                temp = (url != null && url.length() > 0) ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, temp);
    }

    /**
     * -1 means no request is pending. pendingType holds 1 for ringtone, 2 for notification and 3
     * for alarm, the same numbers used as context-menu group ids and permission request codes.
     * pendingIndex is the track position.
     */
    private int pendingType = -1;
    /**
     * Holds the track position for the pending request, which onRequestPermissionsResult reads
     * back to call setAsSound. It is meaningful only while pendingType is not -1. Every exit from
     * the permission flow returns both fields to -1 together.
     */
    private int pendingIndex = -1;

    /**
     * Last step before setAsSound. The request is stored first because the permission answer
     * arrives in a separate callback. After an immediate run both pending fields are back at -1.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // ContextCompat checks the runtime grant. Before API 23 there are no runtime grants, so a
        // permission declared in the manifest already counts as granted and the else branch calls
        // setAsSound at once.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // With the rationale dialog the request is sent only on the positive button. The
            // negative button, any other button and cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which equals BUTTON_POSITIVE only for the OK button, because
                        // showPermissionDialog attaches this one listener to both buttons.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio178145.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale is needed here, so the system prompt is shown directly with type as
                // the request code. On either path the answer arrives in
                // onRequestPermissionsResult, which maps 1, 2 and 3 to ringtone, notification and
                // alarm and then resets both pending fields.
                ActivityCompat.requestPermissions(Audio178145.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the sound is set straight away. Types other than 1-3 do
            // nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds the OK/Cancel dialog used by both permission steps. The single click listener is
     * attached to both buttons and tells them apart by its which argument. The cancel listener
     * runs when the dialog goes away without a button, for example through the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener r, DialogInterface.OnCancelListener c) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, r)
                .setNegativeButton(android.R.string.cancel, r)
                .setOnCancelListener(c)
                .create()
                .show();
    }

    /**
     * -1 until onCreate resolves it.
     */
    int appLabelIndex = -1;

    /**
     * Holds the list this screen shows. It can become the very object the service holds when
     * onServiceConnected adopts a matching list, so a change made through either is seen by both.
     * Every use checks it for null, because an expandable list arrives only later through
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * These views are cached after their first lookup. Each setter below finds its view again
     * while the field is null, which is how onStop's clearing of seekBar and trackTitleView is
     * undone on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the single Toast reused by showToast, created on the first non-empty message.
     */
    private Toast toast = null;

    /**
     * Holds the background color last given by onToolbarSwatchReady. It is stored and applied to
     * the control bar only there.
     */
    private int toolbarColor;
    /**
     * activeColor tints the control icons and labels, and the shuffle and repeat icons when their
     * mode is on. inactiveColor tints those two icons when their mode is off. Both start equal and
     * are recomputed by applyToolbarColor, which onCreate calls with -1.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These switches control the context-menu entries and the share action. All start true and
     * nothing in this class assigns them again, so each entry depends only on the other checks
     * made where it is used.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Holds the text last passed to setTrackTitle, kept even when the title view is not found. The
     * receiver compares it with no_track, and onSaveInstanceState stores it so onCreate can
     * restore the title after recreation.
     */
    private String statusText;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack and onStart
     * read it to decide whether a bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind call until onStop. It keeps onStart and playTrack from binding twice.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceRef when the connection arrives. It is cleared only in
     * onDestroy, not when unbinding, so it can still point at the service after onStop. Most
     * methods test this field for null rather than serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Both receivers are non-null exactly while registered. onStart creates and registers them,
     * and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Plays the role of serviceBound for the cache service. It is set by cacheConnection and
     * cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Holds the sync started by whichever service connection completes second, since it reads both
     * services. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback or dialog preparation has returned.
     */
    private final Handler handler = new Handler();

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when the service is playing
        // and its list matches this one.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Starts false, so the first tick after startBlinking hides the label that startBlinking
        // has just shown. Neither stop nor start resets the flag, so a later run continues the
        // alternation from wherever the last one left it.
        private boolean visible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (visible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });

    private void startBlinking() {
        // currentTimeView is filled in only by setCurrentTimeText, so a pause that arrives before
        // any time was shown starts no blinking.
        if (blinkController != null && currentTimeView != null) {
            // The label is shown at once, so blinking always starts from a visible label.
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
        // The label is left visible, whatever step the blinking stopped at.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the text still reaches
        // onSaveInstanceState and the receiver's no_track checks.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Like setTrackTitle, this method and setTotalTimeText look up their view again while the
     * cached field is null, and do nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rewinds only the bar and the current-time label. The bar's max and the total-time label keep
     * the previous track's values until updatePlaybackControls sets them again.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops by itself
     * otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service's position to the bar and label. The loop ends without
            // any stop call: once the service stops playing, or after onStop has cleared seekBar,
            // nothing is posted again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // Example: a position of 75000 sets progress 75000 and passes the same
                        // value to TimeFormatter.format for the label.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 means the service has no position. The label then shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the two
     * playlists, performs a pending automatic start and, when the cache service is already bound,
     * starts the cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service object is read from its
            // serviceRef. Any other binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled, so the seek bar and
            // buttons show the service's state first.
            updatePlaybackControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a matching non-empty list, this activity switches to
            // the service's instance so both work on the same object. If the service has no list
            // or an empty one, it is given this activity's list. A non-matching list in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Adopting the service's list also resets its start position and
                        // auto-resume, as every hand-over in this class does. The adapter is then
                        // pointed at the shared object, so the rows render the list the service
                        // advances.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it is given this one. Handing it over
                    // does not by itself start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // needsRefresh asks for one automatic start from track 0. It is cleared at once so
                // the start happens only once.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            updateModeIndicators();

            // Whichever of the two connections arrives last starts the cache sync, because
            // CacheSyncTask reads both services. If the cache service is not bound yet,
            // cacheConnection starts the sync instead.
            if (cacheBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178145.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // that checks audioService alone can still reach the service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Uses the same binder pattern as audioConnection: the cache service is read from
            // ServiceBinder.serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Queues this activity's cache file as soon as the cache service is bound.
            cacheService.queueCacheFile("Audio178145_cache.dat");

            if (serviceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178145.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The refresh task is dropped together with the connection.
            cacheRefreshTask = null;
        }
    };

    private void setAsSound(int position, int type) {
        // Checks in this order: external storage is mounted, there is a playlist, there is an item
        // at position, the item is not a live stream, and a phone is present for ringtones. Each
        // failure shows a long toast. Otherwise the item, the playlist folder and the type go to
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position yields null without calling getItem, and ends in the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // AudioItem is Parcelable, as onSaveInstanceState also relies on, so the
                        // whole item travels in the intent together with the playlist folder and
                        // the RingtoneManager type.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types used in this class. Any other type throws
        // IllegalArgumentException.
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    private boolean hasPhoneHardware() {
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no
        // phone, which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reacts to AudioService broadcasts. It is created and registered in onStart and removed in
     * onStop, so it runs only while this screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's list.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null state or one that is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads. Blinking stops, and the position reads 0:00 until a
                        // POSITION_CHANGED or Playing update arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped clears the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing re-reads max, position and duration from the service and,
                        // through updatePlaybackControls, restarts the one-second progress
                        // updates.
                        case Playing:
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Pause starts blinking. The other states stop it.
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0, so a broadcast without it moves both the
                    // thumb and the label back to the start.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, a non-empty text is blanked unless
                    // the title already shows no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title. TRACK_CHANGED triggers nothing.
                    String message = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. The list itself never travels in the intent. Each
     * branch reads Audio178145_PlaylistManager.getCurrentPlaylist, the static slot that
     * expandPlaylist and savePlaylistToFile also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now. A service with no list counts as the same list, so it is
                // given the new one below.
                boolean samePlaylists = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The saved repeat and shuffle choices override whatever modes the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio178145_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the current playlist, the list view and the
                // controls unchanged.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist may already give the new list to the service. The
                    // samePlaylists step below repeats the hand-over, based on the comparison
                    // taken before the swap, so a service that was playing the old version of this
                    // list follows the new one.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only the LOADED path writes the list back here. The expand request already
                    // asks the manager to save after expanding.
                    savePlaylistToFile();
                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls refresh only after the service has the new list, so
                    // isPlayingThisPlaylist compares against the list now shown.
                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the track resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same pre-swap comparison as in the LOADED branch. Unlike LOADED,
                // this branch neither saves the list nor refreshes the playback controls.
                boolean samePlaylists = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio178145_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is cleared even when the manager returned no list.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status string is not a PlaylistStatus name. Only
                // ERROR_EXPANDING needs action, which is clearing the spinner started by
                // expandPlaylist. PLAYLIST_SAVED gets no handling.
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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

    /**
     * Hands the freshly loaded playlist to the service, carrying over the
     * service's current track and playback state when both lists match.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. Callers assign playlist
        // just before calling, so playlist and newPlaylist are normally the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list is not identical to the local one, it must at least
                // match the new list. Otherwise the method returns early, and the service keeps
                // its own list and is not given the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list by
                    // object, then by URL. With no current item in the service the index becomes
                    // -1.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list reports index 4, but item 4 is not the item the
                    // service holds. That item sits at position 2 of the new list, so indexOf
                    // returns 2 and the new list's current index becomes 2. If the item is found
                    // only by URI, indexOfUri supplies the position instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            index = newPlaylist.indexOf(currentServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service has any list, including the
                // identical case.
                newPlaylist.playerState = audioService.getState();
            }
            // Every setPlaylist call in this class is followed by setting currentIndex to 0. Keep
            // the two together.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showRefreshProgress() {
        // The refresh menu item may not exist yet. progressPending keeps the request until
        // onCreateOptionsMenu, and it is carried across recreation in saved state.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Clears any deferred request too, so a spinner asked for earlier does not appear later.
        progressPending = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. It
     * runs from onStart, on connection, on Playing broadcasts, after a list load and from
     * playTrack. Each call posts a fresh progress update while the service is playing.
     */
    private void updatePlaybackControls() {
        // Looked up again on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is bound and on this list, so the user
            // cannot seek through a list that is not playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is set before progress. SeekBar limits progress to max, so the reverse
                    // order would cut the position to the previous track's duration.
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null only before its first lookup or after playTrack or
                    // onStop cleared it. The title is then taken from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service reports no position, and the bar and label then fall
                    // back to 0 and 0:00. The duration below is checked the same way for the total
                    // label.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(totalPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no track the bar stays enabled but rests at 0, and the time labels keep
                    // their previous text.
                    seekBar.setProgress(0);
                }

                // Only user drags seek; progress set by code is ignored. Seeking happens only for
                // the list the service is playing, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                // The buttons follow the service's own playing flag. updatePlayPauseButtons checks
                // again that the list matches.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The seek bar stays disabled while unbound or while the service plays another
                // list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends an expansion request to Audio178145_PlaylistManager and shows the refresh spinner. The
     * spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING,
     * reaches PlaylistManagerReceiver, or until onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178145_PlaylistManager.class);
        // This list is set as the manager's current list before the request starts. It uses the
        // same storage key as the list built in onCreate.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio178145/playlist_652671_627090_178145";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The list built here is placed in the manager's static slot before startService, so it is
        // already there when the manager handles the request.
        Audio178145_PlaylistManager.setCurrentPlaylist(builder.build());
        // The request names the four track resource arrays and asks for a save after expanding.
        // The reply arrives in PlaylistManagerReceiver.
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178145_track_files);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178145_track_titles);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178145_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178145_track_types);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178145_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylistToFile() {
        // The list to save is passed through setCurrentPlaylist, not in the intent. The file name
        // matches the one used for loading and expanding.
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.SAVE", null,
                this, Audio178145_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178145_playlist.json");
        Audio178145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved list file with the given age limit. The answer comes back
     * as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.action.LOAD", null,
                this, Audio178145_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178145_playlist.json");
        // onCreate and onRestart pass 86400000 ms, which is 24 × 60 × 60 × 1000, or 24 hours.
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts playlist into the RecyclerView, scrolls back to the row saved by saveListPosition, and
     * then performs any pending automatic start. It runs after every direct build and every load
     * or expansion.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio178145));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex defaults to 0, so a first run shows the top of the list.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh plays track 0 when the service is still loading, or when it is
            // paused on a different list. The flag is cleared either way.
            if (needsRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylists = playlist.isSameAs(servicePlaylist);

                // Example: with needsRefresh set and the service paused on another list,
                // startPlaying is true and track 0 plays. Paused on this same list gives false, so
                // the pause is kept.
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !samePlaylists);
                if (startPlaying) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    private void playTrack(int index) {
        // Precondition: recyclerView is set, as onCreate does. The local index moves even when
        // nothing plays. Playback needs both an adapter item at index and the audio service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        // The item is read from the adapter, not the list. Before refreshList has created an
        // adapter nothing plays, even though the list's index has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Playback is started with startService, so it keeps running after this activity
            // unbinds.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio178145.this, audioService.getClass());
            // Only the index travels in the intent. The service takes the track from the list set
            // just above.
            startIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Cleared so the next updatePlaybackControls reads the new title from the service.
            trackTitleView = null;

            // Binds if not yet bound; the controls refresh when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                // The start intent also serves as the bind intent, and the connection callback
                // then refreshes the controls. The else branch therefore runs only when the
                // service is already bound.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so each new message replaces the text of the same toast instead
            // of creating another one.
            if (toast == null) {
                // The toast is created once with empty text and LENGTH_SHORT, and setText fills in
                // each message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the list's
        // playback state and current index. refreshList scrolls back to listIndex.
        if (layoutManager != null) {
            // Example: if rows 3 to 9 are on screen but row 3 is cut off at the top edge, index is
            // 4.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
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
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service, a local list, and Playlist.isSameAs matching the local list with
     * the service's list. A null service list is passed straight to isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void applyToolbarColor(int toolbarColor) {
        // -1 means use the theme's text color. With no toolbar theme the active color keeps its
        // previous value.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarColor;
        }
        // The inactive color is derived from the active one through the theme. Without a toolbar
        // theme both are the same.
        inactiveColor = activeColor;
        // The toolbar theme is looked up again here, so the inactive color is derived from the
        // theme even when an explicit color was given.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateModeIndicators tints them to the
        // actual modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Receives the toolbar and navigation bar colors. The first only paints the control bar
     * background. The second becomes the controls' active color through applyToolbarColor, where
     * -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int navigationBarColor) {
        // -1 leaves the control bar background unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(navigationBarColor);
    }

    /**
     * When true, the next connection or list refresh starts track 0 once.
     */
    private boolean needsRefresh;

    /**
     * Set in onCreate before any list is built. refreshList checks it for null, but playTrack, the
     * receivers and several context actions use it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh action found by onCreateOptionsMenu. It is null before the menu exists and
     * whenever the list is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null. onCreateOptionsMenu honours it,
     * hideRefreshProgress drops it, and onSaveInstanceState stores it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept. Saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resources need expanding. Such lists are loaded, saved and refreshed
     * through Audio178145_PlaylistManager.
     */
    private boolean playlistExpandable;

    /**
     * Supplies audio_main. onCreate then fills its music_controls stub with the control bar
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
     * to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. The position is stored as each item's id and
        // read back in onContextItemSelected. The track-info entry (group 6) is offered only when
        // the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids are the action codes that onContextItemSelected reads back: 1
                // ringtone, 2 notification, 3 alarm, 4 share, 6 track info. The other groups it
                // handles are not added here.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, as decided by hasPhoneHardware.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands this activity's list to the service and plays its current index, or index
                // 0 when there is no list.
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so it switches
                    // playback to this list even when the service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio178145.this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the bind intent sent from onStart.
                    startIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are not tied to this list; they act on whatever the service
                    // is playing.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio178145.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio178145.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, prev and next only move the local
                // selection and redraw the list. Nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio178145.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // previous and next only move the list's current index here. The redraw shows
                    // the new position without playing it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio178145.this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles based on the saved mode, not on the list's own field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Example: a saved mode of SEQUENTIAL turns shuffle on, which reshuffles the
                    // list and shows the shuffle-on toast. Any other saved mode turns shuffle off.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the action in the group id and the track position in the item id, as
        // added by onCreateTrackContextMenu. Item id -1 and unknown groups go to the superclass.
        // Every handled group returns true even when its checks made it do nothing.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1-3 need write-settings access first and then the storage permission.
                    // The break inside the if skips requestWriteSettings when access is already
                    // there.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // When access is missing, requestWriteSettings stores the type and
                            // item id. After the settings screen returns, onActivityResult
                            // continues with requestStoragePermission.
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    // Shares text about the chosen track. The app label is used only if that text
                    // comes out empty.
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = getListeningText(selected);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Shows the progress dialog (id 3). The track-info fetch itself starts in
                    // onPrepareDialog.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog for id 3 reads it to choose and start the lookup.
                            pendingTrackItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 download the track into the cache, with autoplay on and
                    // off. Live and non-cacheable items are skipped. The bound cache service is
                    // called directly; without it the same request goes out as an intent.
                    if (playlist != null) {
                        // Both download groups require isDownloadable and a non-live item.
                        // Anything else is ignored but still counts as handled.
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument carries the autoplay choice, matching the
                                // AUTOPLAY extra of the intent path. The break skips that intent
                                // once the bound service has taken the request.
                                cacheService.download(selected.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service. Without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both just play the chosen track through playTrack.
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the chosen item is the current track
                    // of the list the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // startPosition and auto-resume are reset before the pause is sent, as for
                        // every command here that targets the current track.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds a track to 0. The track the service is on is also seeked in the
                    // service. Other tracks only get their cached position reset, which needs the
                    // cache service. The list redraws only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // seekTo(0) rewinds the playing track in the service, and when the
                            // cache service is bound, its stored progress for that URI is zeroed
                            // too.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound cache service when there is one,
                                // and otherwise sends a DELETE intent with the same URI.
                                cacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // The saved preference wins. A stored value that is not a ShuffleMode name makes valueOf
        // throw. The fallbacks to the list, then the service, then SEQUENTIAL apply only when no
        // preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored, the default name SEQUENTIAL is parsed, so a fresh install
            // starts in sequential order.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same order as getSavedShuffleMode, with OFF as the last fallback. An unknown stored name
        // makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored, the default name OFF is parsed.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Service, local list, indicator and preference are all updated. The menu path passes a
        // null message and so shows no toast.
        if (audioService != null) {
            // The service gets the mode directly rather than through its playlist. The indicator
            // is updated before the preference is written.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {
            // SEQUENTIAL only changes the mode field; this method does not undo the order left by
            // the last shuffle.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            // The service's list always takes the new mode, even when it is not reshuffled.
            p.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it is not the same list as the local one,
            // so a single list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value right
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators follow the saved preferences, not the list's own fields, so they agree with
     * the menu check marks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only changes the tint; the drawable stays whatever was last set.
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK uses its own icon. ALL_TRACKS uses the normal icon in the active
                    // color, and OFF uses it in the inactive color.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called from CacheSyncTask's background thread, so this file check runs off the UI thread.
     */
    private boolean hasCachedFile(String url) {
        // A missing cache service or an empty URL means no cached file.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk
     * and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. doInBackground reads this activity's fields from the
         * background thread.
         */
        Audio178145 activity;

        /**
         * Returns true when any cache mark changed, and onPostExecute turns that into one list
         * redraw. It reads the activity's fields from the background thread. Without a list or a
         * cache service it returns false at once.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made while the loop runs
                // applies from the next sync.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, a placeholder stands in for its
                    // current item. The later checks also require samePlaylist, so in that case no
                    // item is treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops early once cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Only items the cache service already knows get their finished and
                            // queued marks checked. The current-item status below is set whether
                            // or not the item was known.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A finished mark survives only when finished files are kept and
                                // the file still exists on disk.
                                if (cacheItem.finished && !(keepFiles && activity.hasCachedFile(url))) {
                                    activity.cacheService.setFinished(url, false);
                                    changed = true;
                                }

                                // Example: the service plays item B of this list while item A is
                                // still marked PLAYING. A is set to STOPPED, and B becomes
                                // PLAYING, or STREAMING when the service streams. Both changes
                                // make the task return true.
                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live or non-cacheable ones.
                                if (autoCache && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Starting a download does not set changed, so a download
                                        // alone causes no redraw.
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING
                                        || currentCacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // PLAYING or STREAMING marks on any item other than the one
                                    // the service is playing are turned to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED to
                            // match the service. When the service is neither playing nor paused,
                            // its mark is left alone.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only stale finished marks are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).finished
                                    && !(keepFiles && activity.hasCachedFile(url))) {
                                activity.cacheService.setFinished(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * Nothing needs undoing here. Cancelling only stops the loop early, and any marks already
         * changed stay changed.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object x) {
            Boolean result = (Boolean) x;
            // The list redraws only if some cache state changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Order matters here. The controls stub is inflated and the buttons are wired before any list
     * exists, and recyclerView and layoutManager are set before any branch can call refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178145_activity_title);

        ViewStub ctrlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (ctrlsStub != null) {
            ctrlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of being given a new one.
            ctrlsStub.setInflatedId(View.NO_ID);
            View ctrls = ctrlsStub.inflate();
            if (ctrls == null) {
                ctrlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. -1 means not yet resolved.
        if (appLabelIndex == -1) appLabelIndex = AppLabels.getLabelId(this);

        boolean showingTrackInfoState;
        // Track-info state is restored before the list logic, because loadPlaylist's max age
        // depends on showingTrackInfo and on a pending lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html is the one onSaveInstanceState writes, so the two must stay in
            // step.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress and an open info dialog both count as showing track info.
            showingTrackInfoState = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is re-applied. Otherwise the label keeps its layout text
            // until the service reports a title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoState = false;
        }
        // needsRefresh starts false on every creation, and nothing in onCreate sets it.
        needsRefresh = false;
        // When the manager is already loading or expanding, as when the activity is recreated, no
        // new request is sent. The result comes to PlaylistManagerReceiver, which onStart
        // registers.
        if (!Audio178145_PlaylistManager.isLoading(this)) {
            // isExpandable inspects the type and file arrays. Its answer decides between the
            // manager path, with load, save and refresh, and the direct build below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178145_track_types, R.array.Audio178145_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists are loaded from the saved file with a max age of 86400000 ms
                // (24 h). While track info is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoState ? 86400000L : 0L);
            } else {
                // A non-expandable list is built from the resource arrays right here and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio178145/playlist_652671_627090_178145";
                builder = builder.fromResources(
                        this, R.array.Audio178145_track_files, R.array.Audio178145_track_titles, R.array.Audio178145_track_descriptions, R.array.Audio178145_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // refreshList shows the list at once, while the hand-over to the service waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // After a restore, playlistExpandable and needRefreshAction keep their saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178145_track_types, R.array.Audio178145_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio178145_PlaylistManager.isExpanding(this)) {
                // If an expansion started before recreation is still running, the spinner is shown
                // again, deferred through progressPending until the menu exists.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 takes the colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds managed dialogs by id on their first showDialog. The activity then reuses each one,
     * calling onPrepareDialog before every show, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Info dialog. Both the button and cancelling clear showingTrackInfo.
            case 2:
                // trackInfoView is replaced whenever dialog 2 is rebuilt, and onPrepareDialog and
                // onSaveInstanceState read the current one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both ways of closing clear showingTrackInfo, so onSaveInstanceState no
                        // longer records an open info dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Progress dialog for a running fetch. Cancelling stops the fetch and removes the
            // dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a new
            // fetch. A cancel with no task running leaves the dialog in place.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * Runs before every show of dialog 2 or 3. For 2 it copies the trackInfo fields into
     * trackInfoView. For 3 it starts the lookup for pendingTrackItem, choosing stream metadata,
     * asset tags or file tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is not empty.
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is true, which every path that opens
            // dialog 2 sets first.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description each use a heading, a line view and
                // a text view, which are shown or hidden together. The text is set only when the
                // section is shown.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied after layout through post. Before the text is
                            // laid out there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts each time dialog 3 is shown.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live stream, Shoutcast metadata is fetched unless the URL equals
                    // lastBadHtml. In that case the info is shown without metadata.
                    if (isNewHtml(item.uri)) {
                        // The task is stored in trackInfoTask so that cancelling dialog 3, or
                        // destroying the activity, can cancel it.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new AudioItemResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(this, item, TrackMetadata.empty());
                    }
                } else {
                    // Assets and other files both show their tags.
                    TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3". A null
                            // or empty folder leaves the url as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, and both cases end in the fallback below. On success the
                            // task owns the descriptor and closes it.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The asset cannot be opened: the info shows the item's own title and
                            // description.
                            hideProgress(this);
                            // The fallback runs from the handler queue, after onPrepareDialog has
                            // returned.
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    } else {
                        // Any other item is looked up from its URI by LocalTrackInfoTask, using
                        // the same listener.
                        LocalTrackInfoTask urlTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // Nothing to look up, as after a recreation that lost the item.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as already tried.
        return url != null && !url.equals(lastBadHtml);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Compared by reference with TrackMetadata.empty().
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // Example: streamStatus 1, 5 current and 3 unique listeners, peak 9, max 100 and
            // bitrate 128 give five lines. They are the online text, then the current, peak, max
            // and bitrate texts formatted with those numbers, joined by this separator.
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: title "Station" and song "Tune" give "Station", two line separators,
                // then "Tune".
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero streamStatus reads as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared for streams. The description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the stream info of item; called by AudioItemResultListener and for a stream whose
     * status page failed before. The dialog swap runs from the handler's queue, after the current
     * callback (or onPrepareDialog) returns.
     */
    static void showTrackInfo(final Audio178145 owner, final AudioItem item, final TrackMetadata metadata) {
        hideProgress(owner);
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs in this order: the progress dialog is removed, the fields are filled, the
                // scroll is reset, and showingTrackInfo is set before showDialog, so
                // onPrepareDialog fills dialog 2.
                owner.removeDialog(3);
                owner.fillTrackInfo(item, metadata);
                refreshTrackList(owner);
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }
        });
    }

    /** The lookup is over: no task runs and no item waits for its info. */
    static void hideProgress(Audio178145 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
    }

    /** The info dialog opens scrolled to the top. */
    static void refreshTrackList(Audio178145 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** Called by the helpers as they show the info: the lookup state is cleared as in hideProgress. */
    static void updateTrackInfoViews(Audio178145 owner) {
        hideProgress(owner);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists are reloaded on return. An EXPANDED status runs the expansion again,
        // SAVED reloads with a 24 h max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178145_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Each bind and registration below is skipped when its flag or field shows it has already
     * happened.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // bindRequested prevents a second bind while the first is still pending. onStop resets
        // both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent with player type 0 is used only for binding here. BIND_AUTO_CREATE
            // creates the service if it is not running, and the result arrives in audioConnection.
            Intent startIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, Audio178145.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. This pairs with the unregister
        // and reset to null in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The audio receiver is registered through AudioCacheService.registerAppReceiver,
                // while the playlist receiver uses this activity's own registerReceiver. onStop
                // removes both with unregisterReceiver.
                AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178145.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives the seek bar stays disabled. onServiceConnected refreshes
        // it.
        updatePlaybackControls();
    }

    /**
     * Undoes onStart. It saves an expandable list, cancels the cache sync, unbinds both services,
     * unregisters both receivers, and drops the cached seek bar and title views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it is expandable, and not while the manager is still saving
        // or expanding.
        if (playlistExpandable && !Audio178145_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts the sync. Its loop also checks isCancelled on each item, and
            // onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset as well, so the next onStart binds again.
        if (serviceBound) {
            // Playback started through startService, as the play commands do, keeps the service
            // alive after this unbind.
            unbindService(audioConnection);
            serviceBound = false;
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
        // Cached views are cleared here and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        // This also clears progressPending. onCreate shows the spinner again only when the manager
        // reports it is still expanding.
        hideRefreshProgress();
    }

    /**
     * Stores the track-info fields, the spinner and refresh flags, whether the list is expandable,
     * and the title text. onCreate reads all of them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            // Written only while a lookup is pending, so onCreate reads null for the key and
            // treats it as no lookup.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise it is not
        // saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These strings are saved on every call, even with no dialog open, and null values come
        // back as null.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause.
        saveListPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled and the pending item dropped, so a later restart has no fetch
        // left to resume.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // audioService is dropped only here; onStop unbinds but keeps the reference.
        audioService = null;
    }

    /**
     * The share action is pinned to the toolbar with its own icon. The refresh action is kept only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item exists only for expandable lists.
        if (needRefreshAction) {
            // refreshItem is kept for showRefreshProgress and hideRefreshProgress. A spinner
            // requested before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner that was requested before the menu existed.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuOption != null) {
            SubMenu subMenu = shuffleModeMenuOption.getSubMenu();
            if (subMenu != null) {
                // Check marks follow the saved preferences, not the list's fields.
                int id = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuOption = subMenu.findItem(id);
                if (subMenuOption != null) {
                    subMenuOption.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuOption = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuOption != null) {
            SubMenu subMenu = repeatModeMenuOption.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id;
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
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuOption = subMenu.findItem(id);
                if (subMenuOption != null) {
                    subMenuOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow actions. It returns true for the ones it fully handles and
     * passes the rest to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String text = "";
            // The share text comes from the service when it has a track. A title equal to no_track
            // is not shared. A stream URL is appended.
            if (audioService != null && audioService.hasTrack()) {
                // Example: the now-playing text "Song" for a remote item gives listening_to
                // formatted with "Song", then a space and the item's URI.
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, name);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getListeningText(playlist.getCurrentItem());
            }

            // Example: no track in the service and a current index of -1 leave text empty, so the
            // app label is shared through listening_to.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            // The stop action behaves like the stop button and targets whatever the service is
            // playing.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio178145.this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding, so refreshList can scroll back to it
            // afterwards.
            saveListPosition();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle items pass no message and leave handled false, so the superclass also
            // receives them. The repeat items below count as handled only when there is a list.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when there is a playlist.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Going to the current track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. The lookup callbacks fill them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Saved across recreation, so the fetch can start again.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the running lookup, if any. It is cleared by hideProgress, by cancelling dialog 3 and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URL equal to this value is not queried for metadata again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open. It is cleared by the dialog's OK button or by
     * cancelling, and is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and player
     * state use getPreferences, a separate file for this activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev627090.app652671.AudioActivity";
    /**
     * Key for the saved ShuffleMode name, read by getSavedShuffleMode and written by
     * setShuffleMode. PREF_REPEAT_MODE plays the same part for RepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that requestStoragePermission passed. An empty
        // or denied result sets nothing. Both pending fields are reset in every case, including
        // unknown codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingIndex must still hold the value stored before the request; it is read
                    // here, just before the reset below.
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M). On older releases the check is
        // skipped and access is treated as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the set-as-sound flow when system settings are not writable. It records the
     * request and offers to open the system screen. The answer comes back in onActivityResult with
     * request code 50.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS exists from API 23, which is also the only
                        // level at which canWriteSettings can report false.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. resultCode is not consulted; the
        // grant is checked again directly. When granted, the flow continues to the storage
        // permission with the stored type and index. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    // Both fields must still be set; if either was reset in the meantime, nothing
                    // follows.
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
