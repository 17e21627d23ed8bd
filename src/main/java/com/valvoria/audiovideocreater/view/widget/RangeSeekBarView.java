package com.valvoria.audiovideocreater.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.slider.RangeSlider;

/**
 * The two-thumb seek bar that OnRangeSeekBarListener reports on: the Material range slider that
 * the range player (AVCRangeVideoView) uses. Nothing in the app registers that listener.
 */
public class RangeSeekBarView extends RangeSlider {
    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
