/*
 * IntentService that loads a saved AudioCacheMap on its worker thread and answers with a
 * broadcast. The FILENAME extra is sent back, so a receiver can tell which file the reply is for.
 * Whether cache ends up non-null decides between LOADED and ERROR.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the FILENAME file in the app's private files and broadcasts
 * AudioCacheLoader.broadcast.LOADED with it as AUDIO_CACHE. A file not written yet loads as an
 * empty map; a file that cannot be read broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
		AudioCacheMap cache = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache = AudioCacheMap.read(in);
			} finally {
				// Close runs even when read throws. If only close fails, cache is already set and
				// the reply is still LOADED.
				in.close();
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it has to be caught first. A missing
			// file becomes an empty map and is reported as LOADED.
			cache = new AudioCacheMap();
		} catch (IOException e) {
			// Any other failure, such as a file cut short, leaves cache null. The reply is then
			// ERROR and carries no AUDIO_CACHE extra.
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.mivorio.dev627090.app652671.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILENAME", filename);
		if (cache != null) {
			broadcast.putExtra("com.mivorio.dev627090.app652671.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
