/*
 * Static-only holder giving the generated AspectRatioImageView attribute array a second name, so
 * the documented indexes follow the generated order.
 */
package com.mivorio.dev627090.app652671;

/** Attribute array of AspectRatioImageView, read by index in its constructor. */
final class ResourceIds {
	private ResourceIds() {
	}

	static final class styleable {
		/** [0] adjustMode, [1] constraintAncestor, [2] constraintRatioHorizontal, [3] constraintRatioVertical. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private styleable() {
		}
	}
}
