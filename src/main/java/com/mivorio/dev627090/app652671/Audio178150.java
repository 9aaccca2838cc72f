/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService and AudioCacheService. onStart binds both
 * services and registers the playback, ringtone and playlist-manager receivers; onStop saves an
 * expandable playlist, cancels the cache check, unbinds and unregisters them. The playlist is
 * either built at once from resource arrays or obtained from the playlist manager service, whose
 * broadcasts replace currentPlaylist and hand it to the audio service. Playback broadcasts and a
 * one-second runnable keep the seek bar, time labels, status text and play/pause buttons current.
 * Row context menus set ringtones through a permission chain held in pendingType and
 * pendingPosition, share, manage cached downloads, and open a track info dialog filled by
 * background lookup tasks.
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

public class Audio178150 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener
{
    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Playback receiver registered in onStart and unregistered in onStop. Each action is ignored
     * unless the service's playlist passes isSameAs against currentPlaylist, so broadcasts about
     * some other playlist leave this screen's controls, seek bar and status text untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaybackState name, and NullPointerException when the STATE extra is
                    // missing, so the sender must always include a valid state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // A new track is starting: its now-playing text is shown, the pause
                            // button replaces play, any paused blink stops, and the bar and the
                            // current-time label rewind to zero before the first POSITION_CHANGED
                            // arrives.
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0" + ":" + "00");
                            break;
                        // The status text is cleared after a stop unless it already holds the
                        // no-track message, so that message survives a stop while a stale track
                        // title does not.
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        // updateSeekBar rereads duration and position from the service and, since
                        // the service is playing, posts progressUpdater to advance the bar every
                        // second.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button again and makes the current-time label
                        // blink until the next Preparing, Stopped or Playing state stops it.
                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state broadcast for this playlist ends by redrawing all rows through
                    // the adapter, so row appearance follows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the bar's max, which updateSeekBar
                        // sets from getDuration, and TimeFormatter turns it into the label text.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no-track message. Non-empty text is
                    // blanked when the service is stopped and the status is not already the
                    // no-track message, matching what the Stopped case does, so a late text
                    // broadcast cannot bring a title back after a stop.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                } else if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches here, because the test requires ERROR and excludes
                    // TRACK_CHANGED; a TRACK_CHANGED broadcast therefore changes nothing. A
                    // missing error message leaves the status text as it was.
                    String error = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }
    /**
     * Background pass that reconciles the cache service's records for each track of
     * currentPlaylist with the files on disk and with the audio service's state, and returns
     * whether any record changed so onPostExecute can redraw the list. The activity field must be
     * set before execute; the service connections in the constructor do this, and onStop cancels
     * the task.
     */
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * Set by the creator right after construction; doInBackground reads this activity's
         * playlist and service fields through it from the worker thread.
         */
        Audio178150 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // With no playlist or no cache service nothing is checked and the result is false, so
            // the list is not redrawn.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, the current item becomes
                    // AudioItem.empty(), and every later use of isCurrent is also gated by
                    // isThisPlaylist, so no track of this list is treated as current.
                    boolean isThisPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // isCancelled is tested on each pass, so onStop's cancel(true) ends the loop
                    // between tracks rather than after the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the finished flag when the cached file is missing
                                if (cacheItem.finished && !(cacheEnabled && activity.hasCacheFile(uri))) {
                                    // The finished flag is cleared when the file is gone, and also
                                    // when caching is disabled even if the file exists, because
                                    // keeping the flag needs both cacheEnabled and hasCacheFile to
                                    // be true.
                                    activity.cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track starts downloading unless
                                // it is a live stream or not downloadable; the two false arguments
                                // match the non-autoplay download that context group 12 makes.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one in this playlist is reset
                                    // to STOPPED. For example, if track 2 was left PLAYING and the
                                    // service now plays track 3, track 2 becomes STOPPED here and
                                    // track 3 is marked below.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is then set from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left
                            // alone when stopped. This step runs even for a track the cache held
                            // no record of before.
                            if (isThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the finished flags are checked; play
                    // states are left as they are because there is no current track to compare
                    // with.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).finished
                                    && !(cacheEnabled && activity.hasCacheFile(uri))) {
                                activity.cacheService.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed because AsyncTask passes results as Object; onPostExecute casts it back and
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw, and a missing list view or
            // adapter skips it too.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Builds share text for a track, wrapped by the listening_to string. A titled track gives the
     * title, then album, artist and year in parentheses with absent parts and their commas
     * skipped, then a space and the URI for remote tracks. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". An untitled track gives its URI, or an empty
     * string with no URI, and a null track also ends with an empty msg, which still goes through
     * listening_to at the end.
     */
    private String formatNowPlaying(AudioItem track)
    {
        String msg = "";
        if (track != null) {
            msg = track.title;
            // The second half of this test repeats msg != null; the branch is taken for a null or
            // empty title.
            if (msg == null || (msg != null && msg.length() == 0)) {
                // Use the track location as the title
                if (track.uri != null && track.uri.length() > 0) {
                    msg = track.uri;
                } else {
                    msg = "";
                }
            } else {
                // Use the track metadata as the title
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // Parts are joined with ", " only between present parts, so artist and year alone
                // give " (Band, 1999)" with no leading comma.
                if (haveAlbum || haveArtist || haveYear) {
                    msg += " (";
                    if (haveAlbum) {
                        msg += album;
                        if (haveArtist) {
                            msg += ", " + artist;
                        }
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    } else if (haveArtist) {
                        msg += artist;
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    } else if (haveYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                // The URI is appended only in the titled branch; an untitled track already uses
                // its URI as the whole text.
                if (track.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += track.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }
    /**
     * Second step of the set-sound chain, reached once write-settings access is granted. The
     * request is stored in pendingType and pendingPosition, and if external storage writing is not
     * granted the permission is requested with type as the request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart. Menu types 1, 2
     * and 3 map to setSoundFromTrack types 1, 2 and 4, which equal RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog is shown first, and the system request
            // is made only if the user presses the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Anything other than positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio178150.this.pendingType = -1;
                                Audio178150.this.pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is still the type stored above, so the request code
                                // matches what a direct request would use.
                                ActivityCompat.requestPermissions(Audio178150.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio178150.this.pendingType);
                                break;
                            default:
                                Audio178150.this.pendingType = -1;
                                Audio178150.this.pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio178150.this.pendingType = -1;
                        Audio178150.this.pendingPosition = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown at once, and the result arrives
                // in onRequestPermissionsResult with type as its request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Permission already held: the sound is set right away and the pending request is
            // cleared, since no permission callback will follow.
            switch (type) {
                case 1:
                    setSoundFromTrack(position, 1);
                    break;
                case 2:
                    setSoundFromTrack(position, 2);
                    break;
                case 3:
                    setSoundFromTrack(position, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome comes back as a broadcast to PlaylistManagerReceiver; a
     * PLAYLIST_NOT_LOADED reply makes it expand the playlist from resources instead.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.LOAD", null, Audio178150.this, Audio178150_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178150_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Fills the fields that onPrepareDialog shows for DIALOG_TRACK_INFO. The != test compares
     * identity with TrackMetadata.empty(). Artist, album and year are always cleared here, so those
     * dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem track, TrackMetadata trackInfo)
    {
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            // The platform line separator joins the title lines and each line of the stream
            // statistics.
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song title the dialog title becomes the track title, a
            // blank line, then the song title.
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // Five lines: online when streamStatus is non-zero and offline when zero, then current
            // and unique listeners, peak, maximum and bitrate, each formatted by its string
            // resource.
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
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the track in both branches, so it shows whether or not stream
        // metadata was found.
        trackInfoDescription = track.description;
    }
    /**
     * Called when a track info lookup finishes. trackInfoTask and pendingTrack are cleared first,
     * so a recreation after this point does not restart the lookup. The dialog work is posted to
     * handler, which is created in the constructor, so it runs on that handler's thread and swaps
     * the progress dialog for the info dialog with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata trackInfo)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog drops the cached progress dialog, so onCreateDialog builds a
                    // new one the next time a lookup starts.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the info view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(track.uri);
                }
            });
        }
    }
    /**
     * SHUFFLE only tints the button in primaryColor and keeps the drawable it already has; every
     * other mode sets the shuffle icon and tints it with the dimmer secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to both this screen's playlist and the service's playlist, saves it under
     * PLAYLIST_MODE in the shared AudioActivity preferences that getShuffleMode reads back, and
     * toasts message unless it is null or empty. In SHUFFLE the service playlist is reshuffled
     * only when there is no currentPlaylist or its order differs from the freshly shuffled
     * currentPlaylist, which avoids a second shuffle when the service already holds the same
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The same preference file name is used by getShuffleMode and getRepeatMode, so the mode
        // chosen here is what the next playlist build and the menu checks read.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast and
                // before any later read in this call chain.
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    /**
     * OFF shows the repeat icon in the dim secondary color, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the repeat icon in primaryColor; unknown modes fall back to the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(Audio178150.this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Pushes the mode to the service and to currentPlaylist, saves it under REPEAT_MODE, updates
     * the indicator and toasts message if it is non-empty. onClick cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF through this method, while the options menu sets a mode directly
     * with no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons share onClick, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); onCancel covers dismissing the dialog with back or
        // an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }
    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. A button not found earlier is looked up again on
     * each call.
     */
    private void updateControls(boolean playing)
    {
        boolean isThisPlaylist = false;
        if (playing) {
            isThisPlaylist = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private boolean hasCacheFile(String uri)
    {
        // True only when a cache service is bound, uri is non-empty, and a file exists at the path
        // the cache service gives for that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }
    private boolean isNewUrl(String url)
    {
        // True for any non-null url that differs from lastUrl, so a null lastUrl makes every
        // non-null url new. onPrepareDialog uses it to decide whether a live stream needs a fresh
        // metadata fetch.
        return url != null && !url.equals(lastUrl);
    }
    /**
     * First step of the set-sound chain on Android M and later when canWriteSettings is false. The
     * request is stored, and on OK the system write-settings screen for this package opens with
     * request code 50; onActivityResult then rechecks the grant and resumes through
     * setSoundWithPermission. Negative, other buttons and cancel drop the stored request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio178150.this.pendingType = -1;
                        Audio178150.this.pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        Audio178150.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio178150.this.pendingType = -1;
                        Audio178150.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio178150.this.pendingType = -1;
                Audio178150.this.pendingPosition = -1;
            }
        });
    }
    /**
     * Hands playlist to the service after carrying over which track the service was on. Both
     * callers set currentPlaylist to playlist first, so isEqualTo compares the service copy with
     * the new list. If they differ and isSameAs says they are not the same playlist, the method
     * returns without touching the service. Otherwise the service's index is reused when it still
     * points at the service's current item; if not, the item is looked up in the new list by
     * equality, then by URI. Example: service index -1 with its current item at position 2 of the
     * new list selects 2.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets saveListState store the real player state for
                // this playlist.
                playlist.playerState = audioService.getState();
            }
            // With no service playlist yet the new list is installed directly, with no index
            // carried over.
            audioService.setPlaylist(playlist);
            // Every place in this class that gives the service a playlist also resets
            // startPosition to 0.
            audioService.startPosition = 0;
        }
    }
    /**
     * One Toast object is reused, so a new message replaces the text of the toast already created
     * rather than building another one. Null and empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    private void applyThemeColors(int color)
    {
        // -1 means take the text color of the toolbar theme; any other value is used as given.
        // With -1 and no toolbar theme, primaryColor keeps its previous value, which is the
        // constructor default on the first call.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor becomes the theme's inactive shade of primaryColor, or primaryColor
        // itself when the activity has no toolbar theme.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the dim color; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to primaryColor.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
    /**
     * Final step of the set-sound chain. It checks that external storage is mounted, that a
     * playlist exists and has a track at position, that the track is not a live stream, and for
     * ringtones (type 1) that the device has a phone radio, then hands the track, the playlist
     * folder and the type to SetRingtoneService. Each failed check shows a long toast instead.
     * type must be 1, 2 or 4, because getSoundName throws for any other value.
     */
    private void setSoundFromTrack(int position, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem track = null;
                if (currentPlaylist.isValidIndex(position)) {
                    track = currentPlaylist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    /**
     * Selects position in currentPlaylist, then, when the adapter has an item there and the
     * service reference exists, gives the service this playlist with start position 0 and
     * auto-resume off and sends the play action with the track index. trackTitleView is cleared so
     * the next setStatusText looks the view up again.
     */
    private void playTrack(int position)
    {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the seek bar; when bound, the bar is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    /**
     * Accepts the RingtoneManager type values 1, 2 and 4 and throws for anything else, so menu
     * groups 1 to 3 must be mapped first, as setSoundWithPermission does.
     */
    private String getSoundName(int type)
    {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    /**
     * Builds an empty expandable playlist carrying the saved shuffle and repeat modes, hands it to
     * the manager through its static setter, then asks the manager service to fill it from the
     * four resource arrays and save it to the JSON file. setCurrentPlaylist runs before
     * startService so the service can find the list. The spinner started here is stopped by a
     * PLAYLIST_EXPANDED reply or by an ERROR reply with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178150_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio178150/playlist_652671_627090_178150";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio178150_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178150_track_files);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178150_track_titles);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178150_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178150_track_types);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178150_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    /**
     * statusText is saved across recreation and compared with the no-track message by the
     * receiver; the title view is looked up again whenever onStop or playTrack has cleared it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
     * saveListState, 0 when none was saved.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio178150));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With pendingScroll set, playback starts at track 0 when the service is stopped, or
            // when it is paused on another playlist; && binds tighter than ||, so a stopped
            // service starts regardless of which playlist it holds.
            if (pendingScroll && currentPlaylist != null && audioService != null) {
                boolean isThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
                pendingScroll = false;
            }
        }
    }
    /**
     * The saved preference wins, defaulting to OFF when REPEAT_MODE is absent; valueOf throws if
     * the stored text is not a RepeatMode name. The currentPlaylist and service fallbacks run only
     * if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }
    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored text that
     * is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    /**
     * Writes the first completely visible row to the activity's private preferences for
     * refreshList, plus the playlist's player state and current index. It runs in onPause and
     * before a manual refresh, so the scroll position survives the playlist being replaced.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible or the list is empty, is stored
            // as 0 so refreshList scrolls to the top.
            if(firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if(pref != null)
            {
                SharedPreferences.Editor ed = pref.edit();
                if(ed != null)
                {
                    ed.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null)
                    {
                        ed.putString("playerState", currentPlaylist.playerState.name());
                        ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * False without a service or a playlist; otherwise isSameAs decides whether the service is
     * working on this screen's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null) {
            Playlist playing = audioService.getPlaylist();
            if (currentPlaylist != null) {
                result = currentPlaylist.isSameAs(playing);
            }
        }
        return result;
    }
    /**
     * From Android M, WRITE_SETTINGS needs the user's grant from the system screen; on earlier
     * versions the method returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio178150.this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    /**
     * Counts the device as cellular unless the telephony service reports PHONE_TYPE_NONE, and also
     * when no TelephonyManager is returned. The ringtone menu entry and setSoundFromTrack rely on
     * it.
     */
    private boolean isCellularDevice()
    {
        boolean cellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            cellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return cellular;
    }
    /**
     * With the menu item present the indeterminate progress layout replaces its icon now and
     * refreshSpinning is cleared; refreshSpinning is also saved across recreation so a spinner
     * wanted before recreation is shown again.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            // The menu is not ready yet; start the spinner once it is created
            refreshSpinning = true;
        }
    }
    /**
     * Restores the refresh icon and clears the deferred flag so onCreateOptionsMenu does not start
     * the spinner later.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }
    /**
     * Looks the seek bar up again on each call, because onStop clears it. The bar is enabled only
     * while the service holds this playlist; then its max is the track duration, position and time
     * labels are set with -1 shown as 0:00, the drag listener is installed, and play/pause
     * visibility is updated. While the service plays, progressUpdater is posted for one second
     * later.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is filled from the service only when the title view was cleared,
                    // which happens in playTrack and onStop.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0" + ":" + "00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0" + ":" + "00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags move playback, and only when this playlist is the one
                        // playing; otherwise the label follows the thumb and the service is left
                        // alone.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Rewinds the bar and the current-time label to zero without touching the service or the total
     * time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0" + ":" + "00");
    }
    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Stopping and restoring visibility need currentTimeView, which only setCurrentTimeText looks
     * up; before that view is found this method does nothing.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads both modes from preferences so the indicators match what was last saved.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * Publishes currentPlaylist through the manager's static setter before sending SAVE, so the
     * service writes this list to the JSON file and replies with PLAYLIST_SAVED, which the
     * receiver ignores.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.action.SAVE", null, this, Audio178150_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178150_playlist.json");
        Audio178150_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The group id encodes the action and the item id the row position; onContextItemSelected
     * reads both back. Group 6 opens track info, 1 sets a ringtone on devices with a phone radio,
     * 2 a notification sound, 3 an alarm sound and 4 shares, each present only when its flag is
     * set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularDevice()) {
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
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Uses the checker shared by all instances, with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not used; the grant is rechecked with canWriteSettings instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                // Granted with a request pending: continue to the storage permission step with the
                // stored type and row. Not granted: the stored request is dropped.
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands currentPlaylist to the service and starts it at the playlist's current index, 0
     * with no playlist; pause and stop send those actions to the service. Prev and next go through
     * the service when it is playing this list; otherwise they move only the selection in
     * currentPlaylist and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                // isPlayingThisPlaylist is true only with a non-null audioService, so the service
                // reference used on the next line is set.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass; every known
     * group reports handled, even when its checks lead to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;
        int pos = menuItem.getItemId();
        if (pos != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Groups 1 to 3 run the set-sound chain: write settings first, then storage
                // permission, then the sound is set. Each step can wait on a dialog or system
                // screen and resumes through pendingType and pendingPosition.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (currentPlaylist != null)
                        {
                            AudioItem track = currentPlaylist.getItem(pos);
                            if (track != null)
                            {
                                // formatNowPlaying wraps its text in listening_to; an empty result
                                // falls back to the app label.
                                String shareMsg = formatNowPlaying(track);
                                if (shareMsg.length() == 0)
                                {
                                    shareMsg = getString(R.string.listening_to, AppLabels.getLabel(Audio178150.this, appLabelId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (currentPlaylist != null)
                    {
                        AudioItem track = currentPlaylist.getItem(pos);
                        if (track != null)
                        {
                            track.type.isLiveStream();
                            // onPrepareDialog reads pendingTrack when the progress dialog appears,
                            // and onSaveInstanceState stores it so the lookup restarts after
                            // recreation.
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay through the bound cache service, or by an
                // intent to AudioCacheService when it is not bound; the break inside skips the
                // intent path.
                case 11:
                    if (currentPlaylist != null)
                    {
                        AudioItem track = currentPlaylist.getItem(pos);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                // Group 12 is the same download without autoplay.
                case 12:
                    if (currentPlaylist != null)
                    {
                        AudioItem track = currentPlaylist.getItem(pos);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; with none bound nothing
                // happens.
                case 13:
                    if (currentPlaylist != null && cacheService != null)
                    {
                        AudioItem track = currentPlaylist.getItem(pos);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(pos);
                    break;
                case 15:
                    playTrack(pos);
                    break;
                // Pause and stop from a row act only when the row is the current track of the
                // playlist the service is playing, so other rows cannot pause or stop unrelated
                // playback.
                case 16:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds a row: for the track the service is playing it seeks to 0 and zeroes the
                // cache progress; for any other row it zeroes only the cache progress. The list
                // redraws when something changed.
                case 18:
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean updateList;
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(pos))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(currentPlaylist.getUri(pos), 0);
                            }
                            updateList = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUri(pos), 0);
                            updateList = true;
                        }
                        else
                        {
                            updateList = false;
                        }
                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or by a DELETE intent to
                // AudioCacheService when not bound.
                case 19:
                    if (currentPlaylist != null)
                    {
                        AudioItem track = currentPlaylist.getItem(pos);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    /**
     * Inflates the media controls, wires the buttons to onClick, sets up the list, restores dialog
     * and status state, then gets a playlist either from the manager service or directly from the
     * resource arrays. It ends by setting the volume stream, showing ads, storing the screen
     * rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio178150_activity_title);
        // Inflate and show the media controls
        ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
        if (mediaControls != null)
        {
            mediaControls.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            mediaControls.setInflatedId(View.NO_ID);
            View inflatedView = mediaControls.inflate();
            if (inflatedView == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The size of the RecyclerView does not change
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept so refreshList can scroll it and saveListState can read the
        // first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            // The label id is looked up once per instance; the share fallbacks use it for the app
            // name.
            appLabelId = AppLabels.getLabelId(Audio178150.this);
        }
        boolean hasPendingTrack = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means a lookup was running, which also sets the max age to
            // 0 below.
            hasPendingTrack = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingScroll = false;
        // Unless the manager is loading or expanding, an expandable playlist is loaded from its
        // saved file and a fixed one is built from resources at once. The max age is
        // 24 * 1000 * 60 * 60 = 86,400,000 ms. It drops to 0 while a track info dialog or lookup is being restored.
        if (!Audio178150_PlaylistManager.isLoadingOrExpanding(Audio178150.this)) {
            // On this path expandability is recomputed from the resource arrays, overwriting any
            // restored flag.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178150_track_types, R.array.Audio178150_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = 0;
                if (showingTrackInfo == false && hasPendingTrack == false) {
                    age = 24 * 1000 * 60 * 60;  // 1 day, in milliseconds
                }
                startPlaylistLoad(age);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio178150/playlist_652671_627090_178150";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio178150_track_files, R.array.Audio178150_track_titles, R.array.Audio178150_track_descriptions, R.array.Audio178150_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                // The fixed playlist is ready at once, so the list is filled here without waiting
                // for a broadcast.
                currentPlaylist = playlistBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                 // While the manager is busy, expandability is recomputed only on a fresh start;
                 // after recreation the saved flags are kept. The manager's reply broadcast,
                 // received once onStart registers the receiver, supplies the playlist.
                 needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178150_track_types, R.array.Audio178150_track_files);
            }
            if (Audio178150_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Set the volume adjustment control stream for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(Audio178150.this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            this.screenRotation = display.getRotation();
        // -1 asks applyThemeColors for the toolbar theme's text color; onToolbarSwatchReady may
        // apply a swatch color later.
        applyThemeColors(-1);
    }
    /**
     * Closing the info dialog clears showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running lookup and clears the pending
                // track, so onPrepareDialog will not start the lookup again for it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share shows as an action with its icon when shareActionEnabled is set and is removed
     * otherwise. Refresh stays only when the playlist is expandable, and its item is kept so a
     * spinner requested earlier can attach now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Any running track info lookup is cancelled, and the pending track and service reference
        // are cleared.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // The share text prefers the service's now-playing text when it has a track, plus the
            // URI for a remote track; otherwise the selected track of currentPlaylist; failing
            // both, the app label.
            case R.id.share:
                String shareMsg = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track message is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (shareMsg.length() > 0)
                        {
                            shareMsg += " ";
                        }
                        shareMsg += trackItem.uri;
                    }
                }
                else if (currentPlaylist != null)
                {
                    if (currentPlaylist.getCurrentIndex() != -1)
                    {
                        AudioItem nowPlaying = currentPlaylist.getCurrentItem();
                        shareMsg = formatNowPlaying(nowPlaying);
                    }
                }
                if (shareMsg.length() == 0)
                {
                    shareMsg = getString(R.string.listening_to, AppLabels.getLabel(Audio178150.this, appLabelId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            // The scroll position is saved first so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act and count as handled only when a playlist exists.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and playlist state on every pause and resets retainingInstance,
     * which onRetainCustomNonConfigurationInstance sets again during a configuration change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Save the list index
        saveListState();
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the inflated view from the trackInfo fields, hiding each
     * section whose text is empty; for DIALOG_GETTING_TRACK_INFO it starts a lookup for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Update the track information for showing the dialog
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View view = null;
                    TextView textField = null;

                    // Title text
                    textField = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textField != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textField.setText(trackInfoTitle);
                        } else {
                            textField.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist info
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineField = trackInfoView.findViewById(R.id.artist_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.VISIBLE);
                        }
                        if (textField != null) {
                            textField.setText(trackInfoArtist);
                            textField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.GONE);
                        }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    // Album info
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineField = trackInfoView.findViewById(R.id.album_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.VISIBLE);
                        }
                        if (textField != null) {
                            textField.setText(trackInfoAlbum);
                            textField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.GONE);
                        }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    // Year info
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineField = trackInfoView.findViewById(R.id.year_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.VISIBLE);
                        }
                        if (textField != null) {
                            textField.setText(trackInfoYear);
                            textField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.GONE);
                        }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineField = trackInfoView.findViewById(R.id.shoutcast_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.VISIBLE);
                        }
                        if (textField != null) {
                            textField.setText(trackInfoShoutcast);
                            textField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.GONE);
                        }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineField = trackInfoView.findViewById(R.id.description_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.VISIBLE);
                        }
                        if (textField != null) {
                            textField.setText(trackInfoDescription);
                            textField.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineField != null) {
                            lineField.setVisibility(View.GONE);
                        }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start or continue getting track info
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream fetches stream metadata only for a URL different from lastUrl;
                // otherwise the dialog opens at once with TrackMetadata.empty(), which
                // setTrackInfo treats as having no stream details.
                if (track.type.isLiveStream()) {
                    // Online stream
                    if (isNewUrl(track.uri)) {
                        pendingTrack = track;
                        MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(new Audio178150MetadataListener(this, track));
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] { track.uri });
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    Audio178150TrackInfoListener callback = new Audio178150TrackInfoListener(this, track);

                    if (track.isAsset()) {
                        // Asset Track
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String uri = track.uri;
                            String trackFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Asset paths are joined with the playlist's folder, if one is set and
                            // non-empty.
                            String path = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing.
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failure path clears the lookup state, so a recreation does not
                            // retry, and posts a runnable built with the track.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio178150TrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        // Local Track
                        LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTrackInfoTask;
                        // The track uri is passed to the local lookup task as it is, with no
                        // folder prefix.
                        localTrackInfoTask.execute(new String[] { track.uri });
                    }
                }
            } else {
                // Without a pending track, for example after a finished lookup before recreation,
                // the progress dialog is removed and a long toast says the info is unavailable.
                if (handler != null) {
                    // The runnable receives this activity and is posted on handler, so it runs
                    // after onPrepareDialog returns.
                    handler.post(new Audio178150ErrorRunnable(this));
                }
            }
        }
    }
    /**
     * Each time the menu opens, the shuffle and repeat radio items are checked to match the modes
     * saved in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem pref;
        SubMenu submenu;
        pref = menu.findItem(R.id.shuffle_mode);
        if (pref != null) {
            submenu = pref.getSubMenu();
            if (submenu != null) {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        pref = menu.findItem(R.id.repeat_mode);
        if (pref != null) {
            submenu = pref.getSubMenu();
            if (submenu != null) {
                int menuId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:        // Repeat is off
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:        // Repeat current track
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:        // Repeat all tracks
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1 to 3 are the types sent by setSoundWithPermission, and each maps to its
     * RingtoneManager type for the stored row. The pending request is cleared after any result,
     * granted, denied or passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int type, String[] permissions, int[] grantResults)
    {
        switch (type) {
            case 1:
                // If the permission was canceled, this array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the permission was canceled, this array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the permission was canceled, this array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // The request is not one that we handle.
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }
    /**
     * For an expandable playlist, ads refresh and the playlist is expanded again if the manager
     * last expanded it, or reloaded with a one-day max age (86,400,000 ms) if it last saved; any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Refresh data if necessary
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178150_PlaylistManager.readStatus(Audio178150.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);    // 1 day, in milliseconds
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Stores the pending lookup, dialog state and texts for onCreate to restore. The scroll offset
     * is read live and stored only while the info dialog is showing; otherwise no offset is saved
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already requested or done,
     * binds the cache service, and registers each of the three receivers once. The audio receiver
     * goes through AudioCacheService.registerAppReceiver while the other two use registerReceiver.
     * updateSeekBar then runs with whatever service reference is still held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio178150.this);
        // Bind to the service
        if( !serviceBound && !bindRequested )
        {
            // bindRequested stops a second bind if onStart runs again before onServiceConnected
            // sets serviceBound.
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START",null,this,AudioService.class);
            startIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(startIntent,audioConnection,Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Register receivers for broadcasts from the service
        if( audioReceiver == null )
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, audioFilter);
            }
        }
        if( ringtoneReceiver == null )
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if( playlistReceiver == null )
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services and resets the bind flags so onStart binds again,
     * unregisters the receivers, and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Save the playlist
        if( playlistExpandable )
        {
            if( !Audio178150_PlaylistManager.isSavingOrExpanding(Audio178150.this) )
            {
                savePlaylist();
            }
        }
        // Cancelling ends the cache loop at its next isCancelled check, and onPostExecute will not
        // redraw.
        if( cacheCheckTask != null )
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbind from the service
        if( serviceBound )
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister all broadcast receivers
        if( audioReceiver != null )
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if( ringtoneReceiver != null )
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null )
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        // Clearing seekBar also ends the progress loop, because progressUpdater stops reposting
        // once it finds no seek bar.
        seekBar = null;
        // Clean up the refresh spinner
        stopRefreshSpinner();
    }
    /**
     * A swatch color s other than -1 colors the control bar background; b goes to
     * applyThemeColors, where -1 means the theme's own text color.
     */
    @Override
    protected void onToolbarSwatchReady(int s, int b)
    {
        if (s != -1) {
            toolbarColor = s;
            LinearLayout llc = (LinearLayout) findViewById(R.id.music_controls);
            if (llc != null) {
                llc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(b);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's playlist,
     * reapply the saved modes, sync the service, redraw and update the indicators; LOADED also
     * saves the list, refreshes the seek bar and resumes blinking when paused. NOT_LOADED falls
     * back to expansion, SAVED does nothing, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Judged against the old currentPlaylist before it is replaced: true when the
                // service holds no playlist or already holds this one, false when there is no
                // service.
                boolean playerAndPlaylistInSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    playerAndPlaylistInSync = false;
                }
                // The modes come from preferences so a loaded file cannot override the user's
                // saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio178150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // When in sync the service gets the new list outright, with start position
                    // reset to 0, after syncServicePlaylist has set its index.
                    if (playerAndPlaylistInSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerAndPlaylistInSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    playerAndPlaylistInSync = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio178150_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (playerAndPlaylistInSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app652671.Audio178150.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and other ids
     * go to the superclass.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 until onCreate looks up the label id.
     */
    int appLabelId = -1;
    /**
     * Set-sound request waiting on a permission: menu type 1 to 3 and row position, with -1 in
     * both meaning none is pending.
     */
    private int pendingType;
    private int pendingPosition;
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    /**
     * Last text put in the title view; saved across recreation and compared with the no-track
     * message.
     */
    private String statusText;
    /**
     * Set from the binder on connect and cleared only in onDestroy, so it stays set after onStop
     * unbinds.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connect; bindRequested marks a bind in flight and both reset in
     * onStop.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private PlayerType playerType;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRefreshTask cacheListener;
    private Toast toast;
    /**
     * Flags for the context menu entries, all set true by the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * When set, the next refreshList or service connection starts track 0 and clears it.
     */
    private boolean pendingScroll;
    /**
     * After onServiceConnected it can be the same object as the service's playlist, so index
     * changes here reach the service too.
     */
    private Playlist currentPlaylist;
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the menu; refreshSpinning requests the spinner
     * before the menu exists.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private MenuItem refreshItem;
    private boolean retainingInstance;
    /**
     * Compared by isNewUrl and saved across recreation under its own key.
     */
    volatile String lastUrl;
    /**
     * Track whose info lookup is pending; cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the info dialog sections, filled by setTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, read in onSaveInstanceState and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Alternates on each blink tick so the time label toggles between visible and invisible.
     */
    private boolean blinkOn;
    private CacheCheckTask cacheCheckTask;
    /**
     * Created in the constructor and used to post dialog work from the lookup callbacks.
     */
    private final Handler handler;
    private int screenRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinker;
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the two service connections, the blink runnable and the one-second
     * progress runnable. pendingType and pendingPosition start at -1, meaning no permission
     * request is pending.
     */
    public Audio178150() {
        this.pendingType = -1;
        this.pendingPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.screenRotation = -1;
        // On connect the service reference is stored, the seek bar refreshed, and blinking started
        // when paused. If the service holds this playlist, currentPlaylist becomes the service's
        // object so both share one index and state; if the service holds an empty or no playlist,
        // it gets currentPlaylist; a different non-empty playlist is left in place. Indicators
        // then update.
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                Audio178150.this.updateSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio178150.this.startBlinking();
                }
                if (currentPlaylist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (currentPlaylist.isSameAs(audioPlaylist)) {
                            // Use the service's copy so both share the same state
                            currentPlaylist = audioPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    if (pendingScroll) {
                        Audio178150.this.playTrack(0);
                        pendingScroll = false;
                    }
                }
                Audio178150.this.updateModeIndicators();
                // The cache check needs both services; each pair of connections starts it once,
                // from whichever connection arrives second.
                if (cacheBound) {
                    cacheCheckTask = new CacheCheckTask();
                    cacheCheckTask.activity = Audio178150.this;
                    cacheCheckTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                // Points the cache service at this activity's own record file.
                cacheService.queueCacheFile("Audio178150_cache.dat");
                if (serviceBound) {
                    cacheCheckTask = new CacheCheckTask();
                    cacheCheckTask.activity = Audio178150.this;
                    cacheCheckTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheListener = null;
            }
        };
        // Each run flips the current-time label between visible and invisible; BlinkController
        // decides when the runs happen.
        this.blinker = new BlinkController(new Runnable() {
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
        // Reposts itself every 1000 ms while the service plays, ending once playback stops or
        // onStop clears seekBar. An unknown position of -1 is passed to setProgress, which clamps
        // it to the bar's minimum, and the label shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0" + ":" + "00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }
}
