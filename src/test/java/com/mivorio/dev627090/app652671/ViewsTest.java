/*
 * Builds the player screen under Robolectric and checks three things: its layouts inflate into the
 * app's custom views, the root layout does its first-draw work once, and the track info dialog
 * tints its lines.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The custom views as a screen's layouts join them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	@Test
	public void screenControlsInflateIntoTheCustomViewsAndTheMainViewDrawsOnce() {
		// create() alone runs onCreate and inflates the layout; the screen is never started or
		// resumed.
		Audio178129 screen = Robolectric.buildActivity(Audio178129.class).create().get();
		assertTrue(screen.findViewById(R.id.music_controls) instanceof SlidingPanel);
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			assertTrue(screen.findViewById(id) instanceof ImageButton);
		}

		// The first child of the content frame is the root of the screen's layout.
		MaxTextureSizeLinearLayout limits = (MaxTextureSizeLinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// An exact 480 by 800 measure and layout give the view its size before it is drawn into a
		// bitmap of that size.
		limits.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		limits.layout(0, 0, 480, 800);
		assertFalse(limits.willNotDraw());
		limits.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertTrue(limits.willNotDraw()); // reads the texture limits on the first draw only
	}

	@Test
	public void trackInfoLinesAreTintedWithThePrimaryColour() {
		Audio178129 screen = Robolectric.buildActivity(Audio178129.class).create().get();
		screen.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		TintableImageView line = (TintableImageView) info.findViewById(R.id.artist_line);
		int primary = ThemeUtils.getAttrColor(screen, R.attr.colorPrimary);
		// PorterDuffColorFilter compares colour and mode in equals, so this holds only when the
		// line is tinted with the primary colour in SRC_IN mode.
		assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), line.getColorFilter());
	}
}
