package com.mivorio.dev627090.app652671;

/**
 * Stand-in for the ad network: no ad SDK can be had in this build, so there is never an ad to
 * show. Every call is accepted and the banner slot stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	static void init() {
	}

	static void onInterstitialDone() {
	}
}
