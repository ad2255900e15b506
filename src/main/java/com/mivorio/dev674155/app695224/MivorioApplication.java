/*
 * Application subclass that installs multidex, then in onCreate stores resources and the
 * application context in static fields, sets leak watching to the disabled RefWatcher, forces
 * creation of the AdSingleton and Settings2 holder instances, and initializes ads.
 */
package com.mivorio.dev674155.app695224;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication
		extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;
	private RefWatcher refWatcher;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext so classes in secondary dex files can load before onCreate
		// uses them.
		android.support.multidex.MultiDex.install(this);
	}

	@SuppressWarnings("UnusedAssignment")
	@Override
	public void onCreate() {
		super.onCreate();
		refWatcher = RefWatcher.DISABLED;
		MivorioApplication.resources = getResources();
		MivorioApplication.appContext = getApplicationContext();
		// Touch the singletons so they are created early
		@SuppressWarnings("unused")
		AdSingleton unused = AdSingleton.Holder.INSTANCE;
		@SuppressWarnings("unused")
		AdSingleton unused2 = AdSingleton.Holder.INSTANCE;
		@SuppressWarnings("unused")
		AdSingleton unused3 = AdSingleton.Holder.INSTANCE;
		@SuppressWarnings("unused")
		AdSingleton unused4 = AdSingleton.Holder.INSTANCE;
		AdManager.initializeAds(this);
		@SuppressWarnings("unused")
		Settings2 unused5 = Settings2.Holder.INSTANCE;
		@SuppressWarnings("unused")
		Settings2 unused6 = Settings2.Holder.INSTANCE;
	}

}
