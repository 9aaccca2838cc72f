/*
 * ImageView that can resize itself to keep its drawable's aspect ratio. The constructor reads five
 * layout attributes once into final fields. onMeasure starts from the size the parent offers,
 * minus padding. It can then shrink that space to a fraction of an ancestor view's size, and
 * finally sets an exact width, height or both, scaled from the drawable's intrinsic size. With no
 * drawable, no adjust flag, or an intrinsic size that is not positive where needed, measuring
 * falls back to plain ImageView behaviour.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of the attribute at index 0. When it is set alone, the width spec is kept and the
	 * height is computed from it.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 2 of the same attribute. When it is set alone, the height spec is kept and the width is
	 * computed from it. With both bits (value 3) the image is fitted inside both limits.
	 */
	private final boolean adjustHeight;
	/**
	 * Resource id of an ancestor whose size caps the available space. It is -1 when the attribute
	 * is absent, which turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width used as the cap, default 1. The cap is applied only if this
	 * ratio or heightRatio differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Indices 0 to 3 are read as the adjust mask, parent id, width ratio and height ratio.
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, ResourceIds.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth = ((styledAttrs.getInt(0, 0 ) & 1) == 1);
        adjustHeight = ((styledAttrs.getInt(0, 0 ) & 2) == 2);
        parentId = styledAttrs.getResourceId(1, -1);
        widthRatio = styledAttrs.getFloat(2, 1f);
        heightRatio = styledAttrs.getFloat(3, 1f);
        // Typed arrays are pooled, so the array is handed back once every value has been copied
        // into the fields.
        styledAttrs.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Space left for the image itself. Doubles keep the ratio arithmetic fractional until the
        // final rounding.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // With both ratios at 1 the ancestor lookup is skipped entirely, even when a parent id is
        // set.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Search up the view hierarchy until we find a view with id == parentId...

            View view = (getParent() instanceof View) ? (View) getParent() : null;

            // A non-View parent ends the walk. If no ancestor matches, the available space stays
            // as measured.
            while (view != null) {
                if (view.getId() == parentId) {
                    // View found - use its size as constraint limit...

                    ViewGroup.LayoutParams params = view.getLayoutParams();
        
                    if (params != null) {
                        // A fixed layout size wins over the measured size. match_parent and
                        // wrap_content are negative, so they fall back to the ancestor's last
                        // measured size. Example: params.width 400, widthRatio 0.5 and padding 20
                        // give a cap of 180.
                        double constraintWidth = (params.width > 0) ?
                            params.width * widthRatio - padding :
                            view.getMeasuredWidth() * widthRatio - padding;
                            
                        double constraintHeight = (params.height > 0) ? 
                                params.height * heightRatio - verticalPadding :
                                view.getMeasuredHeight() * heightRatio - verticalPadding;
                        
                        // A cap only ever shrinks the space and is ignored when not positive, as
                        // with an unmeasured ancestor. With a cap of 180, an available width of
                        // 300 becomes 180, while 120 stays 120.
                        availableHeight = (constraintHeight > 0 && availableHeight > constraintHeight) ? 
                            constraintHeight : availableHeight;            
                        availableWidth = (constraintWidth > 0 && availableWidth > constraintWidth) ? 
                            constraintWidth : availableWidth;
                    }

                    break;
                }

                view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
            }        
        }
     
        Drawable image = getDrawable();

        if (image != null) {
            if (adjustWidth && adjustHeight) {
                double imageWidth = image.getIntrinsicWidth();
                double imageHeight = image.getIntrinsicHeight();
                
                if (imageWidth > 0 && imageHeight > 0) {
                    // Example: available 300x400 and a 100x50 image give factors 3 and 8. The
                    // smaller, 3, yields exactly 300x150 plus padding. Adding 0.5 before the int
                    // cast rounds to the nearest pixel.
                    double ratio = Math.min(Math.abs(availableWidth / imageWidth), Math.abs(availableHeight / imageHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageWidth * ratio + 0.5) + padding, MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec((int) (ratio * imageHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double imageWidth = image.getIntrinsicWidth();
                
                if (imageWidth > 0) {
                    // The width spec is passed on untouched. Height becomes availableWidth times
                    // the image's height/width ratio, so 300 wide for a 100x50 image gives 150
                    // plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        (int) (availableWidth * image.getIntrinsicHeight() / imageWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double imageHeight = image.getIntrinsicHeight();

                if (imageHeight > 0) {
                    // Mirror of the width case: the height spec is kept and the width is scaled
                    // from availableHeight, so 200 high for a 100x50 image gives 400 plus
                    // horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                        (int) (image.getIntrinsicWidth() * availableHeight / imageHeight + 0.5) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);            
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);            
        }                
    }
}
