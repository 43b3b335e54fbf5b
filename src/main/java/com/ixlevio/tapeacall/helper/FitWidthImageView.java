/*
 * Sizes an image view so its height keeps the drawable's aspect ratio at the width the parent
 * offers, and stretches the image to fill that box.
 */
package com.ixlevio.tapeacall.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its image's aspect ratio at the view's width.
 */
public class FitWidthImageView extends ImageView {

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Without a drawable, or with a non-positive intrinsic width, there is no ratio to compute
        // and the division below would fail, so default measuring applies.
        if (d == null || d.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer math multiplies before dividing: width 1080 with a 600x200 drawable gives 1080 *
        // 200 / 600 = 360. The height spec is ignored.
        setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
    }
}
