package com.mivorio.dev627090.app652671;

final class Audio178150$18 implements Runnable {
	final Audio178150 this$0;
	final AudioItem val$a;

	Audio178150$18(Audio178150 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the track-info listener but with empty metadata, and it
		// calls access$5200 before assigning them.
		this$0.removeDialog(3);
		Audio178150.access$5000(this$0);

		Audio178150.access$5200(this$0);

		this$0.title = val$a.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.lyrics = "";
		this$0.path = val$a.path;

		Audio178150.access$4800(this$0);

		this$0.trackInfoLoaded = true;

		this$0.showDialog(2);
	}
}
