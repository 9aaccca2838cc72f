/*
 * Tests when the interstitial helper runs its follow-up action. It uses an anonymous subclass
 * whose ad state is fixed and whose canShow, showAd and isReady all return one flag, and it counts
 * the action's runs in a field.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

public class InterstitialHelperBaseTest {
	/**
	 * The count carries over between the two halves of the test, so after the dismissal it is 2,
	 * not 1.
	 */
	private int runs;

	private InterstitialHelperBase helper(final int state, final boolean shows) {
		return new InterstitialHelperBase() {
			@Override protected int getAdState() { return state; }
			@Override protected boolean canShow(Activity activity) { return shows; }
			@Override protected boolean showAd(Activity activity) { return shows; }
			@Override protected boolean isReady() { return shows; }
		};
	}

	private final Runnable action = new Runnable() {
		@Override
		public void run() {
			runs++;
		}
	};

	@Test
	public void actionRunsOnceWhenItsTimingComes() {
		// No ad to show (the stand-in's case): the action runs at once.
		helper(ActionTiming.RUN_ON_DISMISS, false).show(null, action);
		assertEquals(1, runs);

		// A shown ad waits for the dismissal, then runs it once however many callbacks follow.
		InterstitialHelperBase shown = helper(ActionTiming.RUN_ON_DISMISS, true);
		shown.show(null, action);
		assertEquals(1, runs);
		// Both callbacks are delivered, yet the count rises by exactly one: the second callback
		// does not run the action again.
		shown.onAdDismissed();
		shown.onAdFinished();
		assertEquals(2, runs);
	}
}
