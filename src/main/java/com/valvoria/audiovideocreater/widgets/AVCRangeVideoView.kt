/*
 * Wraps a VideoView with a two-thumb range slider so the user can pick a start and end point, in
 * milliseconds, and play only that segment. After setVideoPath, onPrepared fits the slider to the
 * video's duration, chooses a default range, starts playback and posts RangeVideoRunnable on
 * mHandler. The runnable re-posts itself every 10 ms and calls togglePlay to pause once the
 * position reaches maxSeekValue. maxSeekValue, isPlaying and mHandler are shared with that
 * runnable, so togglePlay must keep the flag and the posted callbacks in step. getStartPosition
 * and getEndPosition expose the chosen range.
 */
package com.valvoria.audiovideocreater.widgets

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.Util
import com.valvoria.audiovideocreater.view.activity.VideoActivity
import kotlinx.android.synthetic.main.avc_range_videoview.view.*

class AVCRangeVideoView : ConstraintLayout, MediaPlayer.OnPreparedListener, View.OnClickListener {

    // RangeVideoRunnable posts itself on this handler, so pausing and detaching remove callbacks
    // from it.
    var mHandler = Handler()
    // End of the selected range in milliseconds; the runnable reads it on each tick, so changing
    // it moves the stop point at once.
    var maxSeekValue = 0
    // Set true in onPrepared so that the runnable's later togglePlay call pauses instead of
    // restarting.
    var isPlaying = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        init(context)
    }

    private var videoActivity: VideoActivity? = null

    // Inflating with attachToRoot true adds the layout to this view; every later view access
    // depends on this step.
    private fun init(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.avc_range_videoview, this, true
        )

        // Only user drags update the labels and stop point; onPrepared sets values in code and
        // updates them itself.
        seekBar.addOnChangeListener { slider, value, fromUser ->
            if(fromUser) {
                btnStartTime.text = Util.getDurationString(slider.values[0].toLong())
                btnEndTime.text = Util.getDurationString(slider.values[1].toLong())
                maxSeekValue = slider.values[1].toInt()
            }
        }
        seekBar.setLabelFormatter(DurationLabelFormatter)
        ivPlay.setOnClickListener(this)
    }

    // The prepared listener drives all further setup, so nothing plays until preparation
    // completes.
    fun setVideoPath(path: String) {
        videoView.setVideoPath(path)
        videoView.setOnPreparedListener(this)
    }

    // Hides the controls and background but leaves the video itself visible.
    fun hide() {
        ivPlay.visibility = View.GONE
        seekBar.visibility = View.GONE
        viewBackground.visibility = View.GONE
    }

    fun show() {
        ivPlay.visibility = View.VISIBLE
        seekBar.visibility = View.VISIBLE
        viewBackground.visibility = View.VISIBLE
    }

    override fun onPrepared(p0: MediaPlayer?) {
        val duration = videoView.duration
        Log.v("AvcVideoView", "" + duration)
        seekBar.valueFrom = 0f
        seekBar.valueTo = duration.toFloat()
        // For 25000 ms the default range is 10000 to 15000; for 8000 ms it is the whole 0 to 8000.
        if(duration > 10000){
            seekBar.values = listOf(10000f, duration.toFloat() - 10000f)
        } else {
            seekBar.values = listOf(0f, duration.toFloat())
        }

        btnStartTime.text = Util.getDurationString(seekBar.values[0].toLong())
        btnEndTime.text = Util.getDurationString(seekBar.values[1].toLong())
        maxSeekValue = seekBar.values[1].toInt()
        // Playback starts as soon as the video is prepared, and the runnable then polls every 10
        // ms until the range end, or until the view is detached.
        videoView.start()
        isPlaying = true
        ivPlay.setImageResource(R.drawable.ic_baseline_pause_24px)
        mHandler.postDelayed(runnable, 10)
    }

    // Stops the 10 ms polling so the runnable no longer touches this view after detach.
    override fun onDetachedFromWindow() {
        mHandler.removeCallbacks(runnable)
        super.onDetachedFromWindow()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPlay -> {
                togglePlay()
            }
            R.id.btnFastRewind -> {
                fastRewind()
            }
            R.id.btnFastForward -> {
                fastForward()
            }
            R.id.btnReplay10 -> {
                replay10()
            }
            R.id.btnForward10 -> {
                forward10()
            }
            R.id.btnReplay -> {
                videoView.seekTo(0)
                videoView.start()
            }
        }
    }

    val runnable: Runnable = RangeVideoRunnable(this)

    fun getCurrentPosition(): Int = videoView.getCurrentPosition()

    // Resuming seeks to the range start rather than the paused position. For example, with a range
    // of 10000–15000 paused at 12000, playback restarts at 10000. It also re-reads the end thumb
    // into maxSeekValue.
    fun togglePlay() {
        if (isPlaying) {
            videoView.pause()
            mHandler.removeCallbacks(runnable)
            ivPlay.setImageResource(R.drawable.ic_baseline_play_arrow_24px)
        } else {
            maxSeekValue = seekBar.values[1].toInt()
            videoView.seekTo(seekBar.values[0].toInt())
            videoView.start()
            ivPlay.setImageResource(R.drawable.ic_baseline_pause_24px)
            mHandler.postDelayed(runnable, 10)
        }
        isPlaying = !isPlaying
    }

    // Passes the current position shifted by 30000 ms straight to seekTo; the 10-second helpers
    // below do the same with 10000 ms.
    private fun fastRewind() {
        var cPosition = videoView.getCurrentPosition()
        cPosition -= (30 * 1000)
        videoView.seekTo(cPosition)
    }

    private fun fastForward() {
        var cPosition = videoView.getCurrentPosition()
        cPosition += (30 * 1000)
        videoView.seekTo(cPosition)
    }

    private fun forward10() {
        var cPosition = videoView.getCurrentPosition()
        cPosition += (10 * 1000)
        videoView.seekTo(cPosition)
    }

    private fun replay10() {
        var cPosition = videoView.getCurrentPosition()
        cPosition -= (10 * 1000)
        videoView.seekTo(cPosition)
    }

    // Thumb values are floats in milliseconds; toLong drops any fractional part.
    fun getStartPosition(): Long = seekBar.values[0].toLong()

    fun getEndPosition(): Long = seekBar.values[1].toLong()
}
