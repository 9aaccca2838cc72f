/*
 * Describes one playlist track and decides what can be done with it: whether it is an app asset, a
 * web address, or something the cache may download, and whether two items are the same track.
 * Items cross screen state and broadcasts as parcels, which are written and read field by field in
 * one fixed order.
 */
package com.mivorio.dev627090.app652671;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a local or remote file, or a live stream. Parcelable,
 * because screens keep it in their saved state and the playback service broadcasts it.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track the resource arrays name ("asset", "file", "live"). */
	public enum TrackType {
		ASSET, FILE, LIVE;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/** The type named by a track_types entry; null when the entry names none. */
		static TrackType fromName(String name) {
			for (TrackType type : values()) {
				// The match ignores case, so both "live" and "LIVE" give LIVE.
				if (type.name().equalsIgnoreCase(name))
					return type;
			}
			return null;
		}
	}

	/** File or asset path or URL; also the key of the track in the cache. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same track as no other item. */
	public static AudioItem empty() {
		// The uri is null, and isSameTrack needs a non-null uri, so this item matches nothing, not
		// even itself.
		return new AudioItem(null, null, null, TrackType.FILE);
	}

	/** Played from the app's assets (under the playlist folder, if it has one). */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The uri is a web address, so it is worth sharing. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A remote file that can be kept in the cache; assets, local files and live streams cannot. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && isRemote();
	}

	public boolean isSameTrack(AudioItem other) {
		// Title and the other metadata are ignored, but the type is not, so the same address as an
		// ASSET and as a FILE counts as two different tracks.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/** Two nulls are the same; a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null)
			return a == b;
		return a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type travels as its enum name or null, because createFromParcel reads it back with
		// valueOf, which throws on any other text.
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The fields are read in exactly the order writeToParcel wrote them: uri, title,
			// description, then artist, album, year and type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = (type == null ? null : TrackType.valueOf(type));
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
