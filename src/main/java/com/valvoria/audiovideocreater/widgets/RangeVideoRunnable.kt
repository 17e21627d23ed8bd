package com.valvoria.audiovideocreater.widgets

import android.widget.TextView
import android.widget.VideoView
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.Util

// Updates the current-time label and stops playback once the end of the selected range is reached.
class RangeVideoRunnable(private val rangeView: AVCRangeVideoView) : Runnable {
    override fun run() {
        rangeView.findViewById<TextView>(R.id.tvCurrentTime).text = Util.getDurationString(rangeView.findViewById<VideoView>(R.id.videoView).currentPosition.toLong())
        // Reaching the range end calls togglePlay, which pauses and ends the polling because
        // nothing is reposted.
        if (rangeView.findViewById<VideoView>(R.id.videoView).currentPosition >= rangeView.maxSeekValue) {
            rangeView.togglePlay()
        } else {
            // Reposting keeps the current-time label updating every 10 ms.
            rangeView.mHandler.postDelayed(this, 10)
        }
    }
}
