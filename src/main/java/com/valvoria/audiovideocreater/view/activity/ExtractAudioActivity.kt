package com.valvoria.audiovideocreater.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.fragment.VideosFragment

/**
 * Shows VideosFragment in its "Extract Audio" mode, which the fragment reads from this
 * activity's "Feature" extra.
 */
class ExtractAudioActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_featurs)
        intent.putExtra("Feature", "Extract Audio")
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment, VideosFragment())
        fragmentTransaction.commit()
    }
}
