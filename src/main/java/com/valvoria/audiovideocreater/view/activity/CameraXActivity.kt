/*
 * Hosts a fragment container in full-screen immersive mode and turns volume-down presses into a
 * local broadcast. The broadcast uses the KEY_EVENT_ACTION action and carries the key code in
 * KEY_EVENT_EXTRA, so whatever listens on that action can react instead of the volume changing.
 * The companion picks the directory for output files, preferring app-specific external media
 * storage and falling back to internal storage.
 */
package com.valvoria.audiovideocreater.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valvoria.audiovideocreater.R
import java.io.File

class CameraXActivity : AppCompatActivity() {

    private lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camerax)
        container = findViewById(R.id.fragment_container)
    }
    override fun onResume() {
        super.onResume()
        // Reapplied on each resume, and posted to run IMMERSIVE_FLAG_TIMEOUT (500 ms) later on the
        // container's queue rather than immediately.
        container.postDelayed({
            // Immersive full-screen system UI flags
            container.systemUiVisibility = 4871
        }, IMMERSIVE_FLAG_TIMEOUT)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val intent = Intent(KEY_EVENT_ACTION).apply { putExtra(KEY_EVENT_EXTRA, keyCode) }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                // Returning true consumes the press, so the system volume does not change.
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
    companion object {
        /** Use external media if it is available, our app's file directory otherwise */
        fun getOutputDirectory(context: Context): File {
            val appContext = context.applicationContext
            // Only the first external media dir is used. mkdirs returns false when the folder
            // already exists, so success is judged by the exists check below instead.
            val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
                File(it, appContext.resources.getString(R.string.app_name)).apply { mkdirs() }
            }
            // Falls back to internal filesDir when no external media dir is listed or the
            // app-named subfolder could not be created.
            return if (mediaDir != null && mediaDir.exists())
                mediaDir else appContext.filesDir
        }
    }
}
