/*
 * Each intent runs once on the IntentService worker thread. onHandleIntent reads the item, folder
 * and type extras, and copyToMediaStore writes the audio into shared storage and returns its media
 * store uri. Only after that is the system default for the type switched. openAudio chooses the
 * source stream, and copy pumps it into the destination. From API 29 the media store creates the
 * file itself as a pending entry; earlier versions write the file into the public directory first
 * and then insert it with its path.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an item the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types). The item's audio, an asset under AUDIO_FOLDER, a file or a web
 * address, is copied to the shared Ringtones, Notifications or Alarms folder and entered in the
 * media store, whose entry becomes the default. Broadcasts SetRingtoneService.RINGTONE_SET, or
 * SetRingtoneService.ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev627090.app652671.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra falls back to TYPE_RINGTONE, so the ringtone default is the one
		// changed.
		int type = intent.getIntExtra("com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays false unless the media store returned an entry and the default was switched, so a
		// null uri also ends in the ERROR broadcast.
		boolean set = false;
		try {
			Uri uri = copyToMediaStore(item, folder, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The action is the class prefix plus a suffix, for example
		// "com.mivorio.dev627090.app652671.SetRingtoneService.RINGTONE_SET".
		Intent broadcast = new Intent("com.mivorio.dev627090.app652671.SetRingtoneService." + (set ? "RINGTONE_SET" : "ERROR"));
		// A receiver's filter must also list CATEGORY_DEFAULT, because every category of an intent
		// has to appear in the filter for it to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/** Returns the media store entry of the copy, or null when the media store took none. */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String name = new File(item.uri).getName();
		// The guess goes by file extension and is null for an unknown one, which falls back to
		// "audio/mpeg" below.
		String mimeType = URLConnection.guessContentTypeFromName(name);
		// TYPE_ALARM picks Alarms and TYPE_NOTIFICATION picks Notifications. Every other value,
		// TYPE_RINGTONE included, picks Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For the three known types exactly one of these flags is true; for any other type value
		// all three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// Opened before either branch so both share the outer finally that closes it; if opening
		// throws, nothing has been inserted yet.
		InputStream in = openAudio(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the media store creates the file and hands out a stream to it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// A pending entry stays hidden from other apps while its bytes are written; it is
				// cleared to 0 after the copy.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// The media store refused the row; onHandleIntent then broadcasts ERROR.
				if (uri == null) {
					return null;
				}
				OutputStream out = getContentResolver().openOutputStream(uri);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
				ContentValues done = new ContentValues();
				done.put(MediaStore.MediaColumns.IS_PENDING, 0);
				getContentResolver().update(uri, done, null, null);
				return uri;
			}
			// Before API 29 the app writes the shared folder directly and registers the finished
			// file afterwards.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked; if the folder still does not exist,
			// FileOutputStream throws IOException.
			dir.mkdirs();
			// A file of the same name already in the folder is overwritten.
			File file = new File(dir, name);
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// getContentUriForPath picks the internal or external audio table from where the path
			// lies.
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}

	/**
	 * An asset path is relative to the playlist folder, unless the folder is null or empty. A web
	 * address is read from the network, which a content resolver cannot open.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "playlists" and uri "a.mp3" give the asset path "playlists/a.mp3"; a null or
			// empty folder leaves "a.mp3".
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		if (item.isRemote()) {
			return new URL(item.uri).openStream();
		}
		Uri uri = Uri.parse(item.uri);
		// A bare path such as "/sdcard/a.mp3" has no scheme, so it is turned into a file uri the
		// content resolver can open.
		if (uri.getScheme() == null) {
			uri = Uri.fromFile(new File(item.uri));
		}
		return getContentResolver().openInputStream(uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Uses an 8 KiB buffer and writes only the n bytes each read returned. It neither flushes
		// nor closes; its callers close both streams.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
