/*
 * Runs the ringtone service's handler directly with an item, a null folder and a ringtone type,
 * and takes the last broadcast action as the result. On success the track's bytes have been
 * written to a new media store row, and that row has become the default for the type. The content
 * resolver's registered output stream captures the written bytes, which are compared with the
 * asset file on disk.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String SERVICE = "com.mivorio.dev627090.app652671.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	private String setAsRingtone(String asset) {
		// An asset item with a null description, set as the phone ringtone.
		return setAs(new AudioItem(asset, "Tone", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
	}

	/** Starts the service with the extras a screen's item menu sends; returns the broadcast sent. */
	private String setAs(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", item);
		intent.putExtra(SERVICE + "AUDIO_FOLDER", (String) null);
		intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
		// The handler runs on the test thread, so the broadcast is already recorded when it
		// returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void copiedItemBecomesTheDefaultRingtone() throws Exception {
		// The media store stand-in numbers inserted rows from 1.
		Uri copy = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Whatever the service writes to row 1 lands in this buffer, which is then compared byte
		// for byte with the source file.
		shadowOf(app.getContentResolver()).registerOutputStream(copy, written);
		assertEquals(SERVICE + "RINGTONE_SET", setAsRingtone("tone_a.wav"));
		assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone_a.wav").toPath()), written.toByteArray());
	}

	@Test
	public void remoteItemIsFetchedFromTheServer() throws Exception {
		// Port 0 lets the server take any free port; getPort then tells the request where to go.
		StreamServer server = new StreamServer(0, new File("src/main/assets"), "tone_a.wav");
		server.start();
		AudioItem remote = new AudioItem("http://localhost:" + server.getPort() + "/tone_b.wav", "Remote", null,
				AudioItem.TrackType.FILE);
		Uri copy = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(copy, written);
		// The server is stopped in finally so a failed assertion does not leave its port bound;
		// the calls after this one rely on it being stopped.
		try {
			assertEquals(SERVICE + "RINGTONE_SET", setAs(remote, RingtoneManager.TYPE_ALARM));
		} finally {
			server.stop();
		}
		assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The bytes match tone_b.wav, the file named in the request path.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone_b.wav").toPath()), written.toByteArray());

		// With the server gone nothing is fetched, and the default stays.
		assertEquals(SERVICE + "ERROR", setAs(remote, RingtoneManager.TYPE_ALARM));
		assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingAssetSendsError() {
		// An asset name that does not exist makes the service send ERROR instead of RINGTONE_SET.
		assertEquals(SERVICE + "ERROR", setAsRingtone("missing.wav"));
	}
}
