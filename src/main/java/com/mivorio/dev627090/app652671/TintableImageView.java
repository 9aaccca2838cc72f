/*
 * An ImageView that stores a ColorStateList and applies the colour for its current drawable state
 * as an SRC_IN colour filter. The constructors that receive attributes read the tint from the
 * view's styleable and apply it at once. drawableStateChanged applies it again, but only when the
 * list has different colours for different states. The static setImageAndTint sets the image and
 * the tint together.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with tintable image.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Every path that sets this field in the code shown uses SRC_IN.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A colour of 0 is used when no state in the list matches the current drawable state.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void readTintAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableResources.Styleable.TintableImageView, defStyleAttr, 0);
                // A resource id is resolved through AppCompatResources, which can load selector
                // XML; without an id, the attribute is read directly, for example as a plain
                // colour value.
                final int tintListId = array.getResourceId(0, 0);
                if (0 != tintListId) {
                    tintList = AppCompatResources.getColorStateList(context, tintListId);
                } else {
                    tintList = array.getColorStateList(0);
                }
                array.recycle();

                // The tint is applied here because no drawable state change may follow
                // construction.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // can't read tint attributes
        }
    }

    /**
     * A null view throws IllegalArgumentException. A drawableId of 0 removes the image, and a null
     * tintList removes any colour filter.
     */
    public static void setImageAndTint(TintableImageView tintableImageView, int drawableId, ColorStateList tintList) {
        if (tintableImageView == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        if (0 != drawableId) {
            tintableImageView.setImageResource(drawableId);
        } else {
            tintableImageView.setImageDrawable(null);
        }

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        tintableImageView.tintList = tintList;
        tintableImageView.tintMode = mode;

        if (tintList != null) {
            final int color = tintList.getColorForState(tintableImageView.getDrawableState(), 0);
            tintableImageView.setColorFilter(color, mode);
            // The view is invalidated so that it redraws with the new filter straight away.
            tintableImageView.invalidate();
        } else {
            tintableImageView.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful has one colour for every state, so the filter set earlier is
        // still correct and nothing needs to be done.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
