/*
 * Wraps a service in a Binder subclass.
 */
package com.mivorio.dev627090.app652671;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to bound clients; holds its service weakly so a leaked binder keeps no service alive. */
public class ServiceBinder<T> extends Binder {
	/**
	 * Readers must check get() for null, since the service may already have been collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
