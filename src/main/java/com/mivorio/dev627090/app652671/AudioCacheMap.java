/*
 * Keeps per-URI cache state (status, progress, finished flag and path) in a HashMap guarded by the
 * object's own lock. Status and path setters create a missing entry, and status changes then
 * notify the listener. Progress and finished setters change only entries that already exist.
 * Lookups answer defaults for unknown ids rather than null. The pairs write/read and
 * writeToParcel/CREATOR share one field order, so each pair must change together.
 */
package com.mivorio.dev627090.app652671;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries by item URI. It travels between AudioCacheService and its saver and
 * loader as a Parcelable, and AudioCacheSaver and AudioCacheLoader keep it in a file with
 * write(DataOutputStream) and read(DataInputStream). The listener stays behind in both cases.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Guarded by this. HashMap order is unspecified, so written files and parcels list entries in
	 * no fixed order.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/** The entry, created for an unknown id. */
	private CacheItem entry(String cacheItemId) {
		// Callers hold the lock, except read and CREATOR, which fill a new map no other thread has
		// yet.
		CacheItem item = items.get(cacheItemId);
		if (item == null) {
			item = new CacheItem();
			items.put(cacheItemId, item);
		}
		return item;
	}

	private void notifyStatus(String cacheItemId, CacheItem.CacheState status) {
		// The field is read once, so the null check and the call use the same listener. The
		// listener runs after the lock is released.
		StatusListener l = listener;
		if (l != null) {
			l.setStatus(cacheItemId, status);
		}
	}

	@Override
	public synchronized CacheItem getItem(String cacheItemId) {
		CacheItem item = items.get(cacheItemId);
		// An unknown id gets CacheItem.empty() and is not added, so contains still answers false
		// for it.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// "audio" in the app's own cache folder on external storage (Context.getExternalCacheDir()),
		// named without a Context.
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev627090.app652671/cache/audio");
		return dir.getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String cacheItemId, int progress) {
		// Unlike setStatus, an unknown id is ignored here, so the progress is dropped until a
		// status or path creates the entry.
		CacheItem item = items.get(cacheItemId);
		if (item != null) {
			item.progress = progress;
		}
	}

	@Override
	public void setProgressAndStatus(String cacheItemId, int progress, CacheItem.CacheState status) {
		synchronized (this) {
			CacheItem item = entry(cacheItemId);
			item.progress = progress;
			item.state = status;
		}
		notifyStatus(cacheItemId, status);
	}

	@Override
	public void setStatus(String cacheItemId, CacheItem.CacheState status) {
		synchronized (this) {
			entry(cacheItemId).state = status;
		}
		notifyStatus(cacheItemId, status);
	}

	@Override
	public synchronized void setPath(String cacheItemId, String path) {
		// A null path is stored as an empty string, which hasFile treats as no file.
		entry(cacheItemId).path = path != null ? path : "";
	}

	@Override
	public synchronized void setFinished(String cacheItemId, boolean finished) {
		CacheItem item = items.get(cacheItemId);
		if (item != null) {
			item.finished = finished;
		}
	}

	@Override
	public synchronized boolean contains(String cacheItemId) {
		return items.containsKey(cacheItemId);
	}

	@Override
	public synchronized boolean hasFile(String cacheItemId) {
		CacheItem item = items.get(cacheItemId);
		// Example: finished with path "" gives false; finished with a non-empty path gives true;
		// an unfinished item gives false either way.
		return item != null && item.finished && item.path.length() > 0;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String cacheItemId) {
		CacheItem item = items.get(cacheItemId);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String cacheItemId) {
		CacheItem item = items.get(cacheItemId);
		return item != null ? item.path : "";
	}

	@Override
	public String getCacheName(String cacheItemId) {
		// The hash keeps URIs that end in the same file name apart.
		String name = Integer.toHexString(cacheItemId.hashCode());
		String last = Uri.parse(cacheItemId).getLastPathSegment();
		// With no last segment, the name is just the hex hash.
		if (last != null && last.length() > 0) {
			// Example: a hashCode of -1 gives "ffffffff" with no minus sign, and a last segment
			// "my song.mp3" becomes "my_song.mp3", for "ffffffff_my_song.mp3".
			name = name + "_" + last.replaceAll("[^A-Za-z0-9._-]", "_");
		}
		return name;
	}

	@Override
	public String createFilePath(String cacheItemId) {
		// Builds the path only: no directory is created and the map is not changed.
		return new File(getCacheDirectory(), getCacheName(cacheItemId)).getPath();
	}

	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: the entry count, then for each entry the key, state name, finished flag,
		// progress and path. read must consume them in the same order. writeUTF throws for strings
		// over 65535 encoded bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.finished);
			out.writeInt(item.progress);
			out.writeUTF(item.path);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map. A repeated key reuses its entry, so the
		// later record wins.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			// valueOf needs the exact constant name that write stored with name().
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.finished = in.readBoolean();
			item.progress = in.readInt();
			item.path = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Same order as write, with the boolean carried as the int 1 or 0.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.finished ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.path);
		}
	}

	/**
	 * Parcelable requires this public static CREATOR field to rebuild the map on the receiving
	 * side.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.entry(source.readString());
				item.state = CacheItem.CacheState.valueOf(source.readString());
				// Any non-zero int reads as true.
				item.finished = source.readInt() != 0;
				item.progress = source.readInt();
				item.path = source.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
