/*
 * Hosts a single fragment: the shared feature layout is inflated, then MergeAudioFragment fills
 * its container.
 */
package com.valvoria.audiovideocreater.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.fragment.MergeAudioFragment

/**
 * Shows MergeAudioFragment in R.id.fragment.
 */
class MergeAudioActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_featurs)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Runs after setContentView because R.id.fragment exists only in that layout; each
        // onCreate, recreation included, commits a new fragment.
        fragmentTransaction.replace(R.id.fragment, MergeAudioFragment())
        fragmentTransaction.commit()
    }
}
