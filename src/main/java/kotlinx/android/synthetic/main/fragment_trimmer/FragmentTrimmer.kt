// The kotlin-android-extensions accessors of layout fragment_trimmer, written by hand: the compiler
// plugin no longer runs on Kotlin 1.9. Only the names the code uses; null while the fragment has
// no view, as the plugin's were.
package kotlinx.android.synthetic.main.fragment_trimmer

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.widgets.AVCRangeVideoView

@Suppress("UNCHECKED_CAST")
private fun <T : View> Fragment.find(id: Int): T = view?.findViewById<T>(id) as T

val Fragment.avcVideoView: AVCRangeVideoView get() = find(R.id.avcVideoView)
val Fragment.btnSave: MaterialButton get() = find(R.id.btnSave)
