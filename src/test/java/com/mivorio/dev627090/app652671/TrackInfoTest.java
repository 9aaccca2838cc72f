package com.mivorio.dev627090.app652671;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final List<Object> results = new ArrayList<>();

	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTagsFillTrackInfo() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone A");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Mivorio");

		finish(new AssetTrackInfoTask(results::add).execute(fd));

		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Tone A", info.title);
		assertEquals("Mivorio", info.artist);
		assertEquals("", info.album);
	}

	@Test
	public void fileUriTagsFillTrackInfo() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_ARTIST, "Someone");

		finish(new LocalTrackInfoTask(results::add).execute("file:///sdcard/Music/song.mp3"));

		assertEquals("Someone", ((TrackInfo) results.get(0)).artist);
	}

	@Test
	public void streamStatusLineFillsTrackMetadata() throws Exception {
		StreamServer server = new StreamServer(0, new File("src/main/assets"), "tone_b.wav");
		server.start();
		try (Socket listener = new Socket("localhost", server.getPort())) {
			OutputStream out = listener.getOutputStream();
			out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = listener.getInputStream();
			in.read(new byte[16]); // the server has counted the listener once it answers

			finish(new MetadataFetchTask(new Recorder()).execute("http://localhost:" + server.getPort() + "/"));
		} finally {
			server.stop();
		}

		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals(1, metadata.currentListeners);
		assertEquals(1, metadata.uniqueListeners);
		assertEquals(1, metadata.peakListeners);
		assertEquals(StreamServer.MAX_LISTENERS, metadata.maxListeners);
		assertEquals(1, metadata.streamStatus);
		assertEquals(64, metadata.bitrate);
		assertEquals("tone_b", metadata.getSongTitle());
	}

	@Test
	public void failingFetchReportsUrlThenEmpty() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String url = "http://localhost:" + port + "/";

		finish(new MetadataFetchTask(new Recorder()).execute(url));

		assertEquals(url + " " + MetadataFetchTask.ERROR_IO, results.get(0));
		assertSame(TrackMetadata.empty(), results.get(1));
	}

	private final class Recorder implements MetadataFetchTask.ResultListener {
		@Override
		public void onMetadata(TrackMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onError(String uri, int code) {
			results.add(uri + " " + code);
		}
	}
}
