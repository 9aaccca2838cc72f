/*
 * Serializes a parcelled cache map to a private app file on the IntentService worker thread, one
 * intent at a time. It always answers with a broadcast whose action suffix reports the outcome and
 * which echoes the file name, so a listener can match the reply to its request.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's private files, then broadcasts
 * AudioCacheSaver.broadcast.SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627090.app652671.extra.AUDIO_CACHE");
		// Stays ERROR unless both the write and the close finish without an IOException.
		String result = "ERROR";
		if (cache != null) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev627090.app652671.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
