/*
 * Wraps a VideoView, inflated from a layout together with a seek bar and transport buttons, and
 * keeps the bar, the play/pause icon and isPlaying in step with playback. setVideoPath registers
 * this view as the prepared listener, so onPrepared applies muting, sets the bar's range to the
 * duration in milliseconds, starts playback and begins the polling runnable. Dragging the bar
 * seeks the video, and button clicks go through onClick to the seek and toggle helpers. mHandler
 * carries the polling until the view is detached from its window. setFragment optionally forwards
 * the end of playback to an editor fragment.
 */
package com.valvoria.audiovideocreater.widgets

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.activity.VideoActivity
import com.valvoria.audiovideocreater.view.fragment.VideoEditorFragment

class AvcVideoView : ConstraintLayout, MediaPlayer.OnPreparedListener, View.OnClickListener {

    /**
     * togglePlay chooses between pause and start from this flag alone, so every path that starts
     * or pauses the video and updates the icon also sets it.
     */
    var isPlaying: Boolean = false
    private var videoActivity: VideoActivity? = null
    /**
     * Read only in onPrepared, so mute has an effect only if it is called before the video
     * finishes preparing.
     */
    private var muteVideo: Boolean = false
    /**
     * The no-argument Handler binds to the looper of the thread that creates the view, so the
     * runnable runs on that thread.
     */
    var mHandler = Handler()
    /**
     * Copies the playback position to the seek bar every 10 ms and reposts itself, so it keeps
     * running once started, until the view is detached. Progress is in milliseconds because
     * onPrepared sets the bar's max to the duration.
     */
    val runnable = object : Runnable {
        override fun run() {
            findViewById<SeekBar>(R.id.seekBar).progress = findViewById<VideoView>(R.id.videoView).currentPosition
            mHandler.postDelayed(this, 10)
        }
    }

    /**
     * attachToRoot is true, so the layout's children become children of this ConstraintLayout;
     * every constructor calls this, and all later findViewById lookups depend on it.
     */
    private fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.avc_videoview, this, true)

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, fromUser: Boolean) {
                // The runnable sets progress from code, which arrives here with fromUser false, so
                // only real drags seek and polling never feeds back into seekTo.
                if (fromUser) {
                    findViewById<VideoView>(R.id.videoView).seekTo(p1)
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
        // All eight buttons share this view as their listener; onClick tells them apart by id.
        findViewById<ImageView>(R.id.ivReplay10).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivReplay).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivForward10).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivPrevious).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivFastRewind).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivPlay).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivFastForward).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivNext).setOnClickListener(this)
    }

    /**
     * Only a VideoEditorFragment gets a completion callback; any other fragment leaves the current
     * completion listener unchanged.
     */
    fun setFragment(fragment: Fragment) {
        when (fragment) {
            is VideoEditorFragment -> {
                findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
                    fragment.onVideoEnds()
                }
            }
        }
    }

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

    fun setVideoPath(filePath: String) {
        findViewById<VideoView>(R.id.videoView).setVideoPath(filePath)
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener(this)
    }

    fun mute() {
        muteVideo = true
    }

    /**
     * Hides every control and the background view, leaving only the video; show restores the same
     * set.
     */
    fun hide() {
        findViewById<ImageView>(R.id.ivReplay10).visibility = View.GONE
        findViewById<ImageView>(R.id.ivReplay).visibility = View.GONE
        findViewById<ImageView>(R.id.ivForward10).visibility = View.GONE
        findViewById<ImageView>(R.id.ivPrevious).visibility = View.GONE
        findViewById<ImageView>(R.id.ivFastRewind).visibility = View.GONE
        findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        findViewById<ImageView>(R.id.ivFastForward).visibility = View.GONE
        findViewById<ImageView>(R.id.ivNext).visibility = View.GONE
        findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
        findViewById<View>(R.id.viewBackground).visibility = View.GONE
    }

    fun show() {
        findViewById<ImageView>(R.id.ivReplay10).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivReplay).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivForward10).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivPrevious).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivFastRewind).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivFastForward).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivNext).visibility = View.VISIBLE
        findViewById<SeekBar>(R.id.seekBar).visibility = View.VISIBLE
        findViewById<View>(R.id.viewBackground).visibility = View.VISIBLE
    }

    /**
     * The null check guards the volume call; 0f on both channels silences left and right.
     */
    override fun onPrepared(p0: MediaPlayer?) {
        if (muteVideo && p0 != null) {
            p0.setVolume(0f, 0f)
        }
        var totalDuration = findViewById<VideoView>(R.id.videoView).duration
        Log.v("AvcVideoView", "" + totalDuration)
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        // For a 90000 ms video the max becomes 90000, so one unit of progress equals one
        // millisecond of playback.
        seekBar.setMax(totalDuration)

        findViewById<VideoView>(R.id.videoView).start()
        isPlaying = true
        findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_baseline_pause_24px)
        // A second prepared video keeps the one polling chain.
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, 10)
    }

    /**
     * Stops the polling chain so the runnable no longer reposts itself after the view leaves the
     * window.
     */
    override fun onDetachedFromWindow() {
        mHandler.removeCallbacks(runnable)
        super.onDetachedFromWindow()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            // Rewinds to 0 and plays whether or not the video was paused, then forces the playing
            // state and pause icon.
            R.id.ivReplay -> {
                findViewById<VideoView>(R.id.videoView).seekTo(0)
                findViewById<VideoView>(R.id.videoView).start()
                isPlaying = true
                findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_baseline_pause_24px)
            }
            R.id.ivPlay -> {
                togglePlay()
            }
            R.id.ivForward10 -> {
                forward10()
            }
            R.id.ivFastForward -> {
                fastForward()
            }
            R.id.ivReplay10 -> {
                replay10()
            }
            R.id.ivFastRewind -> {
                fastRewind()
            }
        }
    }

    private fun fastForward() {
        // Jumps 30 seconds ahead, for example from 12000 ms to 42000 ms.
        val forwardTime = findViewById<VideoView>(R.id.videoView).currentPosition + 30000
        findViewById<VideoView>(R.id.videoView).seekTo(forwardTime)
    }

    /**
     * Position in milliseconds, read straight from the VideoView.
     */
    fun getCurrentPosition(): Int {
        return findViewById<VideoView>(R.id.videoView).currentPosition
    }

    fun togglePlay() {
        if (isPlaying) {
            findViewById<VideoView>(R.id.videoView).pause()
            findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_baseline_play_arrow_24px)
        } else {
            findViewById<VideoView>(R.id.videoView).start()
            findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_baseline_pause_24px)
        }
        isPlaying = !isPlaying

    }

    /**
     * Plays from the beginning but leaves isPlaying and the icon as they were.
     */
    fun start() {
        findViewById<VideoView>(R.id.videoView).seekTo(0)
        findViewById<VideoView>(R.id.videoView).start()
    }

    /**
     * Rewinds and pauses, then resets the state and icon to show play.
     */
    fun stop() {
        findViewById<VideoView>(R.id.videoView).seekTo(0)
        findViewById<VideoView>(R.id.videoView).pause()
        isPlaying = false
        findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_baseline_play_arrow_24px)
    }

    private fun fastRewind() {
        // Jumps 30 seconds back, for example from 45000 ms to 15000 ms.
        val backwardTime = findViewById<VideoView>(R.id.videoView).currentPosition - 30000
        findViewById<VideoView>(R.id.videoView).seekTo(backwardTime)
    }

    private fun forward10() {
        // Skips 10 seconds ahead, for example from 5000 ms to 15000 ms.
        val forwardTime = findViewById<VideoView>(R.id.videoView).currentPosition + 10000
        findViewById<VideoView>(R.id.videoView).seekTo(forwardTime)
    }

    private fun replay10() {
        // Steps 10 seconds back, for example from 25000 ms to 15000 ms.
        val backwardTime = findViewById<VideoView>(R.id.videoView).currentPosition - 10000
        findViewById<VideoView>(R.id.videoView).seekTo(backwardTime)
    }

    /**
     * Hides just the previous and next buttons and leaves the other controls as they are.
     */
    private fun hidePrevNext() {
        findViewById<ImageView>(R.id.ivPrevious).visibility = View.GONE
        findViewById<ImageView>(R.id.ivNext).visibility = View.GONE
    }
}
