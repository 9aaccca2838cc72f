/*
 * Fetches and parses a live stream's status page in the background. doInBackground resolves
 * "/7.html" against the stream uri, downloads the page, and parses its body into a TrackMetadata.
 * When that fails it records the kind of failure in error. onPostExecute reads uri and error,
 * which the background step wrote, so one instance serves exactly one execute call.
 */
package com.mivorio.dev627090.app652671;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status: the SHOUTcast v1 line at &lt;server&gt;/7.html,
 * "current,status,peak,max,unique,bitrate,song title" inside &lt;body&gt;.
 * On failure the listener gets onError(uri, code) and then the empty record, so the caller can close
 * its progress either way.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
	private static final String TAG = "MetadataFetchTask";

	/** The status page could not be read. */
	static final int ERROR_IO = -1;
	/** The status page holds no status line. */
	static final int ERROR_BAD_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 10000;

	interface ResultListener {
		void onMetadata(TrackMetadata metadata);

		/** uri is the one passed to execute. */
		void onError(String uri, int code);
	}

	private final ResultListener listener;
	private String uri;
	private int error;

	MetadataFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			page = fetch(new URL(new URL(uri), "/7.html"));
		} catch (IOException e) {
			Log.w(TAG, "cannot fetch status of " + uri, e);
			error = ERROR_IO;
			return null;
		}
		TrackMetadata metadata = parse(page);
		if (metadata == null) {
			error = ERROR_BAD_STATUS;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// A null result covers both error kinds. The empty record is passed after onError, so
		// onMetadata is called exactly once per run.
		if (metadata == null) {
			listener.onError(uri, error);
			metadata = TrackMetadata.empty();
		}
		listener.onMetadata(metadata);
	}

	private static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast v1 server sends the stream instead of the page unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any final status other than 200 becomes an IOException and therefore ERROR_IO.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// ISO-8859-1 maps every byte to one char, so decoding can't fail whatever encoding the
			// server used.
			return out.toString("ISO-8859-1");
		} finally {
			// Runs on success and on every exception above, including a timeout.
			connection.disconnect();
		}
	}

	/** The record of a 7.html page, or null when it holds no status line. */
	private static TrackMetadata parse(String page) {
		// Tags are searched in a lower-cased copy so "<BODY>" also matches. The indices are then
		// applied to the original page, which keeps the title's own case.
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// No body tag, or a closing tag before the opening one, means the page holds no status
		// line.
		if (start < 0 || end < start) {
			return null;
		}
		// The song title is last and may itself hold commas.
		String[] parts = page.substring(start + "<body>".length(), end).trim().split(",", 7);
		// With limit 7, "5,1,20,100,3,128,Artist - A, B" splits into six counts and the title
		// "Artist - A, B". Fewer than six commas gives fewer parts and null.
		if (parts.length != 7) {
			return null;
		}
		try {
			// The six counts are trimmed before parsing. Any non-integer among them, such as an
			// empty field, throws NumberFormatException and gives null.
			return new TrackMetadata(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
					Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
					Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
