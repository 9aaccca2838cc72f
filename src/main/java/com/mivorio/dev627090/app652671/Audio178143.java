/*
 * Shows one playlist in a list with play, pause, seek, previous, next, shuffle and repeat
 * controls, sending commands to a bound AudioService and download requests to a bound
 * AudioCacheService, whose broadcasts return to inner receivers that update the controls and rows.
 * An expandable playlist is loaded, expanded and saved by Audio178143_PlaylistManager, handed over
 * through its static current playlist and reported back by broadcasts; otherwise it is built at
 * once from resource arrays. Shuffle and repeat modes persist in a named preferences file and are
 * copied into both playlists. A long press menu sets ringtones after permission steps, shares a
 * track, shows track info dialogs or manages cached copies.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio178143 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterItemListener, TrackInfoOwner {

    /**
     * Label id used to pick the app label for share text; -1 means not yet read, and onCreate
     * fills it from AppLabels.getLabelId.
     */
    int themeStyle = -1;

    private static boolean sInitialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Latest cache reconciliation task; whichever service connection completes second starts it,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Text for the track info dialog: fillTrackInfo writes these, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState saves them for onCreate to read back, so the dialog
     * text survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured from the live view when state is
     * saved and reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or a cancel; onCreate
     * uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * When set, the next service connection or refreshTrackList may start playback from track 0
     * and then clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * True when the playlist comes from Audio178143_PlaylistManager rather than being built
     * straight from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records a showProgress call made before the refresh menu item existed, so
     * onCreateOptionsMenu can show the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * The activity's playlist; after a service connection it may be the very object the service
     * holds, so a change to one shows in the other.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Track whose info is being fetched for dialog 3; it is saved as a parcelable, so a recreated
     * activity still knows which track it was.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed, set through setLastBadHtml; volatile, so
     * a write from another thread is seen by the UI thread in isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Pending set-as request: 1 ringtone, 2 notification sound, 3 alarm sound, with the playlist
     * position in the next field; -1 in either means none. They carry the request across the
     * settings screen and the permission dialogs, whose callbacks arrive later.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Obtained from the binder in onServiceConnected; null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;

    /**
     * Read from user preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string and saved across recreation.
     */
    private String statusText;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; both start as a translucent white and applyThemeColors replaces them
     * from the theme or the toolbar swatch.
     */
    private int toolbarColor, activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    /**
     * True between the cache service's onServiceConnected and either its onServiceDisconnected or
     * onStop.
     */
    private boolean cacheBound;
    /**
     * serviceStartRequested is set as soon as a bind is asked for, so onStart does not bind again
     * before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false, serviceStartRequested = false;
    /**
     * Gates for the set-as and share actions, checked both when the context menu is built and when
     * an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Whether the share item is pinned to the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;
    /**
     * Refresh item from the options menu; null until the menu is built or when the menu drops it,
     * and showProgress puts the spinner into it.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Phase of the current time blink; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRefreshTask pendingCacheTask;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationIndex = -1;

    /**
     * Builds the share text for a playlist item. A titled item gives the title, then artist, album
     * and year in parentheses, skipping empty parts: title Song, artist A, year 1999 gives Song
     * (A, 1999). An untitled item gives its uri alone, and a null item, or one with neither title
     * nor uri, gives an empty string; the result is then wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean a = (artist != null && artist.length() > 0);
                boolean b = (album != null && album.length() > 0);
                boolean c = (year != null && year.length() > 0);
                if (a || b || c) {
                    String more = text + " (";
                    if (a) {
                        more += artist;
                        if (b) {
                            more += (", " + album);
                        }
                        if (c) {
                            more += (", " + year);
                        }
                    } else if(b) {
                        more += album;
                        if (c) {
                            more += (", " + year);
                        }
                    } else {
                        more += year;
                    }
                    text = more + ")";
                }
                // Only titled items reach here, so text is never empty and the uri of a remote
                // item always follows a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The menu item id carries the playlist position, and the group id picks the action. Groups
     * must stay in line with those added in onCreateItemContextMenu. A position of -1, or an
     * unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are added with the playlist position as their item id; -1 is treated as no
        // position and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 share one path: without the write settings permission the
                    // settings screen comes first, and the group number travels on as the request
                    // code that later picks the ringtone type.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // share stays null after any error toast, so no send activity starts then.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String message = buildNowPlayingText(playlistItem);
                                if (message.length() == 0) {
                                    // With an empty message the app label for themeStyle fills the
                                    // listening_to format instead.
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, themeStyle));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Live stream or not, the track is stored in pendingTrack and dialog 3
                            // is shown; onPrepareDialog then starts the fetch, a metadata fetch
                            // for live streams and a file read otherwise.
                            if (track.type.isLiveStream()) {
                                pendingTrack = track;
                                showDialog(3);
                            } else {
                                pendingTrack = track;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise a DOWNLOAD intent starts the service with the uri and the
                            // AUTOPLAY extra. Group 12 below is the same with false in the last
                            // argument and in the extra.
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true);
                            } else {
                                Intent download = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playlistItem.uri);
                                download.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, false);
                            } else {
                                Intent download = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playlistItem.uri);
                                download.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // nothing happens while it is unbound.
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track; startPosition is zeroed and autoResume
                    // turned off before the intent is sent.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds a track. For the current track of this playlist the player seeks to
                    // 0 and the cache's saved progress is zeroed; for any other track only the
                    // saved progress is zeroed, which needs the cache service. The list redraws
                    // only when something was reset.
                    boolean shouldRefresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            shouldRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            shouldRefresh = true;
                        }
                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // Deletes the cached copy, through the bound service or by a DELETE
                            // intent that starts it.
                            if (cacheService != null) {
                                cacheService.deleteItem(playlistItem.uri);
                            } else {
                                Intent delete = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playlistItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer; every handled group returns
                    // true even when its guard skipped the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Label this screen reports for analytics.
     */
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the fixed key material.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of parent screens, from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Empty, and super is not called, so no superclass work runs when the user leaves the screen.
     */
    @Override protected void onUserLeaveHint() {
    }

    /**
     * Tints the shuffle button by mode. SHUFFLE only switches to the active color and keeps the
     * current drawable; SEQUENTIAL and any other value set the shuffle drawable in the inactive
     * color. A layout without the button is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences rather than from the playlist, so the icons follow the
     * last saved choice.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index to the
     * activity's own preferences; refreshTrackList reads listIndex back to restore the scroll.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example a row taller
            // than the list; 0 is stored instead.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            // Save list position and player state
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller goes
                    // on.
                    e.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the named preferences file that setShuffleMode writes, defaulting
     * to SEQUENTIAL when the key is absent; valueOf throws IllegalArgumentException for a stored
     * name that matches no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback order when no mode was read: the activity's playlist, then the service, then
        // SEQUENTIAL.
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
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the icon and the preferences file, then shows the optional toast. A null or empty message
     * shows nothing; the options menu handlers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles now; switching back to SEQUENTIAL only changes the
            // field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity playlist or
                // hasSameOrder finds the orders differ, so a list shared with the activity, or
                // already in its order, is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Chooses the repeat drawable and tint: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the
     * plain repeat drawable in the active color, and OFF or anything else the plain drawable in
     * the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the activity's playlist
     * through its field, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single toast is created once with empty text
     * and then reused.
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
     * Starts a fresh expansion of the playlist from the resource arrays. The built playlist
     * carries the path, saved modes and owner class name and is handed over through the manager's
     * static current playlist, since the intent carries only resource ids, the file name and the
     * save flag. The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio178143_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio178143/playlist_652671_627090_178143";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set before startService, so the playlist is in place by the time the intent is
        // delivered.
        Audio178143_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178143_track_files);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178143_track_titles);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178143_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178143_track_types);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178143_playlist.json");
        // Asks for the expanded result to be written to the same JSON file that loadPlaylist reads
        // and savePlaylist writes.
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing the age limit unchanged; callers
     * pass 86400000 ms, which is 24 hours, or 0 from onCreate while track info is shown or
     * awaited. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.LOAD", null,
                this, Audio178143_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178143_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.action.SAVE", null,
                this, Audio178143_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178143_playlist.json");
        Audio178143_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a playlist isSameAs this one; it says nothing about whether
     * audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a radio, so the ringtone option stays; only
     * PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, returns false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null) {
            // default to allow ringtone to be set
            return true;
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * From API 23 writing system settings is a special permission checked with
     * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the user to allow writing system settings before the track can be set.
     * @param requestCode - 1 ringtone, 2 notification sound, 3 alarm sound
     * @param trackIndex - position of track in playlist
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this app's write settings access; request
                        // code 50 is matched in onActivityResult, which checks the permission
                        // again.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(intent, 50);
                        break;
                    // Negative and any other button fall through to clearing the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The settings screen returns no grant result, so the permission is checked again. If granted
     * and a request is still pending, the flow moves on to the storage permission with the saved
     * type and position; if not, the pending request is dropped. Every request code also reaches
     * the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step. The pending request is stored first, since dialog and system
     * callbacks arrive later; with WRITE_EXTERNAL_STORAGE already granted, setTrackAs runs at once
     * and the pending request is cleared. The request code 1, 2 or 3 is passed to
     * requestPermissions, so onRequestPermissionsResult can map it back to a ringtone type.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        // When Android says a rationale should be shown, the explanation dialog comes first and
        // its OK button makes the system request; otherwise the system request is made directly.
        if (!hasStoragePermission) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178143.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // Ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission
            switch(requestCode) {
                // RingtoneManager type for each request code; codes other than 1 to 3 do nothing.
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Maps the request code back to a ringtone type and uses the stored track index, since the
     * result carries no position. Only a non-empty result whose first entry is granted sets the
     * track; a denial, or the empty result sent when a request is interrupted, does nothing. The
     * pending request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Starts setting the track as ringtone, notification or alarm sound,
     * or tells the user why it cannot be done.
     *
     * @param trackIndex index of track in playlist
     * @param type ringtone, notification or alarm
     */
    private void setTrackAs(int trackIndex, final int type) {
        // Requires external storage in the MEDIA_MOUNTED state; read-only or absent storage shows
        // the no-storage toast naming the type.
        boolean hasExternalSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalSDCard) {
            if (playlist != null) {
                // An index outside the playlist gives null and the could-not-get-item toast.
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams cannot be set; the toast names the requested type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Can set whatever is not a ringtone or can if device has cellular radio.
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the type; SetRingtoneReceiver is registered for its RINGTONE_SET and
                        // ERROR actions.
                        setRingtone.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtone.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    } else {
                        // Has Wi-Fi only - can't set ringtone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a RingtoneManager type for toasts; any other value throws IllegalArgumentException,
     * and the callers here pass only the three types.
     */
    private String typeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Shows exactly one of play and pause. The player counts as playing only when it also plays
     * this playlist, so a service busy with another playlist leaves the play button showing. The
     * buttons are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {

        boolean isPlaying = playerIsPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds a row's long press menu with the row position as every item id and the action in the
     * group id. Nothing is added for an invalid position. The header is the track title, and the
     * track info entry appears only when the item is present; ringtone needs both its flag and a
     * cellular radio, the other entries only their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Note: Group IDs must match the cases in onContextItemSelected
            if (ringtoneAllowed && hasCellularRadio()) {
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

    /**
     * Plays the row at index. The activity playlist's cursor moves first, then the item is read
     * through the adapter, so trackList must already have its adapter; with no item or no service
     * nothing more happens. Otherwise the service gets this playlist, a zeroed start position and
     * a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
            startService(play);
            // Dropping the cached title view makes updateSeekBar look it up again and show the
            // service's new now-playing text.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again; otherwise
            // the seek bar is refreshed now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(play, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Callbacks for the player service binding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through its serviceRef; the result is used as
            // non-null, since getState is called on it two lines later.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player makes the current time blink, as the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this same playlist, its object replaces the
                // activity's, so both share one cursor and set of modes; if it holds none or an
                // empty one, it is given the activity's. A service holding another playlist is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A pending refresh starts the first track now that the service is here.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
            // The cache sync needs both services; if the cache is already bound, this connection
            // finished second and starts it.
            if (cacheBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178143.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService still points to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Puts an indeterminate spinner into the refresh item; before the menu exists the request is
     * recorded and replayed by onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar from the service, looking it up on each call because onStop drops it.
     * It is disabled and otherwise left unchanged when the service is not playing this playlist.
     * With a track, the maximum becomes the duration and the position and both times are set, -1
     * reading as 0:00; while playing, progressUpdater is scheduled one second out. A change
     * listener is set each time and the play and pause buttons are updated last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                return;
            }
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is filled only when the view is not cached, which playTrackAt and
                // onStop arrange by dropping it.
                if (trackTitleView == null) {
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
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Started only while playing; progressUpdater keeps rescheduling itself until
                    // the service stops playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while this playlist plays; progress
                    // set from code also fires this callback but fromUser is false then.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Reached only when the bar exists and the service is on this playlist, so
            // audioService is not null here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Zeroes the bar and current time without touching the total time.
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
     * Looks the view up once and keeps it; onStop drops the title view and seek bar but not this
     * one.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lookup-once pattern as setTotalTime.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts the periodic blink of the current time through blinker.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible; without a cached time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time's visibility; blinkVisible flips only when the view exists.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Moves the bar and time label to the service position and reposts itself one second later
     * while the service plays, so the chain ends when playback stops; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime(TimeFormatter.format(elapsedTime));
                    } else {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Reacts to player broadcasts. Everything is ignored unless the service is playing this
     * playlist, so playback of another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf, which throws for a null or unknown name.
                String playbackState = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch(state) {
                    // Preparing: show the new track's title, switch to the pause button, stop
                    // blinking and zero the bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // reset progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: clear the bar, show play, and blank the title unless it already
                    // shows the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateSeekBar resets the bar from the service and restarts the one
                    // second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: show play and blink the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label jump to the broadcast position, or 0 when the extra is
                // missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a text arriving while the player is
                // stopped is blanked unless the title already shows no-track, matching the Stopped
                // case.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts put their message in the title line; TRACK_CHANGED is excluded
                // by the condition above and does nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved and shown again
     * after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Callbacks for the cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Hands the service this screen's own cache file name.
            cacheService.queueCacheFile("Audio178143_cache.dat");
            // If the player connected first, this connection finished second and starts the cache
            // sync.
            if (serviceBound) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio178143.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Shows the playlist, creating the adapter the first time and swapping its playlist after
     * that, then scrolls to the row saved by savePlaylistState, 0 when none was saved.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio178143);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 when the player is stopped, or paused on some other
            // playlist, and is cleared whether or not it played.
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands the loaded playlist to the player service, keeping the service's
     * current track and playback state where the track lists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Only when the service's list is not the activity's current one does it try to
                // carry the current track over; a service playing some other playlist keeps it,
                // and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item is the one the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. Example: the service played index 4 of an older
                    // copy, and the same uri at index 2 of the new list makes 2 current. An index
                    // of -1 or out of range leaves the new list's index as it was.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state whether or not an index was
                // carried over.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player off the UI thread, then redraws
     * the list if anything changed. activity must be set before execute; the background thread
     * reads its playlist and services.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio178143 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean madeChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // With the cache setting off, fileExists is false for every finished entry, so
                // every finished flag is cleared; with it on, only entries whose file is gone lose
                // it.
                boolean removeFileIfDeleted = CacheSettings.isCacheEnabled();
                boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

                // Reset cache state according to what is actually playing
                if (activity.audioService != null) {
                    // Every later use of sameTrack is paired with this flag, so when another
                    // playlist plays the empty item only fills the slot.
                    boolean playerIsPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playerIsPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem playlistItem;
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked on each row, so cancel(true) from onStop ends the loop early;
                        // rows already changed stay changed.
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean sameTrack = playlistItem.isSameTrack(currentItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.finished) {
                                    // Remove the finished flag if the actual file is missing
                                    boolean fileExists =
                                            removeFileIfDeleted &&
                                                    activity.cacheService != null &&
                                                    url != null && url.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(url)).exists();
                                    // A cleared flag counts as a change, so the list redraws.
                                    if (!fileExists) {
                                        activity.cacheService.setFinished(url, false);
                                        madeChanges = true;
                                    }
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto download on, a queued entry for a downloadable,
                                // non-live track starts downloading; otherwise a PLAYING or
                                // STREAMING entry that is no longer the player's track returns to
                                // STOPPED.
                                if (downloadQueuedFiles && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else {
                                    if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                            && (!playerIsPlayingThisPlaylist || !sameTrack)) {
                                        // Reset status of track if it is no longer playing
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        madeChanges = true;
                                    }
                                }
                            }
                            // Show playing or paused status if this is current track
                            if (playerIsPlayingThisPlaylist && sameTrack) {
                                // The player's current row gets STREAMING or PLAYING while it
                                // plays and PAUSED while paused, and is left alone in other
                                // states; this runs even for rows without a cache entry.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        madeChanges = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        madeChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the finished flags are checked.
                    String url;
                    int playlistSize = activity.playlist.size();
                    AudioItem playlistItem;
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            url = playlistItem.uri;
                            if (activity.cacheService.contains(url)) {
                                // Remove the finished flag if the actual file is missing
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.finished) {
                                    boolean fileExists =
                                            removeFileIfDeleted &&
                                                    activity.cacheService != null &&
                                                    url != null && url.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setFinished(url, false);
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether to redraw.
            return new Boolean(madeChanges);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean didSomething = (Boolean) o;
            // A cancelled task skips the redraw.
            if (!isCancelled() && didSomething && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Fills the track info fields. Metadata counts as missing when null or the
     * TrackMetadata.empty() instance, compared by identity. A song title from metadata goes below
     * the track title after a blank line. The stream block lists online or offline (non-zero
     * streamStatus is online), current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are always emptied, so onPrepareDialog hides their rows.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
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
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch finishes. The fetch is forgotten at once, and the dialog work is posted
     * to the main thread handler: progress dialog 3 is removed, the fields are filled, the scroll
     * is reset and dialog 2 is shown.
     */
    public void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. For a loaded or expanded playlist it adopts the
     * manager's static playlist with the saved modes, syncs it with the service, shows it and
     * refreshes the mode icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced: true when the service has no playlist or
                // holds the old one.
                boolean playingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio178143_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // A loaded playlist is written back at once; an expanded one is not, since
                    // expandPlaylist already asked the manager to save it.
                    savePlaylist();
                    // A service that held the old list, or none, is given the new object even when
                    // syncServicePlaylist returned early because the lists differ.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio178143_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner comes down even if the manager had no playlist to hand over.
                hideProgress();
            } else if (!"com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is excluded by the condition above and ignored; of the ERROR
                // statuses only ERROR_EXPANDING needs action, taking down the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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
     * Handles the control buttons.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and plays its current index, or 0
                    // without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                        play.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        play.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                        startService(play);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case R.id.prev:
                    // When the service is not on this playlist, previous and next only move the
                    // playlist's own cursor and redraw the rows; nothing plays.
                    if (isPlayingThisPlaylist()) {
                        Intent prev = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(prev);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(next);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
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
                    break;
            }
        }
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons, builds the list and restores
     * saved state, then gets the playlist one of three ways. If the manager is already loading or
     * expanding, no new request is made and its broadcast arrives later; an expandable playlist is
     * loaded from the saved file; otherwise it is built from the resource arrays at once and
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178143_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View content = viewStub.inflate();
            if (content == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are only
        // wired to onClick.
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

        // The layout must contain this RecyclerView; it is used without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppLabels.getLabelId(this);
        }
        boolean waitingForTrackInfo = false;
        // Restores what onSaveInstanceState wrote, key for key, including the LastBad7Html key as
        // spelled there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track or an open info dialog means track info is involved, which
            // changes the age limit below.
            waitingForTrackInfo = (pendingTrack != null) || showingTrackInfo;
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
        pendingRefresh = false;
        // Asked before anything else, so a load or expansion started by an earlier instance is not
        // started twice.
        boolean managerLoadingOrExpanding = Audio178143_PlaylistManager.isLoadingOrExpanding(this);

        if (!managerLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio178143_track_types, R.array.Audio178143_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh item. The age limit is one day, 86400000
                // ms = 24 × 60 × 60 × 1000, or 0 while track info is shown or awaited.
                needRefreshAction = true;
                // Reload without an age limit while track info is being shown or fetched
                long maxAgeMilliSecs = (!showingTrackInfo && !waitingForTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A playlist that cannot expand is built synchronously from the four resource
                // arrays, with the same path, saved modes and owner class as expandPlaylist uses,
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio178143/playlist_652671_627090_178143";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio178143_track_files,
                        R.array.Audio178143_track_titles,
                        R.array.Audio178143_track_descriptions,
                        R.array.Audio178143_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio178143_track_types, R.array.Audio178143_track_files);
            }
            // Shows the spinner again when an expansion is still running.
            if (Audio178143_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display gives the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }
        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek bar; each step is
     * skipped when already done, and onStop undoes them so the next onStart redoes them. The
     * player is bound with a START intent and PLAYER_TYPE 0, and serviceStartRequested keeps a
     * second bind from starting before the connection arrives.
     */
    @Override protected void onStart() {
        super.onStart();

        // Read user preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent play = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, Audio178143.this,
                    AudioService.class);
            play.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(play, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound without a start intent; its connection callback hands
            // over the cache file and may start the sync.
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
            if (audioServiceReceiver != null) {
                // The player receiver is registered through AudioCacheService.registerAppReceiver;
                // the other two use registerReceiver directly.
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app652671.Audio178143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // With no service yet this only disables the bar; the connection callback fills it later.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views, so the
     * next onStart starts over.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio178143_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread; doInBackground also checks
            // isCancelled on each row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared as well, so the next onStart binds again.
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering, so onStart registers a fresh one.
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

        // Drop cached control views
        trackTitleView = null;
        // The title view and seek bar are looked up again after the next start; hideProgress also
        // drops a deferred spinner request.
        seekBar = null;
        hideProgress();
    }

    /**
     * A foreground of -1 leaves the controls' background alone; the background color becomes the
     * active tint, or the theme tint when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(backgroundColor);
    }

    /**
     * Takes the active tint from the override, or from the toolbar theme's text color when the
     * override is -1, and derives the inactive tint from it; with no toolbar theme the active tint
     * keeps its value and the inactive tint equals it. Play, pause, previous, next and the text
     * views get the active tint; shuffle and repeat get the inactive one until updateModeIcons
     * recolors an active mode.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            activeColor = overrideColor;
        }

        // Set colors of controls
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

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
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps refresh only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get Menu Resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
            // The item is kept so showProgress can put the spinner into it; a spinner requested
            // before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches each stored mode every time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items that set done return true; the shuffle items, and repeat
     * items without a playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        int id = item.getItemId();
        switch(id) {
            case R.id.share:
                String playbackType = "";
                String message;
                // With a track in the service, share uses its now-playing text unless it is the
                // no-track string, plus the uri of a remote item; otherwise the playlist's current
                // item; and if both give nothing, the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        playbackType = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (playbackType.length() > 0) {
                            playbackType = playbackType + " ";
                        }
                        playbackType = playbackType + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playbackType = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playbackType.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, themeStyle));
                } else {
                    message = playbackType;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stop);
                }
                done = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then re-expands the playlist behind a
                // spinner.
                savePlaylistState();
                expandPlaylist();
                done = true;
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
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Saves what onCreate reads back; the scroll offset is taken from the live dialog only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrack != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live view, since the field is otherwise only reset by
                // showTrackInfo.
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        // The deferred spinner request and both playlist flags are saved too, so a recreated
        // screen keeps its refresh item and spinner.
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onCreate does not run on a restart, so an expandable playlist is refreshed here from the
     * manager's recorded status: EXPANDED expands again, SAVED loads with the one day limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178143_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in an inflated view kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and 3 is the progress shown while
     * info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog updateDialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                updateDialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so the scroll is no
                                // longer saved and onCreate goes back to the one day limit.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                updateDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, forgets the track and discards the
                        // managed dialog; with no task running the dialog just closes.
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
                updateDialog = super.onCreateDialog(id);
                break;
        }

        return updateDialog;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the fetch behind dialog 3, each time
     * the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {

                    // A null or empty title shows the no-title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, line and text only when its field is non-empty
                // and hides all three otherwise; the album, year, stream and description sections
                // below follow the same rule.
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
                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the new text is laid out; a
                        // ScrollView clamps scrollTo to its current content height.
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
            // Starts the fetch for pendingTrack. Live streams get a metadata fetch unless their
            // uri is the last one that failed, in which case the dialog opens at once with empty
            // metadata; other tracks are read as an asset or a local file. With no pending track a
            // failure runnable is posted.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    boolean newUrl = isNewHtml(audioItem.uri);
                    if (newUrl) {
                        pendingTrack = audioItem;
                        // A failed fetch records the url, so the same stream is not fetched
                        // again.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataResultListener(this, audioItem));
                        // Kept in trackInfoTask so cancelling dialog 3 or destroying the screen
                        // can stop it.
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    TrackInfoListener listener = new ShowTrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when it is set: folder music
                            // and uri a.mp3 give music/a.mp3.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Records the uri of a failed stream metadata fetch; isNewHtml compares against it.
     */
    public void setLastBadHtml(String html) {
        lastBadHtml = html;
    }

    /**
     * If we have already tried to retrieve track info, don't do it again
     *
     * @param url the url of the track to check
     * @return true if url does not match the last url that failed
     */
    private boolean isNewHtml(String url) {
        // A null url counts as not new, so no fetch is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

}
