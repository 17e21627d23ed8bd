// The kotlin-android-extensions accessors of layout avc_range_videoview (on a View), written by
// hand: the compiler plugin no longer runs on Kotlin 1.9. Only the names the code uses.
package kotlinx.android.synthetic.main.avc_range_videoview.view

import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.RangeSlider
import com.valvoria.audiovideocreater.R

val View.videoView: VideoView get() = findViewById(R.id.videoView)
val View.seekBar: RangeSlider get() = findViewById(R.id.seekBar)
val View.btnStartTime: MaterialButton get() = findViewById(R.id.btnStartTime)
val View.btnEndTime: MaterialButton get() = findViewById(R.id.btnEndTime)
val View.ivPlay: ImageView get() = findViewById(R.id.ivPlay)
val View.viewBackground: View get() = findViewById(R.id.viewBackground)
