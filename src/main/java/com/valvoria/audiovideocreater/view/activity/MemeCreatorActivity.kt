/*
 * Hosts a MemeCreatorFragment and swaps in a fresh one on the next resume when canReload has been
 * set. The flag is cleared afterwards, so each request causes one reload.
 */
package com.valvoria.audiovideocreater.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.fragment.MemeCreatorFragment

class MemeCreatorActivity : AppCompatActivity() {
    var canReload=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meme_creator)
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.fragment, MemeCreatorFragment())
        ft.commit()
    }

    override fun onResume() {
        super.onResume()
        // Starts false, so the first resume keeps the fragment added in onCreate instead of
        // replacing it.
        if (canReload) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(R.id.fragment, MemeCreatorFragment())
            ft.commit()
            canReload = false
        }
    }

    /**
     * Setter for the property of the same name; passing true requests one reload at the next
     * onResume.
     */
    fun canReload(reload: Boolean) {
        canReload = reload
    }
}
