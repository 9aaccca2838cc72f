package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewStub;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

	@Test
	public void screenLayoutsInflateWithTheCustomViewsThatDrawAndReact() {
		// As every screen does: audio_main, then the music_controls stub.
		MaxTextureSizeLinearLayout main = (MaxTextureSizeLinearLayout) LayoutInflater.from(context).inflate(R.layout.audio_main, null);
		ViewStub stub = (ViewStub) main.findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		SlidingPanel panel = (SlidingPanel) stub.inflate();
		assertEquals(R.id.music_controls, panel.getId());
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			assertTrue(main.findViewById(id) instanceof ImageButton);
		}

		main.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		main.layout(0, 0, 480, 800);
		assertFalse(main.willNotDraw());
		main.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertTrue(main.willNotDraw()); // reads the texture limits on the first draw only

		panel.hideOnEndListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void trackInfoLinesAreTintedWithThePrimaryColour() {
		View info = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
		TintableImageView line = (TintableImageView) info.findViewById(R.id.artist_line);
		int primary = ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
		assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), line.getColorFilter());
	}

	@Test
	public void aspectRatioViewTakesItsHeightFromTheImage() {
		AspectRatioImageView view = new AspectRatioImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjustMode, "width").build());
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredHeight());
	}
}
