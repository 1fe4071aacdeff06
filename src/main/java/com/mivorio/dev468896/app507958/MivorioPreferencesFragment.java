/*
 * Preference fragment whose onCreatePreferences is empty, so it adds no preferences itself.
 */
package com.mivorio.dev468896.app507958;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey)
	{
	}
}
