package com.mivorio.dev627090.app652671;

/** Largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout; 0 until then. */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
