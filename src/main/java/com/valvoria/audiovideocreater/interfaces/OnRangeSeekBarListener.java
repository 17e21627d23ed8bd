/*
 * A listener for RangeSeekBarView events: creation, and the start, movement and stop of a seek.
 * Every callback passes the bar itself, an index and a float value, so one listener can serve
 * several bars.
 */
package com.valvoria.audiovideocreater.interfaces;

import com.valvoria.audiovideocreater.view.widget.RangeSeekBarView;

public interface OnRangeSeekBarListener {
    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
