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
import android.graphics.PorterDuff.Mode;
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
 * Implements the button click listener for the control bar and the two PlaylistAdapter callbacks
 * for row taps and row context menus; refreshTrackList passes this activity to the adapter as the
 * context and as both listeners.
 */
public class Audio178168 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener
{
  /**
   * One static helper shared by every instance; it is used only by isParentReachable, with the key
   * "material".
   */
  private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

  /**
   * Background colour of the control bar, taken from the toolbar swatch in onToolbarSwatchReady
   * when one is supplied.
   */
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle. It is saved under "StatusText" so a recreated activity
   * shows the same title, and the stopped-state handling compares it with the no_track string.
   */
  private String statusText;
  /**
   * Null until serviceConnection delivers the binder and cleared again in onDestroy, which is why
   * nearly every caller checks it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when cacheServiceConnection connects. Together with serviceBound it decides when
   * CacheSyncTask may start, because the task needs both services.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Background cache reconciliation started from either connection callback and cancelled in
   * onStop so it cannot outlive the bindings.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
   * with a post after the description text is set.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what onPrepareDialog shows in dialog 2; showTrackInfo fills them and
   * onSaveInstanceState persists them so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Uri that isNewHtml compares against; a live stream whose uri equals it skips the metadata
   * fetch. Declared volatile so a write from one thread is seen by reads on another, and saved
   * under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Result of Playlist.isExpandable for this activity's resource arrays. When true the playlist
   * goes through the manager service, onRestart may reload it, and onStop saves it to file.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or list refresh starts track 0 and then clears the
   * flag; onCreate resets it to false.
   */
  private boolean refreshPending;
  private boolean retainedConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu runs. showRefreshProgress needs this item to swap in the
   * spinner layout, so while it is null the request is only recorded in progressPending.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made before the refresh item existed; onCreateOptionsMenu replays
   * it, and it is saved under "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
   * is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and onCreate
   * uses it to request a fresh playlist load with max age 0.
   */
  boolean showingTrackInfo;
  /**
   * The list this activity shows. It may be a different instance from the service's list, or the
   * same object once onServiceConnected adopts the service's copy.
   */
  private Playlist playlist;
  private CacheManager playbackPoller;
  private SeekBar seekBar;
  /**
   * The current-time TextView. It doubles as the view statusBlinker toggles while playback is
   * paused.
   */
  private TextView blinkView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the label id has not been looked up yet; onCreate fills it from AppLabels.getLabelId,
   * and the share paths use it for the fallback text.
   */
  int appLabelRes = -1;
  /**
   * Type 1, 2 or 3 (ringtone, notification, alarm) and the track index of a sound request waiting
   * on a permission; -1 in both means nothing is pending. The type also serves as the permission
   * request code.
   */
  private int pendingRequestType = -1;
  private int pendingRequestId = -1;
  /**
   * Player type read from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Icon and text colours for the control bar. applyToolbarColors overwrites both: normalColor
   * marks active controls and accentColor marks shuffle and repeat when they are off.
   */
  private int normalColor = (int) 0xdfffffff;
  private int accentColor = 0xdfffffff;
  /**
   * serviceStarted guards against a second bindService call while the first connection is still
   * pending; onStop clears both flags so the next onStart binds again.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * Gates for the context menu entries and the share action; each entry is added and handled only
   * while its flag is true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Which visibility the next blink step applies; it flips on every run of the blink runnable.
   */
  private boolean blinkOn = false;
  private static boolean firstLaunch = true;
  /**
   * Created while the activity is constructed on the main thread, so Runnables posted here from
   * task callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int displayRotation = -1;

  /**
   * Receives the AudioService binder and reconciles its playlist with this activity's list.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef leads to the AudioService
      // instance.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs first so the seek bar, times and play/pause buttons reflect the service as soon as it
      // is reachable.
      updateSeekBar();

      // If the service was already paused when this activity bound, the time display starts
      // blinking straight away instead of waiting for a state broadcast.
      if (audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (statusBlinker != null)
        {
          statusBlinker.start();
        }
      }

      // If the service already holds a non-empty list that isSameAs ours, the activity adopts the
      // service's instance; if it holds none or an empty one, it receives ours. A different
      // non-empty list is left playing untouched.
      if ((playlist != null) && (audioService != null))
      {
        Playlist currentPlaylist = audioService.getPlaylist();

        if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
        {
          if (playlist.isSameAs(currentPlaylist))
          {
            // Sharing one object means the current index and player state the service changes show
            // up in the adapter without copying.
            playlist = currentPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        }
        else
        {
          // The service had nothing usable, so it gets this activity's list, starting from
          // position 0 without auto-resume.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // A refresh requested before the service connected is carried out here by starting the
        // first track.
        if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }

      // Modes come from preferences rather than from the service, so the icons match what the user
      // last chose.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());

      // cacheServiceConnection makes the mirror check, so whichever of the two services connects
      // second starts the sync.
      if (cacheServiceBound)
      {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio178168.this;
        cacheSyncTask.execute();
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Receives the AudioCacheService binder and starts the cache sync if the audio service is
   * already bound.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // Hands the service this activity's cache file name as soon as the connection exists.
      audioCacheService.queueCacheFile("Audio178168_cache.dat");

      if (serviceBound)
      {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio178168.this;
        cacheSyncTask.execute();
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The poller field is dropped together with the binding.
      playbackPoller = null;
    }
  };

  /**
   * Builds share text for one track. Example: title "Song", artist "A", album "B" and no year give
   * "Song (A, B)"; a remote track then gains a space and its uri. An untitled track uses its uri
   * alone, and the result always goes through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem track)
  {
    String text = "";

    if (track != null)
    {
      text = track.title;

      // A titled track gets the parenthesised details; an untitled one falls to the uri branch.
      if ((text != null) && (text.length() > 0))
      {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // The parentheses are added only when at least one of artist, album or year is non-empty,
        // and commas go only between fields that are present.
        if (hasArtist || hasAlbum || hasYear)
        {
          text += " (";

          if (hasArtist)
          {
            text += artist;

            if (hasAlbum)
            {
              text += ", " + album;
            }

            if (hasYear)
            {
              text += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            text += album;

            if (hasYear)
            {
              text += ", " + year;
            }
          }
          else if (hasYear)
          {
            text += year;
          }

          text += ")";
        }

        // For remote items the uri is appended after the details so the shared text carries the
        // link.
        if (track.isRemote())
        {
          if (text.length() > 0)
          {
            text += " ";
          }

          text += track.uri;
        }
      }
      else
      {
        // The uri replaces the missing title; an item with neither title nor uri yields an empty
        // text before formatting.
        String url = track.uri;

        if ((url != null) && (url.length() > 0))
        {
          text = track.uri;
        }
        else
        {
          text = "";
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Blinks the current-time view while playback is paused. Each run flips blinkOn, so successive
   * runs alternate VISIBLE and INVISIBLE; a null blinkView leaves the flag unchanged.
   */
  private BlinkController statusBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (blinkView != null)
      {
        if (blinkOn)
        {
          blinkView.setVisibility(View.VISIBLE);
        }
        else
        {
          blinkView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service once a second for the playback position and reposts itself only while the
   * service reports playing, so the loop ends on its own when playback stops.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();

          // -1 means the service has no position; the label then reads "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            // Self-rescheduling on the seek bar's queue keeps updates on the UI thread.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Makes sure WRITE_EXTERNAL_STORAGE is granted before applying a track as ringtone, notification
   * or alarm sound. The type and index are remembered first because a granted request finishes
   * later in onRequestPermissionsResult, which reads them back.
   */
  private void ensureStoragePermission(int type, int index)
  {
    pendingRequestType = type;
    pendingRequestId = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user; the permission is requested
        // again if the user accepts it.
        DialogInterface.OnClickListener whichButtonListener
          = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending type, so onRequestPermissionsResult can tell
                // which sound kind was asked for.
                ActivityCompat.requestPermissions(Audio178168.this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining clears the pending request so a later permission result cannot act on
                // a stale track index.
                pendingRequestType = -1;
                pendingRequestId = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            pendingRequestType = -1;
            pendingRequestId = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, whichButtonListener, cancelListener);
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    }
    else
    {
      // Permission has already been granted
      switch (type)
      {
        // Already granted: the type maps straight to the RingtoneManager constant and the work
        // happens now.
        case 1:
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The request finished synchronously, so nothing stays pending.
      pendingRequestType = -1;
      pendingRequestId = -1;
    }
  }

  /**
   * Asks the playlist manager service to read this activity's JSON playlist file, accepting a
   * stored file no older than the given age. The outcome returns as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void loadPlaylistFile(long desiredAgeInMillis)
  {
    Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.action.LOAD", null, this, Audio178168_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178168_playlist.json");
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredAgeInMillis);
    startService(intent);
  }

  /**
   * Reads the repeat mode from the shared preferences file, defaulting to OFF. valueOf either
   * returns a constant or throws on an unknown stored name, so the playlist and service fallbacks
   * below are reached only when prefs is null.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else
      {
        if (audioService != null)
        {
          repeatMode = audioService.getRepeatMode();
        }
        else
        {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return repeatMode;
  }

  /**
   * Same pattern as loadRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with
   * SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else
      {
        if (audioService != null)
        {
          mode = audioService.getShuffleMode();
        }
        else
        {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  /**
   * The playlist travels to the manager service through a static hand-off rather than in the
   * intent, so setCurrentPlaylist must run before startService.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.action.SAVE", null, this, Audio178168_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178168_playlist.json");
    Playlist plist = playlist;
    Audio178168_PlaylistManager.setCurrentPlaylist(plist);
    startService(intent);
  }

  // Hands the given playlist to the service, keeping the service's current track selected when the lists match.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing until the service is bound and a list is supplied.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist currentPlaylist = audioService.getPlaylist();

      if (currentPlaylist != null)
      {
        Playlist.validate();

        // When the service's list is not equal to the activity's list field and does not match the
        // new list either, the service keeps its own list and nothing is handed over.
        if (!currentPlaylist.isEqualTo((Object) playlist))
        {
          if (!currentPlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          // The service's current index is kept only if it points at the item the service is
          // actually playing; otherwise the new list is searched, first by item and then by uri.
          // Example: the service list's index is 3 but its current item sits at 5 in the new list,
          // so the new list's current index becomes 5.
          int index = currentPlaylist.getCurrentIndex();

          if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          // An index that is not valid in the new list (including -1) leaves the new list's own
          // current index unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Carries the service's playing, paused or stopped state over so the new list's rows show
        // it.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Colours the control bar icons and labels. A swatch of -1 means none was supplied, so the
   * colour contrasting with the toolbar theme's primary colour is used instead; the accent colour
   * is the theme's inactive variant of that colour. With no theme resource and no swatch,
   * normalColor keeps its earlier value.
   */
  private void applyToolbarColors(int statusBarSwatchRgb)
  {
    if (statusBarSwatchRgb == -1)
    {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (themeResId != 0)
      {
        int primaryColor = ThemeUtils.getStyleColor(this, themeResId);
        int contrastingColor = ThemeUtils.getContrastColor(primaryColor);
        normalColor = contrastingColor;
      }
    }
    else
    {
      normalColor = statusBarSwatchRgb;
    }

    // accentColor falls back to normalColor when no toolbar theme attribute resolves.
    accentColor = normalColor;
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (themeResId != 0)
    {
      int primaryColor = ThemeUtils.getStyleColor(this, themeResId);
      int contrastingColor = ThemeUtils.getInactiveColor(primaryColor, normalColor);
      accentColor = contrastingColor;
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
    {
      playIcon.setColorFilter(normalColor, Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null)
    {
      pauseIcon.setColorFilter(normalColor, Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(normalColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(normalColor);
    }

    ImageView previousIcon = (ImageView) findViewById(R.id.prev);
    if (previousIcon != null)
    {
      previousIcon.setColorFilter(normalColor, Mode.SRC_IN);
    }

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null)
    {
      nextIcon.setColorFilter(normalColor, Mode.SRC_IN);
    }

    // Shuffle and repeat start in the accent colour; the indicator methods switch them to
    // normalColor when a mode is on.
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      shuffleIcon.setColorFilter(accentColor, Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      repeatIcon.setColorFilter(accentColor, Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(normalColor);
    }
  }

  /**
   * Maps a RingtoneManager type to its label for error toasts. Any other type throws; the callers
   * in this class pass only the three constants handled here.
   */
  private String getSoundTypeName(int soundType)
  {
    String name = "";

    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return name;
  }

  /**
   * Reports whether the device has a phone radio, defaulting to true when no TelephonyManager is
   * returned. A PHONE_TYPE_NONE device, such as a tablet without telephony, gets false, which
   * hides the ringtone entry and refuses ringtone requests.
   */
  private boolean hasCellularTelephony()
  {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (tm != null)
    {
      result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    return result;
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays. An empty list
   * carrying path, modes and owner is handed over statically first, the intent carries the
   * resource ids and file name with saving afterwards enabled, and the refresh spinner stays until
   * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void requestPlaylistExpand()
  {
    Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178168_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio178168/playlist_652671_627090_178168";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Playlist plist = builder.build();
    Audio178168_PlaylistManager.setCurrentPlaylist(plist);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178168_track_files);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178168_track_titles);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178168_track_descriptions);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178168_track_types);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178168_playlist.json");
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Shows the playlist field in the recycler view: the first call creates the adapter, later calls
   * swap the list into the existing one. The scroll position that saveListPosition stored is then
   * restored.
   */
  private void refreshTrackList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio178168);

        recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // A pending refresh starts track 0 only if the service is stopped, or paused on a different
      // list, so a paused session on this list is not restarted.
      if (refreshPending && (playlist != null) && (audioService != null))
      {
        Playlist currentPlaylist = audioService.getPlaylist();
        boolean currentList = playlist.isSameAs(currentPlaylist);

        if (audioService.isStopped()
          || (audioService.isPaused() && (!currentList)))
        {
          playTrack(0);
        }

        refreshPending = false;
      }
    }
  }

  /**
   * Stores the first fully visible row so refreshTrackList can scroll back to it; -1 (no fully
   * visible row, as with an empty list) is stored as 0. commit writes synchronously before onPause
   * returns.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      listIndex = (listIndex == -1) ? 0 : listIndex;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Starts a track by index. The playlist's current index is set first, the track is looked up
   * through the adapter, and the service gets the list plus a play intent with TRACK_INDEX.
   * Nothing is sent when the adapter has no item at that index or the service is not bound.
   */
  private void playTrack(int trackId)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackId);
    }

    // recyclerView is assigned in onCreate, so this runs after creation.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(trackId) : null;

    if (track != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", trackId);
        startService(intent);
        // Clearing the cached title view makes the next updateSeekBar re-read the service's
        // now-playing text, because it sets the title only while this field is null.
        trackTitleView = null;

        if (!serviceBound)
        {
          serviceStarted = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * True only when the service is bound and its list isSameAs the activity's list; most controls
   * use this to decide whether to address the service or only the local list.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean result = false;

    if (audioService != null)
    {
      Playlist player = audioService.getPlaylist();

      if ((playlist != null) && (playlist.isSameAs(player)))
      {
        result = true;
      }
    }

    return result;
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // A playing service counts as paused here when it is playing another list, so exactly one of
    // the play and pause buttons is visible.
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the cache service is bound, the uri is non-empty and the cache file for that uri
   * exists on disk.
   */
  private boolean isCachedFileOnDisk(String uri)
  {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
      && new File(audioCacheService.getFilePath(uri)).exists();
  }

  private boolean isNewHtml(String uri)
  {
    // With lastBadHtml still null, any non-null uri counts as new; a null uri never does.
    boolean result = ((uri != null) && (!uri.equals(lastBadHtml)));
    return result;
  }

  /**
   * Before API 23 there is no runtime WRITE_SETTINGS check, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Explains the WRITE_SETTINGS need in a dialog. OK opens the system screen for this package with
   * request code 50, and onActivityResult then continues to ensureStoragePermission; cancel or
   * dismissal clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    pendingRequestType = type;
    pendingRequestId = index;
    DialogInterface.OnClickListener whichButtonListener
      = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: uri points the system settings screen at this application.
            intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingRequestId = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        pendingRequestType = -1;
        pendingRequestId = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, whichButtonListener, cancelListener);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; back-button
   * cancellation goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
      .setPositiveButton(android.R.string.ok, buttonListener)
      .setNegativeButton(android.R.string.cancel, buttonListener)
      .setOnCancelListener(cancelListener)
      .create();
    dialog.show();
  }

  /**
   * Remembers the title in statusText and writes it to the title view, looking the view up again
   * whenever the cached reference was cleared.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * The current-time label is the same view the blink runnable toggles, so it is cached in
   * blinkView.
   */
  private void setCurrentTimeText(String currentTimeText)
  {
    if (blinkView == null)
    {
      blinkView = (TextView) findViewById(R.id.time_current);
    }

    if (blinkView != null)
    {
      blinkView.setText(currentTimeText);
    }
  }

  private void setTotalTimeText(String totalTimeText)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(totalTimeText);
    }
  }

  /**
   * OFF shows the plain repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in normalColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIcon != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(accentColor, Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(normalColor, Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(normalColor, Mode.SRC_IN);
          break;

        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(accentColor, Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the repeat mode to the service, the playlist and the icon, persists it so later
   * loadRepeatMode calls see it, then shows the message if one was given. Menu selections pass
   * null and get no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * SHUFFLE changes only the tint and keeps whatever drawable is set; the other cases also reset
   * the drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
  {
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleIcon != null)
    {
      switch (playlistMode)
      {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(accentColor, Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIcon.setColorFilter(normalColor, Mode.SRC_IN);
          break;

        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(accentColor, Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shuffles the activity's list, then the service's list unless hasSameOrder reports that it
   * already matches the activity's order; with no activity list the service's list is shuffled
   * directly. The mode is then shown, persisted and toasted like the repeat mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist player = (audioService != null) ? audioService.getPlaylist() : null;

    if (player != null)
    {
      player.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean needsShuffle = (playlist != null) ? !player.hasSameOrder(playlist) : true;
        if (needsShuffle)
        {
          player.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * One Toast is reused, so repeated toggles replace the text shown rather than queueing a new
   * toast each time.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies a track as ringtone, notification or alarm through SetRingtoneService, which receives
   * the item, the playlist folder and the type. Missing external storage, no playlist, a bad
   * index, a live stream, or a ringtone request on a device without telephony each end in a long
   * toast instead.
   */
  private void setTrackAsSound(int trackPosition, int soundType)
  {
    String trackFolder;
    String externalState = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(externalState))
    {
      if (playlist != null)
      {
        AudioItem track = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;

        if (track != null)
        {
          trackFolder = playlist.folder;

          if (track.type.isLiveStream())
          {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG)
              .show();
          }
          else if (!hasCellularTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", trackFolder);
            intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      }
    }
    else
    {
      String soundTypeName = getSoundTypeName(soundType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * Puts the spinner layout on the refresh item if it exists, otherwise records the request so
   * onCreateOptionsMenu can apply it.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }

  /**
   * Clears the spinner and any recorded request; the item's action view is reset only when the
   * item exists.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    progressPending = false;
  }

  /**
   * Inflated in onCreateDialog for dialog 2 and searched in onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * The item whose track info is being fetched. It is saved under "GettingTrackInfo" so a
   * recreated activity knows a fetch was under way.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask currentInfoTask;

  /**
   * Syncs the seek bar with the service. The bar is looked up again on every call, enabled only
   * while the service plays this list, and given the track duration as its maximum; the position
   * updater is scheduled when the service is playing.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if ((audioService != null) && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);

          // The title is taken from the service only when no title view is cached, which is why
          // playTrack clears that field first.
          if (trackTitleView == null)
          {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int position = audioService.getPosition();

          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          duration = audioService.getDuration();

          // -1 means the duration is unknown and the total label reads "0:00".
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener replaces the old one on every call. User drags seek the service only
        // while it plays this list, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Negative indices, such as RecyclerView's -1 for no position, are ignored.
   */
  @Override
  public final void onItemClick(int trackIndex)
  {
    if (trackIndex >= 0)
    {
      playTrack(trackIndex);
    }
  }

  /**
   * Each entry's group id encodes the action and its item id carries the track index;
   * onContextItemSelected decodes both. The info entry needs a non-null track and the ringtone
   * entry needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
  {
    if ((playlist != null) && playlist.isValidIndex(trackIndex))
    {
      AudioItem track = playlist.getItem(trackIndex);

      if (track != null)
      {
        menu.setHeaderTitle(track.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasCellularTelephony())
      {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled)
      {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled)
      {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled)
      {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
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

  /**
   * Class names of the parent activities, read from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static helper with the key "material".
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Check which request we're responding to
    if (requestCode == 50)
    {
      // Request 50 comes from the WRITE_SETTINGS screen. The code re-checks canWriteSettings
      // instead of relying on resultCode, and a granted permission continues to the storage
      // permission step with the remembered type and index.
      if (canWriteSettings())
      {
        // The user granted the WRITE_SETTINGS permission request
        if ((pendingRequestType != -1) && (pendingRequestId != -1))
        {
          ensureStoragePermission(pendingRequestType, pendingRequestId);
        }
      }
      else
      {
        // The user denied the WRITE_SETTINGS permission request
        pendingRequestType = -1;
        pendingRequestId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();

      // Play hands the activity's list to the service and starts its current index, or index 0
      // when there is no list.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // Previous and next go to the service while it plays this list; otherwise only the local
        // selection moves and the rows are redrawn.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          String message = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
        }
        else
        {
          String message = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        Playlist.RepeatMode mode = loadRepeatMode();

        switch (mode)
        {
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
   * The item id holds the track index and the group id the action. Known groups return true even
   * when their feature flag is off, so such selections never reach super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int trackId = item.getItemId();

    if (trackId != -1)
    {
      switch (item.getGroupId())
      {
        // Groups 1 to 3 go through WRITE_SETTINGS first when it is missing, otherwise straight to
        // the storage permission check.
        case 1:
          if (ringtoneMenuEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermission(1, trackId);
            }
            else
            {
              requestWriteSettingsPermission(1, trackId);
            }
          }

          handled = true;
          break;

        case 2:
          if (notificationMenuEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermission(2, trackId);
            }
            else
            {
              requestWriteSettingsPermission(2, trackId);
            }
          }

          handled = true;
          break;

        case 3:
          if (alarmMenuEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermission(3, trackId);
            }
            else
            {
              requestWriteSettingsPermission(3, trackId);
            }
          }

          handled = true;
          break;

        // Shares the row's track as plain text, falling back to the app label when
        // buildNowPlayingText returns an empty string.
        case 4:
          if (shareMenuEnabled)
          {
            AudioItem shareItem;
            Intent shareIntent = null;

            if (playlist != null)
            {
              shareItem = playlist.getItem(trackId);

              if (shareItem != null)
              {
                String messageText = buildNowPlayingText(shareItem);

                if (messageText.length() == 0)
                {
                  String listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                  messageText = listeningTo;
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            }

            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }

          handled = true;
          break;

        // Remembers the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
        // the actual fetch.
        case 6:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(trackId);
            if (selectedItem != null)
            {
              selectedItem.type.isLiveStream();
              pendingTrackItem = selectedItem;
              showDialog(3);
            }
          }

          handled = true;
          break;

        // Groups 11 and 12 download a downloadable, non-live item, with autoplay on and off
        // respectively. Without a bound cache service the request goes out as a DOWNLOAD intent
        // instead.
        case 11:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(trackId);
            boolean streamed = (selectedItem != null) && selectedItem.isDownloadable();

            if (streamed && !selectedItem.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(selectedItem.uri, false, true);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }

          handled = true;
          break;

        case 12:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(trackId);
            boolean streamed = (selectedItem != null) && selectedItem.isDownloadable();

            if (streamed && !selectedItem.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(selectedItem.uri, false, false);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          handled = true;
          break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
          if (playlist != null)
          {
            if (audioCacheService != null)
            {
              AudioItem selectedItem = playlist.getItem(trackId);

              if (selectedItem != null)
              {
                audioCacheService.cancelDownload(selectedItem.uri);
              }
            }
          }

          handled = true;
          break;

        // Groups 14 and 15 both start the selected track.
        case 14:
          playTrack(trackId);
          handled = true;
          break;

        case 15:
          playTrack(trackId);
          handled = true;
          break;

        // Groups 16 and 17 pause or stop only when the selected row is the current track of the
        // list the service is playing.
        case 16:
          if (audioService != null)
          {
            boolean playingThis = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());

            if (playingThis && (playlist.isCurrentIndex(trackId)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          handled = true;
          break;

        case 17:
          if (audioService != null)
          {
            boolean playingThis = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());

            if (playingThis && (playlist.isCurrentIndex(trackId)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          handled = true;
          break;

        // Group 18 rewinds to zero: the current track seeks to 0, and the stored cache progress
        // for the row is reset whenever the cache service is bound. Rows are redrawn only if
        // something changed.
        case 18:
          if ((audioService != null) && (playlist != null))
          {
            boolean updated;
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

            if (playingThis && (playlist.isCurrentIndex(trackId)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(trackId), 0);
              }

              updated = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(trackId), 0);
              updated = true;
            }
            else
            {
              updated = false;
            }

            if (updated)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }

          handled = true;
          break;

        // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
        case 19:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(trackId);
            if (selectedItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(selectedItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", selectedItem.uri);
                startService(intent);
              }
            }
          }

          handled = true;
          break;
      }
    }

    return handled || super.onContextItemSelected(item);
  }

  /**
   * Sets up the controls and list, restores saved dialog and menu state, then obtains the
   * playlist. If the manager is not already loading, an expandable playlist is loaded from file
   * and a plain one is built synchronously from resources; otherwise the pending broadcast will
   * deliver it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio178168_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
      controlsStub.setInflatedId(-1);
      View stubView = controlsStub.inflate();

      if (stubView == null)
      {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    // The previous, next, shuffle and repeat buttons share this activity as click listener.
    ImageButton invisibleButton = (ImageButton) findViewById(R.id.prev);
    if (invisibleButton != null)
    {
      invisibleButton.setOnClickListener(this);
    }

    invisibleButton = (ImageButton) findViewById(R.id.next);
    if (invisibleButton != null)
    {
      invisibleButton.setOnClickListener(this);
    }

    invisibleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (invisibleButton != null)
    {
      invisibleButton.setOnClickListener(this);
    }

    invisibleButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (invisibleButton != null)
    {
      invisibleButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelRes == -1)
    {
      appLabelRes = AppLabels.getLabelId(this);
    }

    boolean restoringTrackInfo;

    // A recreated activity restores track-info, title and menu state; restoringTrackInfo notes
    // that a fetch or the dialog was active.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    refreshPending = false;

    if (!Audio178168_PlaylistManager.isLoading(this))
    {
      boolean canExpand = Playlist.isExpandable(this, R.array.Audio178168_track_types, R.array.Audio178168_track_files);
      playlistExpandable = canExpand;

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // 86400000 ms is 24 hours, the maximum age of a stored playlist file; while track info is
        // being restored or shown, 0 is passed instead.
        long maxAge = 86400000L;

        if (showingTrackInfo || restoringTrackInfo)
        {
          maxAge = 0L;
        }

        loadPlaylistFile(maxAge);
      }
      else
      {
        // A non-expandable playlist is built straight from the four resource arrays with the
        // stored modes and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio178168/playlist_652671_627090_178168";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
          R.array.Audio178168_track_files,
          R.array.Audio178168_track_titles,
          R.array.Audio178168_track_descriptions,
          R.array.Audio178168_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = this.getClass().getName();
        playlist = resourceBuilder.build();
        refreshTrackList();
      }
    }
    else
    {
      // Only a fresh start recomputes these flags; a recreated activity already restored them from
      // the Bundle.
      if (savedInstanceState == null)
      {
        boolean canExpand = Playlist.isExpandable(this, R.array.Audio178168_track_types, R.array.Audio178168_track_files);
        playlistExpandable = canExpand;
        needRefreshAction = playlistExpandable;
      }

      // An expansion already running shows the spinner, which the PLAYLIST_EXPANDED or error
      // broadcast will hide.
      if (Audio178168_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }

    // The hardware volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.show(this, linearLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // Theme-derived colours are used until onToolbarSwatchReady supplies swatch colours.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 is the track-info view and dialog 3 an indeterminate progress dialog; onPrepareDialog
   * fills or starts them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling stops the fetch and removes dialog 3 so the next showDialog(3) builds a
            // fresh dialog.
            if (currentInfoTask != null)
            {
              currentInfoTask.cancel(true);
              currentInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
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
   * The share item is kept as an always-visible action with its icon when sharing is enabled. The
   * refresh item stays only while needRefreshAction is set, and a progress request recorded
   * earlier is applied now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running info fetch and drops references to the pending item and the service.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (currentInfoTask != null)
    {
      currentInfoTask.cancel(true);
      currentInfoTask = null;
    }

    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      // Share text comes from the service's now-playing text unless it is empty or equals
      // no_track, with the uri added for a remote track. Without a loaded service track the
      // playlist's current item is used, and with neither the app label.
      case R.id.share:
        {
          String text = "";

          if ((audioService != null) && audioService.hasTrack())
          {
            String nowPlaying = audioService.getNowPlayingText();

            if ((nowPlaying != null) && (nowPlaying.length() > 0)
              && !nowPlaying.equals(getString(R.string.no_track)))
            {
              text = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentTrack = audioService.getCurrentItem();

            if ((currentTrack != null) && currentTrack.isRemote())
            {
              if (text.length() > 0)
              {
                text += " ";
              }

              text += currentTrack.uri;
            }
          }
          else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          {
            text = buildNowPlayingText(playlist.getCurrentItem());
          }

          String shareText = (text.length() == 0)
            ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes)) : text;
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(shareIntent);
          handled = true;
          break;
        }

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;

      // The list position is saved before expansion so refreshTrackList can restore it.
      case R.id.refresh:
        saveListPosition();
        requestPlaylistExpand();
        handled = true;
        break;

      // The shuffle menu items leave handled false, so the item is also passed to super.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // The repeat items act only while a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
        handled = true;
        break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Persists the list position each time the activity leaves the foreground.
    saveListPosition();
    retainedConfig = false;
  }

  /**
   * Receives fetch results and builds the dialog 2 contents. All UI work is posted to the
   * main-thread handler, so it can be called from a task callback thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    currentInfoTask = null;
    pendingTrackItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          // Metadata is compared by reference with TrackMetadata.empty(), the value
          // onPrepareDialog passes when it skips fetching.
          if (metadata != null && metadata != TrackMetadata.empty())
          {
            // A found song title goes below the track title after two line breaks.
            String crlf = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
              trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            // A non-zero streamStatus is reported as online; each listener and bitrate figure goes
            // on its own line.
            trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, metadata.bitrate);

          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are cleared, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the track-info dialog or starts the fetch behind the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (label != null)
          {
            // An empty title shows the track_has_no_title string instead.
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            {
              label.setText(trackInfoTitle);
            }
            else
            {
              label.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          label = (TextView) trackInfoView.findViewById(R.id.artist_text);

          // Artist, album, year, stream and description sections each show heading, divider and
          // text only when their string is non-empty, and all three become GONE otherwise.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null)
            {
              label.setText(trackInfoArtist);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (label != null)
            {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          label = (TextView) trackInfoView.findViewById(R.id.album_text);

          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null)
            {
              label.setText(trackInfoAlbum);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (label != null)
            {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          label = (TextView) trackInfoView.findViewById(R.id.year_text);

          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null)
            {
              label.setText(trackInfoYear);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (label != null)
            {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null)
            {
              label.setText(trackInfoShoutcast);
              label.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (label != null)
            {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (description != null)
            {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null)
              {
                // Posting delays the scroll until the new text has been laid out, so the restored
                // offset is not clamped by an old height.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (description != null)
            {
              description.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 picks the fetch by item kind: stream metadata for a live stream whose uri is new,
      // empty metadata for a live stream matching lastBadHtml, an asset task for packaged files,
      // and a local task for everything else.
      final AudioItem item = pendingTrackItem;

      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            pendingTrackItem = item;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio178168MetadataListener(this, item));
            currentInfoTask = metadataTask;
            // The live-stream task receives the uri and reports through a listener that holds this
            // activity and the item.
            metadataTask.execute(new String[] {item.uri});
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          pendingTrackItem = item;

          TrackInfoListener callback = new Audio178168TrackInfoListener(this, item);

          if (item.isAsset())
          {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            currentInfoTask = assetTask;

            try
            {
              String path = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder, so folder "music" and uri "a.mp3"
              // open "music/a.mp3".
              if ((folder != null) && !"".equals(folder))
              {
                path = folder + "/" + path;
              }

              AssetFileDescriptor afd = getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[] {afd});
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the fetch state is cleared and a runnable posted on
              // the handler takes over for this item.
              e.printStackTrace();
              currentInfoTask = null;
              pendingTrackItem = null;

              if (handler != null)
              {
                handler.post(new Audio178168TrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            // Non-asset items go to the local task by uri.
            LocalTrackInfoTask remoteTask = new LocalTrackInfoTask(callback);
            currentInfoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
          }
        }
      }
      else
      {
        // With no pending item there is nothing to fetch, so the progress dialog is dismissed on
        // the next loop pass, with a toast that the track info could not be got.
        if (handler != null)
        {
          handler.post(new Audio178168ErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is about to be shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

    if (shuffleModeMenu != null)
    {
      SubMenu submenu = shuffleModeMenu.getSubMenu();

      if (submenu != null)
      {
        MenuItem item;
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          item = submenu.findItem(R.id.shuffle_mode_off);
        }
        else
        {
          item = submenu.findItem(R.id.shuffle_mode_on);
        }

        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

    if (repeatModeMenu != null)
    {
      SubMenu submenu = repeatModeMenu.getSubMenu();

      if (submenu != null)
      {
        Playlist.RepeatMode mode = loadRepeatMode();
        int itemId;

        switch (mode)
        {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            itemId = R.id.repeat_mode_off;
            break;
        }

        MenuItem repeatModeSubmenu = submenu.findItem(itemId);
        if (repeatModeSubmenu != null)
        {
          repeatModeSubmenu.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 equal the pending sound type; a grant applies the sound to the remembered
   * track. Pending state is cleared afterwards for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          {
            setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;

      case 2:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          {
            setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;

      case 3:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          {
            setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
          }
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingRequestId = -1;
  }

  /**
   * After a restart, an expandable playlist is rebuilt again when the manager reports EXPANDED, or
   * reloaded from file with the 24-hour maximum age when it reports SAVED; other statuses change
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio178168_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        requestPlaylistExpand();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistFile(86400000L);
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
    // Records that the instance is being kept across a configuration change; onPause clears the
    // flag again.
    retainedConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info fetch and dialog state, the menu flags and the title. The dialog's scroll
   * offset is written only while it is showing, so otherwise restore falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrolView = trackInfoView.findViewById(R.id.scrollview);

        if (scrolView != null)
        {
          trackInfoScrollY = scrolView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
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
   * Binds the audio service with the START action once per start cycle, binds the cache service,
   * registers the three receivers, then syncs the seek bar.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound)
    {
      // serviceStarted stops a second bind while the first connection is still pending.
      if (!serviceStarted)
      {
        serviceStarted = true;

        Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    if (!cacheServiceBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        // The audio broadcasts are registered through AudioCacheService.registerAppReceiver;
        // onStop removes the receiver with unregisterReceiver.
        AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the sync task, unbinds
   * both services and unregisters all receivers. Cached views are dropped so the next start looks
   * them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      if (!Audio178168_PlaylistManager.isSaving(this))
      {
        savePlaylistFile();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * -1 means no swatch; otherwise the control bar takes the swatch as background, and the icon
   * colours are recomputed either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int statusBarSwatchRgb)
  {
    if (swatchRgb != -1)
    {
      swatchColor = swatchRgb;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarColors(statusBarSwatchRgb);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // Supplies this activity's layout when the base class asks for it.
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles the manager service's broadcasts. Loaded and expanded lists replace the playlist field
   * with the stored modes applied and are synced to the service and the adapter; a missing file
   * triggers an expansion, and expansion errors hide the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the list is replaced: true when the service holds no list or one matching
        // the old list, false when no service is bound.
        boolean playingThisLoadedList = true;

        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
        {
          playingThisLoadedList = false;
        }

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist loadedPlaylist = Audio178168_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // The loaded list is written back to file straight away.
          savePlaylistFile();

          if (playingThisLoadedList)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          // After loading, a paused service on this list restarts the blink.
          if ((audioService != null) && isPlayingThisPlaylist())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (statusBlinker != null)
              {
                statusBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no usable stored file exists, the list is rebuilt from resources.
        requestPlaylistExpand();
      }
      else if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playingThisLoadedList = true;

        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
        {
          playingThisLoadedList = false;
        }

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist plist = Audio178168_PlaylistManager.getCurrentPlaylist();

        if (plist != null)
        {
          playlist = plist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (playingThisLoadedList)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner is hidden even when no expanded list was handed over.
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev627090.app652671.Audio178168.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");

        if (status != null)
        {
          // The STATUS extra names a PlaylistStatus constant; valueOf throws on an unknown name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus)
          {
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
   * Updates the controls from the audio service's broadcasts, ignoring every broadcast while the
   * service is not playing this activity's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (isPlayingThisPlaylist())
      {
        if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
          intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
          // The STATE extra names a PlaybackState constant; valueOf throws on a missing or unknown
          // name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

          switch (playbackState)
          {
            // Preparing shows the new title and the pause button, stops blinking and resets the
            // time.
            case Preparing:
              if (audioService != null)
              {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
              }

              updatePlayPauseButtons(true);

              if ((statusBlinker != null) && (blinkView != null))
              {
                statusBlinker.stop();
                blinkView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;

            // Stopped resets the bar, shows play and stops blinking; a title other than no_track
            // is blanked.
            case Stopped:
              if (seekBar == null)
              {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);

              if ((statusBlinker != null) && (blinkView != null))
              {
                statusBlinker.stop();
                blinkView.setVisibility(View.VISIBLE);
              }

              if (statusText != null)
              {
                String noTrack = getString(R.string.no_track);

                if (!statusText.equals(noTrack))
                {
                  setTrackTitle("");
                }
              }
              break;

            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);

              if ((statusBlinker != null) && (blinkView != null))
              {
                statusBlinker.stop();
                blinkView.setVisibility(View.VISIBLE);
              }
              break;

            // Paused shows play and starts the blink runnable.
            case Paused:
              updatePlayPauseButtons(false);

              if (statusBlinker != null)
              {
                statusBlinker.start();
              }

              break;

            default:
              break;
          }

          // Every state change redraws the rows so per-track state indicators follow.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");

          // Empty text becomes no_track; while the service is stopped and the current title is not
          // no_track, the new text is blanked instead.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
          {
            nowPlayingText = getString(R.string.no_track);
          }
          else
          {
            if (audioService != null)
            {
              if (audioService.getState() == AudioService.PlaybackState.Stopped)
              {
                String noTrack = getString(R.string.no_track);

                if ((statusText != null) && !statusText.equals(noTrack))
                {
                  nowPlayingText = "";
                }
              }
            }
          }

          setTrackTitle(nowPlayingText);
        }
        else if ("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");

          if (errorMessage != null)
          {
            setTrackTitle(errorMessage);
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

      if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reconciles cache entries with the playlist and player off the main thread. Finished entries
   * whose file is missing, or all finished entries while the cache is disabled, become unfinished;
   * queued entries download when auto-download is on; stale PLAYING or STREAMING marks become
   * STOPPED; and the current item gets the service's state. It returns whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio178168 activity;

    @Override
    protected final Object doInBackground(Object[] objects)
    {
      boolean changed;

      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          Playlist currentlyPlayingList = activity.audioService.getPlaylist();
          boolean playingActivityPlaylist = activity.playlist.isSameAs(currentlyPlayingList);
          // When another list is playing, AudioItem.empty() is used; currentlyPlayingItem is acted
          // on only together with playingActivityPlaylist.
          AudioItem activityListCurrentlyPlayingItem = playingActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;

          // The loop checks isCancelled each pass, so onStop's cancel ends the scan early.
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String itemUrl = item.uri;
              boolean currentlyPlayingItem = item.isSameTrack(activityListCurrentlyPlayingItem);

              if (activity.audioCacheService.contains(itemUrl))
              {
                CacheItem activeItem = activity.audioCacheService.getItem(itemUrl);

                // Example: an entry marked finished while the cache is disabled is reset to
                // unfinished and counts as a change.
                if (activeItem.finished && !(cacheAvailable && activity.isCachedFileOnDisk(itemUrl)))
                {
                  activity.audioCacheService.setFinished(itemUrl, false);
                  changed = true;
                }

                CacheItem.CacheState activeItemState = activeItem.state;

                // Only downloadable, non-live items start downloading, with autoplay off.
                if (downloadAllowed && activeItemState == CacheItem.CacheState.QUEUED)
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if ((activeItemState == CacheItem.CacheState.PLAYING || activeItemState == CacheItem.CacheState.STREAMING)
                  && (!playingActivityPlaylist || !currentlyPlayingItem))
                {
                  activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item becomes STREAMING or PLAYING while the service plays, or PAUSED
              // when it is paused.
              if (playingActivityPlaylist && currentlyPlayingItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound audio service, only the finished check runs.
          int size = activity.playlist.size();
          changed = false;

          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String itemUrl = item.uri;

              if (activity.audioCacheService.contains(itemUrl)
                && activity.audioCacheService.getItem(itemUrl).finished
                && !(cacheAvailable && activity.isCachedFileOnDisk(itemUrl)))
              {
                activity.audioCacheService.setFinished(itemUrl, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService audioCacheService = activity.audioCacheService;
        }

        changed = false;
      }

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

      // A cancelled task leaves the list alone; otherwise rows are redrawn only when an entry
      // changed.
      if (!isCancelled())
      {
        if (changed && activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
