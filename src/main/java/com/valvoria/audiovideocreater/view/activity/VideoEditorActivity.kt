/*
 * Shows the video editor layout and installs its toolbar as the action bar, with no further setup.
 */
package com.valvoria.audiovideocreater.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.valvoria.audiovideocreater.R

class VideoEditorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_editor)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

    }
}
