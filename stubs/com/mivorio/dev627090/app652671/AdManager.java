package com.mivorio.dev627090.app652671;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad SDK can be had in this build, so there is never an ad to
 * show. Every call is accepted and the banner slot stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	static void init() {
	}

	/** Puts the banner into a screen's contentAdLayout; with no ad the slot is left empty and hidden. */
	static void show(Activity activity, LinearLayout contentAdLayout) {
		if (contentAdLayout != null) {
			contentAdLayout.removeAllViews();
			contentAdLayout.setVisibility(View.GONE);
		}
	}

	/** Called when a screen with an expandable list restarts, to load a fresh banner; none here. */
	static void refresh() {
	}

	static void onInterstitialDone() {
	}
}
