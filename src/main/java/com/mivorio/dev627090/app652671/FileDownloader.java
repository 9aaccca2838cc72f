/*
 * Downloads over HttpURLConnection on the IntentService worker thread. Start intents queue, so
 * downloads run strictly one after another. Cancellation is shared between threads: onStartCommand
 * runs on the main thread and sets the volatile flag only when the URI matches the download in
 * flight, and the copy loop polls that flag between reads. A cancel therefore affects only the
 * download running when it arrives, and the cancel intent does nothing once it reaches
 * onHandleIntent.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time. It broadcasts
 * FileDownloader.broadcast.DOWNLOADING when a download starts, then DOWNLOADED, CANCELLED or
 * ERROR. The file is written beside TO_PATH and renamed when complete, so TO_PATH never holds a
 * partial download. The action FileDownloader.action.CANCEL with FROM_URI stops the running
 * download of that URI.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "com.mivorio.dev627090.app652671.FileDownloader.action.CANCEL";

	/**
	 * Set at the start of each download and cleared in finally, so a cancel that arrives between
	 * downloads matches nothing.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel has to act here: onHandleIntent only gets it after the running download.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
			if (fromUri != null && fromUri.equals(currentUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev627090.app652671.extra.UNACCEPTABLE_MIME_TYPES");
		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);

		// Reset for each download, so a cancel meant for the previous download cannot stop this
		// one.
		cancelled = false;
		currentUri = fromUri;
		Intent downloading = broadcast("DOWNLOADING", fromUri);
		downloading.putExtra("com.mivorio.dev627090.app652671.extra.TO_PATH", toPath);
		sendBroadcast(downloading);

		// From API 30 an app cannot make its own folder on external storage; asking for its cache
		// folder makes the system create it, and the audio folder can then go inside.
		getExternalCacheDir();
		new File(toPath).getParentFile().mkdirs();
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Anything other than 200 counts as a failure, including other 2xx codes and any
			// redirect the connection did not follow itself.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// These early returns still pass through finally, which disconnects and clears
				// currentUri.
				sendError(fromUri, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			if (type != null && unacceptable != null) {
				// Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg",
				// which is then matched against the list ignoring case.
				String mimeType = type.split(";")[0].trim();
				for (String t : unacceptable) {
					if (t.equalsIgnoreCase(mimeType)) {
						sendError(fromUri, "Unacceptable content type " + mimeType);
						return;
					}
				}
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// cancelled is checked before each read, so a cancel takes effect after at most
				// one more 8 KB buffer, though a read that is blocked on the network has to return
				// first.
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed in finally, so the .part file is not left open when a
				// read or write throws; the catch below then deletes it.
				out.close();
				in.close();
			}
			// A cancel wins even over a complete file, whose part is then deleted. Otherwise the
			// rename is what makes TO_PATH appear, and if the rename fails the part is removed and
			// an error is sent.
			if (cancelled) {
				part.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
			} else if (part.renameTo(new File(toPath))) {
				Intent downloaded = broadcast("DOWNLOADED", fromUri);
				downloaded.putExtra("com.mivorio.dev627090.app652671.extra.TO_PATH", toPath);
				downloaded.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", autoplay);
				sendBroadcast(downloaded);
			} else {
				part.delete();
				sendError(fromUri, "Unable to write " + toPath);
			}
		} catch (IOException e) {
			// This also catches failures to open the connection, when the .part file may not exist
			// yet and delete simply returns false.
			part.delete();
			sendError(fromUri, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			currentUri = null;
		}
	}

	private Intent broadcast(String name, String fromUri) {
		Intent broadcast = new Intent("com.mivorio.dev627090.app652671.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
		return broadcast;
	}

	private void sendError(String fromUri, String message) {
		Intent error = broadcast("ERROR", fromUri);
		error.putExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE", message);
		sendBroadcast(error);
	}
}
