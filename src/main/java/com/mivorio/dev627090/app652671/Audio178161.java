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
 * Acts as the click listener for its own control buttons and as the playlist adapter's row and
 * context-menu listener; most fields below are either cached views, handles to the two bound
 * services, or state that onSaveInstanceState writes out and onCreate reads back after recreation.
 */
public class Audio178161 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {
    /**
     * Ids for the managed dialogs: showDialog routes through onCreateDialog once per id and
     * through onPrepareDialog on every show, which is where the track info text is filled in and
     * where the fetch for the progress dialog begins.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Broadcast receivers
    private AudioServiceReceiver serviceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache records, started from whichever service connection
     * completes second and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState reads it from the
     * live view, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for a fresh
     * result.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by showTrackInfo and saved across recreation; a null or
     * empty value hides that section's heading, divider and text in onPrepareDialog, except the
     * title, which falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose track info is being fetched
    AudioItem pendingTrackItem;
    /**
     * The running fetch behind the progress dialog; it is cancelled when that dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment showTrackInfo shows the info dialog until OK or cancel; saved across
     * recreation, and when set at creation onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a live stream's uri by isNewHtml: a stream whose uri equals this value
     * skips the station fetch and shows empty metadata. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate fills it from AppLabels.getLabelId; share actions pass it to
     * AppLabels.getLabel for fallback text when no track text can be built.
     */
    int themeId = -1;

    // Media playback service
    private AudioService audioService;
    private AudioCacheService cacheService;

    // Playlist views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // State variables and helpers
    private boolean serviceBound = false;
    /**
     * Set by the cache connection; together with serviceBound it decides which connection starts
     * the CacheSyncTask.
     */
    private boolean cacheServiceBound;
    /**
     * Guards against a second bindService while a bind is already pending; onStart and playTrack
     * set it, onStop clears it with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateList or the service connection starts track 0; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can replay it; it is also saved across recreation.
     */
    private boolean progressSpinning;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * Pending ringtone request carried across permission dialogs and the settings screen: code 1,
     * 2 or 3 selects ringtone, notification or alarm, and the arg is the track index. -1 in either
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheRefreshTask pendingLoader;
    private PlayerType streamType = PlayerType.STREAM;

    // Theme colors
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Background color from the toolbar swatch, applied to the music controls strip.
     */
    private int toolbarColor;

    /**
     * Toggled on each blink tick, so successive ticks alternate the current-time text between
     * visible and invisible.
     */
    private boolean indicatorVisible = false;

    private final Handler handler = new Handler();
    /**
     * While the service is paused on this playlist, the blink controller repeatedly runs this
     * runnable to flash the current time; every stop is followed by forcing the view visible
     * again, so it never stays hidden.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });
    /**
     * Views are looked up lazily and cached; onStop and playTrack null titleView so the next
     * updateSeekBar rewrites the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored so the title survives recreation.
     */
    private String statusText;
    private ImageButton pauseButton;

    /**
     * Static, so these are shared by every instance of this activity; the checker serves
     * isParentReachable.
     */
    static private boolean sEnabled = true;
    static private MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Screen rotation captured in onCreate, -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Builds share text as "title (artist, album, year)", omitting missing parts and the
     * parentheses when all three are missing; remote items add a space and their uri. For example
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title the
     * uri alone is used, and a null item still yields the wrapped empty string.
     */
    private String getListeningText(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            trackInfo = item.title;

            // The year field fills the third slot even though its local variable is called
            // trackNumber.
            if (trackInfo != null && trackInfo.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String trackNumber = item.year;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasTrack = (trackNumber != null && trackNumber.length() > 0);

                if (hasArtist || hasAlbum || hasTrack) {
                    trackInfo += " (";

                    if (hasArtist) {
                        trackInfo += artistName;
                        if (hasAlbum) {
                            trackInfo += ", " + albumName;
                        }
                        if (hasTrack) {
                            trackInfo += ", " + trackNumber;
                        }
                    } else if (hasAlbum) {
                        trackInfo += albumName;
                        if (hasTrack) {
                            trackInfo += ", " + trackNumber;
                        }
                    } else if (hasTrack) {
                        trackInfo += trackNumber;
                    }

                    trackInfo += ")";
                }

                // Only reached when a title exists, so trackInfo is never empty here and the space
                // separator is always added.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // Without a title the uri alone is used, or an empty string when there is no uri
                // either.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    trackInfo = item.uri;
                else
                    trackInfo = "";
            }
        }

        String msg = getString(R.string.listening_to, trackInfo);
        return msg;
    }

    /**
     * Stores the request before checking so the rationale dialog and onRequestPermissionsResult
     * can pick it up later. If storage is already writable the ringtone is set at once and the
     * pending request cleared; otherwise it shows a rationale dialog or asks the system directly,
     * and the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog hands this one listener to both buttons, so which
                        // decides: OK requests the permission with the stored code, while Cancel
                        // or anything else drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178161.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside touch drops the pending request just like
                // Cancel.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes outside 1 to 3 do nothing here but still clear the pending request below.
            switch (requestCode) {
                case 1:
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and a
     * not-loaded result falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long age) {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.action.LOAD", null,
                this, Audio178161_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                "Audio178161_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0)
            playTrack(index);
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Track info (group 6) needs a non-null item; the ringtone
     * entry also needs telephony, and each entry is gated by its feature flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                String trackInfoTitle = getString(R.string.audio_context_menu_track_info);
                menu.add(6, index, Menu.NONE, trackInfoTitle);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony()) {
                String ringtone = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, index, Menu.NONE, ringtone);
            }
            if (notificationSoundEnabled) {
                String sound = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, index, Menu.NONE, sound);
            }
            if (alarmSoundEnabled) {
                String sound = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, index, Menu.NONE, sound);
            }
            if (shareTrackEnabled) {
                String share = getString(R.string.audio_context_menu_share);
                menu.add(4, index, Menu.NONE, share);
            }
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows pause instead of play only when the flag is true and the service is playing this
     * activity's playlist. Callers pass whether playback is running, for example updateSeekBar
     * passes audioService.isPlaying().
     */
    private void updatePlayPauseButtons(boolean refreshList) {
        boolean active = refreshList && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty uri, then checks for the file at the path the
     * cache service reports for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String badHtml7) {
        return (badHtml7 != null && !badHtml7.equals(lastBadHtml));
    }

    /**
     * Shows a confirm dialog; OK opens the system write-settings screen for this package, and
     * onActivityResult continues with the storage check once the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    /**
     * One toast is reused so repeated calls replace its text rather than queue new toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor from the argument, or from the toolbar theme's contrast color when given
     * -1, then derives iconColor as the theme's inactive shade. Transport controls and times get
     * the accent; shuffle and repeat start with the inactive color, which the indicator updates
     * raise to the accent when a mode is on.
     */
    private void applyThemeColors(int vibrantColor) {
        // -1 means no color was given: derive it from the toolbar theme
        if (vibrantColor == -1) {
            // If the theme attribute is missing, accentColor keeps its previous value.
            int themeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, themeColor));
            }
        } else {
            accentColor = vibrantColor;
        }

        // iconColor equals the accent unless a toolbar theme supplies a color to derive the
        // inactive shade from.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeColor = ThemeUtils.getStyleColor(this, toolbarTheme);
            iconColor = ThemeUtils.getInactiveColor(themeColor, accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Feature switches read by the context menu and its handlers; all start enabled, and
     * shareMenuEnabled controls the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-null item, and
     * rejects live streams and, on devices without telephony, the ringtone type. Otherwise it
     * starts SetRingtoneService with the item, playlist folder and type; failures collect a
     * message shown as a long toast at the end.
     */
    private void setRingtone(int index, int ringtoneType) {
        String msg = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // The no-telephony case shows its own toast and leaves msg null, so the final
                    // check does not show a second one.
                    if (item.type.isLiveStream())
                        msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else
                    msg = getString(R.string.error_could_not_get_selected_item);
            } else
                msg = getString(R.string.error_no_playlist);
        }
        else
            msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        if (msg != null && msg.length() > 0)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Below API 23 there is no runtime check, so settings are treated as writable.
     */
    private boolean canWriteSettings() {
        boolean write = true;
        if (Build.VERSION.SDK_INT >= 23) {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With the refresh item present the spinner replaces it at once and the pending flag is
     * cleared; before the menu exists the flag is set so onCreateOptionsMenu shows it later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressSpinning = false;
        }
        else
            progressSpinning = true;
    }

    /**
     * Clears the pending flag even when no menu item exists yet, so a later menu build will not
     * start the spinner.
     */
    private void hideProgressIndicator() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressSpinning = false;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView for onPrepareDialog; the progress dialog's cancel aborts
     * the fetch and removes the dialog so the next show rebuilds it and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar or removed according to shareMenuEnabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
     * replayed on it; otherwise refreshMenuItem is nulled so indicators fall back to the pending
     * flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinning)
                showProgressIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * SHUFFLE only switches to the accent tint and keeps the current drawable; SEQUENTIAL and any
     * other mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * with the accent; OFF and other modes use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView loopIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    loopIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    loopIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    loopIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    loopIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    loopIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    loopIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the mode from preferences, defaulting to SEQUENTIAL. valueOf never returns null, so
     * the playlist and service fallbacks run only when getSharedPreferences returns null; a stored
     * name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
                MODE_PRIVATE);
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup for repeat mode under REPEAT_MODE, defaulting to OFF; again the fallbacks apply
     * only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
                MODE_PRIVATE);
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on, then does the
     * same for the service's playlist, unless that playlist already has the local one's order. It
     * then updates the indicator, commits the choice and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService !=  null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * The service gets the mode through its setter, while the local playlist's field is set
     * directly; the choice is then persisted and shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * After the write-settings screen, a pending request whose code and arg are both set continues
     * to the storage check with the same values; if settings are still not writable the request is
     * dropped. Every result also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1)
                    checkStoragePermission(permissionRequestCode, permissionRequestArg);
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Play hands the local playlist to the service and starts the current index, or 0 when there
     * is no playlist. Prev and next go to the service when it plays this playlist; otherwise they
     * move the local cursor and refresh the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service receives the playlist and a zeroed start position before the
                    // intent, so it starts the chosen track from the beginning.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Nothing is playing this list, so only the local cursor moves;
                    // notifyDataSetChanged redraws the rows for the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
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
                }
                break;
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 go through the
     * write-settings and storage permission chain into setRingtone, 4 shares, 6 fetches track
     * info, 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play,
     * 16 and 17 pause or stop, 18 restarts, and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so the event goes to super.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // When settings are already writable the storage check runs at once;
                        // otherwise the write-settings dialog runs first and onActivityResult
                        // resumes the chain with the same code and index.
                        if (canWriteSettings())
                            checkStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case 4:
                    if (shareTrackEnabled) {
                        // Share the selected track as text
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String sendText = getListeningText(audioItem);
                                // getListeningText wraps its text in the listening_to string, so
                                // this app-label fallback applies only when that formatted result
                                // is itself empty.
                                if (sendText.length() == 0) {
                                    sendText = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, this.themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Storing the item before showDialog matters because onPrepareDialog
                            // reads pendingTrackItem to decide what to fetch.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // With the cache service bound the download runs directly; otherwise
                            // an explicit intent starts the service with the uri and autoplay
                            // flag.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; nothing happens when it is not
                    // bound.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when that row is the current track of the playlist the
                        // service is playing; the start position and auto-resume are reset first.
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex));
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex));
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart seeks to 0 if the row is the service's current track; in either case
                    // the cached progress for its uri is reset when the cache service is bound.
                    // Only when the row is not current and the cache is unbound does nothing
                    // change, and the rows are not redrawn.
                    boolean needsRefresh = true;
                    if (audioService != null && playlist != null) {
                        boolean needsRestart = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex));
                        if (needsRestart) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            else
                                needsRefresh = false;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes the cached copy through the bound service, or via a DELETE
                            // intent that starts the cache service when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else
            result = super.onContextItemSelected(item);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen and restores saved state, then obtains the playlist. When the playlist
        // manager is idle, an expandable playlist is loaded in the background and any other
        // playlist is built from resource arrays and shown at once. When the manager is busy, only
        // the flags are set and a spinner shows while it expands.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio178161_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppLabels.getLabelId(this);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog means the user was looking at track info when
            // the activity was recreated.
            restoringTrackInfo = (pendingTrackItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored title straight back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if (!Audio178161_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178161_track_types,
                    R.array.Audio178161_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved copy up to 86400000 ms (24 hours) old, but 0 while
                // track info is showing or being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio178161/playlist_652671_627090_178161";
                // The static path builds the playlist synchronously from the files, titles,
                // descriptions and types arrays, with the persisted shuffle and repeat modes and
                // this class as owner.
                pe = pe.fromResources(this, R.array.Audio178161_track_files, R.array.Audio178161_track_titles,
                        R.array.Audio178161_track_descriptions, R.array.Audio178161_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                updateList();
            }
        } else {
            // After recreation the restored flags are kept; on a first start they are computed
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178161_track_types,
                        R.array.Audio178161_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio178161_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // onSaveInstanceState runs before this, so a pending item already saved is restored after
        // recreation even though the field is cleared here.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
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
        // Uses the static checker shared by all instances.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds text from the service's now-playing text (ignoring the no_track
        // placeholder) plus a remote uri, or from the current playlist item, falling back to the
        // app label. Refresh saves the list position and re-expands. Shuffle items always also
        // reach super through handled = false; repeat items reach super only when there is no
        // playlist.
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                String sendText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sendText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sendText.length() > 0) {
                            sendText += " ";
                        }
                        sendText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sendText = getListeningText(playlist.getCurrentItem());
                }
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, this.themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The list position and player state are saved first so updateList can scroll back
                // after the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the first fully visible row (0 when none is) under listIndex, plus the player state
     * and current index when a playlist exists; updateList reads listIndex back to restore the
     * scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll position is current whenever updateList later
        // restores it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog. For the info dialog it fills each section
        // from the fields; for the progress dialog it starts the background fetch.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text together when its
                // value is non-empty and hides all three otherwise; album, year, stream status and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView= trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text; scrolling earlier would have no content height to move
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the background fetch, so
            // showDialog(DIALOG_GETTING_TRACK_INFO) alone begins it.
            final AudioItem item = pendingTrackItem;
            // With a pending item, live streams fetch station metadata and other tracks fetch
            // their own tags in the background. Each task reports through an Audio178161 listener,
            // and the results reach showTrackInfo.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get station info in background thread
                    if (isNewHtml(item.uri)) {
                        // A stream whose uri differs from lastBadHtml starts MetadataFetchTask;
                        // otherwise the dialog opens at once with empty metadata.
                        pendingTrackItem = item;
                        MetadataFetchTask stationTask = new MetadataFetchTask(new Audio178161MetadataListener(this, item));
                        trackInfoTask = stationTask;
                        stationTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Get track info in background thread
                    pendingTrackItem = item;
                    TrackInfoListener trackInfoCallbacks = new Audio178161TrackInfoListener(this, item);
                    // Asset tracks open a file descriptor from the APK's assets, prefixed with the
                    // playlist folder: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallbacks);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio178161TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks pass their uri to LocalTrackInfoTask.
                        final LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackInfoCallbacks);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is taken down again once this call
                // returns, and a toast says the track info could not be got.
                if (handler != null) {
                    handler.post(new Audio178161ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then does the UI work through the handler, which was created
     * on the main thread with the activity, so the dialogs change there. The progress dialog is
     * removed, the text fields are built, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String eol = System.getProperty("line.separator");

                    String trackTitle = item.title;
                    // Only a real station result adds the song title and listener lines.
                    // TrackMetadata.empty() and null just show the item title.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        // When a song title is known it follows the item title after a blank line,
                        // for example "Station" then "Song".
                        String extendedTitle = trackInfo.getSongTitle();
                        if (extendedTitle.length() > 0)
                            trackInfoTitle = trackTitle + eol+ eol + extendedTitle;
                        else
                            trackInfoTitle = trackTitle;

                        // A non-zero stream status reads as online. Each listener line and the
                        // status end with a line separator; the bitrate line is last and has none.
                        trackInfoShoutcast = (trackInfo.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank for a stream, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top of the dialog; only a restored dialog reuses
                    // an old offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu is about to show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subitem = submenu.findItem(resId);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subitem = submenu.findItem(resId);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the matching ringtone type for the stored track index when the first
        // result is granted. Other codes go to super, and the pending request is cleared in every
        // case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status re-expands, SAVED
        // reloads with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio178161_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is saved only when a fetch is under way, so restoring it reopens the
        // fetch. The scroll offset is read live from the dialog only while it is shown; otherwise
        // the last known value is not written under its key.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the service position once a second while it plays; it reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop. A position of -1 shows "0:00".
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
                        seekBar.setProgress(position);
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
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent unless it is bound or a bind is pending,
        // binds the cache service, registers the three receivers that are not yet registered, and
        // refreshes the seek bar.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stays true until onStop, so repeated onStart calls during a pending bind
        // do not bind twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                AudioCacheService.registerAppReceiver(this, serviceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy, so a save or expansion in progress does not
        // compete with a save.
        if (playlistExpandable && !Audio178161_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task checks isCancelled between items, so cancelling stops the loop at the next
        // item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing serviceStarting with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Nulling these makes the next updateSeekBar look them up again and rewrite the title from
        // the service.
        titleView = null;
        seekBar = null;

        // Also clears the pending spinner flag, so a later menu build does not show a spinner for
        // work this activity no longer follows.
        hideProgressIndicator();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, scrolls to the
     * saved listIndex, and, when refreshPending is set, starts track 0 if the service is stopped
     * or paused on another playlist.
     */
    private void updateList() {
        if (recyclerView != null) {
            // Set up adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio178161);
                recyclerView.setAdapter(adapter);
            } else {
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int topItem = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(topItem);
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    // Carries the service's current track and state over to the new playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // validate runs before the isEqualTo and isSameAs checks below.
                Playlist.validate();
                // A service playlist equal to the old local one needs no index work; one that is
                // neither equal to it nor the same as the new list makes the method return without
                // touching the service.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new list, first by item
                    // and then by uri. For example, if it is found at position 4, the new list's
                    // current index becomes 4.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else
                            trackIndex = -1;
                    }
                    // An index not valid in the new list (including -1) leaves its current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. State
     * changes reset or refresh the seek bar, times, title and buttons and start or stop the
     * blinking time; position, now-playing text and error broadcasts update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Rows are redrawn after any state change so the playing row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, a
                // title other than that placeholder is blanked instead of showing the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received but need no handling here
            if ("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * Loaded and expanded playlists come from the manager's static current playlist. Each is given
     * the persisted modes, synced with the service and shown, and is handed to the service if it
     * was playing the old playlist. Loaded playlists are also saved; not-loaded triggers an
     * expansion, and only an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, because it must compare the service
                // against the old playlist; a service with no playlist also counts as playing.
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio178161_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved here; expandPlaylist sends
                    // SAVE_AFTER_EXPANDING with the expand request instead.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // After a reload the blinking time is restarted when the service is paused on
                    // this playlist, since the new list does not restore it by itself.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio178161_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not the manager returned a playlist, so the spinner never
                // outlives the expansion.
                hideProgressIndicator();
            } else if ("com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Reconciles cache records with the playlist in the background: finished flags are cleared
     * when caching is off or the file is gone, queued items are downloaded when auto-download is
     * on, stale PLAYING or STREAMING states become STOPPED, and the current item gets the
     * service's state. Callers must set activity before execute, and onPostExecute redraws the
     * rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio178161 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead; isCurrent is only acted on together with playingThis.
                    AudioItem currentItem = (playingThis ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // With keepFiles false a finished record is cleared even when its
                                // file exists; with it true it is cleared only when the file is
                                // missing.
                                if (ci.finished && !(keepFiles && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the current
                                    // track of this playlist is reset to STOPPED.
                                    if (!playingThis || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playingThis && isCurrent) {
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
                    // Without the audio service only the finished-flag pass runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).finished
                                    && !(keepFiles && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return (Object)new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task changes no views, and nothing is redrawn when no record changed.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the service from the binder and refreshes the controls. An empty service receives this
     * playlist; one already playing the same playlist is adopted, so activity, adapter and service
     * share one object. A pending refresh starts track 0, and if the cache service is already
     * bound the sync task starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused on connect starts the time blinking at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Using the service's instance keeps the current index and state the service
                    // has moved to since this activity built its own copy.
                    playlist = serviceList;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // Each connection starts the sync task only when the other is already bound, so it
            // runs once both services are available.
            if (cacheServiceBound) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio178161.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Gets the cache service from the binder and hands it this activity's cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueCacheFile("Audio178161_cache.dat");

            if (serviceBound) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio178161.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping pendingLoader with the binding leaves no reference to the disconnected
            // cache service.
            pendingLoader = null;
        }
    };

    /**
     * Moves the local cursor, then needs both an adapter item at that index and the service; it
     * hands the playlist to the service with a zeroed start position and sends a play intent with
     * the index. If the service is not bound yet, the same intent is used to bind; otherwise the
     * seek bar is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so updateSeekBar rewrites the title from the service for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Builds an empty playlist carrying the path, persisted modes and owner, and sets it as the
     * manager's current playlist. It then sends EXPAND with the resource array ids, file name and
     * save-after flag, and shows the spinner until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        String path = "Audio178161/playlist_652671_627090_178161";
        Intent loadIntent = new Intent("com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio178161_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = path;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio178161_PlaylistManager.setCurrentPlaylist(pe.build());
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio178161_track_files);
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio178161_track_titles);
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio178161_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio178161_track_types);
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                "Audio178161_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showProgressIndicator();
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays this playlist: the max becomes the duration,
            // the position and total time are shown, the title is rewritten if it was cleared, and
            // the one-second updater starts when playing. Otherwise the bar is disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; setProgress calls from the updater arrive with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Passes the playing flag, so the pause button shows only while audio is actually
                // running.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Lazily finds and caches the view; nothing happens if the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes the local playlist as the manager's current one before sending SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app652671.Audio178161.PlaylistManager.action.SAVE",
                null, this, Audio178161_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
                "Audio178161_playlist.json");
        Audio178161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls strip unchanged; the foreground goes to
        // applyThemeColors, where -1 means derive from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
