/*
 * Runs a music player screen: a RecyclerView playlist, a control bar and a seek bar, with playback
 * done by a bound AudioService that also receives play, pause, stop and skip intents. The playlist
 * is built from resource arrays or loaded, expanded and saved by Audio178154_PlaylistManager,
 * which answers with broadcasts and a static loaded-playlist slot. Service state returns through
 * AudioServiceReceiver and a progress runnable that reposts itself each second while playing. Once
 * both AudioService and AudioCacheService are bound, CacheSyncTask aligns per-track cache states.
 * Context menus set sounds after a permission chain, share tracks or open a track info dialog.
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
 * Registered in onCreate as the click listener of every control bar button, and passed three times
 * to PlaylistAdapter, which reports row taps to onItemClick and long presses to
 * onCreateItemContextMenu.
 */
public class Audio178154 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {

   private static boolean sDefaultFlag;
   private static MivorioActivity.ParentChecker parentChecker;
   /**
    * Label id used for the fallback share text; -1 until onCreate fills it from
    * AppLabels.getLabelId, then handed to AppLabels.getLabel whenever a share has no track text of
    * its own.
    */
   int audioSourceId;
   private int toolbarSwatchColor;
   private int activeColor;
   private int inactiveColor;
   /**
    * Last text put in the title view by setTrackTitle. It is saved as StatusText so a recreated
    * screen shows it again, and the receiver compares it with the no_track string to decide
    * whether a stop should blank the title.
    */
   private String statusText;
   private AudioService audioService;
   /**
    * audioServiceConnected is true between onServiceConnected and an unbind or disconnect;
    * audioServiceBinding marks a bind request in flight, so onStart and playTrack don't issue a
    * second bindService on the same connection.
    */
   private boolean audioServiceConnected;
   private boolean audioServiceBinding;
   private AudioCacheService cacheService;
   /**
    * Set by the cache connection callbacks. Together with audioServiceConnected it decides when
    * CacheSyncTask may start, since that task reads from both services.
    */
   private boolean cacheServiceBound;
   private CacheSyncTask cacheSyncTask;
   private CacheManager retainedHelper;
   /**
    * Text of the track info dialog sections and its saved scroll offset; filled by showTrackInfo
    * or restored from the saved state in onCreate, and copied into the views by onPrepareDialog
    * for dialog 2.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Uri compared by isNewHtml: a live stream whose uri equals this value skips the metadata fetch
    * and opens the dialog with empty metadata. It is saved and restored under the LastBad7Html
    * key.
    */
   volatile String lastErrorHtml;
   /**
    * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3), read
    * in onPrepareDialog, cleared by showTrackInfo, by cancelling or by onDestroy, and saved as a
    * parcelable so a recreated screen can start the fetch again.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running metadata task, kept so that cancelling the progress dialog or destroying the activity
    * can cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Feature switches for the context menu entries and the share action; all start true in the
    * constructor and gate which entries onCreateItemContextMenu and onCreateOptionsMenu offer and
    * which onContextItemSelected acts on.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareMenuEnabled;
   /**
    * Flipped on every blink tick; the tick applies the current value before flipping it, so the
    * time view alternates between visible and invisible.
    */
   private boolean blinkVisible;
   private BlinkController blinkController;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private Playlist playlist;
   private boolean playlistExpandable;
   /**
    * A sound request carried across the confirm dialog, the settings screen and the system prompt.
    * The type is 1, 2 or 3 for ringtone, notification and alarm and doubles as the permission
    * request code. Both fields return to -1 when the chain ends by grant, refusal or cancel.
    */
   private int pendingPermissionType;
   private int pendingTrackIndex;
   /**
    * When true, the next point where both the playlist and the service are ready starts track 0
    * and clears the flag, so it fires at most once; onCreate resets it to false.
    */
   private boolean awaitingPlaylistSync;
   /**
    * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
    * and the asset error path use it to change dialogs after the current callback returns.
    */
   private final Handler handler;
   private int lastRotationValue;
   private boolean retainingInstance;
   private View trackInfoView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private MenuItem refreshMenuItem;
   /**
    * Remembers that the refresh spinner was asked for before the refresh menu item existed;
    * onCreateOptionsMenu shows the spinner once it has the item. Saved as
    * StartProgressWhenActionReady.
    */
   private boolean progressActive;
   /**
    * Whether the options menu keeps the refresh item; it follows playlistExpandable, and when
    * false the item is removed from the menu.
    */
   private boolean needRefreshAction;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * True while the track info dialog (id 2) is open; its OK button or a cancel clears it. It is
    * saved so onSaveInstanceState knows to record the scroll offset and a recreated screen can
    * refill the dialog.
    */
   boolean showingTrackInfo;
   private PlayerType playerType;
   /**
    * One toast reused by showToast, so each message updates the same toast's text instead of
    * creating another one.
    */
   private Toast toast;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   private Runnable progressUpdater;


   /**
    * Sets the -1 sentinels and other defaults, then builds the two service connections, the blink
    * controller and the progress runnable; these objects must exist before onStart binds with
    * them.
    */
   public Audio178154() {
      this.audioSourceId = -1;
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      // Both colors start equal; applyToolbarColors replaces them in onCreate and again when
      // onToolbarSwatchReady delivers toolbar colors.
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.audioServiceConnected = false;
      this.audioServiceBinding = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareMenuEnabled = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.lastRotationValue = -1;
      this.audioServiceConnection = new ServiceConnection() {

         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, so after this line the activity calls
            // the service directly as well as sending it intents.
            Audio178154.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio178154.this.audioServiceConnected = true;
            Audio178154.this.updateSeekBar();
            // A service that is already paused makes the current time blink as soon as the screen
            // binds.
            if(Audio178154.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               if(Audio178154.this.blinkController != null) {
                  Audio178154.this.blinkController.start();
               }
            }

            // Reconciles playlists. If the service holds a non-empty list that isSameAs this one,
            // the service's object replaces the local one and the adapter is pointed at it, so
            // both share one current index and state. A missing or empty service list is replaced
            // by this one. Either way playback is set to start at position 0 without auto-resume.
            if(Audio178154.this.playlist != null && Audio178154.this.audioService != null) {
               Playlist servicePlaylist = Audio178154.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio178154.this.playlist.isSameAs(servicePlaylist)) {
                     Audio178154.this.playlist = servicePlaylist;
                     Audio178154.this.audioService.startPosition = 0;
                     Audio178154.this.audioService.setAutoResume(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio178154.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio178154.this.audioService.setPlaylist(Audio178154.this.playlist);
                  Audio178154.this.audioService.startPosition = 0;
                  Audio178154.this.audioService.setAutoResume(false);
               }

               // playTrack(0) starts the first track and the flag is cleared, so this runs once
               // per request.
               if(Audio178154.this.awaitingPlaylistSync) {
                  Audio178154.this.playTrack(0);
                  Audio178154.this.awaitingPlaylistSync = false;
               }
            }

            // The indicators show the modes saved in preferences, not the ones the service
            // reports.
            Audio178154.this.updateShuffleIndicator(Audio178154.this.loadShuffleMode());
            Audio178154.this.updateRepeatIndicator(Audio178154.this.loadRepeatMode());
            // Whichever of the two connections completes second starts CacheSyncTask. For example,
            // if the audio service binds first, cacheServiceBound is still false here and the
            // cache connection starts the task instead. The activity field must be set before
            // execute because doInBackground reads everything through it.
            if(Audio178154.this.cacheServiceBound) {
               Audio178154.this.cacheSyncTask = new CacheSyncTask();
               Audio178154.this.cacheSyncTask.activity = Audio178154.this;
               Audio178154.this.cacheSyncTask.execute();
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName componentName) {
            Audio178154.this.audioServiceConnected = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {

         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio178154.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio178154.this.cacheServiceBound = true;
            // Right after binding, the cache service is given this screen's cache data file name.
            Audio178154.this.cacheService.queueCacheFile("Audio178154_cache.dat");
            if(Audio178154.this.audioServiceConnected) {
               Audio178154.this.cacheSyncTask = new CacheSyncTask();
               Audio178154.this.cacheSyncTask.activity = Audio178154.this;
               Audio178154.this.cacheSyncTask.execute();
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service clears the bound flag, so the next onStart binds again, and
            // drops retainedHelper.
            Audio178154.this.cacheServiceBound = false;
            Audio178154.this.retainedHelper = null;
         }
      };
      // Each tick shows or hides the current time view, and ticks do nothing until that view has
      // been looked up. The receiver's stop paths set the view back to VISIBLE so a stop leaves
      // the time shown.
      this.blinkController = new BlinkController(new Runnable()
      {
         @Override
         public final void run() {
            if(Audio178154.this.currentTimeView != null) {
               if(Audio178154.this.blinkVisible) {
                  Audio178154.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio178154.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio178154.this.blinkVisible = !Audio178154.this.blinkVisible?true:false;
            }

         }
      });
      // Reads the service position, moves the seek bar and the time label, and reposts itself on
      // the seek bar one second later only while the service is playing. Once playback stops or
      // pauses the loop ends until updateSeekBar posts it again.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio178154.this.audioService != null) {
               if(Audio178154.this.seekBar != null) {
                  int i = Audio178154.this.audioService.getPosition();
                  // getPosition returns -1 when there is no position, which is shown as
                  // "0:00".
                  if(i != -1) {
                     Audio178154.this.seekBar.setProgress(i);
                     Audio178154.this.setCurrentTimeText(TimeFormatter.format(i));
                  } else {
                     Audio178154.this.seekBar.setProgress(i);
                     Audio178154.this.setCurrentTimeText("0:00");
                  }

                  if(Audio178154.this.audioService.isPlaying()) {
                     Audio178154.this.seekBar.postDelayed(Audio178154.this.progressUpdater, 1000L);
                  }
               }

            }
         }
      };
   }

   /**
    * Builds share text: the title, then a parenthesised list of the non-empty album, artist and
    * year joined by comma and space, then the uri if the item is remote. For example title Song,
    * album Best, artist Band and a local item give Song (Best, Band). With an empty title the uri
    * alone is used, and a null item gives an empty description. The result is always passed
    * through the listening_to string.
    */
   private String getTrackDescription(AudioItem audioItem) {
      String description = "";
      if(audioItem != null) {
         description = audioItem.title;
         if(description != null && description.length() > 0) {
            boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
            boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
            boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
               description = description + " (";
               if (hasAlbum) {
                  description = description + audioItem.album;
                  if (hasArtist) {
                     description = description + ", " + audioItem.artist;
                  }
                  if (hasYear) {
                     description = description + ", " + audioItem.year;
                  }
               } else if (hasArtist) {
                  description = description + audioItem.artist;
                  if (hasYear) {
                     description = description + ", " + audioItem.year;
                  }
               } else if (hasYear) {
                  description = description + audioItem.year;
               }
               description = description + ")";
            }
            // Remote items get their uri appended after a space, so the recipient of the share
            // also gets the address.
            if (audioItem.isRemote()) {
               if (description.length() > 0) {
                  description = description + " ";
               }
               description = description + audioItem.uri;
            }
         } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
            description = audioItem.uri;
         } else {
            description = "";
         }
      }
      return this.getString(R.string.listening_to, description);
   }

   /**
    * Last step before setAsSound. It stores the request, then: with WRITE_EXTERNAL_STORAGE already
    * granted it calls setAsSound at once and clears the pending values; if the system says a
    * rationale is due, a confirm dialog asks first; otherwise the system prompt opens with type as
    * request code and onRequestPermissionsResult finishes the job.
    */
   private void requestStoragePermission(final int type, final int trackIndex) {
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // The request code is read back from
                     // pendingPermissionType at click time rather than captured from "type".
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio178154.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio178154.this.pendingPermissionType);
                        break;
                     default:
                        Audio178154.this.pendingPermissionType = -1;
                        Audio178154.this.pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio178154.this.pendingPermissionType = -1;
                  Audio178154.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Request types map to setAsSound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3
         // to 4 (alarm); any other type does nothing but still clears the pending state below.
         switch(type) {
            case 1:
               this.setAsSound(trackIndex, 1);
               break;
            case 2:
               this.setAsSound(trackIndex, 2);
               break;
            case 3:
               this.setAsSound(trackIndex, 4);
         }

         this.pendingPermissionType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
    * the allowed age. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
    * PLAYLIST_NOT_LOADED, which makes the screen expand the playlist instead.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.action.LOAD", null, this, Audio178154_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178154_playlist.json");
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Result path of a track info fetch. It clears the task and pending item at once, then on the
    * handler thread removes the progress dialog (id 3), fills the trackInfo fields and opens the
    * info dialog (id 2). The fields must be set before showDialog(2) because onPrepareDialog
    * copies them into the views.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {

            @Override
            public final void run() {
               Audio178154.this.removeDialog(3);
               // With stream metadata the title gets the current song after a blank line, e.g.
               // Radio, a blank line, then Some Song; the shoutcast text lists online or offline
               // status, then current with unique listeners, peak, maximum and bitrate, one per
               // line. Without metadata only the item title is kept and the empty shoutcast text
               // hides that section.
               if(info != null && info != TrackMetadata.empty()) {
                  String newline = System.getProperty("line.separator");
                  if(info.getSongTitle().length() > 0) {
                     Audio178154.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                  } else {
                     Audio178154.this.trackInfoTitle = item.title;
                  }

                  String shoutcastInfo;
                  if(info.streamStatus != 0) {
                     shoutcastInfo = Audio178154.this.getString(R.string.metadata_status_online);
                  } else {
                     shoutcastInfo = Audio178154.this.getString(R.string.metadata_status_offline);
                  }

                  shoutcastInfo = shoutcastInfo + newline + Audio178154.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + Audio178154.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + Audio178154.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + Audio178154.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                  Audio178154.this.trackInfoShoutcast = shoutcastInfo;
               } else {
                  Audio178154.this.trackInfoTitle = item.title;
                  Audio178154.this.trackInfoShoutcast = "";
               }

               // Artist, album and year are cleared here, so after a fetch onPrepareDialog hides
               // those three sections; the description comes from the playlist item and the scroll
               // restarts at the top.
               Audio178154.this.trackInfoArtist = "";
               Audio178154.this.trackInfoAlbum = "";
               Audio178154.this.trackInfoYear = "";
               Audio178154.this.trackInfoDescription = item.description;
               Audio178154.this.trackInfoScrollY = 0;
               Audio178154.this.showingTrackInfo = true;
               Audio178154.this.showDialog(2);
               Audio178154.this.isNewHtml(item.uri);
            }
         });
      }

   }

   /**
    * Tints the shuffle button with the active color for SHUFFLE and with the inactive color for
    * SEQUENTIAL or any other value; only the non-shuffle branches reset the drawable.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
      ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (playlistMode) {
            case SEQUENTIAL:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the local playlist, then to the service playlist, saves it as
    * PLAYLIST_MODE and shows the optional message. The service list is reshuffled only when there
    * is no local list or hasSameOrder reports that its order differs from the local one.
    */
   private void setPlaylistMode(Playlist.ShuffleMode modeHtml, String musicService) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = modeHtml;
         if(modeHtml == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist playlist = null;
      if(this.audioService != null) {
         playlist = this.audioService.getPlaylist();
      }

      if(playlist != null) {
         playlist.shuffleMode = modeHtml;
         if(modeHtml == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
            playlist.shuffle();
         }
      }

      this.updateShuffleIndicator(modeHtml);
      // commit writes synchronously, so a loadShuffleMode call right after, as in the next toggle
      // or onPrepareOptionsMenu, reads the new value.
      SharedPreferences viewPager = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
      if (viewPager != null) {
         SharedPreferences.Editor editor = viewPager.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", modeHtml.name());
            editor.commit();
         }
      }
      // Menu selections pass null, so only the toolbar button path shows a toast.
      if(musicService != null && musicService.length() > 0) {
         this.showToast(musicService);
      }
   }

   /**
    * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon
    * and ALL_TRACKS the plain icon, both in the active color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView image = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (image != null) {
         switch (repeatMode) {
            case OFF:
               image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Pushes the repeat mode to the service and the local playlist, refreshes the icon, saves
    * REPEAT_MODE with a synchronous commit and shows the message when one is given.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String show) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if(show != null && show.length() > 0) {
         this.showToast(show);
      }
   }

   /**
    * OK and Cancel share one listener, which tells them apart by its which argument; a back press
    * or outside touch goes to the separate cancel listener, so callers clear their pending state
    * in both places.
    */
   private void showConfirmDialog(final String title, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   // Shows the pause button while this playlist is playing, the play button otherwise.
   private void updatePlayPauseButtons(boolean playing) {
      boolean paused = false;
      if(playing && this.isPlayingPlaylist()) {
         paused = true;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(paused) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(paused) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True for a non-null uri that differs from lastErrorHtml. A null uri counts as not new, so
    * onPrepareDialog skips the fetch and shows empty metadata.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(this.lastErrorHtml);
   }

   /**
    * First step when the app can't write system settings: after confirmation it opens the system
    * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
    * continues with requestStoragePermission if the right was granted.
    */
   private void requestWriteSettingsPermission(final int type, final int trackIndex) {
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               // -1 is DialogInterface.BUTTON_POSITIVE; any other button clears the pending
               // request.
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
                  Audio178154.this.startActivityForResult(intent, 50);
                  break;
               default:
                  Audio178154.this.pendingPermissionType = -1;
                  Audio178154.this.pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {

         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio178154.this.pendingPermissionType = -1;
            Audio178154.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.validate();
            // In both callers this.playlist already holds newPlaylist, so this asks whether the
            // service's list differs from the new one. If it differs and isn't isSameAs the new
            // one either, the method returns early and the service keeps its own list.
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The service's index is kept when it still points at the service's current item;
               // otherwise the current item is looked up in the new list by item, then by uri. For
               // example, if the playing track moved from position 3 to 5 in the new list, index
               // becomes 5. An index of -1 fails isValidIndex and is not applied.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list inherits the service's playback state before being handed over, and the
            // start position is reset to 0.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Null or empty text is ignored, so callers can pass an optional message straight through.
    */
   private void showToast(String text) {
      if(text != null && text.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }

      }
   }

   /**
    * -1 means no custom color: the active color then comes from the toolbar theme's text color, or
    * stays as it was when no toolbar theme is set. The inactive color is derived from the active
    * one through the theme, or equals it without a theme. Playback buttons and time labels take
    * the active color; the shuffle and repeat indicators start inactive until their updaters
    * recolor them.
    */
   private void applyToolbarColors(int customTextColor) {

      if(customTextColor == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
         }
      } else {
         this.activeColor = customTextColor;
      }

      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), this.activeColor);
      }

      ImageView view = (ImageView)this.findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)this.findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.activeColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.activeColor);
      }

      view = (ImageView)this.findViewById(R.id.prev);
      if(view != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)this.findViewById(R.id.next);
      if(view != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(view != null) {
         view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.activeColor);
      }

   }

   /**
    * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
    * and telephony for ringtones (type 1); the first failure shows a long toast. When all pass,
    * SetRingtoneService receives the item, the playlist folder and the type 1, 2 or 4.
    */
   private void setAsSound(int trackIndex, int settingsView) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(settingsView)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && settingsView == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", settingsView);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(settingsView)}), Toast.LENGTH_LONG).show();
      }

   }

   private void setTotalTimeText(String totalTimeText) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(totalTimeText);
      }

   }

   /**
    * Selects the track locally, then, when the adapter has the item and the service object exists,
    * hands the playlist over, starts the play action with the index and binds if not yet
    * connected, else refreshes the seek bar. With no service object yet only the local index
    * changes.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioItem trackInfoItem = null;
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
         trackInfoItem = (AudioItem)adapter.getItem(trackIndex);
      }

      if(trackInfoItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Clearing the cached title view makes the next updateSeekBar look it up again and set
         // the title from the service's now-playing text.
         this.trackTitleView = null;
         if(!this.audioServiceConnected) {
            this.audioServiceBinding = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   private void setCurrentTimeText(String currentTimeText) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(currentTimeText);
      }

   }

   /**
    * Maps sound types 1, 2 and 4 to their display names; any other value throws
    * IllegalArgumentException, so callers pass a converted sound type, not the request type 3.
    */
   private String getSoundTypeName(int type) {
      String musicDescription;
      switch(type) {
         case 1:
            musicDescription = this.getString(R.string.ringtone);
            break;
         case 2:
            musicDescription = this.getString(R.string.notification_sound);
            break;
         case 4:
            musicDescription = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return musicDescription;
   }

   /**
    * Starts a full rebuild: an expander with this screen's path, saved modes and owner class is
    * built and placed in the manager's static slot, and the intent names the four resource arrays
    * and asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio178154_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio178154/playlist_652671_627090_178154";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.loadShuffleMode();
      expander.repeatMode = this.loadRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio178154_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178154_track_files);
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178154_track_titles);
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178154_track_descriptions);
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178154_track_types);
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178154_playlist.json");
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showProgressIndicator();
   }

   /**
    * Also records the text in statusText, which is saved with the instance state and compared with
    * no_track by the receiver.
    */
   private void setTrackTitle(String view) {
      this.statusText = view;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(view);
      }

   }

   /**
    * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
    * saved by savePlaylistState under listIndex, or row 0 if nothing was saved.
    */
   private void refreshPlaylistView() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio178154));
         } else {
            PlaylistAdapter viewAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(viewAdapter != null) {
               viewAdapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(firstVisible);
            }
         }

         // Starts track 0 only when the service is stopped, or paused on another playlist; a
         // paused service on this same list is left alone. The flag is cleared either way.
         if(this.awaitingPlaylistSync && this.playlist != null && this.audioService != null) {
            boolean playPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !playPlaylist) {
               this.playTrack(0);
            }

            this.awaitingPlaylistSync = false;
         }
      }

   }

   /**
    * The saved preference comes first, defaulting to OFF when none is stored; Enum.valueOf throws
    * on a stored name that matches no constant. The fallbacks to the playlist, then the service,
    * then OFF run only when no preferences object is returned.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
      if(settings != null) {
         repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same scheme as loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode playlistMode = null;
      SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
      if(settings != null) {
         playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(playlistMode == null) {
         if(this.playlist != null) {
            playlistMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            playlistMode = this.audioService.getShuffleMode();
         } else {
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return playlistMode;
   }

   /**
    * Stores the first fully visible row, with -1 (no fully visible row, e.g. an empty list) saved
    * as 0, plus the playlist's player state and current index, in this activity's private
    * preferences. Called from onPause and before a manual refresh so the scroll position survives.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == -1) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", index);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Gate for most playback UI: the service must exist and hold a list that isSameAs this screen's
    * list; the service receiver ignores every broadcast otherwise.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Below API 23 writing system settings needs no separate user approval, so the check passes.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
   }

   /**
    * Assumes telephony when no TelephonyManager is returned; otherwise a phone type of NONE counts
    * as no telephony, which makes setAsSound refuse ringtones.
    */
   private boolean hasTelephony() {
      boolean hasTelephony = true;
      TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      if(manager != null) {
         hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return hasTelephony;
   }

   /**
    * Replaces the refresh item with an indeterminate progress view. Before onCreateOptionsMenu has
    * stored the item, it only sets progressActive so the menu creation shows the spinner later.
    */
   private void showProgressIndicator() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         this.progressActive = false;
      } else {
         this.progressActive = true;
      }

   }

   /**
    * Always clears progressActive, so a spinner still waiting for the menu is dropped too.
    */
   private void hideProgressIndicator() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
      }

      this.progressActive = false;
   }

   /**
    * Full refresh of the control bar from the service: it looks up the seek bar each time, enables
    * it only while the service plays this list, sets range, title, both times and the play or
    * pause button, and starts the progress loop when playing. With another list or no service the
    * bar is just disabled.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               // The bar's range is the track duration in the same units as getPosition, so
               // both feed setProgress directly.
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               // A position of -1 shows as 0:00 with the bar at 0; any other value is shown
               // through TimeFormatter.
               int totalTimeText = this.audioService.getPosition();
               if(totalTimeText != -1) {
                  this.seekBar.setProgress(totalTimeText);
                  this.setCurrentTimeText(TimeFormatter.format(totalTimeText));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               totalTimeText = this.audioService.getDuration();
               if(totalTimeText != -1) {
                  this.setTotalTimeText(TimeFormatter.format(totalTimeText));
               } else {
                  this.setTotalTimeText("0:00");
               }

               // The first progress tick is posted after one second; the runnable then keeps
               // itself going while playback continues.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A user drag seeks only when this list is playing, but the time label follows the
            // thumb either way; setProgress calls from code arrive with fromUser false and are
            // ignored here.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio178154.this.audioService != null) {
                     if(Audio178154.this.isPlayingPlaylist()) {
                        Audio178154.this.audioService.seekTo(progress);
                     }

                     Audio178154.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The playlist travels through the manager's static slot rather than the intent, so
    * setLoadedPlaylist must run before startService; completion comes back as PLAYLIST_SAVED.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.action.SAVE", null, this, Audio178154_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178154_playlist.json");
      Audio178154_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes from the adapter are ignored; any other index starts that track.
      if (index >= 0) {
         this.playTrack(index);
      }

   }

   /**
    * Group ids encode the action and item ids the track index: 6 track info, 1 ringtone (only with
    * telephony), 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. An
    * invalid index or a missing playlist adds nothing.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (this.playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 is the write-settings screen: once the right is present the pending request moves
    * on to the storage step, otherwise it is dropped. The case then falls through, so the
    * superclass also receives the result.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         case 50:
            if(this.canWriteSettings()) {
               if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                  this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
               }
            } else {
               this.pendingPermissionType = -1;
               this.pendingTrackIndex = -1;
            }
         default:
            super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands the local list to the service and starts at its current index, or 0 without a
    * list. Pause and stop go straight to the service. Previous and next go to the service while it
    * plays this list, otherwise they only move the local selection and redraw the rows. Shuffle
    * toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int viewId = v.getId();
         if(viewId == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               playIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               playIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
            }
         } else if(viewId == R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
         } else if(viewId == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else if(viewId == R.id.prev) {
            Intent prevIntent;
            if(this.isPlayingPlaylist()) {
               prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(prevIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.next) {
            Intent nextIntent;
            if(this.isPlayingPlaylist()) {
               nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(nextIntent);
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.indicator_shuffle) {
            if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch(repeatMode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
         }
      }

   }

   /**
    * The menu item id carries the track index and the group id selects the action. Groups 1 to 4
    * and 6 match onCreateItemContextMenu. Unknown groups go to the superclass, and any handled group
    * returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean found;
      int trackIndex = item.getItemId();
      if(trackIndex != -1) {
         switch(item.getGroupId()) {
            // Groups 1 to 3 start the permission chain: with write-settings access it goes
            // straight to the storage check, otherwise that access is requested first. The request
            // type equals the group number.
            case 1:
               if(this.ringtoneEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStoragePermission(1, trackIndex);
                  } else {
                     this.requestWriteSettingsPermission(1, trackIndex);
                  }
               }
               break;
            case 2:
               if(this.notificationEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStoragePermission(2, trackIndex);
                  } else {
                     this.requestWriteSettingsPermission(2, trackIndex);
                  }
               }
               break;
            case 3:
               if(this.alarmEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStoragePermission(3, trackIndex);
                  } else {
                     this.requestWriteSettingsPermission(3, trackIndex);
                  }
               }
               break;
            // Share uses the same description as getTrackDescription builds for the options menu;
            // an empty text falls back to the label of audioSourceId.
            case 4:
               if(this.shareEnabled) {
                  Intent shareIntent = null;
                  if(this.playlist != null) {
                     AudioItem releaseNotes = this.playlist.getItem(trackIndex);
                     if(releaseNotes != null) {
                        String shareItemText = this.getTrackDescription(releaseNotes);
                        if(shareItemText.length() == 0) {
                           shareItemText = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.audioSourceId)});
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareItemText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts
            // the fetch.
            case 6:
               if(this.playlist != null) {
                  AudioItem playlistItem = this.playlist.getItem(trackIndex);
                  if(playlistItem != null) {
                     playlistItem.type.isLiveStream();
                     this.pendingTrackInfoItem = playlistItem;
                     this.showDialog(3);
                  }
               }
               break;
            // Groups 11 and 12 download a downloadable, non-live item, with and without autoplay;
            // without a bound cache service the request goes as a DOWNLOAD intent that starts the
            // cache service.
            case 11:
               if(this.playlist != null) {
                  AudioItem playlistItem = this.playlist.getItem(trackIndex);
                  if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                     if(this.cacheService != null) {
                        this.cacheService.download(playlistItem.uri, false, true);
                     } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playlistItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
                        this.startService(cacheIntent);
                     }
                  }
               }
               break;
            case 12:
               if(this.playlist != null) {
                  AudioItem playlistItem = this.playlist.getItem(trackIndex);
                  if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                     if(this.cacheService != null) {
                        this.cacheService.download(playlistItem.uri, false, false);
                     } else {
                        Intent cacheIntent2 = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent2.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playlistItem.uri);
                        cacheIntent2.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
                        this.startService(cacheIntent2);
                     }
                  }
               }
               break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
               if(this.playlist != null && this.cacheService != null) {
                  AudioItem playlistItem = this.playlist.getItem(trackIndex);
                  if(playlistItem != null) {
                     this.cacheService.cancelDownload(playlistItem.uri);
                  }
               }
               break;
            case 14:
               this.playTrack(trackIndex);
               break;
            case 15:
               this.playTrack(trackIndex);
               break;
            // Pause and stop act only when the index is this list's current track in the service;
            // startPosition and auto-resume are reset before the intent is sent.
            case 16:
               if(this.audioService != null && this.playlist != null) {
                  boolean handled = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                  if(handled) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                     this.startService(intent);
                  }
               }
               break;
            case 17:
               if(this.audioService != null && this.playlist != null) {
                  boolean handled = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                  if(handled) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                     this.startService(intent);
                  }
               }
               break;
            // Restart: the current track seeks to 0 and its cache progress is reset; any other
            // track only gets its cache progress reset, which needs the cache service. Rows are
            // redrawn when either happened.
            case 18:
               if(this.audioService != null && this.playlist != null) {
                  boolean handled = false;
                  if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if(this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                     }

                     handled = true;
                  } else if(this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                     handled = true;
                  }

                  if(handled) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Delete goes through the bound cache service, or a DELETE intent when it isn't bound.
            case 19:
               if(this.playlist != null) {
                  AudioItem playlistItem = this.playlist.getItem(trackIndex);
                  if(playlistItem != null) {
                     if(this.cacheService != null) {
                        this.cacheService.deleteItem(playlistItem.uri);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", playlistItem.uri);
                        this.startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }

         // Every handled group reports true, even when its guard skipped the action.
         found = true;
      } else {
         found = super.onContextItemSelected(item);
      }

      return found;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio178154_activity_title);
      // The controls must be inflated before the button lookups below. The
      // inflated layout keeps its own root id (music_controls, used later in
      // onToolbarSwatchReady).
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated;
         inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Buttons found here are cached, and every control click is routed to onClick.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      // Later code calls recyclerView.getAdapter() without checking recyclerView, so this lookup
      // must succeed.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.audioSourceId == -1) {
         this.audioSourceId = AppLabels.getLabelId(this);
      }

      boolean hasPendingWork = false;
      // Restores the track info dialog fields, title text and menu flags; a pending fetch or an
      // open info dialog counts as pending work.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null || this.showingTrackInfo) {
            hasPendingWork = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // With the manager idle, an expandable playlist is loaded from its saved file with a maximum
      // age of 86400000 ms (24 hours), or 0 when track info work is being restored; a
      // non-expandable one is built at once from the resource arrays. While the manager is busy
      // nothing new starts and its broadcast fills the list; on a fresh start the refresh flag is
      // computed here.
      this.awaitingPlaylistSync = false;
      if(!Audio178154_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178154_track_types, R.array.Audio178154_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylist(!this.showingTrackInfo && !hasPendingWork ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio178154/playlist_652671_627090_178154";
            expander = expander.fromResources(this, R.array.Audio178154_track_files, R.array.Audio178154_track_titles, R.array.Audio178154_track_descriptions, R.array.Audio178154_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = this.loadShuffleMode();
            expander.repeatMode = this.loadRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshPlaylistView();
         }
      } else {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178154_track_types, R.array.Audio178154_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio178154_PlaylistManager.isExpanding(this)) {
            this.showProgressIndicator();
         }
      }

      // The hardware volume keys control playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout tempLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.show(this, tempLayout);
      WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if(display != null) {
         this.lastRotationValue = display.getRotation();
      }

      // -1 asks for theme colors; onToolbarSwatchReady may apply other colors later.
      this.applyToolbarColors(-1);
   }

   /**
    * Dialog 2 is the track info view that onPrepareDialog fills; dialog 3 is a cancellable
    * indeterminate spinner. Cancelling the spinner cancels the fetch and removes the dialog, so
    * the next showDialog(3) builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio178154.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio178154.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public final void onCancel(DialogInterface dialog) {
                  if(Audio178154.this.trackInfoTask != null) {
                     Audio178154.this.trackInfoTask.cancel(true);
                     Audio178154.this.trackInfoTask = null;
                     Audio178154.this.pendingTrackInfoItem = null;
                     Audio178154.this.removeDialog(3);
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
    * Share is pinned as an always-visible action when enabled. The refresh item is kept and stored
    * only when needRefreshAction is set, and a spinner requested before the menu existed is shown
    * now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuEnabled) {
         MenuItem config = menu.findItem(R.id.share);
         if(config != null) {
            config.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(config != null) {
               config.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               config.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressActive) {
            this.showProgressIndicator();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any running fetch and drops the service reference; unbinding already happened in
    * onStop.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
   }

   /**
    * block true means handled here. Repeat entries without a playlist and both shuffle entries
    * leave it false, so the superclass also gets them; the shuffle entries still apply the mode
    * first.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean block = true;
      switch (item.getItemId()) {
         case R.id.refresh:
            this.savePlaylistState();
            this.expandPlaylist();
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               break;
            }
            block = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               break;
            }
            block = false;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               break;
            }
            block = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         // Share text prefers the service's now-playing text, ignoring an empty text or no_track,
         // plus the uri of a remote current item; without a playing track it uses the local
         // current item's description, and as a last resort the app label.
         case R.id.share:
            String sound = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
               String otherAppIntent = this.audioService.getNowPlayingText();
               if(otherAppIntent != null && otherAppIntent.length() > 0 && !otherAppIntent.equals(this.getString(R.string.no_track))) {
                  sound = this.getString(R.string.listening_to, new Object[]{otherAppIntent});
               }

               AudioItem intent1 = this.audioService.getCurrentItem();
               if(intent1 != null && intent1.isRemote()) {
                  if(sound.length() > 0) {
                     sound = sound + " ";
                  }

                  sound = sound + intent1.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               sound = this.getTrackDescription(this.playlist.getCurrentItem());
            }

            if(sound.length() == 0) {
               sound = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.audioSourceId)});
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", sound);
            this.startActivity(intent);
            break;
         case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            block = false;
            break;
         case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            block = false;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         default:
            block = false;
            break;
      }

      return block || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the scroll position and current track every time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Each optional section has a heading, a divider line and a text view, all shown when its
         // value is non-empty and all hidden otherwise; an empty title shows track_has_no_title
         // instead.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = null;
            View titleHeading = null;
            View titleLine = null;
            View infoSection;

            infoSection = this.trackInfoView.findViewById(R.id.title_text);
            if (infoSection != null) {
               textView = (TextView) infoSection;
               if (this.trackInfoTitle != null && (this.trackInfoTitle.length() > 0)) {
                  textView.setText(this.trackInfoTitle);
               } else {
                  textView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            titleHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            titleLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && (this.trackInfoArtist.length() > 0)) {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.VISIBLE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.GONE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            titleHeading = this.trackInfoView.findViewById(R.id.album_heading);
            titleLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && (this.trackInfoAlbum.length() > 0)) {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.VISIBLE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.GONE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            titleHeading = this.trackInfoView.findViewById(R.id.year_heading);
            titleLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && (this.trackInfoYear.length() > 0)) {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.VISIBLE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.GONE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            titleHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            titleLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && (this.trackInfoShoutcast.length() > 0)) {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.VISIBLE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.GONE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            titleHeading = this.trackInfoView.findViewById(R.id.description_heading);
            titleLine = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && (this.trackInfoDescription.length() > 0)) {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.VISIBLE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out.
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio178154.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (titleHeading != null) {
                  titleHeading.setVisibility(View.GONE);
               }

               if (titleLine != null) {
                  titleLine.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Starts the fetch that matches the item type. Live streams with a new uri use
         // MetadataFetchTask, and a repeated uri goes straight to showTrackInfo with empty
         // metadata. Asset items open a file descriptor under the playlist folder, e.g. folder
         // sounds and uri a.mp3 open sounds/a.mp3. Other items use LocalTrackInfoTask on the uri.
         final AudioItem audioItem = this.pendingTrackInfoItem;
         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
               if (this.isNewHtml(audioItem.uri)) {
                  this.pendingTrackInfoItem = audioItem;
                  Audio178154MetadataListener listener = new Audio178154MetadataListener(this, audioItem);
                  MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                  this.trackInfoTask = streamTask;
                  streamTask.execute(new String[]{audioItem.uri});
               } else {
                  this.showTrackInfo(audioItem, TrackMetadata.empty());
               }
            } else {
               this.pendingTrackInfoItem = audioItem;
               Audio178154TrackInfoListener listener = new Audio178154TrackInfoListener(this, audioItem);
               boolean isAsset = audioItem.isAsset();
               if (isAsset){
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                  this.trackInfoTask = assetTask;

                  try {
                     String trackPath = audioItem.uri;
                     String playlistPath = this.playlist != null ? this.playlist.folder : null;
                     if (playlistPath != null && !"".equals(playlistPath)) {
                        trackPath = playlistPath + "/" + trackPath;
                     }
                     assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(trackPath) });
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Audio178154TrackInfoRunnable(this, audioItem));
                     }
                  }
               } else {
                  LocalTrackInfoTask remoteTask = new LocalTrackInfoTask(listener);
                  this.trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{audioItem.uri});
               }
            }

         } else if(this.handler != null) {
            // No pending item, which can happen when restored with nothing in flight. The spinner
            // is removed, with a long toast, through the handler rather than while it is being
            // prepared.
            this.handler.post(new Audio178154ErrorRunnable(this));
         }

      }
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes; an unexpected
    * repeat value checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
      if(shuffle_mode != null) {
         SubMenu subMenu = shuffle_mode.getSubMenu();
         if(subMenu != null) {
            int shuffle_mode1 = this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
            MenuItem item = subMenu.findItem(shuffle_mode1);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
      if(repeat_mode != null) {
         SubMenu subMenu = repeat_mode.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            int id;
            switch(repeatMode) {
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
            }

            MenuItem item = subMenu.findItem(id);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes are the request types 1 to 3; a grant calls setAsSound with pendingTrackIndex
    * and sound type 1, 2 or 4. Denied, empty or unknown results do nothing more, and the pending
    * request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, 1);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, 2);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Only expandable playlists refresh on return: an EXPANDED status expands again and a SAVED
    * status reloads with the 24 hour maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus weatherStatus = Audio178154_PlaylistManager.readStatus(this);
         if (weatherStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (weatherStatus == PlaylistStatus.SAVED) {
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

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track info state so a recreated screen can reopen the dialog with the same text and
    * scroll. The offset is read from the view only while the dialog is shown; otherwise no offset
    * is written and restore uses 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service unless connected or a bind is pending, binds the cache service if not
    * bound, registers each of the three receivers once, then refreshes the seek bar.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.audioServiceConnected && !this.audioServiceBinding) {
         this.audioServiceBinding = true;
         Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if(!this.cacheServiceBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // The audio service receiver is registered through AudioCacheService.registerAppReceiver,
      // the other two directly on the activity.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Reverses onStart: saves an expandable playlist unless the manager is already saving or
    * expanding, cancels CacheSyncTask, unbinds both services, unregisters the receivers and drops
    * cached views so the next start looks them up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio178154_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.audioServiceConnected) {
         this.unbindService(this.audioServiceConnection);
         this.audioServiceConnected = false;
         this.audioServiceBinding = false;
      }
      if(this.cacheServiceBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideProgressIndicator();
   }

   /**
    * A swatch of -1 keeps the controls background; the contrasting text color, where -1 means
    * theme colors, always reaches applyToolbarColors.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int contrastingTextColor) {
      if(swatchColor != -1) {
         this.toolbarSwatchColor = swatchColor;
         LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarSwatchColor);
         }
      }

      this.applyToolbarColors(contrastingTextColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   static {
      sDefaultFlag = true;
      // One ParentChecker shared by all instances, used by isParentReachable.
      parentChecker = new MivorioActivity.ParentChecker();
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Handles the manager's answers. LOADED and EXPANDED both install the list from the static slot
    * with the saved modes, reconcile it with the service and redraw; only LOADED saves it again
    * and restores the seek bar and blink state. NOT_LOADED falls back to expanding, and ERROR
    * hides the spinner for an ERROR_EXPANDING status.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // playing is decided before this.playlist is replaced, so it compares the service with
            // the previous list; when the service had no list or held the previous one, the new
            // list is handed over after syncServicePlaylist even if that returned early.
            boolean playing = false;
            if(Audio178154.this.audioService != null) {
               if(Audio178154.this.audioService.getPlaylist() == null || Audio178154.this.audioService.getPlaylist().isSameAs(Audio178154.this.playlist)) {
                  playing = true;
               }
            }

            Playlist.RepeatMode repeatMode = Audio178154.this.loadRepeatMode();
            Playlist.ShuffleMode playlistMode = Audio178154.this.loadShuffleMode();
            Playlist loadedPlaylist = Audio178154_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               Audio178154.this.playlist = loadedPlaylist;
               Audio178154.this.playlist.repeatMode = repeatMode;
               Audio178154.this.playlist.shuffleMode = playlistMode;
               Audio178154.this.syncServicePlaylist(Audio178154.this.playlist);
               Audio178154.this.refreshPlaylistView();
               Audio178154.this.updateShuffleIndicator(Audio178154.this.loadShuffleMode());
               Audio178154.this.updateRepeatIndicator(Audio178154.this.loadRepeatMode());
               Audio178154.this.savePlaylist();
               if(playing) {
                  Audio178154.this.audioService.setPlaylist(Audio178154.this.playlist);
                  Audio178154.this.audioService.startPosition = 0;
               }

               Audio178154.this.updateSeekBar();
               if(Audio178154.this.audioService != null && Audio178154.this.isPlayingPlaylist()) {
                  AudioService.PlaybackState tState = Audio178154.this.audioService.getState();
                  if(tState == AudioService.PlaybackState.Paused) {
                     if(Audio178154.this.blinkController != null) {
                        Audio178154.this.blinkController.start();
                     }
                  }
               }
            }
         } else if ("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio178154.this.expandPlaylist();
         } else if ("com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playing = false;
            if (Audio178154.this.audioService != null) {
               if (Audio178154.this.audioService.getPlaylist() == null || Audio178154.this.audioService.getPlaylist().isSameAs(Audio178154.this.playlist)) {
                  playing = true;
               }
            }

            Playlist.RepeatMode repeatMode = Audio178154.this.loadRepeatMode();
            Playlist.ShuffleMode playlistMode = Audio178154.this.loadShuffleMode();
            Playlist loadedPlaylist = Audio178154_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               Audio178154.this.playlist = loadedPlaylist;
               Audio178154.this.playlist.repeatMode = repeatMode;
               Audio178154.this.playlist.shuffleMode = playlistMode;
               Audio178154.this.syncServicePlaylist(Audio178154.this.playlist);
               Audio178154.this.refreshPlaylistView();
               Audio178154.this.updateShuffleIndicator(Audio178154.this.loadShuffleMode());
               Audio178154.this.updateRepeatIndicator(Audio178154.this.loadRepeatMode());
               if (playing) {
                  Audio178154.this.audioService.setPlaylist(Audio178154.this.playlist);
                  Audio178154.this.audioService.startPosition = 0;
               }
            }

            Audio178154.this.hideProgressIndicator();
         } else if (!"com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev627090.app652671.Audio178154.PlaylistManager.broadcast.ERROR".equals(action)) {
            String savedString = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
            if (savedString != null) {
               // Enum.valueOf throws for a status name that matches no constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(savedString);
               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     Audio178154.this.hideProgressIndicator();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Acts only while the service plays this screen's list. STATE_CHANGED updates title, buttons,
    * seek bar and blinking for the new state, then redraws the rows; POSITION_CHANGED moves the
    * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the message in the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio178154.this.isPlayingPlaylist()) {
            if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
               intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
               // valueOf fails on a missing or unknown state name.
               switch (AudioService.PlaybackState.valueOf(stateName)) {
                  // Stop resets the bar to 0 and the label to 0:00, shows play, ends blinking with
                  // the time visible, and blanks the title unless it already shows no_track.
                  case Stopped:
                     if (Audio178154.this.seekBar == null) {
                        Audio178154.this.seekBar = (SeekBar) Audio178154.this.findViewById(R.id.seekbar);
                     }

                     if (Audio178154.this.seekBar != null) {
                        Audio178154.this.seekBar.setProgress(0);
                     }

                     Audio178154.this.setCurrentTimeText("0:00");
                     Audio178154.this.updatePlayPauseButtons(false);
                     if (Audio178154.this.blinkController != null && Audio178154.this.currentTimeView != null) {
                        Audio178154.this.blinkController.stop();
                        Audio178154.this.currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (Audio178154.this.statusText != null && !Audio178154.this.statusText.equals(Audio178154.this.getString(R.string.no_track))) {
                        Audio178154.this.setTrackTitle("");
                     }
                     break;
                  // Preparing shows the service's now-playing text and the pause button while the
                  // position is reset.
                  case Preparing:
                     if (Audio178154.this.audioService != null) {
                        Audio178154.this.setTrackTitle(Audio178154.this.audioService.getNowPlayingText());
                     }

                     Audio178154.this.updatePlayPauseButtons(true);
                     if (Audio178154.this.blinkController != null && Audio178154.this.currentTimeView != null) {
                        Audio178154.this.blinkController.stop();
                        Audio178154.this.currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (Audio178154.this.seekBar != null) {
                        Audio178154.this.seekBar.setProgress(0);
                     }

                     Audio178154.this.setCurrentTimeText("0:00");
                     break;
                  // Playing refreshes everything through updateSeekBar, which also restarts the
                  // progress loop.
                  case Playing:
                     Audio178154.this.updateSeekBar();
                     Audio178154.this.updatePlayPauseButtons(true);
                     if (Audio178154.this.blinkController != null && Audio178154.this.currentTimeView != null) {
                        Audio178154.this.blinkController.stop();
                        Audio178154.this.currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Pausing makes the time label blink until another state stops it.
                  case Paused:
                     Audio178154.this.updatePlayPauseButtons(false);
                     if (Audio178154.this.blinkController != null) {
                        Audio178154.this.blinkController.start();
                     }
                     break;
                  default:
                     break;
               }

               RecyclerView.Adapter adapter = Audio178154.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
                  if (Audio178154.this.seekBar != null) {
                     int timeStr = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                     Audio178154.this.seekBar.setProgress(timeStr);
                     Audio178154.this.setCurrentTimeText(TimeFormatter.format(timeStr));
                  }
                  return;
               }

               if("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                  String stateName = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                  // An empty text becomes no_track. With the service stopped and a real title on
                  // screen, incoming text is replaced by an empty title, so a stopped player
                  // doesn't show a track name.
                  if(stateName == null || stateName.length() == 0) {
                     stateName = Audio178154.this.getString(R.string.no_track);
                  } else if(Audio178154.this.audioService != null && Audio178154.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio178154.this.statusText != null && !Audio178154.this.statusText.equals(Audio178154.this.getString(R.string.no_track))) {
                     stateName = "";
                  }

                  Audio178154.this.setTrackTitle(stateName);
                  return;
               }

               // Only the ERROR action passes this test, and its message replaces the title when
               // present.
               if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
                  String stateName = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                  if (stateName != null) {
                     Audio178154.this.setTrackTitle(stateName);
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   // Brings the cache states of the playlist items in line with the player and the files on storage.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute; every read in doInBackground and onPostExecute goes through
       * it.
       */
      Audio178154 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         if(this.activity.playlist != null && this.activity.cacheService != null) {
            // currentItem2 holds whether caching is enabled and playlistIsSame2 whether
            // auto-download is on; without a playlist or cache service the task reports no change.
            boolean currentItem2 = CacheSettings.isCacheEnabled();
            boolean playlistIsSame2 = CacheSettings.isAutoDownloadEnabled();
            boolean runAutomatically;
            AudioItem currentItem1;
            if(this.activity.audioService != null) {
               // runAutomatically is true when the service holds this list; only then does the
               // service's current item count as the track now playing.
               runAutomatically = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               if(runAutomatically) {
                  currentItem1 = this.activity.audioService.getCurrentItem();
               } else {
                  currentItem1 = AudioItem.empty();
               }

               int trackCount = this.activity.playlist.size();

               // Stops early once the task is cancelled, e.g. by onStop.
               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem playlistItem = this.activity.playlist.getItem(i);
                  if(playlistItem != null) {
                     String url = playlistItem.uri;
                     boolean isNowPlaying = playlistItem.isSameTrack(currentItem1);
                     if(this.activity.cacheService.contains(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(url);
                        if(cacheItem.finished) {
                           // A finished entry stays finished only if caching is enabled and its
                           // file exists at the cache service's path; otherwise it is unmarked and
                           // the rows need a redraw.
                           boolean mediaExists = currentItem2 && this.activity.cacheService != null && url != null && url.length() > 0 && (new File(this.activity.cacheService.getFilePath(url))).exists();
                           if(!mediaExists) {
                              this.activity.cacheService.setFinished(url, false);
                              changed = true;
                           }
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        if(playlistIsSame2 && status == CacheItem.CacheState.QUEUED) {
                           if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                              this.activity.cacheService.download(playlistItem.uri, false, false);
                           }
                        } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!runAutomatically || !isNowPlaying)) {
                           this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The now-playing item takes the live service state, STREAMING or PLAYING
                     // while playing and PAUSED while paused; a stopped service leaves its state
                     // as set above.
                     if(runAutomatically && isNowPlaying) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service only the finished-file check runs.
               int trackCount = this.activity.playlist.size();

               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem playlistItem = this.activity.playlist.getItem(i);
                  if(playlistItem != null) {
                     String url = playlistItem.uri;
                     if(this.activity.cacheService.contains(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(url);
                        if(cacheItem.finished) {
                           runAutomatically = currentItem2 && this.activity.cacheService != null && url != null && url.length() > 0 && (new File(this.activity.cacheService.getFilePath(url))).exists();
                           if(!runAutomatically) {
                              this.activity.cacheService.setFinished(url, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         } else {
            if(this.activity.playlist != null) {
               AudioCacheService cacheService = this.activity.cacheService;
            }

            changed = false;
         }

         // changed tells onPostExecute whether any cache state moved and the rows need a redraw.
         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object arg0) {
         // Rows are redrawn only when some state changed and the list view exists.
         Boolean changed = (Boolean)arg0;
         if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
