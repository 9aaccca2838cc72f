/*
 * Static-only holder whose one lookup turns the stored PLAYER_TYPE string back into a PlayerType
 * constant.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/** Reads the playback settings from the app's default preferences. */
public class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/** The player-type setting; STREAM while none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant, for example a renamed one.
		return PlayerType.valueOf(name);
	}
}
