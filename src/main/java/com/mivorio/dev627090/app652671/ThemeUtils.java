/*
 * Static helpers that resolve single theme attributes through short-lived TypedArrays and derive
 * control colours from them. getTextColor and the theme-based getInactiveColor expect a context
 * already wrapped by themedContext, because they read the wrapped theme's text colours. The two
 * getInactiveColor overloads dim in different ways: one keeps the active colour and scales its
 * alpha, the other mixes in the background at a fixed share. getStyleColor and getContrastColor
 * together pick legible text for a style's background.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours of the music controls, read from the theme: the tool bar theme (attr toolbar_theme)
 * gives the active colour, dimmed for inactive indicators.
 */
final class ThemeUtils {
	/** Share of the active colour in an inactive one: Material's secondary text emphasis. */
	private static final float INACTIVE_SHARE = 0.7f;

	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at, 0 if unset or a plain value. */
	static int getAttrResourceId(Context context, int attr) {
		// The TypedArray is pooled, so it is recycled as soon as the one value is read.
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int id = array.getResourceId(0, 0);
		array.recycle();
		return id;
	}

	/** The colour an attribute of the context's theme gives, 0 if unset. */
	static int getAttrColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	static Context themedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The primary text colour of a (themed) context: the active colour. */
	static int getTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour at the opacity of the theme's secondary text, or unchanged when the theme
	 * has no secondary text colour.
	 */
	static int getInactiveColor(Context themed, int active) {
		TypedArray array = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		// hasValue separates an unset attribute from one that resolves to colour 0, which getColor
		// alone cannot do.
		boolean resolves = array.hasValue(0);
		int secondary = array.getColor(0, 0);
		array.recycle();
		if (!resolves) {
			return active;
		}
		// The two alphas are multiplied: an opaque active colour (alpha 255) with a secondary
		// alpha of 138 gives 255 * 138 / 255 = 138, so the RGB stays the same and only the opacity
		// drops.
		return ColorUtils.setAlphaComponent(active, Color.alpha(active) * Color.alpha(secondary) / 255);
	}

	/** The background (colorPrimary) of a style, the context's own where the style sets none. */
	static int getStyleColor(Context context, int styleRes) {
		TypedArray array = context.getTheme().obtainStyledAttributes(styleRes, new int[] { R.attr.colorPrimary });
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	/** White or near-black text, whichever contrasts more with the (opaque) background. */
	static int getContrastColor(int background) {
		// calculateContrast rejects a translucent background, so the background's alpha is forced
		// to 255 first.
		int opaque = ColorUtils.setAlphaComponent(background, 255);
		int dark = 0xDE000000;
		double onWhite = ColorUtils.calculateContrast(Color.WHITE, opaque);
		// The dark candidate is translucent, so it is composited over the background first to
		// measure the colour actually seen.
		double onDark = ColorUtils.calculateContrast(ColorUtils.compositeColors(dark, opaque), opaque);
		// On a tie, white wins.
		return onWhite >= onDark ? Color.WHITE : dark;
	}

	/** The active colour blended over the background: what the themed variant shows on it. */
	static int getInactiveColor(int background, int active) {
		// blendARGB takes 70% of active and 30% of background per channel: black over white gives
		// 255 * 0.3 = 76.5, truncated to 76 for each of red, green and blue.
		return ColorUtils.blendARGB(background, active, INACTIVE_SHARE);
	}
}
