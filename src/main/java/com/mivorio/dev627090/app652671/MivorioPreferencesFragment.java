/*
 * Preference fragment whose final, empty onCreatePreferences adds no preferences and cannot be
 * overridden by subclasses.
 */
package com.mivorio.dev627090.app652671;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
