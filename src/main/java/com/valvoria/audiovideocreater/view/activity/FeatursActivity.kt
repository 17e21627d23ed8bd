/*
 * Shows one list fragment chosen by the Type string extra: Audio loads AudiosFragment, Image loads
 * ImagesFragment and Video loads VideosFragment, each into the layout's fragment container.
 */
package com.valvoria.audiovideocreater.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.fragment.AudiosFragment
import com.valvoria.audiovideocreater.view.fragment.ImagesFragment
import com.valvoria.audiovideocreater.view.fragment.VideosFragment

class FeatursActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_featurs)
        val type=intent.getStringExtra("Type")
        // Matching is exact and case-sensitive. A missing extra gives null, and any other value
        // matches no branch, leaving the container empty.
        when(type){
            "Audio"->{
                val fragmentManager = this.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                // Each branch uses a new transaction with replace, so on recreation a fresh
                // fragment replaces any restored one.
                fragmentTransaction.replace(R.id.fragment, AudiosFragment())
                fragmentTransaction.commit()
            }
            "Image"->{
                val fragmentManager = this.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.fragment, ImagesFragment() )
                fragmentTransaction.commit()
            }
            "Video"->{
                val fragmentManager = this.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.fragment, VideosFragment())
                fragmentTransaction.commit()
            }
        }
    }
}
