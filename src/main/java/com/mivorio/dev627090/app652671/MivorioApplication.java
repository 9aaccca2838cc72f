/*
 * Application subclass that enables MultiDex and keeps the resources and application context in
 * static fields. At startup it initializes the ad manager and forces creation of the settings and
 * service singletons.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	private a tracker;
	private static Resources resources;
	private static Context appContext;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, right after the base context is attached, so classes from
		// secondary dex files can load before onCreate.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tracker = a.a;
		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at startup.
		SettingsHolder settings = SettingsHolder.Holder.INSTANCE;

		AdManager.init();

		ServiceHolder services = ServiceHolder.Holder.INSTANCE;
	}
}
