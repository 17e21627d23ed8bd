package com.valvoria.audiovideocreater.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.valvoria.audiovideocreater.R

/**
 * Hosts VideoTrimmerFragment (declared in the layout) under a toolbar with Up; the fragment
 * finishes the activity on the home item.
 */
class TrimmerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trimmer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
