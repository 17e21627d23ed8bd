/*
 * Formats slider labels by truncating each float value to a Long for Util.getDurationString.
 */
package com.valvoria.audiovideocreater.widgets

import com.google.android.material.slider.LabelFormatter
import com.valvoria.audiovideocreater.Util

object DurationLabelFormatter : LabelFormatter {
    override fun getFormattedValue(value: Float): String {
       return Util.getDurationString(value.toLong())
    }
}
