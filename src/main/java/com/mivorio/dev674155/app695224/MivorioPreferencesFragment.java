package com.mivorio.dev674155.app695224;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
		extends PreferenceFragmentCompat {

	/**
	 * Final, so subclasses cannot add behaviour to this callback.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// No default behaviour, so do nothing here.
	}

}
