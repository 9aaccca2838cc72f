package com.mivorio.dev627090.app652671;

/** Application-wide settings singleton, created when the application starts. */
public class SettingsHolder {
	private SettingsHolder() {
	}

	static class Holder {
		static final SettingsHolder INSTANCE = new SettingsHolder();
	}
}
