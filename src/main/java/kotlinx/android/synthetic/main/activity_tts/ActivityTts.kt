// The kotlin-android-extensions accessors of layout activity_tts, written by hand: the compiler
// plugin no longer runs on Kotlin 1.9. Only the names the code uses.
package kotlinx.android.synthetic.main.activity_tts

import android.app.Activity
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valvoria.audiovideocreater.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.actLanguageDropdown: AutoCompleteTextView get() = findViewById(R.id.actLanguageDropdown)
val Activity.actVoiceDropdown: AutoCompleteTextView get() = findViewById(R.id.actVoiceDropdown)
val Activity.tilText: TextInputLayout get() = findViewById(R.id.tilText)
val Activity.etText: TextInputEditText get() = findViewById(R.id.etText)
val Activity.fabSpeak: FloatingActionButton get() = findViewById(R.id.fabSpeak)
val Activity.fabSaveAudio: FloatingActionButton get() = findViewById(R.id.fabSaveAudio)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
