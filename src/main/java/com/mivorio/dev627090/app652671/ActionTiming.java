/*
 * Holds four int codes, 0 to 3. The private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev627090.app652671;

/** When an interstitial's pending action runs, compared with InterstitialHelperBase.getAdState(). */
final class ActionTiming {
	static final int RUN_BEFORE_SHOW = 0;
	static final int RUN_AFTER_SHOW = 1;
	static final int RUN_ON_FINISH = 2;
	static final int RUN_ON_DISMISS = 3;

	private ActionTiming() {
	}
}
