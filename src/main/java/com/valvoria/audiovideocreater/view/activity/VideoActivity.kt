/*
 * Lets the user pick a video through the system document picker and plays it in an ExoPlayer view,
 * with menu actions to share it or save a frame at the current position. onCreate launches the
 * picker, and onActivityResult stores the returned uri and prepares the player. The lifecycle
 * callbacks build and release the player, saving its play state, window and position in fields so
 * that a rebuilt player resumes where it stopped. On API 24 and later the player lives from
 * onStart to onStop; below that, it lives from onResume to onPause. Frame saving runs in
 * FrameSaver, which reports back through onFrameSaved.
 */
package com.valvoria.audiovideocreater.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.asynctask.FrameSaver
import com.valvoria.audiovideocreater.interfaces.FrameSaverListener

class VideoActivity : AppCompatActivity(), FrameSaverListener {
    private val TAG = VideoActivity::class.java.simpleName
    var isCompleted: Boolean = false
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    private var currentPosition: Int = 0
    private var player: SimpleExoPlayer? = null
    private var uri: Uri? = null
    private var feature: String? = null
    private var mVisible: Boolean = false
    /**
     * Called back by FrameSaver once a frame is written: it hides the progress bar shown in
     * onOptionsItemSelected and shows the saved path as a toast.
     */
    override fun onFrameSaved(path: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        Toast.makeText(this, path, Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The picker starts on every creation of the activity, and its answer arrives in
        // onActivityResult under VIDEO_REQUEST_CODE.
        val pickIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        pickIntent.type = "video/*"
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(pickIntent, VIDEO_REQUEST_CODE)
        this.mVisible = true
        // Both extras come from the launching intent: Position falls back to 0, and feature stays
        // null when absent. Feature is read only when the menu is built.
        currentPosition = intent.getIntExtra("Position", 0)
        feature = intent.getStringExtra("Feature")
    }

    private fun initializePlayer() {
        // A player is built even before a video is picked, and is kept for the picked video.
        // Media is prepared only once a uri is set, so until then the view shows an empty player.
        if (player == null) player = SimpleExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.playerView).player = player
        uri?.let { uri_ ->
            buildMediaSource(uri_)?.let { mediaSource ->
                player?.playWhenReady = playWhenReady
                // Restores the window and position saved by releasePlayer, so a player rebuilt
                // after a stop resumes there; on the first preparation both are 0.
                player?.seekTo(currentWindow, playbackPosition)
                player?.prepare(mediaSource, false, false)
            }
        }
    }

    private fun buildMediaSource(uri: Uri): MediaSource? {
        val dataSourceFactory = DefaultDataSourceFactory(this, "exoplayer-codelab")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_video, menu)

        // In Snap mode the share, status, split, trim and extract audio items are hidden, while
        // the snap item stays available.
        if (feature == "Snap") {
            menu?.findItem(R.id.action_share)?.isVisible = false
            menu?.findItem(R.id.action_status)?.isVisible = false
            menu?.findItem(R.id.action_split)?.isVisible = false
            menu?.findItem(R.id.action_trim)?.isVisible = false
            menu?.findItem(R.id.action_extract_audio)?.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> shareVideo()

            R.id.action_snap -> {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                // The player position is in milliseconds and is multiplied by 1000, so 2500 ms is
                // passed as 2500000; with no player, 0 is passed.
                val frameSaver = FrameSaver(this, uri, (player?.currentPosition
                        ?: 0L) * 1000, this)
                frameSaver.execute()
            }

            // The up arrow behaves like Back and consumes the event, while the other items fall
            // through to the superclass result.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun shareVideo() {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_SUBJECT, "Video")
        share.type = "video/*"
        // Shares the picked uri as the stream; if no video was picked, uri is null here.
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.putExtra(Intent.EXTRA_TEXT, "Get AVC from https://avc.example/get")

        try {
            startActivity(Intent.createChooser(share, "Video Share"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Something went wrong!!!", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A non-OK result, e.g. the user cancelling the picker, closes the activity. An OK result
        // without a data uri leaves uri unset and the player empty.
        if (requestCode == VIDEO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null)
                    data.data?.let {
                        uri = it
                        initializePlayer()
                    }
            } else {
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // From API 24 several windows can be visible at once, so the player is built in onStart
        // and stays alive while the activity is paused but visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Below API 24, or when onStart left no player, the player is built here; initializePlayer
        // reuses an existing player rather than building a second one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || player == null) {
            initializePlayer()
        }
    }

    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        // Immersive sticky hides the status and navigation bars until the user swipes, and the
        // layout flags keep the view laid out as if the bars were hidden.
        findViewById<PlayerView>(R.id.playerView).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    /**
     * Saves playWhenReady, position and window before release so the next initializePlayer
     * restores them; setting player to null lets a later call build a new one.
     */
    private fun releasePlayer() {
        player?.let {
            playWhenReady = it.playWhenReady
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex
            it.release()
            player = null
        }
    }

    companion object {
        private const val AUTO_HIDE = true
        private const val AUTO_HIDE_DELAY_MILLIS = 3000
        private const val UI_ANIMATION_DELAY = 300
        /**
         * Must match the request code checked in onActivityResult.
         */
        private const val VIDEO_REQUEST_CODE = 51
    }
}
