/*
 * On its first draw, this LinearLayout records the canvas's maximum bitmap width and height into
 * TextureLimits when the canvas is hardware-accelerated on Ice Cream Sandwich or later, then turns
 * its own drawing off.
 */
package com.mivorio.dev627090.app652671;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout skips onDraw by default, so drawing must be enabled here for onDraw to run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if(SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            if(canvas.isHardwareAccelerated()){

                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // This runs even without hardware acceleration, so the limits are only probed on the first
        // draw.
        setWillNotDraw(true);
    }
}
