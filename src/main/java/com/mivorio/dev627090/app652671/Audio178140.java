/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService
 * and mirrors each track's download and playback state from a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or loaded and expanded by the
 * Audio178140_PlaylistManager service. Results from that service, from the player and from
 * SetRingtoneService come back as broadcasts to the inner receivers, which update the shared
 * `playlist`, seek bar, title and buttons. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters. CacheSyncTask runs only after
 * both services are connected, whichever connects second. Track info is fetched by background
 * tasks behind a progress dialog and shown in a second managed dialog.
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

/**
 * Serves as the row click and context menu listener for PlaylistAdapter and as the click listener
 * for every transport and mode button. Most state below lives on the UI thread, while
 * CacheSyncTask also reads `playlist`, `audioService` and `cacheService` from its background
 * thread.
 */
public class Audio178140 extends MivorioActivity
    implements PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener, View.OnClickListener {

  /**
   * Shared by every instance of this screen and queried in isParentReachable with the "material"
   * key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private static boolean initialized = true;

  protected LinearLayoutManager layoutManager;

  private String statusText;

  /**
   * Starting colors only. applyThemeColors replaces tintColor with the toolbar text color or the
   * swatch text color, then derives inactiveTint from it for the shuffle and repeat indicators
   * when they are off.
   */
  private int tintColor = -536870913;
  private int inactiveTint = -536870913;

  /**
   * Created lazily by showToast and reused, so rapid mode changes replace the shown text instead
   * of queueing several toasts.
   */
  private Toast toast = null;

  protected RecyclerView recyclerView;

  /**
   * Created with the activity on the UI thread, so runnables posted from fetch callbacks run on
   * the thread that may touch views and dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
   * bindRequested stops onStart and playTrack from binding a second time while a bind is still
   * pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;
  /**
   * Consumed by onServiceConnected or refreshList, whichever runs with both a playlist and a
   * connected service; onCreate sets it false, so it only plays when something else sets it.
   */
  private boolean pendingAutoPlay;

  /**
   * Gate which context menu entries onCreateItemContextMenu adds and whether onContextItemSelected
   * acts on them; shareInActionBar decides whether the share item stays in the options menu as an
   * action.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareInActionBar = true;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Null until onCreateOptionsMenu runs, and null again when the refresh action is removed;
   * showProgressIndicator falls back to startProgressWhenReady in that case.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * needRefreshAction keeps the refresh item in the menu, playlistExpandable selects the load,
   * expand and save path; both are saved in the instance state.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;

  /**
   * Carry a ringtone request across the permission dialog, the system settings screen and the
   * permission callback. A value of -1 means no request is pending, and every exit path resets
   * both.
   */
  private int pendingTrackPosition = -1;
  private int pendingRingtoneType = -1;

  /**
   * Resolved to the app label resource in onCreate when still -1; the share actions use that label
   * when there is no track text to send.
   */
  int fallbackTitleRes = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Cached view lookups, each refilled by findViewById when null. onStop clears titleView and
   * seekBar, and playTrack clears titleView so the next updateSeekBar writes the new now-playing
   * text.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView totalTimeView;

  /**
   * Recorded once in onCreate from the default display.
   */
  private int displayRotation = -1;

  /**
   * The list this screen shows. A load or expand broadcast replaces it, and onServiceConnected may
   * swap in the service's own instance when both describe the same list, so the two then share
   * index and state.
   */
  private Playlist playlist;

  /**
   * cacheTask is cancelled and dropped in onStop; a new one is made each time a service connection
   * completes with the other service already bound.
   */
  private Audio178140.CacheSyncTask cacheTask;
  private CacheRefreshTask cacheConnection;
  private boolean cacheServiceBound;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service instance is taken from the binder's serviceRef; the binder is expected to be a
      // ServiceBinder.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // Asks the cache service to queue its state file by name each time the connection is made.
      cacheService.queueCacheFile("Audio178140_cache.dat");
      // CacheSyncTask needs the audio service as well, so it starts here only if that service is
      // already bound; otherwise the audio connection starts it later.
      if (serviceBound) {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio178140.this;
        cacheTask.execute();
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheConnection = null;
    }
  };
  private AudioCacheService cacheService;

  private int swatchColor;

  private View trackInfoView;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName name,
        IBinder service) {
      // From here on `audioService` is non-null, so updateSeekBar can enable the bar if the
      // service is playing this screen's list.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      AudioService.PlaybackState playerState = audioService.getState();
      // A service that is already paused makes the time label blink at once, matching what the
      // PAUSED broadcast would do.
      if (playerState == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Reconciles the two playlists. A service with no list or an empty one takes this one. If
      // the service already holds the same list, this screen adopts the service's instance and
      // repoints the adapter, so index and player state stay shared. A different list in the
      // service is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          // Position 0 and no auto resume mean the next play starts from the track's beginning.
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter ada = (PlaylistAdapter) recyclerView.getAdapter();
          if (ada != null) {
            ada.setPlaylist(servicePlaylist);
          }
        }

        // Starts the first track once the service is ready and clears the flag so it fires only
        // once.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Repaints the shuffle and repeat indicators from the stored preferences now that the
      // service is available as a fallback.
      updateModeIcons();
      // The second half of the pairing with the cache connection, which starts the task itself
      // when it connects last.
      if (cacheServiceBound) {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio178140.this;
        cacheTask.execute();
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the `audioService` reference stays until onDestroy, so null
      // checks on it do not prove the service is connected.
      serviceBound = false;
    }
  };

  private AudioService audioService;
  // Toggles the current time label on and off while playback is paused
  private BlinkController blinkController = new BlinkController(new Runnable() {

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
  private boolean blinkOn = false;

  /**
   * Reschedules itself every 1000 ms while the service reports playing and stops once it does not;
   * updateSeekBar starts it.
   */
  private Runnable progressUpdater = new Runnable() {

    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int time = audioService.getPosition();
          // A position of -1 means the service has none; the label then shows 0:00.
          if (time != -1) {
            seekBar.setProgress(time);
            setCurrentTime(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(time);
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
   * Negative indices, such as RecyclerView.NO_POSITION (-1) for a row being removed, are ignored.
   */
  @Override
  public void onItemClick(int trackIndex) {
    if (trackIndex  >= 0) {
      playTrack(trackIndex);
    }
  }

  /**
   * State of the track info dialog. It is written by showTrackInfo, saved in onSaveInstanceState
   * and restored in onCreate, so the dialog can be rebuilt after rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) and cleared once a
   * result, an error or a cancel arrives.
   */
  AudioItem gettingTrackItem;

  /**
   * The running fetch, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares a stream uri against this value to decide whether to fetch stream metadata
   * again; it is saved and restored with the instance state.
   */
  volatile String lastHtml;

  /**
   * Managed dialogs: id 2 is the track info dialog and id 3 is the indeterminate progress dialog
   * shown during a fetch. Each is built once here and refilled in onPrepareDialog each time it is
   * shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog and onSaveInstanceState can find the dialog's child
        // views later.
        trackInfoView = inflater.inflate(R.layout.audio_track_info,
                null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Both ways of closing the dialog clear the flag, so a later restore does not
                    // reopen it.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3:
        dialog = new ProgressDialog(this);
        final ProgressDialog dlg3 = (ProgressDialog)dialog;
        dlg3.setMessage(getString(R.string.getting_track_info));
        dlg3.setIndeterminate(true);
        dlg3.setOnCancelListener(new DialogInterface.OnCancelListener() {

          public void onCancel(DialogInterface dialog) {
            // Only acts when a fetch is running. removeDialog(3) discards the managed dialog, so
            // the next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              Audio178140.this.removeDialog(3);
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
   * For id 2 each section (artist, album, year, stream status, description) shows its heading,
   * rule and text only when its value is non-empty and hides all three with GONE otherwise. For id
   * 3, preparing the dialog is what starts the fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A null or empty title falls back to the track_has_no_title string.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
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
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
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
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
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
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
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
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog has laid out the description; this
                // restores the offset saved in onSaveInstanceState.
                scrollView.post(new Runnable() {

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
        }
        break;
      case 3:
        // Live streams fetch metadata only when their uri differs from lastHtml, otherwise the
        // dialog opens with the shared empty metadata. Other items read their tags either from an
        // app asset or from the local uri.
        if (gettingTrackItem != null) {
          final AudioItem track = gettingTrackItem;
          if (track.type.isLiveStream()) {
            if (isNewHtml(track.uri)) {
              gettingTrackItem = track;
              Audio178140MetadataListener callback = new Audio178140MetadataListener(this, track);
              MetadataFetchTask streamInfoTask = new MetadataFetchTask(callback);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{track.uri});
            } else {
              showTrackInfo(track, TrackMetadata.empty());
            }
          } else {
            gettingTrackItem = track;
            Audio178140TrackInfoListener callback = new Audio178140TrackInfoListener(this, track);

            if (track.isAsset()) {
              AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
              trackInfoTask = assetInfoTask;
              try {
                String assetPath = track.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist folder: a folder "music" and uri
                // "a.mp3" open "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackItem = null;
                if (handler != null) {
                  handler.post(new Audio178140TrackInfoRunnable(this, track));
                }
              }
            } else {
              LocalTrackInfoTask localInfoTask = new LocalTrackInfoTask(callback);
              trackInfoTask = localInfoTask;
              localInfoTask.execute(new String[]{track.uri});
            }

          }
        } else {
          // With no item to fetch, for example after a restore that saved none, the progress
          // dialog is dismissed and a long toast says the info is unavailable.
          if (handler != null) {
            handler.post(new Audio178140ErrorRunnable(this));
          }
        }
       break;
    }
  }


  /**
   * Builds the share text for one item: the title, then the non-empty artist, album and year in
   * brackets, then the uri for remote items. For example title "Song", artist "A", no album and
   * year "1999" gives "Song (A, 1999)". With no title only the uri is used, without the bracket
   * part. The result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String result = "";
    if (item != null) {
      result = item.title;
      if (result == null || result.length() == 0) {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        } else {
          result = "";
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null ? (artist.length() > 0) : false;
        boolean haveAlbum = album != null ? (album.length() > 0) : false;
        boolean haveYear = year != null ? (year.length() > 0) : false;
        if (haveArtist || haveAlbum || haveYear) {
          result = result + " (";
          if (haveArtist) {
            result = result + artist;

            if (haveAlbum) {
              result = result + ", " + album;
            }

            if (haveYear) {
              result = result + ", " + year;
            }
          } else if (haveAlbum) {
            result = result + album;

            if (haveYear) {
              result = result + ", " + year;
            }

          } else if (haveYear) {
            result = result + year;
          }

          result = result + ")";
        }

        if (item.isRemote()) {
          if (result.length() > 0) {
            result = result + " ";
          }
          result = result + item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }


  // type is 1 (ringtone), 2 (notification) or 3 (alarm) and doubles as the permission request code
  private void requestStoragePermission(int type, int position) {
    // Stored first so the dialog callbacks and onRequestPermissionsResult can read the request
    // after this method returns.
    pendingRingtoneType = type;
    pendingTrackPosition = position;
    // Without the storage permission, the request is made either after a rationale dialog or
    // directly, using the type as request code so the callback can map it back. With the
    // permission, the ringtone is set at once.
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRingtoneType still equals `type` here, so the request code again
                    // matches 1, 2 or 3.
                    ActivityCompat
                        .requestPermissions(Audio178140.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining or any other button abandons the request.
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
          }
        });
      } else {
        ActivityCompat
            .requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      // Maps the request codes to RingtoneManager types; any other type sets nothing but still
      // clears the pending values.
      switch (type) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON file if it is no older than
   * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent svcIntent = new Intent("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.action.LOAD",
     null,
     this,
     Audio178140_PlaylistManager.class);
    svcIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178140_playlist.json");
    svcIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(svcIntent);
  }

  /**
   * True while the info dialog is meant to be visible; it is saved with the instance state and
   * decides how fresh a playlist onCreate accepts.
   */
  boolean showingTrackInfo;
  /**
   * Called when a fetch finishes. The task fields are cleared at once, and the dialog work is
   * posted to the handler so closing the progress dialog, filling the fields and showing dialog 2
   * happen on the UI thread in that order.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        public void run() {
          removeDialog(3);

          // TrackMetadata.empty() is compared by reference, so the shared empty record takes the
          // no-metadata branch.
          if (info != null && info != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // With a current song title the dialog title becomes the item title, a blank line
              // and that song title, each break using the platform line separator.
              trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            TrackMetadata t = info;
            String breaks = nl;
              // The status block starts with online when streamStatus is non-zero and offline when
              // it is zero, followed by listener, peak, maximum and bitrate lines, one per line
              // separator.
              trackInfoShoutcast = (t.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                      + breaks
                      + getString(R.string.metadata_current_listeners,
                      new Object[]{Integer.valueOf(t.currentListeners), Integer.valueOf(t.uniqueListeners)})
                      + breaks
                      + getString(R.string.metadata_peak_listeners, Integer.valueOf(t.peakListeners))
                      + breaks
                      + getString(R.string.metadata_max_listeners, Integer.valueOf(t.maxListeners))
                      + breaks
                      + getString(R.string.metadata_bitrate, Integer.valueOf(t.bitrate));
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

            // Artist, album and year are always emptied here, so their sections stay hidden; only
            // the description comes from the item.
            trackInfoArtist = "";
         trackInfoAlbum = "";
         trackInfoYear = "";
         trackInfoDescription = item.description;
            trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          // The comparison result is not used here.
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Shuffle on keeps the current image and applies the active tint; any other mode restores the
   * shuffle drawable with the inactive tint.
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
    ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      switch (playlistMode) {
        case SHUFFLE:
          btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to this screen's list and to the service's list. The service list is shuffled
   * only when it differs in order from this one, so when both are the same instance it is not
   * reshuffled after the first shuffle. The mode is then stored under PLAYLIST_MODE with a
   * synchronous commit and announced when a toast text is given.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastString) {
    if (playlist != null) {
        playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
          playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }

    if (serviceList != null) {
        serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !serviceList.hasSameOrder(playlist)) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences settings =
        getSharedPreferences(
            "com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor edit = settings.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * One-track repeat swaps in its own drawable; all-tracks and off use the plain repeat drawable
   * and differ only in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service and the playlist, repaints the indicator and stores it under
   * REPEAT_MODE, which getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
        playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences settings =
        getSharedPreferences(
            "com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor edit = settings.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the `which` argument; dismissing
   * the dialog goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog dlg = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dlg.show();
  }

  /**
   * The pause button shows only while the service plays this screen's list; in every other case
   * the play button shows. When both views exist exactly one is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isCurrent) {
         playButton.setVisibility(View.GONE);
      } else {
         playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isCurrent) {
         pauseButton.setVisibility(View.VISIBLE);
      } else {
         pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A null uri is never new; any other uri is new unless it equals lastHtml.
   */
  private boolean isNewHtml(String itemUrl) {
    return itemUrl != null && !itemUrl.equals(lastHtml);
  }

  /**
   * True only when the cache service is connected, the key is non-empty and the file at the
   * service's path for that key exists.
   */
  private boolean isCachedFile(String key) {
    return cacheService != null && key != null && key.length() > 0
        && new File(cacheService.getFilePath(key)).exists();
  }

  /**
   * Opens the system screen that grants this package the right to modify system settings, using
   * request code 50; onActivityResult picks up the pending request when the user returns.
   */
  private void requestSettingsPermission(int type, int position) {
    pendingRingtoneType = type;
    pendingTrackPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent settingsIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                settingsIntent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                startActivityForResult(settingsIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the track it is playing selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // When the service still holds this screen's current list nothing is remapped. Otherwise
        // the new list is handed over only if the service holds the same list; a different list
        // returns without any change.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept when it still points at the item being played. Otherwise
          // the playing item is searched in the new list by item and then by uri; for example, if
          // it moved from index 3 to index 5, index 5 becomes current.
          int position = servicePlaylist.getCurrentIndex();
          if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              position = newPlaylist.indexOf(playingItem);
              if (position == -1) {
                position = newPlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              position = -1;
            }
          }
          // An index not found (-1) leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        // The new list takes over the service's player state so the rows draw the right state.
        newPlaylist.playerState = audioService.getState();
      }
      // A service without a list also takes the new one here.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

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
   * A value of -1 means no swatch text color, so the toolbar theme's text color is used when the
   * theme attribute resolves.
   */
  private void applyThemeColors(int swatchLightTextColor) {
    if (swatchLightTextColor == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        tintColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, resId));
      }
    } else {
      tintColor = swatchLightTextColor;
    }

    // The inactive tint falls back to the active one when the toolbar theme attribute does not
    // resolve.
    inactiveTint = tintColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, resId), tintColor);
    }

    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(tintColor);
    }

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(tintColor);
    }

    icon = (ImageView) findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    icon = (ImageView) findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(tintColor);
    }
  }

  /**
   * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
   * stream, and, for ringtones only, a phone radio. Each failure shows a long toast. On success
   * SetRingtoneService gets the item, the playlist folder and the type, and reports back by
   * broadcast.
   */
  private void setRingtone(int baseIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item =
          playlist.isValidIndex(baseIndex) ? playlist.getItem(baseIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
          } else if (!isPhoneTypeSet() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(Audio178140.this, SetRingtoneService.class);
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
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * The item comes from the adapter rather than the playlist, so nothing is played when there is
   * no adapter, no item or no connected service. The play intent carries the index, and the
   * service is bound as well if it is not bound yet.
   */
  private void playTrack(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }
    PlaylistAdapter ada = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = ada != null ? (AudioItem) ada.getItem(itemIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null,
          Audio178140.this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", itemIndex);
      startService(intent);
      // Clearing the cached title view makes updateSeekBar set the now-playing text again, since
      // it writes the title only when titleView is null.
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * Builds an empty playlist with the stored shuffle and repeat modes, publishes it as the
   * manager's current playlist and asks the manager service to fill it from the four resource
   * arrays and save it to the JSON file. The spinner stays until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent(
     "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.action.EXPAND",
     null,
     getApplicationContext(),
     Audio178140_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio178140/playlist_652671_627090_178140";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist newPlaylist = builder.build();

    Audio178140_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio178140_track_files);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio178140_track_titles);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio178140_track_descriptions);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio178140_track_types);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
        "Audio178140_playlist.json");
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showProgressIndicator();
  }

  /**
   * statusText is kept even when the view is missing, so it can be saved with the instance state
   * and reapplied in onCreate.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * The adapter is created on the first call and only repointed on later calls. The scroll
   * position saved under listIndex by savePreferences is restored afterwards.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter ada = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178140);
        recyclerView.setAdapter(ada);
      } else {
        PlaylistAdapter ada = (PlaylistAdapter) recyclerView.getAdapter();
        if (ada != null) {
          ada.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(0);
      int firstVisibleItemPosition = 0;
      if (prefs != null) {
        firstVisibleItemPosition = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisibleItemPosition);
        }
      }

      // A pending auto play starts the first track only when the service is stopped, or paused on
      // a different list, so a track already playing from this list is not restarted.
      if (pendingAutoPlay && playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        boolean isSameList = playlist.isSameAs(audioServicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Reads the stored name, defaulting to OFF; a stored name that is not a RepeatMode constant
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings =
        getSharedPreferences(
            "com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings =
        getSharedPreferences(
            "com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      // A missing key defaults to SEQUENTIAL. Any stored value must be a ShuffleMode constant
      // name, as written by setPlaylistMode.
      mode = Playlist.ShuffleMode.valueOf(settings.getString(
          "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * Stores the first completely visible row, with NO_POSITION stored as 0, and, when a playlist
   * exists, its player state and current index. Nothing is saved before the layout manager is
   * created.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
        firstCompletelyVisibleItemPosition = 0;
      }
      SharedPreferences settings = getPreferences(0);
      if (settings != null) {
        SharedPreferences.Editor edit = settings.edit();
        if (edit != null) {
          edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
   * False whenever the service is not connected or either list is missing.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean isSamePlaylist = false;
    if (audioService != null) {
      isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    return isSamePlaylist;
  }

  /**
   * Before Android M no runtime grant exists, so writing settings counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * A missing telephony service counts as a phone; only PHONE_TYPE_NONE makes this false.
   */
  private boolean isPhoneTypeSet() {
    TelephonyManager tm =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Puts the indeterminate spinner in place of the refresh action; before the menu exists the
   * request is remembered and onCreateOptionsMenu replays it.
   */
  private void showProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem,
          R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Forces the label visible after stopping, since the blink could halt in its hidden phase.
   */
  private void stopBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getPlaylistMode());
    updateRepeatIcon(getRepeatMode());
  }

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
   * The bar is always looked up again, enabled only while the service plays this screen's list,
   * and then sized to the track duration. Position, total time and the one-second updater are set
   * from the service, and a listener is installed that seeks only on user changes.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int time = audioService.getPosition();
          if (time != -1) {
            seekBar.setProgress(time);
            setCurrentTime(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          time = audioService.getDuration();
          if (time != -1) {
            setTotalTime(TimeFormatter.format(time));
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
          public void onProgressChanged(SeekBar seekBarParam,
              int progressParam, boolean fromUser) {
            // fromUser separates drags from the setProgress calls made by progressUpdater and the
            // receivers; without it every programmatic update would seek the player.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progressParam);
              }
              setCurrentTime(TimeFormatter.format(progressParam));
            }
          }

          public void onStartTrackingTouch(SeekBar seekBarParam) {
          }

          public void onStopTrackingTouch(SeekBar seekBarParam) {
          }

        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager service saves whatever playlist is published through setCurrentPlaylist, so this
   * screen's list is published just before the intent is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.action.SAVE",
        null,
        this,
        Audio178140_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME",
        "Audio178140_playlist.json");
    Audio178140_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }


  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio178140_activity_title);

    // The controls layout lives in a ViewStub and must be inflated before the play, pause, prev,
    // next and indicator buttons can be found below.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View stubbedView = stub.inflate();
      if (stubbedView == null) {
        stub.setVisibility(View.GONE);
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

    ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    stopButton = (ImageButton)findViewById(R.id.next);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    shuffleButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

      if (fallbackTitleRes == -1)
      {
          fallbackTitleRes = AppLabels.getLabelId(this);
      }

    boolean autoRefresh = false;
    // Restores the dialog, title and menu state saved in onSaveInstanceState. A saved fetch item
    // means the progress dialog was up, so the playlist is reloaded without an age limit.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
      if (item != null) {
        gettingTrackItem = item;
        autoRefresh = true;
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
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingAutoPlay = false;
    // When the manager is idle, an expandable list is loaded from the saved file and any other
    // list is built straight from the resource arrays. When it is busy, only the flags are set,
    // plus the spinner if it is expanding, and its broadcast delivers the list later.
    if (!Audio178140_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio178140_track_types, R.array.Audio178140_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload right away when restoring track info, otherwise accept a playlist up to a day old
        long timeLimit = (showingTrackInfo || autoRefresh) ? 0L : 86400000L;
        loadPlaylist(timeLimit);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio178140/playlist_652671_627090_178140";
        builder = builder.fromResources(this,
            R.array.Audio178140_track_files,
            R.array.Audio178140_track_titles,
            R.array.Audio178140_track_descriptions,
            R.array.Audio178140_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction =
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio178140_track_types,
                    R.array.Audio178140_track_files);
      }

      if (Audio178140_PlaylistManager.isExpanding(this)) {
        showProgressIndicator();
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.show(this, layout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Sets the toolbar theme colors until onToolbarSwatchReady supplies swatch colors.
    applyThemeColors(-1);
  }


  // Brings the cache state of every playlist item in line with the player
  final class CacheSyncTask extends
      AsyncTask<Object, Object, Object> {
    Audio178140 activity;

    protected final Object doInBackground(Object[] params) {
      boolean result = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean isKeepAll = CacheSettings.isCacheEnabled();

        boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // When the service plays another list, an empty item is used, so no row counts as the
          // current track.
          AudioItem playingOrCurrentItem = isSamePlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean isSameTrack = item.isSameTrack(playingOrCurrentItem);
              if (activity.cacheService.contains(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                // Entries stay finished only when keeping all files is on and the file still
                // exists on disk.
                if (cacheItem.finished && (!isKeepAll || !activity.isCachedFile(key))) {
                  activity.cacheService.setFinished(key, false);
                  result = true;
                }

                CacheItem.CacheState oldStatus = cacheItem.state;
                // Only queued, downloadable, non-live items are downloaded, without auto play.
                if (isAutoDownload && oldStatus == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((oldStatus == CacheItem.CacheState.PLAYING || oldStatus == CacheItem.CacheState.STREAMING)
                    && (!isSamePlaylist || !isSameTrack)) {
                  activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              if (isSamePlaylist &&
                  isSameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (activity.cacheService.contains(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                if (cacheItem.finished && (!isKeepAll || !activity.isCachedFile(key))) {
                  activity.cacheService.setFinished(key, false);
                  result = true;
                }
              }
            }
          }
        }
      }
      // True when any cache entry changed, so the UI thread redraws the list.
      return new Boolean(result);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task, such as one cancelled in onStop, does not touch the adapter.
      if (!isCancelled() && changed.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter ada = activity.recyclerView.getAdapter();
          if (ada != null) {
            ada.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6,
            itemIndex,
            0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && isPhoneTypeSet()) {
        menu.add(1,
            itemIndex,
            0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2,
            itemIndex,
            0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3,
            itemIndex,
            0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4,
            itemIndex,
            0,
            R.string.audio_context_menu_share);
      }
    }
  }



  /**
   * The menu item id carries the playlist position and the group id carries the action. The group
   * ids here must match the ones added in onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    int position = item.getItemId();
    if (position != RecyclerView.NO_POSITION) {
      result = true;

      AudioItem theItem = null;

      switch (item.getGroupId()) {
        case 6: // track info
          if (playlist != null) {
            theItem = playlist.getItem(position);
            if (theItem != null) {
              theItem.type.isLiveStream();
              gettingTrackItem = theItem;
              showDialog(3);
            }
          }
          break;
        case 1: // ringtone
          // Each sound type first needs permission to write system settings, then storage
          // permission, so the chain is settings screen, onActivityResult, storage request,
          // onRequestPermissionsResult and then setRingtone.
          if (ringtoneMenuEnabled) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
              requestStoragePermission(1, position);
            } else {
              requestSettingsPermission(1, position);
            }

          }
          break;
        case 2: // notification sound
          if (notificationMenuEnabled) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
              requestStoragePermission(2, position);
            } else {
              requestSettingsPermission(2, position);
            }

          }
          break;
        case 3: // alarm sound
          if (alarmMenuEnabled) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
              requestStoragePermission(3, position);
            } else {
              requestSettingsPermission(3, position);
            }

          }
          break;
        case 4: // share
          // Sends the describeItem text through a plain text ACTION_SEND chooser, or shows a toast
          // when the playlist or item is missing.
          if (shareMenuEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              theItem = playlist.getItem(position);
              if (theItem != null) {
                String infoText = describeItem(theItem);
                if (infoText.length() == 0) {
                    infoText =
                            getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, infoText);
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
        case 11: // download and play
          if (playlist != null) {
            theItem = playlist.getItem(position);
            if (theItem != null) {
              // Downloads go through the bound cache service when connected and otherwise through
              // a DOWNLOAD intent; the AUTOPLAY extra and the last download argument separate
              // download-and-play from download only.
              if (theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(theItem.uri, false, true);
                } else {
                  Intent cacheIntent = new Intent(
                    "com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  cacheIntent.putExtra(
                    "com.mivorio.dev627090.app652671.extra.FROM_URI", theItem.uri);
                  cacheIntent.putExtra(
                    "com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;
        case 12: // download only
          if (playlist != null) {
            theItem = playlist.getItem(position);
            if (theItem != null) {
              if (theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(theItem.uri,
                      false, false);
                } else {
                  Intent cacheIntent = new Intent(
                    "com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                   AudioCacheService.class);
                  cacheIntent.putExtra(
                    "com.mivorio.dev627090.app652671.extra.FROM_URI", theItem.uri);
                  cacheIntent.putExtra(
                    "com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                }
              }
            }
          }
          break;
        case 13: // cancel download
          if (playlist != null && cacheService != null) {
            theItem = playlist.getItem(position);
            if (theItem != null) {
              cacheService.cancelDownload(theItem.uri);
            }
          }
          break;
        case 14:
          playTrack(position);
          break;
        case 15:
          playTrack(position);
          break;
        case 16: // pause
          // Pause and stop act only when the row is the current track of the list the service is
          // playing.
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    Audio178140.this,
                    audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        case 17: // stop
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    Audio178140.this,
                    audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        case 18: // back to the start of the track
          if (audioService != null && playlist != null) {
            boolean doNotify = false;
            // For the playing track the player seeks to 0 and the cached progress is reset. For
            // another row only the cached progress is reset, and the list redraws only when
            // something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              doNotify = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
                doNotify = true;
              }
            }

            if (doNotify) {
              RecyclerView.Adapter ada = recyclerView.getAdapter();
              if (ada != null) {
                ada.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // delete from cache
          if (playlist != null) {
            theItem = playlist.getItem(position);
            if (theItem != null) {
              // Deletion goes through the bound cache service when connected, otherwise through a
              // DELETE intent to AudioCacheService.
              if (cacheService != null) {
                cacheService.deleteItem(theItem.uri);
              } else {
                Intent cacheIntent = new Intent(
                        "com.mivorio.dev627090.app652671.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                cacheIntent.putExtra(
                        "com.mivorio.dev627090.app652671.extra.FROM_URI", theItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        default:
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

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

  /**
   * Delegates to the shared checker with this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes from requestSettingsPermission. Once settings are writable the saved
    // request moves on to the storage permission step; otherwise it is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
            requestStoragePermission(pendingRingtoneType, pendingTrackPosition);
          }
        } else {
          pendingRingtoneType = -1;
          pendingTrackPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Codes 1, 2 and 3 come from requestStoragePermission. A grant sets the matching sound for the
   * saved position; the pending values are cleared after every result, including unrelated codes
   * passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackPosition = -1;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchLightTextColor) {
    // A swatch color of -1 leaves the controls background unchanged; the text color is still
    // passed on so the tints are recomputed.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(swatchLightTextColor);
  }


  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable lists the manager's last status decides: an expanded list is expanded again,
    // and a saved one is reloaded if it is under 86400000 ms (24 × 60 × 60 × 1000, one day) old.
    if (playlistExpandable) {

      AdManager.refresh();
      PlaylistStatus status = Audio178140_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list scroll position and current track each time the screen is paused.
    savePreferences();

    configChanging = false;
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 0 unless a bind is already done or pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent =
          new Intent("com.mivorio.dev627090.app652671.audio.action.START",
              null,
              this,
              AudioService.class);
      intent.putExtra(
          "com.mivorio.dev627090.app652671.extra.PLAYER_TYPE",
          0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is created and registered only when null. onStop unregisters it and sets it
    // back to null, so registration stays paired across start and stop.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // Player broadcasts are registered through the cache service's helper, unlike the other
        // two receivers.
        AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Brings the bar up to date for a service that is already connected; a new connection calls it
    // again in onServiceConnected.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio178140_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task is cancelled before unbinding so onPostExecute skips redrawing the list.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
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

    // Dropping the cached views makes the next lookup use the current layout.
    titleView = null;
    seekBar = null;

    hideProgressIndicator();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // The service reference is dropped only here, after the task is cancelled.
    gettingTrackItem = null;
    audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With shareInActionBar the share item is always shown as an action with the share icon;
    // otherwise it is removed.
    if (shareInActionBar) {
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
    // The refresh item exists only for expandable lists, and a spinner requested before the menu
    // existed is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showProgressIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returning true marks an item as handled; cases that set false, such as the shuffle items,
    // also pass the item to super.
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null,
              Audio178140.this,
              audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        break;
      case R.id.share:
        String status = "";
        // The share text prefers the service's now-playing text unless it is empty or the no_track
        // string, adds the uri for remote items, then falls back to the playlist's current item
        // and finally to the app label.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            status = getString(R.string.listening_to, title);
          }
            AudioItem ai = audioService.getCurrentItem();
            if (ai != null) {
                if (ai.isRemote()) {
                    if (status.length() > 0) {
                        status = status + " ";
                    }
                    status = status + ai.uri;
                }
            }
        } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
            status = describeItem(playlist.getCurrentItem());
        }
        if (status.length() == 0) {
                status = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes));
            }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, status);
        startActivity(sendIntent);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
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
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        break;
      default:
        result = false;
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }


  /**
   * Checks the radio item matching the stored shuffle mode and the stored repeat mode each time
   * the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        int itemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        item = sub.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (currentRepeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        item = sub.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Keys here must match those read in onCreate. The scroll offset is read live from the dialog,
    // so the restored dialog reopens at the same place.
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    outState.putString("LastBad7Html", lastHtml);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      Intent intent = null;
      switch (v.getId()) {
        case R.id.stop:
          if (audioService != null) {
            intent =
                new Intent(audioService.getStopAction(),
                    null,
                    Audio178140.this,
                    audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.play:
          if (audioService != null) {
            // Play hands this screen's list to the service and starts its current index, or index
            // 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            intent =
                new Intent(audioService.getPlayAction(),
                    null,
                    Audio178140.this,
                    audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
            startService(intent);
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            intent =
                new Intent(audioService.getPauseAction(),
                    null,
                    Audio178140.this,
                    audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.next:
          // When the service plays this list, next and previous are sent to it; otherwise only
          // this list's cursor moves and the rows redraw, without starting playback.
          if (isPlayingCurrentPlaylist()) {
            intent =
                new Intent(audioService.getNextAction(),
                    null,
                    Audio178140.this,
                    audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter ada = recyclerView.getAdapter();
            if (ada != null) {
              ada.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          break;
        case R.id.prev:
          if (isPlayingCurrentPlaylist()) {
            intent =
                new Intent(audioService.getPreviousAction(),
                    null,
                    Audio178140.this,
                    audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter ada = recyclerView.getAdapter();
            if (ada != null) {
              ada.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          break;
        case R.id.indicator_shuffle:
          // Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
          // and back to OFF, each with a toast.
          Playlist.ShuffleMode mode = getPlaylistMode();
          if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode currentMode = getRepeatMode();
          switch (currentMode) {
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
   * Listens for the player broadcasts registered in onStart and ignores all of them unless the
   * service is playing this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      String action = intent.getAction();
      if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra(
            "com.mivorio.dev627090.app652671.extra.STATE");
        intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState constant name; valueOf throws on a missing or
        // unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
            playerState);
        switch (state) {
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();

            // On stop the title is cleared unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
        }
        // Every state change redraws the rows so the playing row's marker follows the service.
        RecyclerView.Adapter ada =
            recyclerView.getAdapter();
        if (ada != null) {
          ada.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
        // Empty now-playing text becomes no_track; non-empty text arriving after the service
        // stopped is replaced by an empty title while the title still shows a track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Stopped &&
              (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's result and error broadcasts.
   */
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
   * Applies playlist manager results. A loaded or expanded list replaces `playlist`, takes the
   * stored modes, is synced to the service, redrawn and handed to the service when the service had
   * no list or held the previous one. A loaded list is also saved again, and a missing saved list
   * triggers an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Computed against the old `playlist` before it is replaced, so it tells whether the service
      // was following this screen.
      boolean isServicePlaylist = false;
      String action = intent.getAction();
      if ("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        isServicePlaylist = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            isServicePlaylist = true;
          }
        }

        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

        Playlist loadedPlaylist = Audio178140_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentPlaylistMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateModeIcons();

          savePlaylist();
          if (isServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
              }
            }
          }
        }
      } else if ("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so the list is rebuilt from the resources.
        expandPlaylist();
      } else if ("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        isServicePlaylist = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            isServicePlaylist = true;
          }
        }

        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

        Playlist loadedPlaylist = Audio178140_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentPlaylistMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateModeIcons();

          if (isServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Hidden whether or not the manager published a list, so the spinner never outlives an
        // expansion result.
        hideProgressIndicator();
      } else if ("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev627090.app652671.Audio178140.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must be a PlaylistStatus constant name; only an expansion error
          // changes the UI.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideProgressIndicator();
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
}
