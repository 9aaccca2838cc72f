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

public class Audio178129 extends MivorioActivity
implements android.view.View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterItemListener
{
	private static boolean initialized;
	
	private static MivorioActivity.ParentChecker parentCheck;
	
	static {
		initialized = true;
		parentCheck = new MivorioActivity.ParentChecker();
	}
	
	public Audio178129()
	{
		labelId = -1;
		lastBadHtml = null;
		trackInfoTask = null;
		pendingType = -1;
		pendingPosition = -1;
		playerType = PlayerType.STREAM;
		toast = null;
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
		playbackConnection = new ServiceConnection() {

			@Override  // android.content.ServiceConnection
			public final void onServiceConnected(ComponentName componentname,
					IBinder ibinder) {
				// The binder carries the service; from here audioService is non-null until
				// onDestroy clears it.
				audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef
						.get();
				serviceBound = true;
				updateControls();
				if (audioService.getState() == PlaybackState.Paused)
					startBlinking();
				// Ownership of the list is settled on connect. An empty service takes the
				// activity's list. A service already playing an equal list keeps its own instance,
				// and the activity and adapter switch to that instance so both read one index and
				// one state.
				if (playlist != null && audioService != null) {
					Playlist playlist1 = audioService.getPlaylist();
					if (playlist1 == null || playlist1.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSameAs(playlist1)) {
						playlist = playlist1;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (playlistadapter != null)
							playlistadapter.setPlaylist(playlist1);
					}
					// A restore requested before the service was bound is carried out now that
					// playAt can reach the service.
					if (pendingRestore) {
						playAt(0);
						pendingRestore = false;
					}
				}
				refreshIndicators();
				if (cacheBound) {
					cacheSync = new CacheSyncTask();
					cacheSync.activity = Audio178129.this;
					cacheSync.execute();
				}
			}

			@Override  // android.content.ServiceConnection
			public final void onServiceDisconnected(ComponentName componentname) {
				serviceBound = false;
			}
		};
		
		// Once bound, the cache service is asked to queue this screen's cache file.
		cacheConnection = new ServiceConnection() {

			@Override  // android.content.ServiceConnection
			public final void onServiceConnected(ComponentName componentname,
					IBinder ibinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef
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
			public final void onServiceDisconnected(ComponentName componentname) {
				cacheBound = false;
				cacheRefresh = null;
			}
		};
		
		// Each tick toggles the current time between visible and invisible. Invisible keeps the
		// text's space, so the layout does not shift while blinking.
		blinkController = new BlinkController(new Runnable() {

			@Override  // java.lang.Runnable
			public final void run() {
				if (timeCurrent != null) {
					if (blinkOn)
						timeCurrent.setVisibility(View.VISIBLE);
					else
						timeCurrent.setVisibility(View.INVISIBLE);
					boolean flag;
					if (!blinkOn)
						flag = true;
					else
						flag = false;
					blinkOn = flag;
				}
			}
		});
		
		// Refreshes position every second and stops rescheduling itself once playback is no longer
		// running. updateControls starts it again.
		progressUpdater = new Runnable() {

			@Override  // java.lang.Runnable
			public final void run() {
				if (audioService == null)
					return;
				if (seekBar != null) {
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						setTimeCurrent(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(i);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
			}
		};
		
	}
	
	/**
	 * Builds the share line "title (artist, album, year)", leaving out empty parts. For example,
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no title,
	 * only the uri is used, or nothing. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioitem) {
		String s;
		if (audioitem == null) {
			s = "";
		} else {
			String s1 = audioitem.title;
			if (s1 != null && s1.length() > 0) {
				String s2 = audioitem.artist;
				String s3 = audioitem.album;
				String s4 = audioitem.year;
				boolean flag;
				boolean flag1;
				boolean flag2;
				if (s2 != null && s2.length() > 0)
					flag = true;
				else
					flag = false;
				if (s3 != null && s3.length() > 0)
					flag1 = true;
				else
					flag1 = false;
				if (s4 != null && s4.length() > 0)
					flag2 = true;
				else
					flag2 = false;
				if (flag || flag1 || flag2) {
					String s5 = s1 + " (";
					if (flag) {
						String s6 = s5 + s2;
						if (flag1) {
							String s8 = s6 + ", " + s3;
							String s7;
							if (flag2)
								s7 = s8 + ", " + s4;
							else
								s7 = s8;
							s5 = s7;
						} else
						if (flag2)
							s5 = s6 + ", " + s4;
						else
							s5 = s6;
					} else
					if (flag1) {
						String s9 = s5 + s3;
						if (flag2)
							s5 = s9 + ", " + s4;
						else
							s5 = s9;
					} else
					if (flag2) {
						s5 = s5 + s4;
					}
					s1 = s5 + ")";
				}
				s = s1;
				// For items that show their location, the uri follows the text after a single
				// space.
				if (audioitem.isRemote()) {
					if (s.length() > 0)
						s = s + " ";
					s = s + audioitem.uri;
				}
			} else {
				String s10 = audioitem.uri;
				s = "";
				if (s10 != null) {
					s = "";
					if (s10.length() > 0)
						s = audioitem.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] {
				s
		});
	}
	/**
	 * i is both the menu group (1 ringtone, 2 notification, 3 alarm) and the permission request
	 * code, and j is the list position. Both are stored because the permission callback only
	 * returns the request code. -1 in either field means no pending request.
	 */
	private void ensureStoragePermission(int i, int j)
	{
		pendingType = i;
		pendingPosition = j;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

					@Override  // android.content.DialogInterface$OnClickListener
					public final void onClick(
							DialogInterface dialoginterface, int k) {
						// -1 and -2 are the platform's positive and negative dialog button codes.
						// Only the positive button keeps the pending request alive; any other
						// outcome drops it.
						switch (k) {
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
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
				showPermissionDialog(getString(R.string.file_save_permission_request), onclicklistener, new android.content.DialogInterface.OnCancelListener() {

					@Override  // android.content.DialogInterface$OnCancelListener
					public final void onCancel(
							DialogInterface dialoginterface) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[] {
						"android.permission.WRITE_EXTERNAL_STORAGE"
				}, i);
			}
		} else
		{
			// Permission already held, so apply at once. Request codes 1, 2, 3 map to ringtone
			// types 1, 2, 4, the same mapping used in onRequestPermissionsResult.
			switch (i) {
			case 1:
				setRingtone(j, 1);
				break;

			case 2:
				setRingtone(j, 2);
				break;

			case 3:
				setRingtone(j, 4);
				break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	
	
	private void loadPlaylist(long l)
	{
		Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.LOAD", null, this, Audio178129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178129_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}
	
	/**
	 * Only the shared empty() instance counts as no info, since the comparison is by reference.
	 * With info, the title gains the description after a blank line. For example, title "Live" and
	 * description "Jazz" give "Live", an empty line, then "Jazz".
	 */
	private void applyTrackInfo(AudioItem audioitem, TrackMetadata trackinfo2)
    {
        if (trackinfo2 == null || trackinfo2 == TrackMetadata.empty())
        {
            trackInfoTitle = audioitem.title;
            trackInfoShoutcast = "";
        } else
        {
            String s = System.getProperty("line.separator");
            if (trackinfo2.getSongTitle().length() > 0)
                trackInfoTitle = (new StringBuilder()).append(audioitem.title).append(s).append(s).append(trackinfo2.getSongTitle()).toString();
            else
                trackInfoTitle = audioitem.title;
            // Five lines of stream stats: online status, current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast = (new StringBuilder()).append((trackinfo2.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))).append(s).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(trackinfo2.currentListeners), Integer.valueOf(trackinfo2.uniqueListeners)
            })).append(s).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(trackinfo2.peakListeners)
            })).append(s).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(trackinfo2.maxListeners)
            })).append(s).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(trackinfo2.bitrate)
            })).toString();
        }
        // Artist, album and year are always cleared, so prepareTrackInfoDialog hides those
        // sections for every lookup made here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }
	
	/**
	 * The task fields are cleared first so a later save does not persist a lookup that has already
	 * finished. The dialog work is posted through handler, which was created with the activity.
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
                    // The progress dialog is closed before the info dialog opens, and new info
                    // always starts scrolled to the top.
                    removeDialog(3);
                    applyTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            }
);
	}
	
	/**
	 * SHUFFLE only re-tints the current icon; every other mode resets the icon and dims it.
	 */
	private void updateShuffleIndicator(ShuffleMode shufflemode)
	{
		ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imagebutton != null)
			switch (shufflemode) {
			default:
				imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}
	
	/**
	 * Applies the mode to the activity's list and to the service's list. The service's list is
	 * shuffled again only if its order differs from ours. When both are the same instance, the
	 * first shuffle already covers it, so a second shuffle would not reorder the list the user
	 * sees.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String s)
	{
		android.content.SharedPreferences sharedpreferences = null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playlist1;
		if (audioService != null)
			playlist1 = audioService.getPlaylist();
		else
			playlist1 = null;
		if (playlist1 != null)
		{
			playlist1.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && ((playlist == null) || playlist1.hasSameOrder(playlist) == false))
				playlist1.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// Stored in the shared AudioActivity preferences file, which getShufflePreference reads.
		// commit writes before returning.
		sharedpreferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; button callers pass the confirmation text.
		if (s != null && s.length() > 0)
			showToast(s);
	}
	private void updateRepeatIndicator(RepeatMode repeatmode)
	{
		ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageview != null)
			switch (repeatmode) {
			default:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}
	
	/**
	 * The service and the local list both get the mode, and the choice persists under REPEAT_MODE
	 * for getRepeatPreference.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String s)
	{
		SharedPreferences sharedpreferences = null;
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		sharedpreferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}
	
	private void showPermissionDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
	{
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service is
	 * playing this screen's list.
	 */
	private void updatePlayPause(boolean flag)
	{
		byte byte0 = 0;
		if (!flag || !isPlayingCurrent())
			;
		else
			byte0 = 1;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (byte0 != 0)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (byte0 != 0)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * False when the cache service is unbound or the name is null or empty.
	 */
	private boolean hasCachedFile(String s)
	{
		return cacheService != null && s != null && s.length() > 0 && (new File(cacheService.getFilePath(s))).exists();
	}
	
	/**
	 * True for a uri other than lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(String s)
	{
		boolean flag;
		if (s != null && s.equals(lastBadHtml) == false)
			flag = true;
		else
			flag = false;
		return flag;
	}
	
	/**
	 * Same pending bookkeeping as ensureStoragePermission. The request survives the trip to the
	 * system settings screen, where request code 50 brings the user back to onActivityResult.
	 */
	private void requestWriteSettings(int i, int j)
	{
		pendingType = i;
		pendingPosition = j;
		android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

			@Override  // android.content.DialogInterface$OnClickListener
			public final void onClick(DialogInterface dialoginterface,
					int k) {
				switch (k) {
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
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
		showPermissionDialog(getString(R.string.write_settings_permission_request), onclicklistener, new android.content.DialogInterface.OnCancelListener() {

			@Override  // android.content.DialogInterface$OnCancelListener
			public final void onCancel(DialogInterface dialoginterface) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}
	
	/**
	 * Hands playlist1 to the service. If the service holds a list that is neither the activity's
	 * list nor one with the same content as playlist1, nothing changes and the service keeps
	 * playing its own list.
	 */
	private void applyPlaylist(Playlist playlist1)
	{
		if (audioService != null && playlist1 != null)
		{
			Playlist playlist2 = audioService.getPlaylist();
			if (playlist2 != null)
			{
				Playlist.validate();
				if (playlist2.isEqualTo((Object) playlist) == false)
				{
					if (playlist2.isSameAs(playlist1) == false)
						return;
					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the current item is looked up in the new list, first as an
					// item and then by uri. -1 means not found, and isValidIndex then leaves
					// playlist1's index alone.
					int i = playlist2.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(playlist2.getItem(i), audioService.getCurrentItem()))
					{
						AudioItem audioitem = audioService.getCurrentItem();
                        i = -1;
                        if (audioitem != null)
                        {
                            i = playlist1.indexOf(audioitem);
                            if (i == -1)
                                i = playlist1.indexOfUri(audioitem.uri);
                        }
					}
					if (playlist1.isValidIndex(i))
						playlist1.setCurrentIndex(i);
				}
				// The new list takes over the live play/pause state so indicators built from it
				// match what the service is doing.
				playlist1.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist1);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * One Toast is reused so quick toggles replace the text instead of queueing messages.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	/**
	 * -1 means take the tint from the toolbar theme. The dim color is derived from the tint
	 * through that theme and equals the tint when there is no toolbar theme.
	 */
	private void applyColors(int i)
	{
		if (i == -1)
		{
			int j = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (j != 0)
				tintColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, j));
		} else
		{
			tintColor = i;
		}
		dimColor = tintColor;
		int k = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (k != 0)
		{
			Context context = ThemeUtils.themedContext(this, k);
			dimColor = ThemeUtils.getInactiveColor(context, tintColor);
		}
		ImageView imageview = (ImageView)findViewById(R.id.play);
		if (imageview != null)
			imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview1 = (ImageView)findViewById(R.id.pause);
		if (imageview1 != null)
			imageview1.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView)findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(tintColor);
		TextView textview1 = (TextView)findViewById(R.id.time_current);
		if (textview1 != null)
			textview1.setTextColor(tintColor);
		ImageView imageview2 = (ImageView)findViewById(R.id.prev);
		if (imageview2 != null)
			imageview2.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview3 = (ImageView)findViewById(R.id.next);
		if (imageview3 != null)
			imageview3.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageview4 != null)
			imageview4.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview5 = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageview5 != null)
			imageview5.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView textview2 = (TextView)findViewById(R.id.time_total);
		if (textview2 != null)
			textview2.setTextColor(tintColor);
	}
	
	private void prepareTrackInfoDialog() {
			if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(R.string.track_has_no_title));
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if (textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                    if (textview2 != null)
                        textview2.setVisibility(View.GONE);
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if (view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if (textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view4 != null)
                        view4.setVisibility(View.GONE);
                    if (view5 != null)
                        view5.setVisibility(View.GONE);
                    if (textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if (view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if (textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view6 != null)
                        view6.setVisibility(View.GONE);
                    if (view7 != null)
                        view7.setVisibility(View.GONE);
                    if (textview4 != null)
                        textview4.setVisibility(View.GONE);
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
	 * j must be a ringtone type accepted by getTypeName (1, 2 or 4), or the error paths throw.
	 * Checks run in order: storage mounted, list present, valid position, not a live stream, and a
	 * phone only for type 1.
	 */
	private void setRingtone(int i, int j)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
			if (playlist != null)
			{
				AudioItem audioitem;
				if (playlist.isValidIndex(i))
					audioitem = playlist.getItem(i);
				else
					audioitem = null;
				if (audioitem != null)
					if (audioitem.type.isLiveStream())
					{
						Toast toast1 = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
								getTypeName(j)
						}), Toast.LENGTH_LONG);
						toast1.show();
					} else
					if (!hasPhone() && j == 1)
					{
						Toast toast2 = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast2.show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", j);
						startService(intent);
					}
				else
				{
					Toast toast3 = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast3.show();
				}
			} else
			{
				Toast toast4 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast4.show();
			}
		else
		{
			Toast toast5 = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getTypeName(j)
			}), Toast.LENGTH_LONG);
			toast5.show();
		}
	}
	
	private void setTimeTotal(String s)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(s);
	}
	
	/**
	 * The list index is set before the adapter item is read at the same position. recyclerView
	 * must already exist here. The play intent carries the index, and the service is bound only if
	 * not bound yet.
	 */
	private void playAt(int i)
	{
		AudioItem audioitem = null;
		if (playlist != null)
			playlist.setCurrentIndex(i);
		PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistadapter != null)
			audioitem = (AudioItem)playlistadapter.getItem(i);
		if (audioitem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing trackTitle makes updateControls fetch the title from the service again.
			trackTitle = null;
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
	
	private void setTimeCurrent(String s)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(s);
	}
	
	/**
	 * Only types 1, 2 and 4 are accepted; anything else throws.
	 */
	private String getTypeName(int i)
	{
		String s;
		switch (i) {
		case 1:
			s = getString(R.string.ringtone);
			break;

		case 2:
			s = getString(R.string.notification_sound);
			break;

		case 4:
			s = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
		}
		return s;
	}
	
	/**
	 * The manager's current playlist is set before the service starts, because the manager works
	 * on it. The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178129_PlaylistManager.class);
		PlaylistExpander playlistexpander = new PlaylistExpander(this);
		playlistexpander.path = "Audio178129/playlist_652671_627090_178129";
		playlistexpander.expandMode = ExpandMode.AUTOMATIC;
		playlistexpander.shuffleMode = getShufflePreference();
		playlistexpander.repeatMode = getRepeatPreference();
		playlistexpander.ownerClassName = getClass().getName();
		Playlist playlist1 = playlistexpander.build();
		Audio178129_PlaylistManager.setCurrentPlaylist(playlist1);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178129_track_files);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178129_track_titles);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178129_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178129_track_types);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178129_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}
	
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setText(titleText);
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its list. The saved scroll position is
	 * restored every time.
	 */
	private void updateList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistadapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio178129);
			recyclerView.setAdapter(playlistadapter);
		} else
		{
			PlaylistAdapter playlistadapter1 = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistadapter1 != null)
				playlistadapter1.setPlaylist(playlist);
		}
		android.content.SharedPreferences sharedpreferences = getPreferences(0);
		if (sharedpreferences != null)
		{
			int i = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
		if (pendingRestore && playlist != null && audioService != null)
		{
			boolean flag;
			if (playlist.isSameAs(audioService.getPlaylist()))
				flag = true;
			else
				flag = false;
			// A pending restore plays from the start when the service is idle, or when it is
			// paused on a different list.
			if (audioService.isStopped() || (audioService.isPaused() && !flag))
				playAt(0);
			pendingRestore = false;
		}
	}
	
	private RepeatMode getRepeatPreference()
	{
		RepeatMode repeatMode = null;
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			String string = sharedpreferences.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			// valueOf never returns null and throws on a stored name that is not a RepeatMode
			// constant. So the fallback chain below runs only when no preferences object is
			// returned.
			repeatMode = Playlist.RepeatMode.valueOf(string);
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
	
	private ShuffleMode getShufflePreference()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev627090.app652671.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			String s = sharedpreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			// Same as getRepeatPreference: valueOf throws on an unknown name, and the fallbacks
			// apply only without a preferences object.
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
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
	 * Called from onPause and before a refresh. -1 means no row is fully visible, and is stored as
	 * 0.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			// getPreferences is the activity's own file, separate from the shared AudioActivity
			// file that holds the shuffle and repeat modes.
			android.content.SharedPreferences sharedpreferences = getPreferences(0);
			if (sharedpreferences != null)
			{
				android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", i);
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
	 * True only when the service's list has the same content as the activity's list.
	 */
	private boolean isPlayingCurrent()
	{
		boolean flag;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			flag = true;
		else
			flag = false;
		return flag;
	}
	/**
	 * Before API 23 no runtime grant exists, so writing is always allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean flag;
		if (Build.VERSION.SDK_INT < 23)
			flag = true;
		else
		if (!Settings.System.canWrite(this))
			flag = false;
		else
			flag = true;
		return flag;
	}
	
	/**
	 * A missing telephony service counts as having a phone; only phone type 0 counts as none.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean flag;
		if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			flag = true;
		else
			flag = false;
		return flag;
	}
	
	/**
	 * The refresh menu item may not exist yet. The pending flag is replayed in onCreateOptionsMenu
	 * and survives recreation through the saved state.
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
	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		// Hiding also clears the pending flag, so a spinner requested before the menu existed is
		// dropped.
		refreshSpinnerPending = false;
	}
	/**
	 * The seek bar is looked up again on each call because onStop drops the reference. Controls
	 * are enabled only while the service plays this screen's list.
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
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null)
						setTrackTitle(audioService.getNowPlayingText());
					int i = audioService.getPosition();
					if (i != -1)
					{
						seekBar.setProgress(i);
						setTimeCurrent(TimeFormatter.format(i));
					} else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int j = audioService.getDuration();
					if (j != -1)
						setTimeTotal(TimeFormatter.format(j));
					else
						setTimeTotal("0:00");
					// Starts the once-a-second progress loop; progressUpdater keeps reposting only
					// while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

					@Override  // android.widget.SeekBar$OnSeekBarChangeListener
					public final void onProgressChanged(SeekBar seekbar, int k, boolean flag)
					{
						// Only user drags seek, and only when the service plays this list.
						// Progress set by code does not seek.
						if (flag && audioService != null)
						{
							if (isPlayingCurrent())
								audioService.seekTo(k);
							setTimeCurrent(TimeFormatter.format(k));
						}
					}

					@Override  // android.widget.SeekBar$OnSeekBarChangeListener
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override  // android.widget.SeekBar$OnSeekBarChangeListener
					public final void onStopTrackingTouch(SeekBar seekbar) {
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
	 * The manager saves whatever list is set as current, so the list is set before the service
	 * starts.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.action.SAVE", null, this, Audio178129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", "Audio178129_playlist.json");
		Audio178129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The time is made visible as blinking starts, so it never starts out hidden.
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
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}
	
	private void refreshIndicators()
	{
		updateShuffleIndicator(getShufflePreference());
		updateRepeatIndicator(getRepeatPreference());
	}
	
	/**
	 * Negative positions, such as a row already gone from the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int i) {
		if(i < 0)
			return;
		else
			playAt(i);
	}

	/**
	 * Item ids are the list position, read back in onContextItemSelected. Groups: 6 track info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share. Ringtone is offered only on devices with a
	 * phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
		if(playlist == null || !playlist.isValidIndex(i))
			return;
		AudioItem audioitem = playlist.getItem(i);
		if(audioitem != null)
		{
			contextmenu.setHeaderTitle(audioitem.title);
			contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
		} else
		{
			contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(showRingtoneItem && hasPhone())
			contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
		if(showNotificationItem)
			contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
		if(showAlarmItem)
			contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
		if(showShareItem)
			contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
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
		return parentCheck.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 50 is the code used in requestWriteSettings. On return, permission is checked again rather
	 * than trusting the result code, and the pending storage step resumes only if both pending
	 * fields are still set.
	 */
	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		if(i == 50)
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingPosition != -1)
					ensureStoragePermission(pendingType, pendingPosition);
			} else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		super.onActivityResult(i, j, intent);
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
            int i = view.getId();
            // Play hands the activity's list to the service and starts at its current index, or 0
            // without a list.
            if (i == R.id.play)
            {
                if (audioService == null)
                {
                    return;
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int l = 0;
                    if (playlist != null)
                    {
                        l = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.TRACK_INDEX", l);
                    intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            }
            else
            if (i == R.id.pause)
            {
                if (audioService == null)
                {
                    return;
                }
                else
                {
                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                    return;
                }
            }
            else
            if (i == R.id.stop)
            {
                if (audioService == null)
                {
                    return;
                }
                else
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                    return;
                }
            }
            else
            if (i == R.id.prev)
            {
                // When the service plays this list it moves the track itself. Otherwise only the
                // local index moves, and the list is redrawn to show it.
                if (isPlayingCurrent())
                {
                    Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent3);
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
                    if (adapter3 != null)
                    {
                        adapter3.notifyDataSetChanged();
                        return;
                    }
                } else
                {
                    Toast toast2 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast2.show();
                    return;
                }
            }
            else
            if (i == R.id.next)
            {
                if (isPlayingCurrent())
                {
                    Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent4);
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null)
                    {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                } else
                {
                    Toast toast1 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast1.show();
                    return;
                }
            }
            else
            if (i == R.id.indicator_shuffle)
            {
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
            if (i == R.id.indicator_repeat)
            {
                RepeatMode repeatmode = getRepeatPreference();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatmode)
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
	public boolean onContextItemSelected(android.view.MenuItem menuitem) {
		boolean flag;
		int i = menuitem.getItemId();
		flag = true;
		// Our items always carry a position of 0 or more, so -1 belongs to the base class.
		if (i == -1) {
			flag = super.onContextItemSelected(menuitem);
		} else {
			switch (menuitem.getGroupId()) {
			
			case 2:
				// Write-settings access is secured before storage permission; each path keeps the
				// position pending until the last step.
				if (showNotificationItem) {
					if (canWriteSettings())
						ensureStoragePermission(2, i);
					else
						requestWriteSettings(2, i);
				}
				break;
			
			case 3:
				if (showAlarmItem) {
					if (canWriteSettings())
						ensureStoragePermission(3, i);
					else
						requestWriteSettings(3, i);
				}
				break;
			
			case 4:
				if (!showShareItem)
					break;
				AudioItem audioitem4 = null;
				Intent intent5;
				if (playlist != null) {
					audioitem4 = playlist.getItem(i);
					if (audioitem4 != null) {
						Intent intent6 = null;
						String s12 = describeItem(audioitem4);
						// Falls back to the app label when no description could be built.
						if (s12.length() == 0)
							s12 = getString(R.string.listening_to, new Object[] {
								AppLabels.getLabel(this, labelId)
							});
						intent6 = new Intent("android.intent.action.SEND");
						intent6.setType("text/plain");
						intent6.putExtra("android.intent.extra.TEXT", s12);
						intent5 = intent6;
					} else {
						Toast toast4 = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast4.show();
						intent5 = null;
					}
				} else {
					Toast toast3 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast3.show();
					intent5 = null;
				}
				if (intent5 != null)
					startActivity(intent5);
				break;
			
			case 1:
				if (showRingtoneItem) {
					if (canWriteSettings())
						ensureStoragePermission(1, i);
					else
						requestWriteSettings(1, i);
				}
				break;
			
			case 6:
				if (playlist != null) {
					AudioItem audioitem3 = playlist.getItem(i);
					if (audioitem3 != null) {
						audioitem3.type.isLiveStream();
						// Only the pending item is set here; opening dialog 3 makes
						// onPrepareDialog start the lookup.
						pendingItem = audioitem3;
						showDialog(3);
					}
				}
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem audioitem2 = playlist.getItem(i);
					// Group 11 downloads with autoplay and group 12 without. Live and uncacheable
					// items are skipped in both. Without a bound cache service, the request goes
					// out as an intent.
					if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(audioitem2.uri, false, true);
						} else {
							Intent intent4 = new Intent(
									"com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent4.putExtra(
									"com.mivorio.dev627090.app652671.extra.FROM_URI",
									audioitem2.uri);
							intent4.putExtra(
									"com.mivorio.dev627090.app652671.extra.AUTOPLAY",
									true);
							startService(intent4);
						}
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
					AudioItem audioitem1 = playlist.getItem(i);
					if (audioitem1 != null && audioitem1.isDownloadable()
							&& !audioitem1.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioitem1.uri, false, false);
						} else {
							Intent intent3 = new Intent(
									"com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent3.putExtra(
									"com.mivorio.dev627090.app652671.extra.FROM_URI",
									audioitem1.uri);
							intent3.putExtra(
									"com.mivorio.dev627090.app652671.extra.AUTOPLAY",
									false);
							startService(intent3);
						}
					}
				}
				break;
				
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioitem = playlist.getItem(i);
					if (audioitem != null)
						cacheService.cancelDownload(audioitem.uri);
				}
				break;
				
			case 14:
				playAt(i);
				break;
				
			case 15:
				playAt(i);
				break;
				
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(i)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent2 = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent2);
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(i)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent1 = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent1);
				}
				break;
				
			// Rewinds to 0. If this list is playing, the service seeks; in all cases a bound cache
			// service records progress 0, and the list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean flag2;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(i))
						flag2 = true;
					else
						flag2 = false;
					boolean flag3 = false;
					if (flag2) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(
									playlist.getUri(i), 0);
						flag3 = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(i), 0);
						flag3 = true;
					}
					if (flag3) {
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case 19:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(i);
					if (audioitem != null)
						if (cacheService != null) {
							cacheService.deleteItem(audioitem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev627090.app652671.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev627090.app652671.extra.FROM_URI",
									audioitem.uri);
							startService(intent);
						}
				}
				break;
				
			default:
				flag = super.onContextItemSelected(menuitem);
				break;
			}
		}
		return flag;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio178129_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if (view == null)
				viewstub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
		if (imagebutton != null)
			imagebutton.setOnClickListener(this);
		ImageButton imagebutton2 = (ImageButton) findViewById(R.id.next);
		if (imagebutton2 != null)
			imagebutton2.setOnClickListener(this);
		ImageButton imagebutton1 = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton1 != null)
			imagebutton1.setOnClickListener(this);
		ImageButton imagebutton3 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imagebutton3 != null)
			imagebutton3.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelId == -1)
			labelId = AppLabels.getLabelId(this);
		boolean flag;
		// Keys here must match those written in onSaveInstanceState.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			// A lookup interrupted by recreation is resumed: the parcelled item is read back, and
			// onPrepareDialog for dialog 3 restarts the task.
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			flag = showingTrackInfo;
			if (pendingItem != null) {
				flag = true;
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
			flag = false;
		}
		pendingRestore = false;
		// If the manager is already loading or expanding, no second request is started. Its
		// broadcast will deliver the list, and only the spinner is restored.
		if (!Audio178129_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178129_track_types,
					R.array.Audio178129_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long l;
				// flag is true when the track info dialog was open or a lookup was pending before
				// recreation. The load then uses a max age of 0 instead of one day.
				if (showingTrackInfo || flag)
					l = 0L;
				else
					l = 0x5265c00L; // one day
				loadPlaylist(l);
			} else {
				// A list that cannot be expanded is built straight from resources, so no manager
				// broadcast is involved.
				PlaylistExpander playlistexpander = new PlaylistExpander(
						this);
				playlistexpander.path = "Audio178129/playlist_652671_627090_178129";
				PlaylistExpander playlistexpander1 = playlistexpander
						.fromResources(this, R.array.Audio178129_track_files, R.array.Audio178129_track_titles,
								R.array.Audio178129_track_descriptions, R.array.Audio178129_track_types);
				playlistexpander1.expandMode = ExpandMode.AUTOMATIC;
				playlistexpander1.shuffleMode = getShufflePreference();
				playlistexpander1.repeatMode = getRepeatPreference();
				playlistexpander1.ownerClassName = getClass().getName();
				playlist = playlistexpander1.build();
				updateList();
			}
		} else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio178129_track_types,
						R.array.Audio178129_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio178129_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}
		// The volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		applyColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int i)
	{
		Dialog dialog;
		switch (i)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Closing the info dialog by button or by cancel clears showingTrackInfo, so it is not
			// reopened after recreation.
			dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

				@Override  // android.content.DialogInterface$OnClickListener
				public final void onClick(DialogInterface dialogInterface, int j)
				{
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
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

				// Cancelling the progress dialog aborts the running lookup and clears the pending
				// item, so a recreation will not restart it.
				@Override  // android.content.DialogInterface$OnCancelListener
				public final void onCancel(DialogInterface dialoginterface) {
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
			dialog = super.onCreateDialog(i);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share stays on the toolbar.
		if (showShareAction) {
			MenuItem menuitem2 = menu.findItem(R.id.share);
			if (menuitem2 != null) {
				menuitem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuitem2 != null) {
					menuitem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem2.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists, and a spinner requested earlier is
		// shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending)
				showRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running is cancelled, so its result does not arrive after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem menuitem) {
		boolean flag = true;
		switch (menuitem.getItemId()) {
		default:
			flag = false;
			break;

		case R.id.share: 
			// Share text priority: the service's current track, except the no_track placeholder;
			// then the selected list item; then the app label.
			String s = "";
			if (audioService != null && audioService.hasTrack()) {
				String s5 = audioService.getNowPlayingText();
				if (s5 != null && s5.length() > 0 && !s5.equals(getString(R.string.no_track)))
					s = getString(R.string.listening_to, new Object[] {
							s5
					});
				AudioItem audioitem = audioService.getCurrentItem();
				if (audioitem != null && audioitem.isRemote())
				{
					if (s.length() > 0)
						s = s + " ";
					s = s + audioitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s = describeItem(playlist.getCurrentItem());
			}
			if (s.length() == 0)
				s = getString(R.string.listening_to, new Object[] {
						AppLabels.getLabel(this, labelId)
				});
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", s);
			startActivity(intent);
			break;

		case R.id.stop: 
			if (audioService != null)
			{
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			break;

		case R.id.refresh: 
			savePreferences();
			expandPlaylist();
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			// Returning false lets the base class also see the shuffle items.
			flag = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			flag = false;
			break;

		case R.id.repeat_mode_off:
			// Without a list the repeat items are not handled here and fall through to the base
			// class.
			if (playlist == null)
				flag = false;
			else
				setRepeatMode(RepeatMode.OFF, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist == null)
				flag = false;
			else
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			break;

		case R.id.repeat_mode_all:
			if (playlist == null)
				flag = false;
			else
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		boolean flag1;
		if (!flag && !super.onOptionsItemSelected(menuitem))
			flag1 = false;
		else
			flag1 = true;
		return flag1;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retaining = false;
	}

	/**
	 * Dialog 3 starts the lookup for pendingItem each time it is shown. Without a pending item, a
	 * runnable is posted instead of starting a task.
	 */
	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		if (i == 2) {
			prepareTrackInfoDialog();
		} else if (i == 3) {
			AudioItem audioitem = pendingItem;
			if (audioitem != null) {
				if (audioitem.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml is not fetched again; empty info
					// is shown straight away.
					if (isNewBadHtml(audioitem.uri)) {
						pendingItem = audioitem;
						Audio178129MetadataListener streamtrackinfocallback = new Audio178129MetadataListener(
								this, audioitem);
						MetadataFetchTask streamtrackinfotask = new MetadataFetchTask(
								streamtrackinfocallback);
						trackInfoTask = streamtrackinfotask;
						streamtrackinfotask
								.execute(new String[] { audioitem.uri });
					} else {
						showTrackInfo(audioitem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioitem;
					Audio178129TrackInfoListener filetrackinfocallback = new Audio178129TrackInfoListener(
							this, audioitem);
					if (audioitem.isAsset()) {
						AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(
								filetrackinfocallback);
						trackInfoTask = assettrackinfotask;
						try {
							String s = audioitem.uri;
							String s1 = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null folder
							// uses the uri as is.
							if (s1 != null) {
								int j = s1.length();
								if (j != 0)
								{
									s = s1 + "/" + s;
								}
							}
							assettrackinfotask
									.execute(new AssetFileDescriptor[] { getAssets()
											.openFd(s) });
						} catch (IOException ioexception) {
							// If opening the asset fails, the task state is cleared so the dialog
							// is not left waiting, and the error is reported through handler.
							ioexception.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio178129TrackInfoRunnable(this, audioitem));
						}
					} else {
						LocalTrackInfoTask localtrackinfotask = new LocalTrackInfoTask(
								filetrackinfocallback);
						trackInfoTask = localtrackinfotask;
						localtrackinfotask.execute(new String[] { audioitem.uri });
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
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu1 = menuitem.getSubMenu();
			if (submenu1 != null) {
			MenuItem mode;
			ShuffleMode shuffleMode = getShufflePreference();
			if(shuffleMode == ShuffleMode.SEQUENTIAL) 
				mode = submenu1.findItem(R.id.shuffle_mode_off);
			else
				mode = submenu1.findItem(R.id.shuffle_mode_on);
			if (mode != null) 
				mode.setChecked(true);
			}
		}
		MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
		if (menuitem1 != null) {
			SubMenu submenu = menuitem1.getSubMenu();
			if (submenu != null) {
				MenuItem mode2;
				RepeatMode repeatmode = getRepeatPreference();
				int i;
				switch (repeatmode) {
				case OFF:
					i = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					i = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					i = R.id.repeat_mode_all;
					break;
				default:
					i = R.id.repeat_mode_off;
					break;
				}

			    mode2 = submenu.findItem(i);
				if (mode2 != null)
					mode2.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1 to 3 come from ensureStoragePermission and map to ringtone types 1, 2, 4.
	 * grantResults can be empty if the request was interrupted, which is why its length is
	 * checked. The pending request is cleared in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String permissions[], int grantResults[]) {
		switch (i) {
		default:
			super.onRequestPermissionsResult(i, permissions, grantResults);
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
		// Only expandable lists are refreshed on restart: an EXPANDED status re-expands, and a
		// SAVED status reloads with a one-day max age as in onCreate.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playliststatus = Audio178129_PlaylistManager.readStatus(this);
			if(playliststatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if(playliststatus == PlaylistStatus.SAVED)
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

	/**
	 * Marks a retained configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open, and is reapplied in
		// prepareTrackInfoDialog.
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
		playerType = PodcastPreferences.getPlayerType(this);
		// binding stops a second bind while one is still in progress. onStop resets both flags.
		if (!serviceBound && !binding) {
			binding = true;
			Intent intent = new Intent(
					"com.mivorio.dev627090.app652671.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered once per start and unregistered in onStop, where its field
		// is set back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter1 = new IntentFilter(
					"com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED");
			filter1.addAction(
					"com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter1.addAction(
					"com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED");
			filter1.addAction(
					"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED");
			filter1.addAction(
					"com.mivorio.dev627090.app652671.broadcast.ERROR");
			filter1.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				if (Build.VERSION.SDK_INT >= 33)
					registerReceiver(audioServiceReceiver, filter1, Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(audioServiceReceiver, filter1);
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
			IntentFilter filter2 = new IntentFilter(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter2.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter2.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter2.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter2.addAction(
					"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.ERROR");
			filter2.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter2);
			}
		}
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding, so two writes never
		// target the same file.
		if (playlistExpandable && Audio178129_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylistFile();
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
		// View references are dropped, so the next start looks them up again.
		trackTitle = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		// -1 means the swatch gave no toolbar color, so the control strip keeps its background.
		// The text color is still applied.
		if (i != -1) {
			toolbarColor = i;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null)
				linearlayout.setBackgroundColor(toolbarColor);
		}
		applyColors(j);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
		
	}
	
    int labelId;
    
    private int toolbarColor;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingItem;
    /**
     * Holds the uri whose live lookup is skipped in onPrepareDialog; it survives recreation under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * -1 in either pending field means no ringtone request is waiting.
     */
    private int pendingType;
    private int pendingPosition;
    private PlayerType playerType;
    private Toast toast;
    private int tintColor;
    private int dimColor;
    private boolean serviceBound;
    private boolean binding;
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
    private final Handler handler;
    private int rotation;

    private android.content.ServiceConnection playbackConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSync;
    private MenuItem refreshItem;
    private boolean refreshSpinnerPending;
    private boolean needRefreshAction;
    private boolean retaining;
    private boolean playlistExpandable;
    private boolean pendingRestore;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private android.content.ServiceConnection cacheConnection;
    private BlinkController blinkController;
    private CacheRefreshTask cacheRefresh;
    private Runnable progressUpdater;

	

	/**
	 * Both actions are registered in onStart; receiving them changes nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "com.mivorio.dev627090.app652671.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s;
            boolean flag;
            s = intent.getAction();
            if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                flag = false;
                // Whether the service should adopt the new list is decided here, before playlist
                // is replaced below; checked afterwards, isSameAs would compare against the fresh
                // list and give a different answer.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    flag = true;
                }
                RepeatMode repeatmode = getRepeatPreference();
                ShuffleMode shufflemode = getShufflePreference();
                Playlist playlist1 = Audio178129_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // applyPlaylist moves the service's current index onto the freshly loaded
                    // list, so a reload does not restart or jump playback. It must run after
                    // repeat and shuffle are copied from preferences.
                    applyPlaylist(playlist);
                    updateList();
                    refreshIndicators();
                    // A loaded list is written straight back so the file reflects the preferences
                    // just applied.
                    savePlaylistFile();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else
            if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                expandPlaylist();
            } else
            if ("com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                flag = false;
                // Same ordering as the LOADED branch: the adoption test must see the list that was
                // current before the expansion result replaces it.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    flag = true;
                }
                RepeatMode repeatmode1 = getRepeatPreference();
                ShuffleMode shufflemode1 = getShufflePreference();
                Playlist playlist2 = Audio178129_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    applyPlaylist(playlist);
                    updateList();
                    refreshIndicators();
                    // Unlike LOADED, nothing is saved here, because expandPlaylist already asks
                    // the manager to save after expanding.
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist ends here on success. On failure it ends
                // in the ERROR branch with ERROR_EXPANDING.
                hideRefreshSpinner();
            } else
            if (!"com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev627090.app652671.Audio178129.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS");
                if (s1 != null)
                {
                    // valueOf throws if the status string names no PlaylistStatus constant. A
                    // missing extra is skipped by the null check above.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch (playliststatus)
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Broadcasts are ignored unless the service is playing the activity's own list. A
            // different list playing must not move this screen's controls.
            if (!isPlayingCurrent())
                return;
            if ("com.mivorio.dev627090.app652671.broadcast.STATE_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app652671.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                PlaybackState playbackstate = PlaybackState.valueOf(s1);
                switch (playbackstate)
                {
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
                    resetProgress();
                    updatePlayPause(false);
                    stopBlinking();
                    // On stop the title is blanked, except when it already shows the no_track
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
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
                android.support.v7.widget.RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                if (adapter2 != null)
                    adapter2.notifyDataSetChanged();
            } else
            if ("com.mivorio.dev627090.app652671.broadcast.POSITION_CHANGED".equals(s))
            {
                if (seekBar != null)
                {
                    int i = intent.getIntExtra("com.mivorio.dev627090.app652671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeCurrent(TimeFormatter.format(i));
                }
            } else
            if ("com.mivorio.dev627090.app652671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. While stopped, other text is blanked
                // unless the title currently shows no_track, which matches the Stopped branch
                // above.
                if (s2 == null || s2.length() == 0)
                    s2 = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    s2 = "";
                setTrackTitle(s2);
            } else
            if (!"com.mivorio.dev627090.app652671.broadcast.TRACK_CHANGED".equals(s)
                    && "com.mivorio.dev627090.app652671.broadcast.ERROR".equals(s))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
                if (s3 != null)
                    setTrackTitle(s3);
            }
        }
    }

    /**
     * Runs off the main thread and brings cache entry states in line with the playlist and the
     * service. It returns true when any entry changed so onPostExecute redraws the list. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio178129 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean flag3;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean flag = CacheSettings.isCacheEnabled();
                boolean flag1 = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean flag5 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioitem;
                    if (flag5)
                    {
                        audioitem = activity.audioService.getCurrentItem();
                    } else
                    {
                        // When the service plays another list, a placeholder item is used that
                        // matches no track, so every entry is treated as not current.
                        audioitem = AudioItem.empty();
                    }
                    int i = activity.playlist.size();
                    flag3 = false;
                    for (int k = 0; k < i && !isCancelled(); k++)
                    {
                        AudioItem audioitem2 = activity.playlist.getItem(k);
                        if (audioitem2 != null)
                        {
                            String s1 = audioitem2.uri;
                            boolean flag8 = audioitem2.isSameTrack(audioitem);
                            if (activity.cacheService.contains(s1))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(s1);
                                // A finished entry is reset unless cached files are kept and the
                                // file is really on disk.
                                if (cacheitem.finished && !(flag && activity.hasCachedFile(s1)))
                                {
                                    activity.cacheService.setFinished(s1, false);
                                    flag3 = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // A queued entry only starts downloading when queued downloads are
                                // enabled, and never for live or uncacheable items.
                                if (flag1 && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioitem2.uri, false, false);
                                    }
                                } else
                                if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag5 || !flag8))
                                {
                                    activity.cacheService.setStatus(s1, CacheItem.CacheState.STOPPED);
                                    flag3 = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it as set above.
                            if (flag5 && flag8)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(s1, CacheItem.CacheState.STREAMING);
                                        flag3 = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(s1, CacheItem.CacheState.PLAYING);
                                        flag3 = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(s1, CacheItem.CacheState.PAUSED);
                                    flag3 = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // With no playback service only the finished flags are reconciled; play states
                    // are left untouched.
                    int i = activity.playlist.size();
                    flag3 = false;
                    for (int k = 0; k < i && !isCancelled(); k++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(k);
                        if (audioitem1 != null)
                        {
                            String s = audioitem1.uri;
                            if (activity.cacheService.contains(s) && activity.cacheService.getItem(s).finished && !(flag && activity.hasCachedFile(s)))
                            {
                                activity.cacheService.setFinished(s, false);
                                flag3 = true;
                            }
                        }
                    }
                }
            } else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audiocacheservice = activity.cacheService;
                }
                flag3 = false;
            }
            return new Boolean(flag3);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            // A cancelled task changes nothing on screen even if it finished its loop.
            if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null)
            {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
