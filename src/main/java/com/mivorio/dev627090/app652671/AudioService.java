/*
 * Playback is a state machine over PlaybackState. startItem loads a track and enters Preparing,
 * onPrepared moves it to Playing, and a pause or a loss of focus moves it to Paused. A stop, a
 * completion with no next track, or any error ends in Stopped and stops the service.
 * setPlaybackState is the single place where state changes: it mirrors the state into the shared
 * Playlist, asks for focus, starts or pauses a prepared player, calls the subclass hooks and
 * broadcasts. Broadcasts stay inside this package, and the notification keeps the service in the
 * foreground until the state becomes Stopped.
 */
package com.mivorio.dev627090.app652671;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the Playlist a screen hands it, keeping that very instance, so screen, list adapter and
 * service share index and state. Takes the play, pause, stop, next and previous commands as
 * started-service intents (action strings from the getters, so a subclass has its own), answers
 * bound screens, holds audio focus and a notification while it has a track, and broadcasts its
 * changes. A download asked with autoplay plays once AudioCacheService has it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	/**
	 * Preparing also covers a track that was resumed before its player was ready; onPrepared
	 * starts output only from this state.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	public enum AudioFocus {
		NoFocus, Focused
	}

	static final String PREFIX = "com.mivorio.dev627090.app652671.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "playback";

	/** Where the next start begins, in ms; 0 = from the top. Taken by the next prepared track. */
	int startPosition;

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioFocus audioFocus = AudioFocus.NoFocus;
	AudioFocusController focusController;
	/** The player of the current track; null while none is loaded. */
	PlayerWrapper player;

	private Playlist playlist;
	private AudioItem currentItem;
	/** Set when focus loss paused playback, so regaining focus continues it. */
	private boolean autoResume;
	private String notificationText = "";

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Only a track of the list moves the list on; anything else just ends.
			if (playlist == null || !AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
				stop();
				return;
			}
			// The list picks the next index; if that index is not valid, the list is treated as
			// finished and playback stops.
			playlist.next(Playlist.AdvanceReason.COMPLETED);
			if (playlist.isValidIndex(playlist.getCurrentIndex()))
				startTrack(playlist.getCurrentIndex());
			else
				stop();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true tells MediaPlayer the error is handled, so it does not also call the
			// completion listener.
			failed(getString(R.string.audio_error_playing, getTrackName()));
			return true;
		}
	};

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Of the gains, only AUDIOFOCUS_GAIN is handled, and it resumes only a pause that a
			// focus loss caused.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocus = AudioFocus.Focused;
				if (autoResume && playbackState == PlaybackState.Paused)
					resume();
			} else if (focusChange < 0) {
				// Every loss, whether permanent, transient or may-duck, is a negative constant.
				// pause(false) marks it as not the user's, so autoResume is set.
				audioFocus = AudioFocus.NoFocus;
				if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
					pause(false);
			}
		}
	};

	/** AudioCacheService's ALREADY_IN_CACHE and DOWNLOADED: with AUTOPLAY, FROM_URI plays as a row tap would. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without AUTOPLAY the download only fills the cache and nothing starts. FROM_URI is
			// wrapped as intent data because startUrl reads it with getDataString.
			if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
				startUrl(new Intent(null, Uri.parse(intent.getStringExtra(PREFIX + "extra.FROM_URI"))));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction(PREFIX + "AudioCache.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered here and unregistered in onDestroy, so cache replies are heard for the whole
		// life of the service.
		AudioCacheService.registerAppReceiver(this, cacheReceiver, filter);
		focusController = new AudioFocusController(this, focusListener);
		// Notification channels exist only from API 26; on earlier versions the builder ignores
		// the channel id.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder holding this instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents with an unknown action, or with none, are ignored. START_NOT_STICKY keeps the
		// system from restarting the service after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				startPlayback(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		releasePlayer();
		if (focusController != null)
			focusController.abandonFocus();
		stopForeground(true);
		super.onDestroy();
	}

	// actions

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.REWIND";
	}

	// what bound screens ask

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes this very instance; a track already playing goes on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False: only a later play command, not regained focus, continues a paused track. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of the current track, or the no-track text. */
	public String getNowPlayingText() {
		return currentItem != null ? getTrackName() : getString(R.string.no_track);
	}

	/** A track is prepared, so position, duration and title are valid. */
	public boolean hasTrack() {
		return player != null && player.isPrepared();
	}

	public int getPosition() {
		return player != null ? player.getPosition() : -1;
	}

	public int getDuration() {
		return player != null ? player.getDuration() : -1;
	}

	public void seekTo(int msec) {
		// Nothing happens, with no broadcast and no hook call, when there is no player or the
		// player cannot seek.
		if (player != null && player.supports(PlayerWrapper.Operation.SEEK_TO)) {
			player.seekTo(msec);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, msec);
			sendBroadcast(intent);
			onTrackUpdate(getTrackName(), msec);
		}
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** The current track comes over the network rather than from the app or a local file. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a list, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
		// nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// hooks for subclasses, called at those moments

	/** The player of the previous track has been released. */
	protected void onPlaybackReset() {
	}

	/** After a seek and when a track is ready: where the named track stands, in ms. */
	protected void onTrackUpdate(String trackName, long progress) {
	}

	protected void onPlayStarted() {
	}

	protected void onPlayPaused() {
	}

	protected void onPlayStopped() {
	}

	/** A new track (its uri) has been handed to the player. */
	protected void onSourceChanged(String src) {
	}

	/** The id sent as PLAYER_TYPE with each state change. */
	int getServiceType() {
		return 0;
	}

	/** The id of the service's notification. */
	int getNotificationType() {
		return 1;
	}

	/** Asks for audio focus when playback needs it and it is not held; a refusal asks again next time. */
	void updateState() {
		if (audioFocus != AudioFocus.Focused && focusController != null) {
			// Only AUDIOFOCUS_REQUEST_GRANTED counts as a grant. A refused request leaves NoFocus,
			// and setPlaybackState still starts the player.
			if (focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioFocus.Focused;
			}
		}
	}

	// playback

	/**
	 * Plays the track at TRACK_INDEX (the list's current one without it). A paused current track
	 * continues; one that plays or prepares goes on.
	 */
	void startPlayback(Intent intent) {
		if (playlist == null || playlist.size() == 0)
			return;
		// The list's current index is the default, and any invalid index falls back to 0:
		// TRACK_INDEX 9 on a 3-item list plays item 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index))
			index = 0;
		// The item check matters because startUrl can play an address that is not in the list. In
		// that case the list's index alone would match while a different item is sounding.
		if (player != null && playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (playbackState == PlaybackState.Paused)
				resume();
			return;
		}
		startTrack(index);
	}

	/** Plays the track the intent's data names: its place in the list, or the address alone. */
	void startUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null)
			return;
		// An address already in the list plays from its place, so next and previous continue from
		// there. Any other address plays as a lone FILE item titled by its URL, and the list index
		// stays as it was.
		int index = playlist != null ? playlist.indexOfUri(url) : -1;
		if (index != -1)
			startTrack(index);
		else
			startItem(new AudioItem(url, url, null, AudioItem.TrackType.FILE));
	}

	/** userRequest: the user paused, so regained focus does not continue the track. */
	void pause(boolean userRequest) {
		// A Stopped or Paused service is left untouched, so a second pause keeps the reason given
		// by the first.
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
			autoResume = !userRequest;
			setPlaybackState(PlaybackState.Paused);
			setNotificationText(getTrackName());
			updateNotification();
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing)
			pause(true);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused)
			startPlayback(intent);
	}

	/** Next track of the list. */
	void skip() {
		if (playlist == null || playlist.size() == 0)
			return;
		// MANUAL lets the list tell a user skip from a finished track. Unlike completion, the
		// index is not checked here; if the list then gives no item, startItem stops playback.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		startTrack(playlist.getCurrentIndex());
	}

	/** Previous track of the list. */
	void rewind() {
		if (playlist == null || playlist.size() == 0)
			return;
		playlist.previous();
		startTrack(playlist.getCurrentIndex());
	}

	void stop() {
		// The player is released first, so the Stopped broadcast and hooks see no player. stopSelf
		// runs last, after the broadcasts that tell screens the track is gone.
		releasePlayer();
		currentItem = null;
		autoResume = false;
		setPlaybackState(PlaybackState.Stopped);
		if (focusController != null)
			focusController.abandonFocus();
		audioFocus = AudioFocus.NoFocus;
		setNotificationText("");
		updateNotification();
		sendNowPlayingText("");
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition is used once: it is cleared even when the player cannot seek, so a later
		// track never inherits it.
		if (startPosition > 0 && player.supports(PlayerWrapper.Operation.SEEK_TO))
			player.seekTo(startPosition);
		startPosition = 0;
		onTrackUpdate(getTrackName(), player.getPosition());
		// Paused while preparing: stays paused until the next play command.
		if (playbackState == PlaybackState.Preparing) {
			setPlaybackState(PlaybackState.Playing);
			setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
			updateNotification();
		}
	}

	/**
	 * Sets the state, copies it to the list, drives the player (Playing starts output, Paused
	 * holds it) and broadcasts STATE_CHANGED.
	 */
	protected void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null)
			playlist.playerState = state;
		// updateState runs before the player is started, so focus is asked for first. Preparing
		// asks too, so focus is usually already held when onPrepared starts output.
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
			updateState();
		// A player that is not yet prepared is left alone; onPrepared calls back here with Playing
		// once it is ready.
		if (player != null && player.isPrepared()) {
			if (state == PlaybackState.Playing)
				player.start();
			else if (state == PlaybackState.Paused)
				player.pause();
		}
		if (state == PlaybackState.Playing)
			onPlayStarted();
		else if (state == PlaybackState.Paused)
			onPlayPaused();
		else if (state == PlaybackState.Stopped)
			onPlayStopped();

		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
		// currentItem is null in the Stopped broadcast, because stop clears it before it changes
		// the state.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	protected void setNotificationText(String text) {
		notificationText = text;
	}

	/** The bare title of the current track ("" without one). */
	protected String getTrackName() {
		if (currentItem == null)
			return "";
		// A null or empty title falls back to the uri, so an item known only by its address shows
		// its URL.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** Shows the notification text while there is a track; removes the notification when stopped. */
	protected void updateNotification() {
		// Stopped removes the notification and leaves the foreground. Every other state rebuilds
		// the notification and calls startForeground with the same id, which replaces the one
		// already shown.
		if (playbackState == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true);
		startForeground(getNotificationType(), builder.build());
	}

	private void resume() {
		autoResume = false;
		// An unprepared player goes back to Preparing, so onPrepared starts output when it is
		// ready rather than now.
		if (player.isPrepared()) {
			setPlaybackState(PlaybackState.Playing);
			setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
			updateNotification();
		} else {
			setPlaybackState(PlaybackState.Preparing);
		}
	}

	private void startTrack(int index) {
		// The index is stored in the shared list first, so screens that read it see the new track
		// even before preparation finishes.
		playlist.setCurrentIndex(index);
		startItem(playlist.getItem(index));
	}

	private void startItem(AudioItem item) {
		// The old player is released before anything else, so two tracks never sound together; a
		// null item then stops the service.
		releasePlayer();
		currentItem = item;
		if (item == null) {
			stop();
			return;
		}
		// The first argument is true only for a LIVE item; a null type gives false.
		player = new PlayerWrapper(item.type != null && item.type.isLiveStream(), this, completionListener, errorListener);
		try {
			// Asset paths resolve under the list's folder; an item played without a list opens
			// with a null folder.
			player.open(this, item, playlist != null ? playlist.folder : null);
		} catch (IOException e) {
			// An open failure goes through failed, which stops the service and broadcasts ERROR,
			// so no Preparing state is ever sent for that item.
			failed(getString(R.string.audio_error_playing, getTrackName()));
			return;
		}
		onSourceChanged(item.uri);
		// Order of events: Preparing is broadcast with the new currentItem, then TRACK_CHANGED and
		// the title, and last the notification puts the service in the foreground.
		setPlaybackState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText(getNowPlayingText());
		setNotificationText(getTrackName());
		updateNotification();
	}

	/** Stops and tells the screens why. */
	private void failed(String message) {
		// stop runs first, so the ERROR broadcast arrives after the Stopped state change.
		stop();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			onPlaybackReset();
		}
	}

	private void sendNowPlayingText(String text) {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps these broadcasts inside the app. A receiver's filter must also list the
		// DEFAULT category, because every category on the intent has to match.
		intent.setPackage(getPackageName());
		return intent;
	}
}
