package com.mivorio.dev627090.app652671;

final class Audio178150$17 implements TrackInfoListener {
	final Audio178150 this$0;
	final AudioItem val$a;

	Audio178150$17(Audio178150 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this$0.removeDialog(3);
		Audio178150.access$5000(this$0);

		this$0.title = val$a.title;

		// A null result clears artist, album and genre to empty strings; lyrics is always cleared.
		if (result != null) {
			this$0.artist = result.artist;
			this$0.album = result.album;
			this$0.genre = result.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}

		this$0.lyrics = "";

		this$0.path = val$a.path;

		Audio178150.access$4800(this$0);

		// All fields are filled before trackInfoLoaded is set, access$5200 runs and dialog 2 is
		// shown.
		this$0.trackInfoLoaded = true;

		Audio178150.access$5200(this$0);

		this$0.showDialog(2);
	}
}
