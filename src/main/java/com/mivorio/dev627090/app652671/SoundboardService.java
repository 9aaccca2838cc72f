/*
 * A playback service built on AudioService that maps incoming intent actions to playback
 * operations, supplies its own action strings, and reports fixed service and notification type
 * codes. When play is requested while a sound is already playing, the sound is rewound to zero
 * before the base playback starts. When the player finishes preparing, the state becomes Playing
 * and the notification text is refreshed. The lifecycle hooks are empty, so every other behaviour
 * comes from the base class.
 */
package com.mivorio.dev627090.app652671;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onTrackUpdate(String trackName, long progress) {
    }


    // actions

    @Override
    public final String getPlayAction() {
        // onStartCommand compares against these same literals rather than calling the getters, so
        // the two places have to change together.
        return "com.mivorio.dev627090.app652671.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev627090.app652671.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev627090.app652671.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev627090.app652671.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev627090.app652671.soundboard.action.REWIND";
    }


    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayStopped() {
    }


    @Override
    protected final void onSourceChanged(String src) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This MediaPlayer callback runs after preparation finishes; the notification shows the
        // track name followed by the localized "playing" label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getNotificationType() {
        return 2;
    }

    @Override
    final void updateState() {
        // Focus is requested only when it is not already held and a controller exists. If the
        // request fails, audioFocus stays as it was, so the next updateState call tries again.
        if (audioFocus != AudioService.AudioFocus.Focused && focusController != null) {
            if (focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioService.AudioFocus.Focused;
            }
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // restart the current sound from the beginning
        if (PlaybackState.Playing == playbackState && null != player && player.supports(PlayerWrapper.Operation.SEEK_TO))
        {
            player.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handle intents
        if (intent != null) {
            String action = intent.getAction();
            // A null intent or an action that matches none of these branches does nothing.
            if ("com.mivorio.dev627090.app652671.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev627090.app652671.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev627090.app652671.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev627090.app652671.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev627090.app652671.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev627090.app652671.soundboard.action.URL".equals(action)) {
                // The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions are handled here but have
                // no getter in this class.
                startUrl(intent);
            } else if ("com.mivorio.dev627090.app652671.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev627090.app652671.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
