/*
 * Turns the manifest label into text in two calls. getLabelId reads the label's resource id once.
 * getLabel resolves a positive id through getText, and otherwise asks the package manager to load
 * the label.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;

/** The application's label, named in the "listening to" share text when there is no track. */
final class AppLabels {
	private AppLabels() {
	}

	/** The label's string resource from the manifest, 0 when the label is not a resource. */
	static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of labelId; for 0 or -1 (not looked up yet) the label as the manifest gives it. */
	static CharSequence getLabel(Context context, int labelId) {
		if (labelId > 0) {
			return context.getText(labelId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}
}
