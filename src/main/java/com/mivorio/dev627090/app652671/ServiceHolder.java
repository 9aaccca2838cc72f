/*
 * INSTANCE is built once, when the nested Holder class is first initialized, not when
 * ServiceHolder loads.
 */
package com.mivorio.dev627090.app652671;

/** Application-wide services singleton, created when the application starts. */
public class ServiceHolder {
	private ServiceHolder() {
	}

	static class Holder {
		static final ServiceHolder INSTANCE = new ServiceHolder();
	}
}
