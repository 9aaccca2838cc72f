/*
 * Checks small helpers under Robolectric: the blink controller against the main looper's clock,
 * the theme colour helpers against each other, time formatting against fixed values, and Glide's
 * manifest lookup.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * Kept as a field because the anonymous Runnable cannot change a local; JUnit makes a fresh
	 * test instance per test, so it starts at 0.
	 */
	private int ticks;

	@Test
	public void blinkControllerRepeatsOnceUntilStopped() {
		BlinkController blink = new BlinkController(new Runnable() {
			@Override
			public void run() {
				ticks++;
			}
		});
		blink.start();
		blink.start();
		// The main looper is paused under Robolectric, so posted callbacks run only as idleFor
		// moves its clock; two ticks are expected although start was called twice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks);
		blink.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(2, ticks);
	}

	@Test
	public void themedAndStyleColoursGiveTheSameForeground() {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		int toolbarTheme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
		int themed = ThemeUtils.getTextColor(ThemeUtils.themedContext(context, toolbarTheme));
		assertEquals(themed, ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(context, toolbarTheme)));
	}

	@Test
	public void timesShowMinutesAndTwoDigitSeconds() {
		// 61500 ms is 61 s, shown as 1:01 with the 500 ms dropped; 3735000 ms is 62 min 15 s, so
		// minutes are not carried into hours.
		assertEquals("1:01", TimeFormatter.format(61500));
		assertEquals("62:15", TimeFormatter.format(3735000));
	}

	@Test
	public void glideReadsTheModuleFromTheManifest() {
		boolean found = false;
		for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
			found |= module instanceof GlideConfiguration;
		}
		assertTrue(found);
	}
}
