/*
 * Shows the home screen: HomeFragment in the main container, a toolbar subtitle, and an options
 * menu that opens FeatursActivity with a Type extra of Audio, Image or Video. It also creates an
 * interstitial ad once per activity and reloads it whenever it is closed, so a fresh ad is loaded
 * after each showing.
 */
package com.valvoria.audiovideocreater.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.valvoria.audiovideocreater.CustomFontTextView
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.view.fragment.HomeFragment

class DashboardActivity : AppCompatActivity() {
    /**
     * Null until onCreate, and always accessed with safe calls.
     */
    private var mInterstitialAd:InterstitialAd?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        setSupportActionBar(findViewById(R.id.toolbar))
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Runs on every onCreate, including recreation, and replaces whatever fragment the
        // container holds with a new HomeFragment.
        fragmentTransaction.replace(R.id.container,HomeFragment())
        fragmentTransaction.commit()
        // Resolves to the String overload below, which sets the sub_title text view rather than
        // the window title.
        setTitle("Home")
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd?.adUnitId=resources.getString(R.string.interstitial_ad)
        mInterstitialAd?.loadAd(AdRequest.Builder().build())
        // The listener is attached after the first loadAd and reacts only to a close, by
        // requesting the next ad.
        mInterstitialAd?.adListener=object :AdListener()
        {
            override fun onAdClosed() {
                mInterstitialAd?.loadAd(AdRequest.Builder().build())
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_dashboard, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    /**
     * Each item shows a toast, then opens its list in FeatursActivity for plain browsing (no
     * Feature extra); the returned result still comes from the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId)
        {
            R.id.menu_audio-> {
                Toast.makeText(this,"Audios selected",Toast.LENGTH_LONG).show()
                startActivity(Intent(this,FeatursActivity::class.java).putExtra("Type","Audio"))
            }
            R.id.menu_image-> {
                Toast.makeText(this,"Images selected",Toast.LENGTH_LONG).show()
                startActivity(Intent(this,FeatursActivity::class.java).putExtra("Type","Image"))
            }
            R.id.menu_video-> {
                Toast.makeText(this,"Videos selected",Toast.LENGTH_LONG).show()
                startActivity(Intent(this,FeatursActivity::class.java).putExtra("Type","Video"))
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Overloads Activity.setTitle with a String parameter, so the framework's CharSequence and
     * resource-id versions are untouched. It requires a CustomFontTextView with id sub_title in
     * the current layout; otherwise findViewById gives null and the assignment throws.
     */
    fun setTitle(title:String){
        val customFontTextView=findViewById<CustomFontTextView>(R.id.sub_title)
        customFontTextView.text=title
    }


    override fun onResume() {
        super.onResume()

    }
}
