// The kotlin-android-extensions accessors of layout fragment_audios, written by hand: the compiler
// plugin no longer runs on Kotlin 1.9. Only the names the code uses; null while the fragment has
// no view, as the plugin's were.
package kotlinx.android.synthetic.main.fragment_audios

import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valvoria.audiovideocreater.CustomFontTextView
import com.valvoria.audiovideocreater.R

@Suppress("UNCHECKED_CAST")
private fun <T : View> Fragment.find(id: Int): T = view?.findViewById<T>(id) as T

val Fragment.toolbar: Toolbar get() = find(R.id.toolbar)
val Fragment.rvFiles: RecyclerView get() = find(R.id.rvFiles)
val Fragment.rvAds: RecyclerView get() = find(R.id.rvAds)
val Fragment.audioSheet: ConstraintLayout get() = find(R.id.audioSheet)
val Fragment.seekBar: SeekBar get() = find(R.id.seekBar)
val Fragment.seekBar1: SeekBar get() = find(R.id.seekBar1)
val Fragment.imgPlay: ImageButton get() = find(R.id.imgPlay)
val Fragment.imgPlay1: ImageButton get() = find(R.id.imgPlay1)
val Fragment.imgNext: ImageButton get() = find(R.id.imgNext)
val Fragment.imgNext1: ImageButton get() = find(R.id.imgNext1)
val Fragment.imgPrevious: ImageButton get() = find(R.id.imgPrevious)
val Fragment.imgPrevious1: ImageButton get() = find(R.id.imgPrevious1)
val Fragment.tvAudioName: CustomFontTextView get() = find(R.id.tvAudioName)
val Fragment.tvAudioDuration: CustomFontTextView get() = find(R.id.tvAudioDuration)
