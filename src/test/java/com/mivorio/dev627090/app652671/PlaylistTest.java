/*
 * Tests Playlist built from the Audio178129 resource arrays. It covers index movement under next
 * and previous for each repeat mode and advance reason, and shows that shuffling keeps the tracks
 * and the current track. It also covers the null result for mismatched arrays and the static check
 * of whether type and file arrays can be expanded.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist build(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Audio178129/playlist_652671_627090_178129";
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		return expander.fromResources(context, R.array.Audio178129_track_files, R.array.Audio178129_track_titles,
				R.array.Audio178129_track_descriptions, R.array.Audio178129_track_types).build();
	}

	@Test
	public void resourcePlaylistAdvancesAndStopsAtTheEnd() {
		Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(4, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).isDownloadable());
		assertTrue(playlist.getItem(3).type.isLiveStream());
		// Trace: the list starts at index 0, and a MANUAL next moves to 1, whose file is
		// tone_c.wav. At the last index a MANUAL next stays at 3, while COMPLETED with repeat OFF
		// leaves -1, meaning no current track.
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("tone_c.wav", playlist.getCurrentItem().uri);
		playlist.setCurrentIndex(3);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void repeatModesWrapOrRepeat() {
		Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS, previous from 0 wraps to 3 and completion at 3 wraps to 0. Under
		// ONE_TRACK, completion keeps 0 but a MANUAL next still moves to 1, so the repeat applies
		// only to completion.
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTracksAndTheCurrentTrack() {
		Playlist sequential = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist shuffled = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// The shuffled list holds the same tracks, yet it does not compare equal to the sequential
		// one.
		assertTrue(shuffled.isSameAs(sequential));
		assertFalse(shuffled.isEqualTo(sequential));
		AudioItem current = shuffled.getItem(2);
		shuffled.setCurrentIndex(2);
		// After a shuffle the track that was current stays current, even if its index changes.
		shuffled.shuffle();
		assertTrue(shuffled.getCurrentItem().isSameTrack(current));
	}

	@Test
	public void unequalArraysBuildNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		// One title against two files: the mismatch makes build return null instead of a list.
		assertNull(expander.expand(new String[] {"a.wav", "b.wav"}, new String[] {"A"}, new String[] {"", ""},
				new String[] {"asset", "asset"}).build());
	}

	@Test
	public void onlyListsWithStreamsOrWebFilesAreExpandable() {
		// Arguments are the types array first, then the files array.
		assertTrue(Playlist.isExpandable(context, R.array.Audio178129_track_types, R.array.Audio178129_track_files));
		// Framework arrays of plain words: no live type, no web address.
		assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes, android.R.array.phoneTypes));
	}
}
