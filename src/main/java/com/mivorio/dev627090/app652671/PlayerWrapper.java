/*
 * Wraps one MediaPlayer for one track. The constructor makes the wrapper the player's prepared
 * listener and passes the completion and error listeners straight through. open sets the data
 * source and starts asynchronous preparation. The prepared flag is set in onPrepared and cleared
 * in release, and it gates position, duration and seeking, so callers get -1 or false until the
 * player is ready. The MediaPlayer field is final, so a wrapper can't be reopened after release.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * One track in an android.media.MediaPlayer. Some operations are missing for some tracks (a live
 * stream cannot seek); supports() tells.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener {
	public enum Operation {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final MediaPlayer.OnPreparedListener preparedListener;
	private final boolean live;
	private boolean prepared;

	/** The prepared callback goes to preparedListener once this wrapper has noted it. */
	public PlayerWrapper(boolean live, MediaPlayer.OnPreparedListener preparedListener,
			MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
		this.live = live;
		this.preparedListener = preparedListener;
		// The wrapper listens itself so that prepared is already true when the caller's listener
		// runs.
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}

	/**
	 * Opens the item (an asset under folder, or a file path or URL) and starts preparing it; the
	 * prepared listener hears when it is ready.
	 */
	@SuppressWarnings("deprecation")
	public void open(Context context, AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "music" and uri "a.mp3" this opens asset "music/a.mp3"; a null or empty
			// folder opens "a.mp3".
			String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
			// openFd needs the asset stored uncompressed in the package. Otherwise it throws
			// FileNotFoundException, which open passes on as an IOException.
			AssetFileDescriptor afd = context.getAssets().openFd(path);
			try {
				// The asset is a slice of the package file, so the start offset and length select
				// it. The player needs the descriptor only during this call, so afd is closed
				// right after in finally.
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
		} else {
			mediaPlayer.setDataSource(context, Uri.parse(item.uri));
		}
		// The stream type has to be set before preparation to take effect.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Returns at once; readiness reaches onPrepared, and preparation failures go to the error
		// listener.
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		preparedListener.onPrepared(mp);
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean supports(Operation operation) {
		switch (operation) {
			case SEEK_TO:
				// Seeking needs a prepared player and a track with a length, which a live stream
				// lacks.
				return prepared && !live;
			default:
				return false;
		}
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		// Skips pause while not playing, for example before start, where MediaPlayer treats pause
		// as an invalid-state call.
		if (mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	public void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	/** ms into the track, -1 before it is prepared. */
	public int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** ms, -1 before it is prepared or when the track has no length (a live stream). */
	public int getDuration() {
		int duration = prepared ? mediaPlayer.getDuration() : -1;
		// MediaPlayer reports a missing length as zero or negative, as a live stream does; both
		// become -1 here.
		return duration > 0 ? duration : -1;
	}

	public void release() {
		// The flag is cleared first, so the getters return -1 instead of querying the released
		// player.
		prepared = false;
		mediaPlayer.release();
	}
}
