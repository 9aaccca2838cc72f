/*
 * A LinearLayout that, when built from XML, reads an animation duration from its styled attributes
 * and loads a fade animation from resources. A listener field switches the view to GONE when any
 * animation it is attached to ends. The nested SavedState writes one int after the superclass
 * state so that it survives being parceled.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet tAttrs) {
        super(context, tAttrs);

        final TypedArray array = context.obtainStyledAttributes(tAttrs, StyleableResources.Styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; if the layout does not set
        // it, the default of 300 is kept.
        animationDuration = array.getInt(0, 300);
        // The TypedArray goes back to the shared pool here, so all reads from it must happen
        // before this call.
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once the animation has finished.
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(final Animation animation) {
            // GONE removes the panel from layout as well as from view, so its siblings take back
            // the space.
            setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
        @Override
        public void onAnimationStart(final Animation animation) {
        }
    };

    /**
     * The superclass state comes first in the parcel and then this single int.
     */
    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // This read must follow the same order as writeToParcel, which writes the superclass
            // state and then the int, or the value would be read from the wrong place.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Android rebuilds a SavedState from a parcel through this static CREATOR field, which
         * calls the private constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
