package com.mivorio.dev627090.app652671;

final class Audio178169$18 implements Runnable {

	final Audio178169 outer;
	final AudioItem item;

	Audio178169$18(Audio178169 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
  public final void run() {
    outer.removeDialog(3);
    Audio178169.access$5000(outer);
    Audio178169.access$5200(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio178169.access$4800(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
