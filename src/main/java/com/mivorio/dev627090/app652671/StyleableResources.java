package com.mivorio.dev627090.app652671;

/** Attribute arrays of the custom views, read by index in the views' constructors. */
final class StyleableResources {
	private StyleableResources() {
	}

	static final class Styleable {
		/** [0] slideDuration. */
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		/** [0] tint. */
		static final int[] TintableImageView = R.styleable.TintableImageView;

		private Styleable() {
		}
	}
}
