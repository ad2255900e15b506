package com.mivorio.dev674155.app695224;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment
		extends PreferenceFragmentCompat {

	/**
	 * Final, so subclasses cannot add behaviour to this callback.
	 */
	@Override
	public final void a() {
		// No default behaviour, so do nothing here.
	}

}
