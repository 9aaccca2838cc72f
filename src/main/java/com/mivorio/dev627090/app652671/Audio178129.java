/*
 * Shows a playlist screen whose playback runs in a bound AudioService, while a bound
 * AudioCacheService holds per-track cache state. onStart binds both services and registers
 * broadcast receivers. The playback connection either hands the activity's playlist to the service
 * or adopts the service's matching one, and whichever connection finishes second starts a
 * CacheSyncTask. Playlists are built from resource arrays in onCreate, or come from the playlist
 * manager service through its static holder and broadcasts. Shuffle and repeat modes persist in
 * shared preferences and are mirrored onto both playlists. Ringtone-type menu actions pass
 * write-settings and storage permission checks before SetRingtoneService runs, and onStop undoes
 * the bindings.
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

import com.mivorio.dev627090.app652671.AudioService.PlaybackState;
import com.mivorio.dev627090.app652671.Playlist.AdvanceReason;
import com.mivorio.dev627090.app652671.Playlist.ExpandMode;
import com.mivorio.dev627090.app652671.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app652671.Playlist.RepeatMode;
import com.mivorio.dev627090.app652671.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the adapter. Row taps and long presses therefore come back to onItemClick and
 * onCreateItemContextMenu, and control taps come to onClick.
 */
public class Audio178129 extends MivorioActivity
implements android.view.View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener
{
	private static boolean initialized;
	
	/**
	 * One checker is shared by every instance of this screen and is consulted only by
	 * isParentReachable, with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentCheck;
	
	static {
		initialized = true;
		parentCheck = new MivorioActivity.ParentChecker();
	}
	
	/**
	 * Sets the sentinel defaults: -1 for an unknown label id, for no pending permission request
	 * and for an unknown rotation. It also builds both service connections, the blink runnable and
	 * the progress runnable once per instance. The same connection objects are then given to
	 * bindService in onStart or playAt and to unbindService in onStop, which must receive the
	 * identical object.
	 */
	public Audio178129()
	{
		labelId = -1;
		lastBadHtml = null;
		trackInfoTask = null;
		pendingType = -1;
		pendingPosition = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Both colours start at the same value and are replaced once applyColors runs, first from
		// onCreate with -1 and later from onToolbarSwatchReady.
		tintColor = -536870913;
		dimColor = -536870913;
		serviceBound = false;
		binding = false;
		showRingtoneItem = true;
		showNotificationItem = true;
		showAlarmItem = true;
		showShareItem = true;
		showShareAction = true;
		serviceBound = false;
		blinkOn = false;
		handler = new Handler();
		rotation = -1;
		// Receives the playback service, syncs playlists with it and refreshes the controls. When
		// the cache service is already bound, it also starts the cache sync.
		playbackConnection = new ServiceConnection() {

			@Override  // android.content.ServiceConnection
			public final void onServiceConnected(ComponentName name,
					IBinder binder) {
				// The binder must be a ServiceBinder; the service instance is read through its
				// serviceRef with get(). Any other binder type fails the cast.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef
						.get();
				serviceBound = true;
				// This must come after audioService is set, because updateControls enables the
				// seek bar only when that service is playing this activity's list.
				updateControls();
				// A service that was already paused when the screen binds makes the current time
				// blink straight away, the same response as a Paused broadcast.
				if (audioService.getState() == PlaybackState.Paused)
					startBlinking();
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An absent or empty service list is replaced by this screen's list, starting
					// from position 0 with auto resume off, so binding alone does not restart
					// earlier playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
					// A queued restore starts playback at the first row once the service is
					// available. The flag is then cleared so the restore runs only once.
					if (pendingRestore) {
						playAt(0);
						pendingRestore = false;
					}
				}
				refreshIndicators();
				// The cache sync needs both services. Each connection callback starts it only if
				// the other service is already bound, so it runs once per pair of bindings,
				// whichever arrives last.
				if (cacheBound) {
					cacheSync = new CacheSyncTask();
					cacheSync.activity = Audio178129.this;
					cacheSync.execute();
				}
			}

			@Override  // android.content.ServiceConnection
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared here. audioService keeps its last reference until
				// onDestroy, so other code guards on isPlayingCurrent or serviceBound rather than
				// on null alone.
				serviceBound = false;
			}
		};
		
		// Receives the cache service, registers this screen's cache file with it, and starts the
		// cache sync when the playback service is already connected.
		cacheConnection = new ServiceConnection() {

			@Override  // android.content.ServiceConnection
			public final void onServiceConnected(ComponentName name,
					IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
						.get();
				cacheBound = true;
				cacheService.queueCacheFile("Audio178129_cache.dat");
				if (serviceBound) {
					cacheSync = new CacheSyncTask();
					cacheSync.activity = Audio178129.this;
					cacheSync.execute();
				}
			}

			@Override  // android.content.ServiceConnection
			public final void onServiceDisconnected(ComponentName name) {
				// Clearing cacheBound makes onStop skip unbindService for a connection the system
				// has already dropped.
				cacheBound = false;
				cacheRefresh = null;
			}
		};
		
		// BlinkController runs this to toggle the current-time view. With blinkOn false, the view
		// becomes INVISIBLE and blinkOn turns true; the next run shows it and sets blinkOn back to
		// false. The view alternates for as long as the controller keeps calling.
		blinkController = new BlinkController(new Runnable() {

			@Override  // java.lang.Runnable
			public final void run() {
				// Nothing happens until setTimeCurrent or another lookup has stored the view;
				// startBlinking also refuses to start without it.
				if (timeCurrent != null) {
					if (blinkOn)
						timeCurrent.setVisibility(View.VISIBLE);
					else
						timeCurrent.setVisibility(View.INVISIBLE);
					boolean nextBlinkOn;
					if (!blinkOn)
						nextBlinkOn = true;
					else
						nextBlinkOn = false;
					blinkOn = nextBlinkOn;
				}
			}
		});
		
		// Polls the service once, then reposts itself on the seek bar after 1000 ms only while the
		// service reports playing. The first run after playback stops ends the chain, and
		// updateControls starts it again.
		progressUpdater = new Runnable() {

			@Override  // java.lang.Runnable
			public final void run() {
				if (audioService == null)
					return;
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position. The label then reads 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
			}
		};
		
	}
	
	/**
	 * Builds the share text for one row. For title "Song", artist "Band", no album and year
	 * "1999", the text becomes "Song (Band, 1999)" and is placed in the listening_to format. A
	 * null item puts an empty string into the same format.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if (item == null) {
			text = "";
		} else {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				else
					hasArtist = false;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				else
					hasAlbum = false;
				if (year != null && year.length() > 0)
					hasYear = true;
				else
					hasYear = false;
				// The bracketed part appears only when at least one of artist, album and year is
				// non-empty. The present ones are joined with ", " in that fixed order, so album
				// "X" alone gives "Song (X)".
				if (hasArtist || hasAlbum || hasYear) {
					String withDetails = title + " (";
					if (hasArtist) {
						String withArtist = withDetails + artist;
						if (hasAlbum) {
							String withAlbum = withArtist + ", " + album;
							String withYear;
							if (hasYear)
								withYear = withAlbum + ", " + year;
							else
								withYear = withAlbum;
							withDetails = withYear;
						} else
						if (hasYear)
							withDetails = withArtist + ", " + year;
						else
							withDetails = withArtist;
					} else
					if (hasAlbum) {
						String withAlbum = withDetails + album;
						if (hasYear)
							withDetails = withAlbum + ", " + year;
						else
							withDetails = withAlbum;
					} else
					if (hasYear) {
						withDetails = withDetails + year;
					}
					title = withDetails + ")";
				}
				text = title;
				// Remote items gain a space and their uri after the title. The title is non-empty
				// in this branch, so the space is always added here.
				if (item.isRemote()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			} else {
				// Without a title, the uri alone is used, or an empty string when the uri is null
				// or empty. No remote suffix is added in this branch.
				String uri = item.uri;
				text = "";
				if (uri != null) {
					text = "";
					if (uri.length() > 0)
						text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] {
				text
		});
	}
	/**
	 * requestCode is both the menu group (1 ringtone, 2 notification, 3 alarm) and the permission request
	 * code, and position is the list position. Both are stored because the permission callback only
	 * returns the request code. -1 in either field means no pending request.
	 */
	private void ensureStoragePermission(int requestCode, int position)
	{
		// The pair is stored before the check, because the rationale dialog and
		// onRequestPermissionsResult run later and only receive the request code.
		pendingType = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, an explanation dialog comes first, and only its
			// OK button leads to the system request. Cancel, back and any other button clear the
			// pending pair so a stale request cannot fire later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {

					@Override  // android.content.DialogInterface$OnClickListener
					public final void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// The listener reads pendingType rather than the requestCode argument
							// because it runs after this method has returned. Both hold the same
							// value unless another request has been stored in between.
							ActivityCompat.requestPermissions(Audio178129.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, new android.content.DialogInterface.OnCancelListener() {

					@Override  // android.content.DialogInterface$OnCancelListener
					public final void onCancel(
							DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else
			{
				// No rationale is needed, so the system request goes out directly. Its answer
				// arrives in onRequestPermissionsResult under requestCode.
				ActivityCompat.requestPermissions(this, new String[] {
						"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
			}
		} else
		{
			// With the permission already held, the work runs immediately. Menu group codes map to
			// ringtone types 1 to 1, 2 to 2 and 3 to 4; for example, an alarm request for row 5
			// calls setRingtone(5, 4).
			switch (requestCode) {
			case 1:
				setRingtone(position, 1);
				break;

			case 2:
				setRingtone(position, 2);
				break;

			case 3:
				setRingtone(position, 4);
				break;
			}
			// The pair is cleared only on this immediate path. The other paths clear it in the
			// dialog listeners or in onRequestPermissionsResult.
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	
	
	/**
	 * Starts the playlist manager service with the LOAD action for this screen's JSON file,
	 * passing maxAge in milliseconds as an extra. The outcome returns as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.LOAD", null, this, Audio178129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178129_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Only the shared empty() instance counts as no info, since the comparison is by reference.
	 * With info, the title gains the description after a blank line. For example, title "Live" and
	 * description "Jazz" give "Live", an empty line, then "Jazz".
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else
        {
            // The platform line separator is used for every line break in both the title and the
            // stream status block.
            String lineSeparator = System.getProperty("line.separator");
            // Metadata without a song title leaves the title as the item's own title, with no
            // blank line added.
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = (new StringBuilder()).append(item.title).append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle()).toString();
            else
                trackInfoTitle = item.title;
            // The status block starts with online when streamStatus is non-zero, otherwise
            // offline. It then has one line each for current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            trackInfoShoutcast = (new StringBuilder()).append((metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(metadata.peakListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(metadata.maxListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(metadata.bitrate)
            })).toString();
        }
        // These three fields are always emptied here, so prepareTrackInfoDialog hides their
        // sections. Only the title, the stream status block and the description can appear after a
        // lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
	
	/**
	 * Lookup listeners call this when a lookup ends. The task and pending item are cleared at once
	 * so onSaveInstanceState stops saving the lookup. The dialog work is posted to the handler
	 * created with the activity, so it runs on that handler's thread whatever thread called in.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {

				@Override  // java.lang.Runnable
				public final void run()
                {
                    // removeDialog drops the cached progress dialog, so a later showDialog(3)
                    // builds a fresh one. onPrepareDialog then starts a new lookup for the next
                    // item.
                    removeDialog(3);
                    applyTrackInfo(audioItem, trackInfo);
                    // New info always opens scrolled to the top. Only a saved scroll offset from
                    // recreation moves it elsewhere, through prepareTrackInfoDialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            }
);
	}
	
	/**
	 * In SHUFFLE mode only the existing icon is tinted with tintColor. Every other mode resets the
	 * icon to the plain shuffle drawable, dimmed with dimColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			switch (mode) {
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}
	
	/**
	 * Writes the mode onto the activity's list and the service's list, refreshes the indicator,
	 * stores the mode under PLAYLIST_MODE and shows the message if one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		android.content.SharedPreferences prefs = null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders the activity's list immediately. Turning it off only
			// changes the mode field and leaves the current order.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no activity list or hasSameOrder
			// reports a different order from it. When both fields refer to one adopted instance,
			// the shuffle above has already reordered it and hasSameOrder decides whether a second
			// shuffle happens.
			if (shuffleMode == ShuffleMode.SHUFFLE && ((playlist == null) || servicePlaylist.hasSameOrder(playlist) == false))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// getShufflePreference and getRepeatPreference read the same named preferences file.
		// commit writes synchronously, so a read right after sees the new value.
		prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu selections pass null to change the mode without a toast. The indicator buttons pass
		// a message.
		if (message != null && message.length() > 0)
			showToast(message);
	}
	/**
	 * OFF and unknown modes show the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both tinted with tintColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
			switch (mode) {
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}
	
	/**
	 * Sends the mode to the service through setRepeatMode and to the activity's list through its
	 * field, refreshes the indicator and stores the mode under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		SharedPreferences prefs = null;
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * One click listener serves both buttons, so it must switch on which. The cancel listener
	 * covers back presses and taps outside the dialog, which call neither button.
	 */
	private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener)
	{
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The play and pause buttons are always set to opposite visibility. Pause shows only when
	 * playing is true and the service is playing this screen's list; for example, a service
	 * playing another list leaves the play button showing.
	 */
	private void updatePlayPause(boolean playing)
	{
		byte showPause = 0;
		if (!playing || !isPlayingCurrent())
			;
		else
			showPause = 1;
		// The button lookups are cached in fields after the first successful findViewById.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (showPause != 0)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPause != 0)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * Returns true only with a bound cache service, a non-empty name and an existing file at the
	 * path the service gives for that name.
	 */
	private boolean hasCachedFile(String name)
	{
		return cacheService != null && name != null && name.length() > 0 && (new File(cacheService.getFilePath(name))).exists();
	}
	
	/**
	 * Returns true when uri is non-null and differs from lastBadHtml. A null uri gives false. For
	 * example, with lastBadHtml null and uri "a", it returns true.
	 */
	private boolean isNewBadHtml(String uri)
	{
		boolean isNew;
		if (uri != null && uri.equals(lastBadHtml) == false)
			isNew = true;
		else
			isNew = false;
		return isNew;
	}
	
	/**
	 * Stores the pending pair and explains why the system write-settings screen is needed. OK
	 * opens that screen for this package with request code 50. The return is handled in
	 * onActivityResult, which continues with the storage permission step.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingType = requestCode;
		pendingPosition = position;
		android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {

			@Override  // android.content.DialogInterface$OnClickListener
			public final void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package uri makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev627090.app652671"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, new android.content.DialogInterface.OnCancelListener() {

			@Override  // android.content.DialogInterface$OnCancelListener
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}
	
	/**
	 * Hands newPlaylist to the service. If the service holds a list that is neither the activity's
	 * list nor one with the same content as newPlaylist, nothing changes and the service keeps
	 * playing its own list.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// When isEqualTo reports that the service holds the activity's current list, the
				// index lookup is skipped and newPlaylist only takes over the playback state
				// below.
				if (servicePlaylist.isEqualTo((Object) playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
						return;
					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the current item is looked up in the new list, first as an
					// item and then by uri. -1 means not found, and isValidIndex then leaves
					// newPlaylist's index alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// newPlaylist takes over the service's playback state, so savePreferences stores
				// the real player state for the list now shown.
				newPlaylist.playerState = audioService.getState();
			}
			// A service without any list receives newPlaylist with no index or state sync.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * A single Toast is reused, so rapid messages replace the visible text rather than queue one
	 * after another. Null and empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * A color of -1 means the text colour of the toolbar theme is used. If no such theme exists,
	 * tintColor keeps its previous value. dimColor is the theme's inactive variant of tintColor,
	 * or tintColor itself without a theme. Buttons and times get the tint; the shuffle and repeat
	 * indicators get the dimmed colour.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				tintColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
		} else
		{
			tintColor = color;
		}
		dimColor = tintColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context context = ThemeUtils.themedContext(this, toolbarTheme);
			dimColor = ThemeUtils.getInactiveColor(context, tintColor);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(tintColor);
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(tintColor);
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(tintColor);
	}
	
	/**
	 * Fills dialog 2 from the trackInfo fields. Each section (artist, album, year, stream status,
	 * description) shows its heading, line and text only when its field is non-empty, and hides
	 * all three otherwise. Nothing happens unless the dialog is marked as showing and its view was
	 * inflated.
	 */
	private void prepareTrackInfoDialog() {
			if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title string instead of a blank
                // line.
                if (titleText != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView finalScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (finalScrollView != null)
                        {
                            // restore the scroll position once the dialog is laid out
                            finalScrollView.post(new Runnable() {

                                @Override  // java.lang.Runnable
                                public final void run()
                                {

                                    // The offset is 0 after a new lookup, or the value saved by
                                    // onSaveInstanceState when the dialog is restored after
                                    // recreation.
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
			}
	
	/**
	 * type must be a ringtone type accepted by getTypeName (1, 2 or 4), or the error paths throw.
	 * Checks run in order: storage mounted, list present, valid position, not a live stream, and a
	 * phone only for type 1.
	 */
	private void setRingtone(int position, int type)
	{
		// "mounted" is the value that getExternalStorageState returns for usable external storage.
		// Any other state reports the type through getTypeName.
		if ("mounted".equals(Environment.getExternalStorageState()))
			if (playlist != null)
			{
				AudioItem item;
				// An invalid position yields no item, and is reported with the same toast as a
				// missing item.
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;
				if (item != null)
					if (item.type.isLiveStream())
					{
						Toast liveStreamToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
								getTypeName(type)
						}), Toast.LENGTH_LONG);
						liveStreamToast.show();
					} else
					if (!hasPhone() && type == 1)
					{
						Toast wifiToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						wifiToast.show();
					} else
					{
						// SetRingtoneService does the work from the item, the playlist folder and
						// the type. Its RINGTONE_SET and ERROR broadcasts go to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				else
				{
					Toast noItemToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					noItemToast.show();
				}
			} else
			{
				Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				noPlaylistToast.show();
			}
		else
		{
			Toast noStorageToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getTypeName(type)
			}), Toast.LENGTH_LONG);
			noStorageToast.show();
		}
	}
	
	/**
	 * The view is looked up lazily and cached. Calls made before the layout holds it do nothing.
	 */
	private void setTimeTotal(String text)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(text);
	}
	
	/**
	 * Makes position current in the activity's list and reads the row from the adapter. Only when
	 * both an item and a service reference exist does it hand the list over and start the play
	 * intent with TRACK_INDEX.
	 */
	private void playAt(int position)
	{
		AudioItem item = null;
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// recyclerView is set in onCreate; this assumes that has already happened.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(position);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// startService keeps the player running independently of the binding. The action
			// string comes from the service so it matches what the service handles.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updateControls fetch the now-playing
			// text again.
			trackTitle = null;
			// With no live binding, the same intent is used to bind, and onServiceConnected later
			// calls updateControls. Otherwise the controls refresh here.
			if (!serviceBound)
			{
				binding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updateControls();
			}
		}
	}
	
	private void setTimeCurrent(String text)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}
	
	/**
	 * Maps types 1, 2 and 4 to their display names. Any other value throws
	 * IllegalArgumentException; this includes the menu group code 3, which callers convert to 4
	 * first.
	 */
	private String getTypeName(int type)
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
			throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
		}
		return name;
	}
	
	/**
	 * Builds a fresh Playlist through PlaylistExpander with the stored modes and places it in the
	 * manager's static holder. It then asks the manager service to expand it from the resource
	 * arrays and save the result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist()
	{
		// The application context is used to start the service, so the request is not tied to this
		// activity instance.
		Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178129_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio178129/playlist_652671_627090_178129";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShufflePreference();
		expander.repeatMode = getRepeatPreference();
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		// The static holder is how playlists pass between this screen and the manager service.
		// PlaylistManagerReceiver reads the result back with getCurrentPlaylist.
		Audio178129_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178129_track_files);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178129_track_titles);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178129_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178129_track_types);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178129_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}
	
	/**
	 * statusText remembers the last title text, so it survives recreation through the StatusText
	 * key and can be compared in AudioServiceReceiver.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setText(titleText);
	}
	
	/**
	 * The first call creates the adapter with this screen's row layout; later calls only repoint
	 * it at the current list.
	 */
	private void updateList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio178129);
			recyclerView.setAdapter(adapter);
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences(0) is this activity's private file. listIndex is the first fully visible
		// row that savePreferences stored, or 0 if none was stored.
		android.content.SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// A queued restore plays the first row if the service is stopped, or if it is paused on a
		// different list. Either way the flag is cleared afterwards.
		if (pendingRestore && playlist != null && audioService != null)
		{
			boolean sameList;
			if (playlist.isSameAs(audioService.getPlaylist()))
				sameList = true;
			else
				sameList = false;
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				playAt(0);
			pendingRestore = false;
		}
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf throws for an unknown stored name and
	 * never returns null, so the fallback chain runs only when getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatPreference()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. The same valueOf rule applies: an
	 * unknown name throws, and the fallback runs only without a preferences object.
	 */
	private ShuffleMode getShufflePreference()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row (-1 becomes 0), plus the list's player state and current
	 * index, in this activity's preferences. Nothing is written before the layout manager exists.
	 * It runs from onPause and before a refresh.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			android.content.SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				android.content.SharedPreferences.Editor editor = prefs.edit();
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
	 * This is the gate for broadcasts, seeking and previous/next. The service counts as playing
	 * this screen only when its list isSameAs the activity's list.
	 */
	private boolean isPlayingCurrent()
	{
		boolean playingCurrent;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			playingCurrent = true;
		else
			playingCurrent = false;
		return playingCurrent;
	}
	/**
	 * Before API 23 write-settings access needs no runtime grant, so the answer is true. From API
	 * 23 it follows Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT < 23)
			canWrite = true;
		else
		if (!Settings.System.canWrite(this))
			canWrite = false;
		else
			canWrite = true;
		return canWrite;
	}
	
	/**
	 * PHONE_TYPE_NONE means the device has no voice radio. A missing TelephonyManager is treated
	 * as a phone being present.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean phonePresent;
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			phonePresent = true;
		else
			phonePresent = false;
		return phonePresent;
	}
	
	/**
	 * If the options menu does not exist yet, the request is remembered, and onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else
		{
			refreshSpinnerPending = true;
		}
	}
	/**
	 * Clearing the flag as well stops a later onCreateOptionsMenu from reviving a spinner that is
	 * no longer wanted.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshSpinnerPending = false;
	}
	/**
	 * Looks the seek bar up again on each call, because onStop nulls it. The bar is enabled only
	 * while the service plays this screen's list. Then it sets max to the duration, the times and
	 * progress, and reinstalls the change listener.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrent())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's range equals the service duration, so progress values are in the
					// same units the service uses for getPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTimeTotal(TimeFormatter.format(duration));
					else
						setTimeTotal("0:00");
					// Polling starts only while playing; progressUpdater then reposts itself every
					// second.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

					@Override  // android.widget.SeekBar$OnSeekBarChangeListener
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags act. The service seeks only when it is playing this
						// list, while the time label follows the drag in every case.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrent())
								audioService.seekTo(progress);
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override  // android.widget.SeekBar$OnSeekBarChangeListener
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override  // android.widget.SeekBar$OnSeekBarChangeListener
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPause(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Puts the activity's list in the manager's static holder, then starts the SAVE action for
	 * this screen's file. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.SAVE", null, this, Audio178129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178129_playlist.json");
		Audio178129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Requires the current-time view to have been looked up. Without it, no blinking starts.
	 */
	private void startBlinking()
	{
		if (blinkController != null && timeCurrent != null)
		{
			blinkController.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	private void stopBlinking()
	{
		if (blinkController != null)
			blinkController.stop();
		// The time is left visible, whatever step the blinking stopped at.
		if (timeCurrent != null)
			timeCurrent.setVisibility(View.VISIBLE);
	}
	/**
	 * Resets both the bar and the label, looking the bar up first if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}
	
	/**
	 * Both indicators follow the stored preferences, not the fields of either playlist.
	 */
	private void refreshIndicators()
	{
		updateShuffleIndicator(getShufflePreference());
		updateRepeatIndicator(getRepeatPreference());
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
			return;
		else
			playAt(position);
	}

	/**
	 * Each entry uses its group id as the action code and its item id as the row position, which
	 * is how onContextItemSelected reads both. The track-info entry appears only for a non-null
	 * item, and the ringtone entry only on devices with a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(showRingtoneItem && hasPhone())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if(showNotificationItem)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if(showAlarmItem)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if(showShareItem)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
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
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the checker shared by all instances of this screen.
		return parentCheck.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the write-settings request from requestWriteSettings. The result code is not
		// read; canWriteSettings is checked again instead. When access is granted and a request is
		// still pending, the storage step follows and may run setRingtone at once. Otherwise the
		// request is dropped.
		if(requestCode == 50)
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingPosition != -1)
					ensureStoragePermission(pendingType, pendingPosition);
			} else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        else
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService == null)
                {
                    return;
                }
                else
                {
                    // Play always hands the activity's list to the service and starts from the
                    // list's current index, or index 0 without a list, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService == null)
                {
                    return;
                }
                else
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService == null)
                {
                    return;
                }
                else
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            }
            else
            if (id == R.id.prev)
            {
                // If the service plays this list, the service moves to the previous track.
                // Otherwise only the activity's list index moves and the rows redraw; no playback
                // starts.
                if (isPlayingCurrent())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else
                {
                    Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    noPlaylistToast.show();
                    return;
                }
            }
            else
            if (id == R.id.next)
            {
                // Same rule as previous: the service advances when it plays this list, otherwise
                // only the activity's list moves, with a MANUAL advance reason.
                if (isPlayingCurrent())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else
                {
                    Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    noPlaylistToast.show();
                    return;
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored preference rather
                // than the list field, and shows the matching toast.
                if (getShufflePreference() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                RepeatMode mode = getRepeatPreference();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF. For
                // example, a stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                // toast.
                switch (mode)
                {
                    default:
                        return;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    
                }
            }
            return;
        }
    }

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled;
		// The item id holds the row position set by onCreateItemContextMenu. A value of -1 marks
		// an entry that is not a row action, and super handles it.
		int position = menuItem.getItemId();
		handled = true;
		if (position == -1) {
			handled = super.onContextItemSelected(menuItem);
		} else {
			switch (menuItem.getGroupId()) {
			
			// Notification, alarm and ringtone requests each check write-settings access first,
			// then storage permission. Each path ends in setRingtone unless the user refuses along
			// the way.
			case 2:
				if (showNotificationItem) {
					if (canWriteSettings())
						ensureStoragePermission(2, position);
					else
						requestWriteSettings(2, position);
				}
				break;
			
			case 3:
				if (showAlarmItem) {
					if (canWriteSettings())
						ensureStoragePermission(3, position);
					else
						requestWriteSettings(3, position);
				}
				break;
			
			case 4:
				if (!showShareItem)
					break;
				// Builds share text for the chosen row through describeItem, with the app label as
				// the fallback text. It toasts instead when there is no list or no item.
				AudioItem sharedItem = null;
				Intent shareIntent;
				if (playlist != null) {
					sharedItem = playlist.getItem(position);
					if (sharedItem != null) {
						Intent sendIntent = null;
						String text = describeItem(sharedItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, new Object[] {
								AppLabels.getLabel(this, labelId)
							});
						sendIntent = new Intent("android.intent.action.SEND");
						sendIntent.setType("text/plain");
						sendIntent.putExtra("android.intent.extra.TEXT", text);
						shareIntent = sendIntent;
					} else {
						Toast noItemToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						noItemToast.show();
						shareIntent = null;
					}
				} else {
					Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					noPlaylistToast.show();
					shareIntent = null;
				}
				if (shareIntent != null)
					startActivity(shareIntent);
				break;
			
			case 1:
				if (showRingtoneItem) {
					if (canWriteSettings())
						ensureStoragePermission(1, position);
					else
						requestWriteSettings(1, position);
				}
				break;
			
			// Stores the item and shows progress dialog 3. onPrepareDialog then starts the lookup
			// for pendingItem, and showTrackInfo later swaps in the info dialog.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
				
			// Starts a download for a downloadable, non-live row, either through the bound cache
			// service or through a DOWNLOAD intent with AUTOPLAY true. The third download argument
			// is true here and false in group 12, matching the AUTOPLAY extra.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(item.uri, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev627090.app652671.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev627090.app652671.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
					}
				}
				break;
				
			// Same as group 11, except that AUTOPLAY is false on both paths.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev627090.app652671.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev627090.app652671.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
				
			// Cancelling is possible only through a bound cache service; without one, nothing
			// happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}
				break;
				
			// Both entries start playback at the row, the same way a tap does.
			case 14:
				playAt(position);
				break;
				
			case 15:
				playAt(position);
				break;
				
			// Pauses only when the service plays this list and the row is that list's current
			// index; other rows are ignored.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			// Stops under the same condition as the pause entry.
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			// Rewinds progress to 0. On the row playing now, the service seeks to 0 and any cached
			// progress is reset. Other rows reset only the cached progress, which needs the cache
			// service. Rows redraw only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
						isCurrentTrack = true;
					else
						isCurrentTrack = false;
					boolean changed = false;
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(
									playlist.getUri(position), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Deletes the cached copy, either through the bound service or through a DELETE intent
			// when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null)
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev627090.app652671.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev627090.app652671.extra.FROM_URI",
									item.uri);
							startService(intent);
						}
				}
				break;
				
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The toolbar title is set after super.onCreate, which must run first for the activity to
		// be set up.
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio178129_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip remeasuring itself when row contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelId == -1)
			labelId = AppLabels.getLabelId(this);
		boolean trackInfoActive;
		// Restores the dialog and playlist flags saved by onSaveInstanceState. The bundle keys,
		// including LastBad7Html, must match the ones written there exactly.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			trackInfoActive = showingTrackInfo;
			// A lookup that was still pending counts as an open dialog, which affects the max age
			// chosen below.
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinnerPending = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		pendingRestore = false;
		// When the manager service is not busy, an expandable playlist is loaded from its saved
		// file and arrives later by broadcast. Otherwise the list is built here from the resource
		// arrays and shown at once.
		if (!Audio178129_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178129_track_types,
					R.array.Audio178129_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// trackInfoActive is true when the track info dialog was open or a lookup was pending before
				// recreation. The load then uses a max age of 0 instead of one day.
				if (showingTrackInfo || trackInfoActive)
					maxAge = 0L;
				else
					maxAge = 0x5265c00L; // one day
				loadPlaylist(maxAge);
			} else {
				PlaylistExpander expander = new PlaylistExpander(
						this);
				expander.path = "Audio178129/playlist_652671_627090_178129";
				PlaylistExpander resourceExpander = expander
						.fromResources(this, R.array.Audio178129_track_files, R.array.Audio178129_track_titles,
								R.array.Audio178129_track_descriptions, R.array.Audio178129_track_types);
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShufflePreference();
				resourceExpander.repeatMode = getRepeatPreference();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateList();
			}
		} else {
			// When the manager is already busy, the screen waits for its broadcast. A fresh start
			// recomputes the flags; a recreation keeps the bundle values.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio178129_track_types,
						R.array.Audio178129_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner, which PLAYLIST_EXPANDED or an expansion error
			// later hides.
			if (Audio178129_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}
		// The volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The display rotation is read once at creation and kept in rotation.
		if (display != null)
			rotation = display.getRotation();
		// Starts with the toolbar theme's text colour; onToolbarSwatchReady recolours later when a
		// swatch arrives.
		applyColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			// The inflated view is kept so prepareTrackInfoDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

				@Override  // android.content.DialogInterface$OnClickListener
				public final void onClick(DialogInterface dialogInterface, int which)
				{
					// Closing the dialog with OK, like cancelling it, clears the flag so it is not
					// restored after recreation.
					showingTrackInfo = false;
				}
				
			}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				
				@Override  // android.content.DialogInterface$OnCancelListener
				public final void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
				
			}
).create();
			break;

		case 3:
			// Indeterminate progress shown while a lookup runs. Cancelling it cancels the task
			// with interruption and removes the dialog, so the next request builds a fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

				@Override  // android.content.DialogInterface$OnCancelListener
				public final void onCancel(DialogInterface dialogInterface) {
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
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share stays on the toolbar.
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
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending)
				showRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An outstanding lookup is cancelled with interruption, and the references are dropped
		// with the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// The ids that are handled here return true. Unknown ids and the shuffle entries leave
		// handled false, so super.onOptionsItemSelected also sees them.
		switch (item.getItemId()) {
		default:
			handled = false;
			break;

		case R.id.share: 
			String text = "";
			// The share text prefers the service's now-playing text unless it equals the no_track
			// string, adding the uri for a remote item. Without a track it describes the list's
			// current item, and the final fallback is the app label.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, new Object[] {
							nowPlaying
					});
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, new Object[] {
						AppLabels.getLabel(this, labelId)
				});
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			break;

		case R.id.stop: 
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// The list position is saved first so it can be restored after the expanded list replaces
		// the current one.
		case R.id.refresh: 
			savePreferences();
			expandPlaylist();
			break;
			
		// Both shuffle entries set the mode without a toast. onPrepareOptionsMenu checks the right
		// entry the next time the menu opens.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Each repeat entry needs an activity list; without one, the item falls through to super.
		case R.id.repeat_mode_off:
			if (playlist == null)
				handled = false;
			else
				setRepeatMode(RepeatMode.OFF, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist == null)
				handled = false;
			else
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			break;

		case R.id.repeat_mode_all:
			if (playlist == null)
				handled = false;
			else
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		boolean result;
		if (!handled && !super.onOptionsItemSelected(item))
			result = false;
		else
			result = true;
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause. retaining is reset because
		// the instance is no longer being kept for a configuration change.
		savePreferences();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from stored fields, while dialog 3 starts the lookup for pendingItem
		// each time it is shown.
		if (id == 2) {
			prepareTrackInfoDialog();
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				// For live streams, metadata is fetched only when isNewBadHtml reports the uri as
				// different from lastBadHtml. Otherwise info shows at once with empty metadata,
				// which applyTrackInfo treats as no info.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						Audio178129MetadataListener metadataListener = new Audio178129MetadataListener(
								this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(
								metadataListener);
						trackInfoTask = metadataTask;
						metadataTask
								.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					Audio178129TrackInfoListener trackInfoListener = new Audio178129TrackInfoListener(
							this, item);
					// Asset tracks open their descriptor below the playlist folder. For example,
					// folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
					// leaves the uri unchanged.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
								trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null) {
								int folderLength = folder.length();
								if (folderLength != 0)
								{
									path = folder + "/" + path;
								}
							}
							assetTask
									.execute(new AssetFileDescriptor[] { getAssets()
											.openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio178129TrackInfoRunnable(this, item));
						}
					} else {
						// Tracks that are not assets are looked up by uri with the local task.
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(
								trackInfoListener);
						trackInfoTask = localTask;
						localTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Audio178129ErrorRunnable(this));
			}
			return;
		}
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// preferences are checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
			MenuItem mode;
			ShuffleMode shuffleMode = getShufflePreference();
			if(shuffleMode == ShuffleMode.SEQUENTIAL) 
				mode = shuffleMenu.findItem(R.id.shuffle_mode_off);
			else
				mode = shuffleMenu.findItem(R.id.shuffle_mode_on);
			if (mode != null) 
				mode.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem repeatModeItem;
				RepeatMode repeatMode = getRepeatPreference();
				int itemId;
				// An unknown repeat mode marks the OFF entry, the same as OFF itself.
				switch (repeatMode) {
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

			    repeatModeItem = repeatMenu.findItem(itemId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		// Request codes are the menu group codes, so a grant for code 3 calls
		// setRingtone(pendingPosition, 4). The pending pair is cleared for every code, including
		// codes passed on to super.
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPosition, 1);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPosition, 2);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPosition, 4);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to an expandable playlist, the manager's stored status decides the next
		// step. EXPANDED expands again, and SAVED reloads the file with a one-day max age.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio178129_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(0x5265c00L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change; onPause clears the
		// mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// A pending lookup is saved so onCreate treats the dialog as active after recreation.
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// binding stops a second bind while the first is still in flight. onStop resets it only
		// when the connection was actually made.
		if (!serviceBound && !binding) {
			binding = true;
			Intent intent = new Intent(
					"com.mivorio.dev627090.app652671.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on its own, independent of the playback binding.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered once per start and set back to null in onStop.
		// The playback broadcasts are registered through AudioCacheService.registerAppReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev627090.app652671.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.mivorio.dev627090.app652671.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Refreshes the controls from whatever service state is already known; a new connection
		// refreshes them again.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the expandable list unless the manager is already saving or expanding, so two
		// writes of the same file do not overlap.
		if (playlistExpandable && Audio178129_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylistFile();
		// Cancelling the sync with interruption ends its loop early through isCancelled.
		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			binding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// The cached views are dropped so later calls look them up again.
		trackTitle = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch colour and leaves the controls' background unchanged.
		// A textColor of -1 makes applyColors fall back to the toolbar theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
		
	}
	
    /**
     * Holds -1 until onCreate resolves it through AppLabels. It is used for the share fallback
     * text.
     */
    int labelId;
    
    private int toolbarColor;
    /**
     * The last title text set through setTrackTitle. It is saved in the bundle and compared
     * against no_track by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Filled by applyTrackInfo or restored from the bundle, and read by prepareTrackInfoDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open; it is cleared when the dialog is confirmed or
     * cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Non-null while a track-info lookup is queued or running; showTrackInfo and the progress
     * cancel clear it.
     */
    AudioItem pendingItem;
    /**
     * volatile makes a write from one thread visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * Group code and row of a pending ringtone-type request; -1 in either field means none.
     */
    private int pendingType;
    private int pendingPosition;
    private PlayerType playerType;
    private Toast toast;
    private int tintColor;
    private int dimColor;
    /**
     * serviceBound means connected, and binding means a bind was issued. onStart needs both to be
     * false before it binds again.
     */
    private boolean serviceBound;
    private boolean binding;
    /**
     * Switches for the context menu entries and the share toolbar action. All of them are set true
     * in the constructor.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareAction;
    private TextView trackTitle;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn;
    /**
     * Created with the activity. showTrackInfo and the lookup fallbacks post their UI work through
     * it.
     */
    private final Handler handler;
    private int rotation;

    private android.content.ServiceConnection playbackConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSync;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed.
     */
    private boolean refreshSpinnerPending;
    private boolean needRefreshAction;
    private boolean retaining;
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. When set, updateList or onServiceConnected starts playback at the
     * first row once, then clears it.
     */
    private boolean pendingRestore;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private android.content.ServiceConnection cacheConnection;
    private BlinkController blinkController;
    private CacheRefreshTask cacheRefresh;
    private Runnable progressUpdater;

	

	/**
	 * Registered in onStart for the two SetRingtoneService broadcasts and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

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
     * Applies playlists delivered by the manager service through its static holder, and hides the
     * spinner when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            boolean serviceAdopts;
            action = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should adopt the new list is decided before playlist is
                // replaced, by comparing the service's list with the old one. For example, a
                // service holding no list adopts.
                serviceAdopts = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceAdopts = true;
                }
                RepeatMode repeatMode = getRepeatPreference();
                ShuffleMode shuffleMode = getShufflePreference();
                Playlist loaded = Audio178129_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateList();
                    refreshIndicators();
                    // The loaded list is written back at once, after applyPlaylist has synced its
                    // index and state from the service.
                    savePlaylistFile();
                    if (serviceAdopts)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // If the service is paused on this list, the current time blinks, matching
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else
            if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else
            if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                serviceAdopts = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceAdopts = true;
                }
                RepeatMode repeatMode = getRepeatPreference();
                ShuffleMode shuffleMode = getShufflePreference();
                Playlist expanded = Audio178129_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateList();
                    refreshIndicators();
                    if (serviceAdopts)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else
            if (!"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must be a PlaylistStatus constant, because valueOf throws for
                // unknown names. Only ERROR_EXPANDING has an effect: it stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    default:
                        break;

                    case ERROR_EXPANDING: 
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's list; all others
     * return early.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrent())
                return;
            if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for
                // null or unknown names.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state)
                {
                // While preparing, the title follows the service and the pause button shows, and
                // progress restarts at 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPause(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    break;

                case Stopped:
                    // When stopped, the title is blanked unless it already shows the no_track
                    // text.
                    resetProgress();
                    updatePlayPause(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // updateControls restarts progress polling when playback resumes.
                    updateControls();
                    updatePlayPause(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPause(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Rows redraw after every state change so per-row playback marks stay current.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else
            if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // replaced by an empty string unless the title already shows no_track; for
                // example, statusText "Song" with an incoming "Song" gives "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    text = "";
                setTrackTitle(text);
            } else
            if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; without a message the title stays as it is.
                String message = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly, so activity must be
     * set before execute. It returns whether any cache entry changed, and the rows redraw only
     * when that is true.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio178129 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed;
            // Needs both a list and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another list, an empty placeholder item stands in as
                    // the current track.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisList)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // Each loop step checks isCancelled, so onStop's cancel stops the walk early.
                    for (int k = 0; k < count && !isCancelled(); k++)
                    {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A finished entry loses its finished flag when caching is
                                // disabled or its file is missing.
                                if (cacheItem.finished && !(cacheEnabled && activity.hasCachedFile(uri)))
                                {
                                    activity.cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto download is on.
                                // Otherwise, entries marked playing or streaming that are no
                                // longer the current track are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. A stopped service leaves the
                            // entry's status unchanged.
                            if (playingThisList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a playback service, only finished flags are corrected.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < count && !isCancelled(); k++)
                    {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).finished && !(cacheEnabled && activity.hasCachedFile(uri)))
                            {
                                activity.cacheService.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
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
            // doInBackground always returns a Boolean, so the cast is safe to unbox.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
