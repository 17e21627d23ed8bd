/*
 * A TextureView that sizes itself to a width-to-height ratio. Each setAspectRatio call stores the
 * ratio and requests a new layout. onMeasure then shrinks one side of the space offered by the
 * parent so the ratio holds. While either ratio part is zero, it takes the full offered space.
 */
package com.valvoria.audiovideocreater.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView{

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context,  AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public void setAspectRatio(final int ratioWidth, final int ratioHeight) {
        // Zero is allowed and turns the ratio off; only negative values are rejected.
        if (ratioWidth < 0 || ratioHeight < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = ratioWidth;
        mRatioHeight = ratioHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The ratio stays unset until setAspectRatio is called, so the view first measures to the
        // full offered size.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Fits inside the offered box. Example: ratio 4:3 with 1080x1920 offered gives 1080 <
            // 1920*4/3 = 2560, so the measured size is 1080 by 1080*3/4 = 810. Integer division
            // truncates.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight/mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
