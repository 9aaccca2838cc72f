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

public class Audio178163
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener
{
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this class; isParentReachable asks it, with the "material" key,
	 * whether a parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Communicates with the AudioService to play/pause/stop/etc
	 */
	private AudioService audioService;
	/**
	 * Receives messages from the AudioService such as state, position and track changes
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by the cache connection and cleared on its disconnect or in onStop; checked together
	 * with serviceBound so the later of the two connection callbacks starts the CacheSyncTask,
	 * which needs both services.
	 */
	private boolean cacheServiceBound;
	/**
	 * The service which caches audio
	 */
	private AudioCacheService cacheService;
	/**
	 * Receives messages from the SetRingtoneService
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Receives messages from the playlist manager when a playlist is loaded/expanded/saved
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Kept so onStop can cancel the running sync; each time both services become bound a new task
	 * replaces it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View displayed by the track info dialog
	 */
	private View trackInfoView;
	/**
	 * Stores the scroll Y value for restoring the track info view after a configuration change
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog, one field per section; onSaveInstanceState stores them and
	 * onCreate reads them back, so a dialog open during recreation shows the same content. A null
	 * or empty field hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is currently being fetched
	 */
	AudioItem pendingTrackItem;
	/**
	 * The fetch started by onPrepareDialog for dialog 3; showTrackInfo clears it when results
	 * arrive, and both the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream url whose info could not be fetched
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays need the playlist manager; the list
	 * is then loaded or expanded through that service, reloaded in onRestart and saved in onStop
	 * instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView may start track 0 under its stopped or paused condition, while
	 * the audio service connection starts track 0 without that condition; both clear the flag, and
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set back to false in each onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; null before the options menu exists or when the menu drops refresh, in
	 * which case spinner requests are kept in progressRequested instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request that arrived before refreshMenuItem existed; onCreateOptionsMenu
	 * replays it, and the flag survives recreation through the instance state bundle.
	 */
	private boolean progressRequested;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel clears it; saved across
	 * recreation so onPrepareDialog refills the dialog, and while set, onCreate asks for the first
	 * playlist load with a zero max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRefreshTask progressTimer;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from AppLabels.getLabelId; the share actions pass it to
	 * AppLabels.getLabel for the fallback text used when no track text exists.
	 */
	int accentThemeId = -1;
	/**
	 * A ringtone request waiting on a permission: type 1, 2 or 3 picks ringtone, notification or
	 * alarm sound and doubles as the permission request code, and the index is the playlist
	 * position. Both return to -1 when the request completes, is refused or is dismissed.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is created on first use and reused, so a new message replaces the text of the one
	 * already showing.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control icons, mostly opaque white in ARGB until applyColors derives both from
	 * the palette or the toolbar theme; the mode icons use activeTint when a mode is on and
	 * inactiveTint when it is off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBindRequested blocks a second bindService between the request and the connection
	 * callback; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gate the per-track context menu entries and whether share appears as an action button; each
	 * flag is checked again when its entry is chosen.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so work posted through
	 * it from track info callbacks can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder, and its serviceRef yields the AudioService
			// instance itself, so this works only for a service running in the same process.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty list keeps it; if isSameAs matches ours, its
				// object replaces ours because it carries the current track. A service with no
				// list or an empty one is given ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's playlist, since it has the current track
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The pending refresh starts track 0 here without the stopped or paused checks
				// that refreshPlaylistView applies.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateModeIcons();

			// The cache connection makes the mirror check, so whichever of the two callbacks runs
			// second starts the sync once both services are bound.
			if (cacheServiceBound) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio178163.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops; audioService keeps its last reference and
			// serviceBindRequested stays set.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueCacheFile("Audio178163_cache.dat");

			if (serviceBound) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio178163.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			progressTimer = null;
		}
	};

	/**
	 * Toggles the current time view on and off while paused
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// The view is shown when the flag is set and hidden otherwise, then the flag
				// flips: starting from false, the first tick hides the time and the next one shows
				// it.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time every second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1,
					// which ProgressBar clamps to its minimum, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					// The runnable reposts itself every second only while the service reports
					// playing, so the loop ends by itself after a pause or stop; updateSeekBar
					// starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for a track from its title, artist, album and year, appends the uri
	 * for remote items, then wraps the text in the listening_to string; a null item, or one with
	 * neither title nor uri, gives an empty middle part.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String displayText;
		if (item != null) {
			displayText = item.title;
			if (displayText != null && displayText.length() > 0) {
				String displayTextArtist = item.artist;
				String displayTextAlbum = item.album;
				String displayTextYear = item.year;
				boolean hasArtist = displayTextArtist != null && displayTextArtist.length() > 0;
				boolean hasAlbum = displayTextAlbum != null && displayTextAlbum.length() > 0;
				boolean hasYear = displayTextYear != null && displayTextYear.length() > 0;

				// Format: title (artist, album, year)
				if (hasArtist || hasAlbum || hasYear) {
					// Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
					// 1999)"; with only a year it is "Song (1999)", and with no artist, album or
					// year the title stands alone.
					String text = displayText + " (";
					if (hasArtist) {
						text = text + displayTextArtist;
						if (hasAlbum) {
							text = text + ", " + displayTextAlbum;
						}
						if (hasYear) {
							text = text + ", " + displayTextYear;
						}
					} else if (hasAlbum) {
						text = text + displayTextAlbum;
						if (hasYear) {
							text = text + ", " + displayTextYear;
						}
					} else if (hasYear) {
						text = text + displayTextYear;
					}
					displayText = text + ")";
				}
				// Remote items get their uri after a space, so a remote track titled "Song" with
				// no other details becomes "Song" followed by a space and its uri.
				if (item.isRemote()) {
					if (displayText.length() > 0) {
						displayText = displayText + " ";
					}
					displayText = displayText + item.uri;
				}
			} else {
				// Without a title the uri alone is used, and the remote suffix is not added a
				// second time.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					displayText = item.uri;
				} else {
					displayText = "";
				}
			}
		} else {
			displayText = "";
		}
		return getString(R.string.listening_to, displayText);
	}

	/**
	 * Stores the request in the pending fields, then either asks for storage permission, using
	 * type as the request code so onRequestPermissionsResult can finish the job, or, when the
	 * permission is already held, sets the sound at once. Example: type 2 and position 5 with the
	 * permission held call setRingtoneFromTrack(5, TYPE_NOTIFICATION).
	 */
	private void requestWriteStoragePermission(int type, int pos) {
		pendingRequestType = type;
		pendingTrackIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, permission is requested only after OK in the
			// explanation dialog; Cancel or dismissing the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// pendingTrackIndex stays set so the permission result can find the
							// track.
							ActivityCompat.requestPermissions(Audio178163.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Type numbers match the context menu group ids 1 to 3; any other value sets nothing
			// and only clears the pending fields.
			switch (type) {
			case 1:
				setRingtoneFromTrack(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge as its maximum age
	 * in milliseconds; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * makes the receiver expand from resources instead.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.LOAD",
				null,
				this,
				Audio178163_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178163_playlist.json");
		loadIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Fills the track info dialog fields from the item and its stream metadata
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata info) {
		// Stream details are skipped when info is null or is the object returned by
		// TrackMetadata.empty(), compared by reference; then only the item title and description
		// are filled.
		if (info != null && info != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// A non-empty song title goes under the item title after a blank line, so "Radio"
				// and "Tune" give "Radio", an empty line, then "Tune".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// One line each: online or offline from streamStatus being non-zero, current and
			// unique listeners, peak, maximum and bitrate, joined by the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared for every item, so onPrepareDialog hides those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with the fetched result; the dialog work is posted to the handler so it runs on the
	 * main thread, where progress dialog 3 is removed before the info dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// The fetch is over, so the task and the pending item are dropped at once and
		// onSaveInstanceState no longer stores the item for a refetch.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					// New content always starts at the top; only a restored dialog reuses a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on keeps whatever drawable is set and applies the active tint; sequential and any
	 * other mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local list, reshuffling it when turned on, then to the service's
	 * list, redraws the icon and stores the mode name under PLAYLIST_MODE for loadShuffleMode; the
	 * toast is skipped for null or empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when hasSameOrder says it does not already
			// match the local list, so matching lists are not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The modes live in a named preferences file shared with loadShuffleMode and
		// loadRepeatMode, separate from the activity's own preferences that hold the list
		// position; commit writes the value before returning.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Off shows the plain icon in the inactive tint, one track switches to the repeat-one icon,
	 * and all tracks uses the plain icon in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (mode) {
			case OFF:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The SRC_IN filter on the next line replaces this primary-color filter, so the
				// active tint is what shows.
				repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike setShuffleMode, the mode reaches the service through its setRepeatMode rather than
	 * through the service's list; the name is stored under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog without a button reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// Pause shows only while playing and while the service holds this playlist; otherwise play
		// shows, so exactly one of the two buttons is visible once both are found.
		boolean displayPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service maps it to; CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Returns false for null or for the url stored in lastBadHtml, so onPrepareDialog skips
	 * fetching metadata for that stream and shows empty details instead.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records the request and offers to open the system write-settings screen; its result returns
	 * to onActivityResult with request code 50, which continues to the storage permission if the
	 * grant is now held.
	 */
	private void requestSettingsPermission(int type, int pos) {
		pendingRequestType = type;
		pendingTrackIndex = pos;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: {
					// The package: uri scopes the settings screen to this app's own entry.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
					startActivityForResult(intent, 50);
					break;
				}
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands the loaded playlist to the service, keeping the service's current track where possible
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Three cases: a service without a list simply receives the loaded one; a service whose
		// list fails isSameAs against the loaded one keeps its own and nothing changes; otherwise
		// the loaded list takes over, carrying the service's current index and player state.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Callers assign the loaded playlist to the playlist field before calling, so this
				// compares the service's list with the loaded one; when isEqualTo matches, the
				// index lookup is skipped and only the state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						// The early return also skips setPlaylist, so a service holding another
						// list is left as it was.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the service's
					// current item; otherwise that item is looked up in the loaded list, first as
					// an item and then by uri. Example: the service says index 4, but its track
					// sits at 7 in the loaded list, so 7 is used.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, from no current item or no match, leaves the loaded list's
					// own current index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the loaded list so it matches the
				// running player.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * A contentTextPaletteColor of -1 means no palette color, so the active tint comes from the
	 * text color of the toolbar theme; the inactive tint is then derived from it through the
	 * theme, or equals it when the theme attribute is missing. Transport controls and time labels
	 * get the active tint and the mode icons the inactive one until updateModeIcons recolors them.
	 */
	private void applyColors(int contentTextPaletteColor) {
		if (contentTextPaletteColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, theme));
			}
		} else {
			activeTint = contentTextPaletteColor;
		}
		inactiveTint = activeTint;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, theme), activeTint);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeTint);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(activeTint);
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, an item at the index, a non-live
	 * track and, for ringtones only, telephony; the first failed check shows a long toast.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Moves the local list to pos, then, only when the adapter has an item there and the service
	 * is known, hands the list to the service and sends a play intent carrying the index.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(pos) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", pos);
			startService(serviceIntent);

			// Dropping the cached title view makes the next updateSeekBar look it up again and set
			// the service's now-playing text.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind, and the connection
			// callback refreshes the seek bar instead.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for toasts; any other value throws
	 * IllegalArgumentException, and setRingtoneFromTrack is only called with the three.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String ringtoneTypeLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeLabel;
	}

	private void startPlaylistExpand() {
		Intent updateIntent = new Intent("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio178163_PlaylistManager.class);

		// The expander is built without tracks; it carries the path, the stored modes and the
		// owner class name, while the resource array ids travel on the intent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio178163/playlist_652671_627090_178163";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The built list goes into the manager's static holder before the service is started with
		// the expand intent.
		Audio178163_PlaylistManager.setLoadedPlaylist(builder.build());

		updateIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178163_track_files);
		updateIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178163_track_titles);
		updateIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178163_track_descriptions);
		updateIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178163_track_types);
		updateIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178163_playlist.json");
		// Because the manager is told to save after expanding, the PLAYLIST_EXPANDED handler,
		// unlike the loaded one, does not call savePlaylist.
		updateIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(updateIntent);

		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshProgress();
	}

	private void setTrackTitle(String title) {
		// statusText keeps the text so onSaveInstanceState can restore the title and the state
		// broadcasts can compare it with the no_track string.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row that savePlaylistState stored under listIndex.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178163));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int topIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: track 0 starts when the service is stopped, or when it
				// is paused on a different list; a service that is playing, or paused on this
				// list, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to OFF, so the fallbacks below run only without a
			// preferences object; an unknown stored name makes valueOf throw
			// IllegalArgumentException.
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

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same pattern as loadRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Saves the first fully visible row, the player state and the current track to the activity's
	 * own preferences; refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int topVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, which is -1, comes back for an empty list or one with no fully visible
			// row, and is stored as 0.
			if (topVisiblePosition == RecyclerView.NO_POSITION) {
				topVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topVisiblePosition);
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
	 * Uses isSameAs rather than identity, so two separate Playlist objects can count as the same
	 * list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API level M the write-settings grant is not a runtime permission, so the check
		// passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides the
		// ringtone entry and blocks setting a ringtone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is deferred to onCreateOptionsMenu through
		// progressRequested.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	private void stopBlinking() {
		// The view is forced visible after stopping because a blink may have left it hidden.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRequested = false;
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max is the duration in the same units as getPosition and seekTo, so
					// progress maps straight to a playback position.
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when trackTitleView is null, as after playTrack or
					// onStop, so a title already set by a broadcast is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					// Starts the one-second progressUpdater loop only while the service is
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call; a user drag seeks the service only while
				// it holds this list, and the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// No service, or a service on another list, leaves the bar disabled with its last
				// values.
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Places the current list in the manager's static holder, then sends SAVE; the manager answers
	 * with PLAYLIST_SAVED, which the receiver ignores.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.SAVE",
				null,
				this,
				Audio178163_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178163_playlist.json");
		Audio178163_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu item id is the track position and each group id the action, both read back by
		// onContextItemSelected: 6 track info, 1 ringtone (only with telephony), 2 notification, 3
		// alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestSettingsPermission; the grant is re-checked with canWriteSettings, and resultCode
		// is not consulted.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestWriteStoragePermission(pendingRequestType, pendingTrackIndex);
				}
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
	 * Play hands this list to the service and starts it at the list's current index, or 0 without
	 * a list; prev and next go to the service only when it holds this list, otherwise they move
	 * the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int vid = view.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					// Unlike playTrack, play does not bind; with no audioService the click does
					// nothing.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (vid == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (vid == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the list, so it flips whatever
				// setShuffleMode last saved.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (vid == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				switch (mode) {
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
		boolean handled;
		// The item id carries the track position set in onCreateItemContextMenu; -1 goes straight
		// to the superclass.
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (showRingtoneOption) {
					// Without the write-settings grant, that grant is requested first and
					// onActivityResult continues to the storage step.
					if (canWriteSettings()) {
						requestWriteStoragePermission(1, pos);
					} else {
						requestSettingsPermission(1, pos);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(2, pos);
					} else {
						requestSettingsPermission(2, pos);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(3, pos);
					} else {
						requestSettingsPermission(3, pos);
					}
				}
				break;
			case 4:
				if (showShareOption) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(pos);
						if (item2 != null) {
							String nowPlayingText = buildNowPlayingText(item2);
							// The item's text is used unless it is empty, in which case a line
							// with the app label takes its place.
							String text = nowPlayingText.length() == 0
									? getString(R.string.listening_to, AppLabels.getLabel(this, accentThemeId)) : nowPlayingText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null) {
						item2.type.isLiveStream();
						// Track info only records the item and opens progress dialog 3;
						// onPrepareDialog starts the fetch, and showTrackInfo later swaps in
						// dialog 2.
						pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							// Groups 11 and 12 download a downloadable, non-live track with
							// autoplay on or off, directly through a bound cache service or else
							// through a DOWNLOAD intent that starts it.
							cacheService.download(item2.uri, false, true);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", item2.uri);
							serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.uri, false, false);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", item2.uri);
							serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case 14:
				playTrack(pos);
				break;
			case 15:
				playTrack(pos);
				break;
			case 16:
				// Groups 16 and 17 pause or stop only when the service holds this list and pos is
				// its current track.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Group 18 resets progress to 0: the current track of the playing list is also
				// seeked to 0, and the stored progress is zeroed in the cache service when bound;
				// rows are redrawn only if something was reset.
				if (audioService != null && playlist != null) {
					boolean progressCleared;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
						}
						progressCleared = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pos), 0);
						progressCleared = true;
					} else {
						progressCleared = false;
					}
					if (progressCleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item2.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev627090.app652671.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", item2.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly, skipping handled = true.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are wired before state is restored and the playlist source chosen, because
		// refreshPlaylistView needs recyclerView and layoutManager.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio178163_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
		if (prevImageButton != null) {
			prevImageButton.setOnClickListener(this);
		}
		ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
		if (nextImageButton != null) {
			nextImageButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null) {
			indicatorShuffleButton.setOnClickListener(this);
		}
		ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null) {
			indicatorRepeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentThemeId == -1) {
			accentThemeId = AppLabels.getLabelId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These bundle keys, including LastBad7Html, must match the ones written in
			// onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a fetch was pending or the dialog was open.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingRefresh = false;

		// If the manager is already loading or expanding, no new request is sent; the list then
		// arrives through its result broadcast to PlaylistManagerReceiver.
		if (!Audio178163_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178163_track_types, R.array.Audio178163_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reuse a saved playlist for up to a day unless track info is being restored
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built right here from the four resource arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio178163/playlist_652671_627090_178163";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(
					this,
					R.array.Audio178163_track_files,
					R.array.Audio178163_track_titles,
					R.array.Audio178163_track_descriptions,
					R.array.Audio178163_track_types
				);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed; after recreation the bundle values are
				// kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178163_track_types, R.array.Audio178163_track_files);
			}
			if (Audio178163_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 applies theme colors until onToolbarSwatchReady supplies palette colors.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling while a fetch runs stops the task and removes dialog 3, so it is built
			// fresh next time; with no task the cancel only dismisses it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced to an always-shown action with the share icon; with showShareAction
		// false it is removed.
		if (showShareAction) {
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
		// Refresh stays only for expandable playlists, and a spinner requested before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch is cancelled with interruption and the pending item dropped, so no fetch
		// continues for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share: {
			// Share text prefers the service's now-playing text, skipped when it equals the
			// no_track string, plus the uri of a remote current item; without a service track it
			// uses the list's current item, and empty text falls back to the app label.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppLabels.getLabel(this, accentThemeId)) : text;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position and state are saved before the expansion replaces the list, so
			// refreshPlaylistView can scroll back.
			savePlaylistState();
			startPlaylistExpand();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Returning false lets super.onOptionsItemSelected see the shuffle items as well,
			// after the mode is already set.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a playlist; without one the item falls through to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position, player state and current track each time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section shows with its heading and divider when its text is non-empty and hides
			// with them otherwise; the dialog is filled only while showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfo != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfo.setText(trackInfoTitle);
					} else {
						trackInfo.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTrackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTrackInfo != null) {
						artistTrackInfo.setText(trackInfoArtist);
						artistTrackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTrackInfo != null) {
						artistTrackInfo.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTrackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTrackInfo != null) {
						albumTrackInfo.setText(trackInfoAlbum);
						albumTrackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTrackInfo != null) {
						albumTrackInfo.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTrackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTrackInfo != null) {
						yearTrackInfo.setText(trackInfoYear);
						yearTrackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTrackInfo != null) {
						yearTrackInfo.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTrackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTrackInfo != null) {
						shoutcastTrackInfo.setText(trackInfoShoutcast);
						shoutcastTrackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTrackInfo != null) {
						shoutcastTrackInfo.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTrackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTrackInfo != null) {
						descriptionTrackInfo.setText(trackInfoDescription);
						descriptionTrackInfo.setVisibility(View.VISIBLE);
						// Only a non-empty description restores trackInfoScrollY; the scroll is
						// posted so it runs after the dialog lays out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (descriptionTrackInfo != null) {
						descriptionTrackInfo.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// After recreation the managed progress dialog is prepared again, and an item restored
			// from the bundle starts a new fetch.
			final AudioItem startingTrackItem = pendingTrackItem;
			if (startingTrackItem != null) {
				// Live streams get stream metadata unless the url matches lastBadHtml; other
				// tracks are read as assets under the playlist folder or as local uris.
				if (startingTrackItem.type.isLiveStream()) {
					if (isNewBadHtml(startingTrackItem.uri)) {
						pendingTrackItem = startingTrackItem;
						MetadataFetchTask streamTask = new MetadataFetchTask(new Audio178163MetadataListener(this, startingTrackItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{startingTrackItem.uri});
					} else {
						showTrackInfo(startingTrackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = startingTrackItem;
					TrackInfoListener listener = new Audio178163TrackInfoListener(this, startingTrackItem);
					if (startingTrackItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = startingTrackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ex) {
							// If the asset cannot be opened, the task and pending item are dropped
							// and a runnable for the item is posted instead of a fetch.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio178163TrackInfoRunnable(this, startingTrackItem));
							}
						}
					} else {
						LocalTrackInfoTask infoTask = new LocalTrackInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{startingTrackItem.uri});
					}
				}
			} else if (handler != null) {
				// With nothing to fetch, the progress dialog is removed on a later loop pass
				// rather than from inside its own prepare call, and a toast says the track info
				// could not be got.
				handler.post(new Audio178163ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int checkedId;
				switch (mode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the pending types 1 to 3; a grant sets the sound for
		// pendingTrackIndex, a refusal does nothing, and the pending fields are cleared in every
		// case, unknown codes included.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
		// Only expandable lists react: an EXPANDED status reruns the expansion, a SAVED status
		// reloads the file with a one-day maximum age, and other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio178163_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a fetch is pending, so recreation restarts only an
		// unfinished fetch.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// not written and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; serviceBindRequested keeps a later onStart from binding
		// again while a request is outstanding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev627090.app652671.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while not bound; its connection callback sets
		// cacheServiceBound.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and set to null again in onStop, so the null checks
		// keep repeated starts from registering twice; the audio receiver goes through
		// AudioCacheService.registerAppReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app652671.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls in case the service is already bound; before binding completes it
		// only disables the bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio178163_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling with interruption makes the task's loop stop at the next item, and
		// onPostExecute is skipped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The flags are reset here because onServiceDisconnected is not called for an unbind the
		// activity requests itself.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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
		// View references are dropped so the lookups in setTrackTitle and updateSeekBar run again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int palette, int contentTextPaletteColor) {
		// -1 means no palette swatch, leaving the controls' background unchanged; the tints are
		// applied either way.
		if (palette != -1) {
			toolbarSwatchColor = palette;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColors(contentTextPaletteColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	/**
	 * Handles playlist manager results: loaded and expanded lists replace the local one with the
	 * stored modes and are synced to the service, a missing saved file triggers expansion, an
	 * expansion error hides the spinner, and saved notices are ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so isSameAs compares the service's list
				// with the previous local list; a service without a list also qualifies.
				boolean replaceService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The stored modes override whatever modes the loaded file carried.
				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio178163_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written back through the manager with the stored modes
					// applied.
					savePlaylist();
					if (replaceService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio178163_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (replaceService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An unknown status name makes valueOf throw; only ERROR_EXPANDING has an effect.
				String status = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives state, position, now playing text and error broadcasts from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
					// Preparing and Playing show pause and stop blinking, Stopped resets the bar
					// and clears a real title, Paused shows play and blinks the time; the rows are
					// redrawn after every state change.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						// A title equal to the no_track string is kept; any other title is
						// cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position broadcasts move the bar directly, with 0 when the extra is
						// missing.
						int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no_track string; non-empty text is blanked
					// while the service is stopped and a real title is shown.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of each playlist item in line with the cache settings and the player state
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; doInBackground reads the activity's fields from the
		 * background thread.
		 */
		Audio178163 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changesToCommit;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changesToCommit = false;
					// isCancelled is checked per item so the cancel in onStop ends the loop
					// between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isServiceItem = item.isSameTrack(serviceItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Example: with caching disabled, every finished entry is reset
								// even when its file still exists.
								if (cacheItem.finished && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setFinished(uri, false);
									changesToCommit = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Only QUEUED entries are started, and only for downloadable,
								// non-live items.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isServiceItem)) {
									// A PLAYING or STREAMING entry stays only for the service's
									// current track of this list; any other is set to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changesToCommit = true;
								}
							}
							// Every pass rewrites the current track's status, so changesToCommit
							// is true whenever the service is playing or paused on this list's
							// item.
							if (playingThisPlaylist && isServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changesToCommit = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changesToCommit = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changesToCommit = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the finished flags are checked.
					int size = activity.playlist.size();
					changesToCommit = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).finished
									&& !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setFinished(uri, false);
								changesToCommit = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService localCacheService = activity.cacheService;
				}
				changesToCommit = false;
			}
			return Boolean.valueOf(changesToCommit);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changesToCommit = (Boolean) result;
			// Rows are redrawn on the main thread only when the task was not cancelled and
			// something changed.
			if (!isCancelled() && changesToCommit && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
