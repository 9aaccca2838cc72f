/*
 * Holds a list of AudioItems with a current index, where -1 means no current track. getItem and
 * getCurrentItem return null for any invalid index. next and previous move the index according to
 * repeatMode, and shuffle reorders the list in place. PlaylistExpander builds instances from
 * parallel resource arrays and can be cancelled midway. PlaylistLoader saves an instance as JSON
 * in the app's files directory and restores it. isSameAs compares lists by id and set of uris,
 * hasSameOrder by track order.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, the current index and the shuffle and repeat modes that decide next and
 * previous. One instance is shared by the screen, its list adapter and the playback service.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the list moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/**
	 * One generator shared by every list; shuffle draws from it.
	 */
	private static final Random random = new Random();

	/** "Audio178NNN/playlist_652671_627090_178NNN": names the list across screen, manager and service. */
	public String id;
	public String title;
	/** Assets are read from folder + "/" + uri; null or empty reads them from the asset root. */
	public String folder;
	/** The class of the screen that owns this list. */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Copied from the playback service, so the list and its rows show what is playing. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 for no current track, and build or fromJson give -1 for an empty list.
	 */
	private int currentIndex = -1;

	/**
	 * Whether a screen's list goes through its playlist manager (loaded from the saved file or
	 * expanded in the background) rather than being built at once: true when some track lies
	 * outside the app, a live stream or a file at a web address.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array. Each entry builds a throwaway AudioItem only to ask its type
		// and location. A type name that fromName doesn't know leaves type null, and then isRemote
		// alone decides.
		for (int i = 0; i < types.length && i < files.length; i++) {
			AudioItem item = new AudioItem(files[i], null, null, AudioItem.TrackType.fromName(types[i]));
			if ((item.type != null && item.type.isLiveStream()) || item.isRemote())
				return true;
		}
		return false;
	}

	/** Called by screens before they compare lists; there is no shared state to check. */
	public static void validate() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not range-checked. An out-of-range value makes getCurrentItem return null and matches no
		// row in isCurrentIndex.
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 is excluded explicitly, so no row counts as current while nothing is playing.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// isSameTrack decides the match; with duplicates the first one wins.
			if (items.get(i).isSameTrack(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string match on uri; a null uri finds nothing.
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * Moves to the next track. A track that ended is played again under ONE_TRACK; past the last
	 * track the list starts over under ALL_TRACKS. Otherwise a manual step stays on the last
	 * track and an ended last track leaves no current track (-1).
	 */
	public void next(AdvanceReason reason) {
		// Example with three tracks at index 2: under OFF, MANUAL stays at 2 and COMPLETED gives
		// -1, while under ALL_TRACKS both give 0. From -1 with tracks present, the third branch
		// moves to 0. COMPLETED under ONE_TRACK with no valid current index falls through to these
		// same steps.
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			// Same track again.
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else if (reason == AdvanceReason.COMPLETED) {
			currentIndex = -1;
		}
	}

	/** Moves to the previous track; before the first comes the last only under ALL_TRACKS. */
	public void previous() {
		// From -1 or 0 this gives the last index under ALL_TRACKS and 0 otherwise; from 3 it gives
		// 2.
		if (items.isEmpty())
			currentIndex = -1;
		else if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			currentIndex = 0;
	}

	/** Puts the tracks in a random order; the current track stays current at its new place. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** Whether obj is this very instance. */
	public boolean isEqualTo(Object obj) {
		return this == obj;
	}

	/** Same id and the same tracks, in any order. */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, even another null id. The size check lets the loop below read
		// both lists at the same indices.
		if (other == null || id == null || !id.equals(other.id) || other.size() != size())
			return false;
		List<String> mine = new ArrayList<String>();
		List<String> theirs = new ArrayList<String>();
		for (int i = 0; i < size(); i++) {
			// String.valueOf turns a null uri into "null", so it sorts and compares like any other
			// entry. Example: same id, uris [b, a] against [a, b] gives true.
			mine.add(String.valueOf(getUri(i)));
			theirs.add(String.valueOf(other.getUri(i)));
		}
		Collections.sort(mine);
		Collections.sort(theirs);
		return mine.equals(theirs);
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// Ignores id and title; only the tracks and their order count.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds playlists. Screens use new PlaylistExpander(Context), set path and modes, add their
	 * resource arrays with fromResources and build. Playlist managers use new PlaylistExpander(id,
	 * title), copy the header of the screen's track-less list, expand the arrays and build, and may
	 * cancel from the main thread meanwhile.
	 */
	public static class PlaylistExpander {
		private enum Stage {
			PENDING, RUNNING, DONE
		}

		/** Becomes the playlist's id. */
		public String path;
		public String title;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String folder;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel and the status queries may run on another thread than expand and
		 * build. The stage goes PENDING, then RUNNING on expand, then DONE on build.
		 */
		private volatile Stage stage = Stage.PENDING;
		private volatile boolean cancelled;
		/**
		 * Once set it stays set, and build returns null.
		 */
		private boolean failed;

		/** A screen's builder; the resources come with fromResources. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry of the parallel arrays. Arrays of unequal length or a type that
		 * names no track type make build() fail.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Becomes RUNNING even when the arrays are rejected, so isPending turns false as soon
			// as expand is called.
			stage = Stage.RUNNING;
			if (files == null || titles == null || descriptions == null || trackTypes == null
					|| titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
				failed = true;
				return this;
			}
			// Cancellation is checked before each entry, so a cancel stops adding tracks and build
			// then returns null. A second call to expand appends to the tracks already added.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
				if (type == null) {
					failed = true;
					break;
				}
				items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
			return this;
		}

		/** The playlist, shuffled if the mode says so; null when expanding failed or was cancelled. */
		public Playlist build() {
			stage = Stage.DONE;
			if (failed || cancelled)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.title = title;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			// The first track is current, or -1 for an empty list. shuffle then keeps that same
			// track current at its new place.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return stage == Stage.RUNNING;
		}

		public boolean isPending() {
			return stage == Stage.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's files directory and loads it back. A load
	 * gives the file's age through timestamp (its last-modified time) before the playlist is
	 * taken with getPlaylist. The main thread may set state to CANCELLED while it runs.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		/**
		 * Volatile because the main thread may write CANCELLED while load or save runs elsewhere.
		 * The other states are written only by begin and end.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Last-modified time of the file loaded or saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file that holds no
		 * playlist leaves hasFailed() true. Nothing is read once cancelled.
		 */
		public void load(Context context, String file) throws IOException {
			// Once cancelled, begin returns false and nothing is read; the state stays CANCELLED.
			if (!begin())
				return;
			try {
				File f = new File(context.getFilesDir(), file);
				StringBuilder text = new StringBuilder();
				Reader reader = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
				try {
					// The timestamp is taken before reading, so it is set even when parsing later
					// fails.
					timestamp = f.lastModified();
					char[] buffer = new char[4096];
					int n;
					while ((n = reader.read(buffer)) != -1) {
						// Checked after each chunk of up to 4096 chars. Returning here leaves
						// playlist unchanged, and the finally blocks still close the reader and
						// call end, which keeps CANCELLED.
						if (isCancelled())
							return;
						text.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				try {
					playlist = fromJson(new JSONObject(text.toString()));
				} catch (JSONException | IllegalArgumentException e) {
					failed = true;
				}
			} finally {
				end();
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String file) throws IOException {
			if (!begin())
				return;
			try {
				File f = new File(context.getFilesDir(), file);
				String text;
				try {
					// The JSON is built before the file is opened, so a JSON error throws before
					// FileOutputStream truncates the existing file.
					text = toJson(playlist).toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
				Writer writer = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
				try {
					writer.write(text);
				} finally {
					writer.close();
				}
				// Read after the writer is closed, so it reflects the file just written.
				timestamp = f.lastModified();
			} finally {
				end();
			}
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		private boolean begin() {
			if (isCancelled())
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		/**
		 * Does not overwrite CANCELLED, so a cancel that arrives during the run stays visible to
		 * isCancelled.
		 */
		private void end() {
			if (!isCancelled())
				state = LoaderState.DONE;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key, so null fields are simply absent
			// from the file. fromJson's optString(key, null) turns them back into null.
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject o = new JSONObject();
				o.put("uri", item.uri);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("year", item.year);
				o.put("type", item.type.name());
				items.put(o);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			// Required keys: getString throws JSONException when the key is absent, and valueOf
			// throws IllegalArgumentException on an unknown name.
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				playlist.items.add(item);
			}
			// Read after the tracks so it can be checked against their count. For example, index 5
			// saved with three tracks becomes 0.
			playlist.currentIndex = json.getInt("currentIndex");
			if (!playlist.isValidIndex(playlist.currentIndex))
				playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			return playlist;
		}
	}
}
