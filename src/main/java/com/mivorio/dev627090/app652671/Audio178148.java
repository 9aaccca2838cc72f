/*
 * Shows one audio playlist as a scrolling list with transport controls (play, pause, previous,
 * next, shuffle, repeat), a seek bar and a track title. Playback is driven through a bound
 * AudioService, and download state through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded and expanded by Audio178148_PlaylistManager. That manager
 * answers with broadcasts that PlaylistManagerReceiver turns into the activity's playlist and
 * hands to the audio service. Playback changes come back as AudioServiceReceiver broadcasts, which
 * move the seek bar, the title and the blinking time label. Once both services are bound, in
 * either order, CacheUpdateTask brings the cache entries in line with the playlist. onStart binds
 * the services and registers the receivers, and onStop undoes all of it. Shuffle and repeat
 * choices live in shared preferences. Setting a track as a ringtone goes through a write-settings
 * grant, then a storage permission, then SetRingtoneService.
 */
package com.mivorio.dev627090.app652671;

import android.app.Activity;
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. Several view fields are looked up lazily and set back to null in onStop,
 * so helpers look them up again when they find null.
 */
public class Audio178148 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener {

	/**
	 * Applies playback broadcasts from the audio service to this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this very playlist. This
			// keeps playback started from another list from moving this seek bar or title.
			if (isPlayingCurrent()) {

				if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {

					String newState = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);

					// The STATE extra must be the exact name of a PlaybackState constant.
					// Enum.valueOf throws for any other string, and for null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
					switch (state) {
						// A new track is starting, so the title is refreshed from the service, the
						// pause button is shown and the position display is reset to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControls(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updateControls(true);
							stopBlink();
							break;

						// Brings back the play button and makes the current-time label blink while
						// paused.
						case Paused:
							updateControls(false);
							startBlink();
							break;

						// Stopping blanks the title, except when it already shows the no_track
						// placeholder, so that placeholder stays visible after a stop.
						case Stopped:
							resetProgress();
							updateControls(false);
							stopBlink();
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;

						default:
					}

					// Every state change redraws all rows so each row's play, pause or stop icon
					// follows the service. recyclerView is set in onCreate and is not checked for
					// null here.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged(); // Update icons
					}

				} else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {

					// The position extra goes straight into the seek bar, in the same units as the
					// maximum that updateSeekBar takes from getDuration.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

				} else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
					// Chooses the shown text. Null or empty text becomes the no_track placeholder.
					// Any other text is blanked when the service is stopped, unless the title
					// already reads no_track; for example, a "Song" update after a stop shows "".
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);

				} else if ("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {

					// A null error message leaves the current title in place.
					String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist on a worker thread, reading the
	 * activity's fields through the activity reference. It returns a Boolean telling onPostExecute
	 * whether any entry changed. Both service connections start it once the other service is also
	 * bound, and onStop cancels it.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); doInBackground dereferences it without a null check.
		 */
		Audio178148 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {

			boolean modifiedCache = false;

			// Without a playlist or a bound cache service, nothing is touched and the result is
			// false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {

				boolean saveCachedFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The service's current item only counts when the service plays this same
					// playlist; otherwise AudioItem.empty() is used. itemIsCurrent is only acted
					// on together with playerIsCurrent.
					boolean playerIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// The loop checks isCancelled before each item, so cancel(true) from onStop
					// ends it between items.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// Clears the finished mark when caching is switched off, or when
								// no file exists at the cache path for that URI.
								if (cacheItem.finished) {
									if (!saveCachedFiles || !activity.isCached(itemUri)) {
										activity.cacheService.setFinished(itemUri, false);
										modifiedCache = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Auto-download starts queued items only when they are
								// downloadable and not live streams, using the same flags as the
								// context menu's plain Download.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!playerIsCurrent || !itemIsCurrent) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										modifiedCache = true;
									}
								}
							}
							// The current track's mark is then set from the live service:
							// STREAMING while streaming, PLAYING while playing a file, PAUSED
							// while paused. A stopped player leaves the mark as the checks above
							// set it.
							if (playerIsCurrent && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										modifiedCache = true;
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										modifiedCache = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									modifiedCache = true;
								}
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.finished) {
									if (!saveCachedFiles || !activity.isCached(itemUri)) {
										activity.cacheService.setFinished(itemUri, false);
										modifiedCache = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(modifiedCache);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean modifiedCache = (Boolean) o;
			// Runs on the main thread. It redraws the rows only when an entry changed and the task
			// was not cancelled.
			if (isCancelled() || !modifiedCache) {
				return;
			}

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Update icons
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
	 * Keys for values kept in the instance-state Bundle. STATE_LIST_INDEX, STATE_PLAYER_STATE and
	 * STATE_CURRENT_TRACK are written to the activity's private preferences instead, by
	 * savePosition.
	 */
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The list shown here. onServiceConnected can swap it for the service's own instance, and
	 * PlaylistManagerReceiver replaces it with the manager's result.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Compared with a live stream's URI in isNewHtml; metadata is fetched only when they differ.
	 * It is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;
	private CacheManager cacheManager;
	private CacheUpdateTask cacheUpdateTask;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private int toolbarColor;
	/**
	 * Applied to buttons and text until applyColors replaces it.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * -1 means the label has not been looked up yet; onCreate fills it once.
	 */
	int appLabelId = -1;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued, so that a second onStart before the connection arrives does not
	 * bind again. It is cleared in onStop.
	 */
	private boolean bindRequested = false;
	/**
	 * Records that showProgress ran before the menu existed; onCreateOptionsMenu then shows the
	 * spinner.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh action. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, the next audio service connection or refreshList starts track 0 and clears the
	 * flag. onCreate sets it to false.
	 */
	private boolean pendingRestore;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private MenuItem refreshItem;
	private String statusText;
	private boolean blinkVisible = false;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * -1 means no request is pending. The pair carries the chosen action and track across the
	 * confirm dialog, the system settings screen and the permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo relies on this.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Each tick shows the current-time label if blinkVisible is set and hides it otherwise, then
	 * flips the flag, so the label alternates between visible and hidden.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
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
	 * From API 23 on, changing system sound settings needs a per-app grant. Earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks the playlist manager service to expand the list from the track resource arrays and save
	 * it to the JSON file. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and
	 * the progress spinner stays up until one of them arrives.
	 */
	private void expandPlaylist() {

		Intent playlistIntent = new Intent("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio178148_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio178148/playlist_652671_627090_178148";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The configured expander is handed over through a static setter rather than the intent,
		// so it has to be in place before startService runs.
		Audio178148_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio178148_track_files);
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio178148_track_titles);
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio178148_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio178148_track_types);
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178148_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showProgress();
	}

	/**
	 * With -1, the accent colour is the contrast colour of the toolbar theme's primary colour;
	 * otherwise the given colour is used. iconColor is a muted blend used for the shuffle and
	 * repeat indicators when they are off.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			// No color provided, use a default.
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute did not resolve, so the accent keeps its
			// previous value.
			if (theme != 0) {
				int colorPrimary = ThemeUtils.getStyleColor(this, theme);
				accentColor = ThemeUtils.getContrastColor(colorPrimary);
			}
		} else {
			accentColor = color;
		}

		iconColor = accentColor;
		// iconColor falls back to the accent itself when the toolbar theme cannot be resolved.
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int colorPrimary = ThemeUtils.getStyleColor(this, theme);
			iconColor = ThemeUtils.getInactiveColor(colorPrimary, accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
	 * The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one leads to
	 * expandPlaylist. Callers pass 86,400,000 (24 hours), or 0 from onCreate when track info was
	 * showing.
	 */
	private void loadPlaylist(long maxAge) {

		Intent playlistIntent = new Intent("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.action.LOAD", null,
				this, Audio178148_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178148_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Stores the request code and track first, so the dialog, the permission result and
	 * onActivityResult can read them later. If storage is already granted, the track is set at
	 * once and the pending pair is cleared. Otherwise either a rationale dialog is shown or
	 * permission is requested directly, and the result arrives in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds the requestCode stored
										// above at this point.
										ActivityCompat.requestPermissions(
												Audio178148.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// Declining, or any other button, drops the pending request so
									// a later result cannot act on it.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes map to ringtone types: 1 gives 1, 2 gives 2, 3 gives 4. These are
			// RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values.
			switch (requestCode) {
				case 1:
					setAudioAs(trackIndex, 1);
					break;

				case 2:
					setAudioAs(trackIndex, 2);
					break;

				case 3:
					setAudioAs(trackIndex, 4);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and that a ringtone is only set on a device with telephony.
	 * The first failed check shows a toast and returns. On success the item, the playlist folder
	 * and the type go to SetRingtoneService.
	 */
	private void setAudioAs(int trackIndex, int whatAs) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(whatAs)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getTypeName(whatAs)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only ringtones need a phone; notification and alarm sounds can also be set on devices
		// without telephony.
		if (!hasTelephony() && (whatAs == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", whatAs);
		startService(intent);

	}

	/**
	 * Only types 1, 2 and 4 have a name; any other value throws IllegalArgumentException. Every
	 * caller in this class passes one of these three.
	 */
	private String getTypeName(int type) {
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
	 * Receives the audio service, brings its playlist in line with this one and updates the seek
	 * bar and the indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// If the service has no playlist or an empty one, it takes ours. If it holds the same
			// playlist, we adopt its instance so both share one current index. If it holds a
			// different playlist, it is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// First time so don't change current track.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						// The list is what we expect
						playlist = servicePlaylist;
						// Track may have changed so don't continue playing current track.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (pendingRestore) {
					playTrack(0);
					pendingRestore = false;
				}
			}
			updateIndicators();
			// The cache task needs both services. This connection starts it only if the cache
			// service is already bound, and cacheConnection does the mirror check, so whichever
			// service connects second starts it.
			if (cacheBound) {
				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.activity = Audio178148.this;
				cacheUpdateTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service and points it at this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.queueCacheFile("Audio178148_cache.dat");
			if (serviceBound) {
				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.activity = Audio178148.this;
				cacheUpdateTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag so the next onStart binds the cache service again.
			cacheBound = false;
			cacheManager = null;
		}
	};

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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current index. Prev and next go
	 * through the service only when it plays this list; otherwise they just move the local cursor
	 * and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Make sure AudioService has current playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the service is asked for index 0.
				intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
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
		}
	}

	/**
	 * Inflates the controls stub, wires the buttons, restores saved state, then chooses where the
	 * playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio178148_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its layout file instead of taking the
			// stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this call and later getAdapter calls do not check
		// for null.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		boolean isShowingTrackInfo = false;

		// Restores the track-info dialog state. A saved pendingItem means a fetch was running,
		// which counts as showing track info.
		if (savedInstanceState != null) {
			isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				isShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Only a saved title is reapplied; otherwise the title view keeps its layout text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		pendingRestore = false;
		// If the manager is idle, an expandable list is loaded from its saved file and gets a
		// refresh action. A static list is built from the resource arrays and shown at once.
		if (!Audio178148_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178148_track_types, R.array.Audio178148_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long loadMaxAge;
				// With track info showing, 0 is passed instead of 24 hours.
				if (isShowingTrackInfo) {
					loadMaxAge = 0;
				} else {
					loadMaxAge = 24 * 60 * 60 * 1000L; // 24 hours
				}
				loadPlaylist(loadMaxAge);
			} else {
				// Static playlist.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio178148/playlist_652671_627090_178148";
				expander = expander.fromResources(this,
						R.array.Audio178148_track_files,
						R.array.Audio178148_track_titles,
						R.array.Audio178148_track_descriptions,
						R.array.Audio178148_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The playlist manager is still loading or expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio178148_track_types, R.array.Audio178148_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load does not.
			if (Audio178148_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the theme-derived accent until the toolbar swatch arrives.
		applyColors(-1);
	}

	/**
	 * Dialog 2 is built once and reused, and onPrepareDialog fills it each time it is shown.
	 * Dialog 3 is an indeterminate progress dialog whose cancel also cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

			case 2: // Show track info.

				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: // Getting track info.

				ProgressDialog progress = null;

				dialog = progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// removeDialog discards the cached dialog, so the next showDialog(3)
						// builds a new one and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the action bar when sharing is enabled. The refresh item is kept
	 * only for expandable lists and stored so the spinner can be attached to it. A spinner
	 * requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	/**
	 * Share builds its text from the service's now-playing title plus the URI of a remote item.
	 * Failing that, it uses the local current track through describeTrack, and then the app label.
	 * For example, title "Song" with a remote item gives the listening_to text for "Song" followed
	 * by a space and the URI.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		Intent intent;

		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = describeTrack(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			return true;

		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;

		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before expanding so refreshList can scroll back to it.
			savePosition();
			expandPlaylist();
			handled = true;

		} else if (itemId == R.id.shuffle_mode_on) {
			// handled stays false for both shuffle entries, so the item is also passed to super.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

		} else if (itemId == R.id.repeat_mode_off) {
			// Without a playlist, repeat entries are not handled here and go to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		} else if (itemId == R.id.goto_current_track) {
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and the player state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each metadata section shows its heading, divider and text only when its string
	 * is non-empty, and hides all three otherwise. For dialog 3, the fetch for pendingItem starts
	 * here, so it starts each time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Showing track info.

			if (showingTrackInfo && (trackInfoView != null)) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted so it runs after the dialog is laid out; before
							// layout the scroll range is still empty.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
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
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A live stream gets a metadata fetch, unless its URI equals lastBad7Html, in which
			// case empty metadata is shown at once. An asset is read through an opened file
			// descriptor, and any other track is read by URI. The listener objects receive each
			// task's result.
			AudioItem pending = pendingItem;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					// Live stream: fetch the stream metadata.
					if (isNewHtml(pending.uri)) {
						pendingItem = pending;

						Audio178148MetadataListener info = new Audio178148MetadataListener(this, pending);

						MetadataFetchTask info2 = new MetadataFetchTask(info);
						trackInfoTask = info2;
						info2.execute(new String[]{pending.uri});

					} else {
						showTrackInfo(pending, TrackMetadata.empty());
					}
				} else {
					pendingItem = pending;
					Audio178148TrackInfoListener listener = new Audio178148TrackInfoListener(this, pending);
					if (pending.isAsset()) {
						// From assets.
						AssetTrackInfoTask assetInfoTask = null;

						trackInfoTask = assetInfoTask = new AssetTrackInfoTask(listener);
						try {
							String audioFileName = pending.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed, so folder "music" and uri "a.mp3"
							// open "music/a.mp3". With no folder the uri is opened as is.
							if ((audioFolder != null) && (!"".equals(audioFolder))) {
								audioFileName = audioFolder + "/" + audioFileName;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(audioFileName);
							assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio178148TrackInfoRunnable(this, pending));
							}
						}
					} else {
						LocalTrackInfoTask remoteInfoTask = null;

						trackInfoTask = remoteInfoTask = new LocalTrackInfoTask(listener);
						remoteInfoTask.execute(new String[]{pending.uri});
					}
				}
			} else {
				// With no pending item, an error runnable is posted instead of a fetch.
				if (handler != null) {
					handler.post(new Audio178148ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle mode and repeat mode each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem modeMenuItem;
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					modeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					modeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = 0;
				switch (repeatMode) {
					case OFF:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeMenuItem = repeatSubMenu.findItem(repeatMenuItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the track index stored when the request was made. An empty or denied result does
	 * nothing, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAs(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAs(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAs(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, status EXPANDED expands again, status SAVED reloads the
	 * saved file if it is at most 24 hours old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio178148_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours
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
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while track info is showing.
	 * Otherwise the key is absent and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBad7Html);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollContainer != null) {
				trackInfoScrollY = scrollContainer.getScrollY();
				savedInstanceState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type, binds both services if they are not bound, and registers the three
	 * receivers. The audio receiver is registered through AudioCacheService.registerAppReceiver;
	 * the other two use registerReceiver.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev627090.app652671.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding has no pending-request flag, unlike the audio binding.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Disables the seek bar until the audio service is bound and plays this list.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels the cache task, unbinds both services, unregisters the receivers and drops the
	 * cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio178148_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// bindRequested is reset with serviceBound so that the next onStart binds again.
		if ((serviceBound)) {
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

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With titleView null, the next updateSeekBar rereads the title from the service.
		titleView = null;
		seekBar = null;

		hideProgress();
	}

	/**
	 * A colour of -1 leaves the controls' background alone. The accent is passed on, where -1
	 * again means the theme-derived default.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accentColor);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The item id is the track position set in onCreateItemContextMenu, and the group id picks the
	 * action. An id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		int actionCode = item.getItemId();
		if (actionCode != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {

				// The set-as actions first need the write-settings grant, through
				// requestWriteSettings and the system screen, then storage permission. Request
				// codes 1, 2 and 3 travel through both steps.
				case 1: // Set as Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, actionCode);
						} else {
							requestWriteSettings(1, actionCode);
						}
					}
					break;

				case 2: // Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, actionCode);
						} else {
							requestWriteSettings(2, actionCode);
						}
					}
					break;

				case 3: // Set as Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, actionCode);
						} else {
							requestWriteSettings(3, actionCode);
						}
					}
					break;

				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(actionCode);
							if (audioItem != null) {
								String message = describeTrack(audioItem);
								// describeTrack wraps its result in listening_to, so this fallback
								// to the app label only applies if that text comes out empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Stores the item, then shows dialog 3, whose onPrepareDialog starts the metadata
				// fetch.
				case 6: // Show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(actionCode);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3); // Getting track info.
						}
					}
					break;

				// When the cache service is bound it is called directly. Otherwise a DOWNLOAD
				// intent starts it with the same URI and the autoplay flag set to true.
				case 11: // Download with autoplay
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(actionCode);
						if ((audioItem != null) && (audioItem.isDownloadable())
								&& (!audioItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12: // Download
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(actionCode);
						if ((audioItem != null) && (audioItem.isDownloadable())
								&& (!audioItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: // Cancel download
				{
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(actionCode);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both start the tapped track.
				case 14: // Play
					playTrack(actionCode);
					break;

				case 15:
					playTrack(actionCode);
					break;

				// Pause only acts when the tapped row is the track the service is playing from
				// this same playlist.
				case 16: // Pause the current track
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(actionCode)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17: // Stop the current track
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(actionCode)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// For the track the service is playing here, playback is rewound to 0 and its
				// saved progress is zeroed when the cache is bound. For any other track, only the
				// saved progress is zeroed, which needs the cache service. Rows are redrawn only
				// if something changed.
				case 18: // Reset progress
					if ((audioService != null) && (playlist != null)) {
						boolean updateList = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actionCode)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(actionCode), 0);
							}
							updateList = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(actionCode), 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Without a bound cache service, the delete is sent as a DELETE intent that starts
				// the service.
				case 19: // Delete cached file
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(actionCode);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Returns at once, so unknown groups skip the handled flag below.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Group ids here match the cases in onContextItemSelected, and the item id carries the row
	 * position that those cases read back as actionCode. The ringtone entry is only offered on
	 * devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if ((playlist != null) && (playlist.isValidIndex(position))) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneEnabled) && (hasTelephony())) {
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

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
	 * three are empty, then appends the URI for remote items. For example, title "Song", album
	 * "Live" and artist "Band" give "Song (Live, Band)". Without a title the URI is used instead,
	 * or "" if it is also empty, and the result is always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {

		String description = "";

		if (audioItem != null) {
			description = audioItem.title;
			if ((description != null) && (description.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + audioItem.uri;
				}
			} else {
				description = audioItem.uri;
				if ((description == null) || (description.length() == 0)) {
					description = "";
				}
			}
		}
		description = getString(R.string.listening_to, description);

		return description;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only when the cache service is bound and a file exists at its cache path for this URI.
	 */
	private boolean isCached(String fileName) {
		boolean cached = (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& (new File(cacheService.getFilePath(fileName)).exists());
		return cached;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the row saved by savePosition, and honours pendingRestore by playing track 0 when
	 * the service is stopped or is paused on another list.
	 */
	private void refreshList() {

		if (recyclerView != null) {

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio178148);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRestore && (playlist != null) && (audioService != null)) {
				boolean playerIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playerIsCurrent)) {
					playTrack(0);
				}
				pendingRestore = false;
			}
		}
	}

	/**
	 * Reads the mode from the shared "AudioActivity" preferences file, with OFF when no value is
	 * stored. The playlist, then the service, then OFF are used only if no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Hands the current playlist to the manager through its static setter before asking it to
	 * save, so the manager saves this list.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.action.SAVE", null, this,
				Audio178148_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178148_playlist.json");
		Audio178148_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shuffles the local list and the service's list. The service's list is left as it is when its
	 * order already matches the local list's, which is the case when both fields hold the same
	 * instance. The mode is then stored, and the optional announcement is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffled = true;
				if (playlist != null) {
					shuffled = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getPlaylistMode call reads the new
				// value.
				editor.commit();
			}
		}
		if ((announcement != null) && (announcement.length() > 0)) {
			showToast(announcement);
		}
	}

	/**
	 * Sets the mode on the service and on the local list, updates the indicator, stores the mode
	 * and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((announcement != null) && (announcement.length() > 0)) {
			showToast(announcement);
		}
	}

	/**
	 * Prepares a newly loaded playlist before handing it to the service. If the service holds a
	 * different playlist, the method returns without handing over. Otherwise the new list's
	 * current index is aligned with the track the service is playing, and its player state is
	 * copied from the service.
	 */
	private void restorePlaylist(Playlist playlist) {
		if ((audioService == null) || (playlist == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.validate();
			if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
				if (!servicePlaylist.isSameAs(playlist)) {
					return;
				}
				// First check if last playing track is still current.
				int findTrack = servicePlaylist.getCurrentIndex();
				if ((findTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(findTrack), audioService.getCurrentItem()))) {
					// Didn't find that track, so find the currently
					// playing track.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						findTrack = playlist.indexOf(currentItem);
						if (findTrack == -1) {
							findTrack = playlist.indexOfUri(currentItem.uri);
						}
					} else {
						findTrack = -1;
					}
				}
				if (playlist.isValidIndex(findTrack)) {
					playlist.setCurrentIndex(findTrack);
				}
			}
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is (NO_POSITION), and the playlist's
	 * player state and current index, in the activity's private preferences.
	 */
	private void savePosition() {

		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, firstIndex);
					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when both exist and the service's playlist is the same as this one; most UI updates
	 * depend on this.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves the local cursor, then has the service play the track. This only happens when both the
	 * adapter and the service can supply it; otherwise only the cursor moves. If the service is
	 * not bound yet, the play intent is also used to bind it.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((audioItem != null) && (audioService != null)) {
			// Make sure service has current playlist and state.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next updateSeekBar reloads the title for the new track.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on each call and enables it only while the service plays this
	 * list. Its maximum is the track duration, and a position or duration of -1 shows "0:00".
	 * While playing, a one-second progress tick is scheduled, and user drags seek only if the list
	 * is still current.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrent())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// Only seek if the service is still playing this
							// playlist; the user may have switched lists.
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							// The time label follows the drag even when the service is no longer
							// playing this list.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updateControls(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the seek bar and time once, then posts itself again after 1000 ms only while the
	 * service is playing. The Playing branch of AudioServiceReceiver restarts the ticks through
	 * updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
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
	 * The pause button is shown only while playing this same playlist, and the play button is
	 * shown in every other case.
	 */
	private void updateControls(boolean isPlaying) {

		boolean playerIsCurrent = isPlaying && isPlayingCurrent();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerIsCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerIsCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is stored even when no title view exists, so onSaveInstanceState keeps the latest
	 * title.
	 */
	private void setTrackTitle(String trackTitle) {

		statusText = trackTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Puts a spinner in the refresh action if the menu exists. Otherwise it sets progressWhenReady
	 * so onCreateOptionsMenu shows it later.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears progressWhenReady too, so a menu created later does not show a stale spinner.
	 */
	private void hideProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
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
	 * Reacts to the playlist manager: a load or expansion result becomes the activity's playlist,
	 * a failed load leads to an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Save current status
				boolean continuePlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Apply status
				Playlist testPlaylist = Audio178148_PlaylistManager.getCurrentPlaylist();
				if (testPlaylist != null) {
					playlist = testPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					restorePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylistFile();

					if (continuePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isPlayingCurrent())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}

				}

			} else if ("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Save current status
				boolean continuePlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Apply status
				Playlist testPlaylist = Audio178148_PlaylistManager.getCurrentPlaylist();
				if (testPlaylist != null) {
					playlist = testPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					restorePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (continuePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideProgress();

			} else if ("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev627090.app652671.Audio178148.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Only ERROR_EXPANDING is acted on, by hiding the spinner; a missing STATUS extra
				// is ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * Does nothing until currentTimeView has been looked up. The label starts visible and then
	 * alternates with each tick.
	 */
	private void startBlink() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The label is left visible at whatever tick the blinking stopped on.
	 */
	private void stopBlink() {
		if (blinkController != null) {
			blinkController.stop();
		}
		// The view is left visible, whatever step the blinking stopped at.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SHUFFLE tints the icon with the accent colour, and any other mode restores the plain icon in
	 * the muted iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
	 * colour. OFF and any other value use the plain icon in iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the pending action, then asks the user to confirm. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult continues from there.
	 */
	private void requestWriteSettings(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// The result code is not used; the grant is checked again with canWriteSettings. When it
		// is granted and the pending pair is still set, the flow moves on to the storage
		// permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	/**
	 * Reuses one Toast, so quick repeated toggles replace the shown text instead of queueing
	 * toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * May be called from any thread: the fields are cleared at once, and all dialog work is posted
	 * to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll is reset so a new track's description starts at the top.
					removeDialog(3); // Getting track info.
					applyTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // Show track info.
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		return (url != null) && (!url.equals(lastBad7Html));
	}

	/**
	 * With metadata, the title becomes the item title, two line breaks, then the song title when
	 * one exists. For example, "Radio" and "Tune" become "Radio", a blank line, then "Tune". The
	 * stream block lists status, listeners, peak, maximum and bitrate, one per line. Without
	 * metadata the stream block is empty. Artist, album and year are always blank, and the
	 * description comes from the item.
	 */
	private void applyTrackInfo(AudioItem audioItem, TrackMetadata metaData) {
		if ((metaData != null) && (metaData != TrackMetadata.empty())) {
			String newline = System.getProperty("line.separator");

			if (metaData.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newline + newline + metaData.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Any non-zero streamStatus counts as online.
			String online = metaData.streamStatus != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline);
			trackInfoShoutcast = online + newline
				+ getString(R.string.metadata_current_listeners,
				metaData.currentListeners,
				metaData.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners,
				metaData.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners,
				metaData.maxListeners) + newline
				+ getString(R.string.metadata_bitrate,
				metaData.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

}
