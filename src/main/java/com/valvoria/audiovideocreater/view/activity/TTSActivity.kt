/*
 * Lets the user pick a language and voice from the device's text-to-speech engine, then either
 * speak typed text aloud or write it to a WAV file that is registered with the media store. Setup
 * runs in a chain: onCreate launches the engine's data check, onActivityResult builds the engine
 * once the check passes, and onInit fills the language and voice dropdowns, restores the saved
 * language and enables the two buttons. The click listeners read the engine and the voice lists
 * that exist only after that chain has run. The save button and the progress listener share
 * isSynthesizeToFile and output to tell a finished file job from plain playback.
 */
package com.valvoria.audiovideocreater.view.activity

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.valvoria.audiovideocreater.R
import kotlinx.android.synthetic.main.activity_tts.*
import java.io.File
import java.util.Locale

/**
 * Acts as its own engine init listener, so the engine built in onActivityResult calls back into
 * onInit on this instance.
 */
class TTSActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * Created only in onActivityResult after the data check passes, and onDestroy checks
     * isInitialized because the engine may never be made.
     */
    private lateinit var tts: TextToSpeech
    /**
     * Both arrays are filled once in onInit from the engine, and the language dropdown's entries
     * are the display names of these languages in the same order.
     */
    private lateinit var languages: Array<Locale>
    private lateinit var voices: Array<Voice>
    /**
     * Replaced in onInit by the first or the saved language and in the language listener, each
     * time before it is passed to setLanguage, so the US default itself never reaches the engine.
     */
    private var selectedLocale: Locale? = Locale.US
    /**
     * Parallel to voiceNames: position n in the voice dropdown picks filteredVoices[n], so both
     * lists are rebuilt together.
     */
    private var filteredVoices = ArrayList<Voice>()
    /**
     * Backing list of voiceAdapter; it is changed in place and the adapter is told through
     * notifyDataSetChanged, so this list object must stay the same.
     */
    private var voiceNames = ArrayList<String>()
    private lateinit var voiceAdapter: ArrayAdapter<String>
    /**
     * True from just before a synthesizeToFile call until its onDone or onError, so only file jobs
     * get the saved message and clear the text field.
     */
    internal var isSynthesizeToFile = false
    /**
     * The file of the latest save, which onDone hands to the media scanner.
     */
    internal var output: File? = null

    companion object {
        /**
         * Request code that matches the data-check result in onActivityResult to the request made
         * here in onCreate.
         */
        private const val TTS_DATA_CHECK_CODE = 17
        internal val TAG = TTSActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tts)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The check result arrives in onActivityResult, which is the only place the engine is
        // created.
        val checkTTSIntent = Intent()
        checkTTSIntent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
        startActivityForResult(checkTTSIntent, TTS_DATA_CHECK_CODE)

        //locale selection
        actLanguageDropdown.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            selectedLocale = languages.firstOrNull { it.displayName == actLanguageDropdown.text.toString() }

            // The display name is stored under "Language" in the "AVC" preferences, and onInit
            // compares it against display names to restore this choice on the next start.
            val sharedPreferences = this@TTSActivity.getSharedPreferences("AVC", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("Language",selectedLocale!!.displayName)
            editor.apply()

            // The language result is checked only after the voice list is rebuilt, so the
            // dropdowns update even when the language fails.
            val langResult = tts.setLanguage(selectedLocale)
            //keep only the voices of the selected locale
            val filteredElements = voices
                    .filter { it.locale == selectedLocale }
            // Both lists are cleared together to keep their positions aligned with the voice
            // dropdown.
            filteredVoices.clear()
            voiceNames.clear()
            if(filteredElements.isNotEmpty()) {
                for (voice in filteredElements) {
                    filteredVoices.add(voice)
                    if(!voiceNames.add(voice.name)) break
                }
            }

            voiceAdapter.notifyDataSetChanged()

            // The first voice of the new locale becomes the active voice and the dropdown text; a
            // locale with no voice of its own counts as a voice not found.
            val voiceResult = filteredElements.firstOrNull()?.let { tts.setVoice(it) } ?: TextToSpeech.ERROR
            actVoiceDropdown.setText(filteredElements.firstOrNull()?.name ?: "", false)

            // The buttons go off first and come back on only in the last branch, where language
            // and voice both worked; for example LANG_MISSING_DATA leaves them off with the
            // missing-data message.
            fabSpeak.isEnabled =false
            fabSaveAudio.isEnabled =false

            if (langResult == TextToSpeech.LANG_MISSING_DATA){
                Toast.makeText(this@TTSActivity, "Data for selected language is missing!", Toast.LENGTH_SHORT).show()
            } else if (langResult == TextToSpeech.LANG_NOT_SUPPORTED ){
                Toast.makeText(this@TTSActivity, "The Language specified is not supported!", Toast.LENGTH_SHORT).show()
            } else if (voiceResult == TextToSpeech.ERROR) {
                Toast.makeText(this@TTSActivity, "Voice not found for selected language!", Toast.LENGTH_SHORT).show()
            } else {
                fabSpeak.isEnabled = true
                fabSaveAudio.isEnabled = true
            }
        })

        //voice selection
        actVoiceDropdown.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            val voice = filteredVoices[position]
            val voiceResult = tts.setVoice(voice)
            if (voiceResult == TextToSpeech.ERROR) {
                Snackbar.make(fabSpeak, "Text to speech failed, Please check whether entered text is same as selected language!!!", Snackbar.LENGTH_LONG).setAction("OK"){}.show()
            }
        })

        fabSpeak.setOnClickListener {
            val text: String = etText.text.toString()
            // An empty field shows the error on the text layout instead of calling the engine.
            if (text.isEmpty()){
                tilText.error = "Please enter something."
            } else {
                speakOut(text)
            }
        }

        fabSaveAudio.setOnClickListener {
            val text: String = etText.text.toString()

            if (text.isEmpty()){
                tilText.error = "Please enter something to save as audio."
            } else {
                val context = this.applicationContext
                // The first external media directory gets a "Text to Audio" folder; if there is
                // none, or the folder does not exist after mkdirs, the app's internal files
                // directory is used.
                val avcDir = externalMediaDirs.firstOrNull()?.let {
                    File(it, "Text to Audio").apply { mkdirs() }
                }
                val folder:File? = if (avcDir != null && avcDir.exists()) avcDir else context.filesDir

                try {
                    // The name carries the current time in milliseconds, e.g.
                    // AVCTTS_1700000000000.wav (engines write WAV), so each save gets its own file.
                    output = File(folder, "AVCTTS_${System.currentTimeMillis()}.wav")
                    Log.v(TAG, "Path: ${output?.absolutePath}")
                    // The flag is set before the call, and onDone reads it to tell a file job from
                    // playback; a call that fails clears it again.
                    isSynthesizeToFile = true
                    // The utterance id "tts" is what onError matches to spot a failed file job;
                    // speakOut uses "1", so playback errors leave the progress bar alone.
                    val status = tts.synthesizeToFile(text, null, output, "tts")

                    // The bar is shown right after queuing and hidden at once when the call does
                    // not return SUCCESS, otherwise later by onDone or onError.
                    progressBar.visibility = View.VISIBLE
                    if (status != TextToSpeech.SUCCESS){
                        isSynthesizeToFile = false
                        progressBar.visibility = View.GONE
                        Toast.makeText(this@TTSActivity, "The Language specified is not supported!", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }
        // The title goes into the toolbar's own TextView while the action bar's built-in title is
        // hidden.
        toolbar.findViewById<TextView>(R.id.title).text = resources.getString(R.string.title_activity_tts)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes go to the superclass unchanged.
        if (requestCode == TTS_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                tts =  TextToSpeech(this, this)
            } else {
                // missing data, install it
                val installIntent =  Intent()
                // Without passing data no engine is created, so onInit never runs and the
                // dropdowns get no adapters.
                installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivity(installIntent)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The listener is set before any speech can be queued, since the buttons are enabled
            // only later in this method.
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(s: String) {
                    Log.v(TAG, "onStart : $s")
                }

                override fun onDone(s: String) {
                    Log.v(TAG, "onDone")
                    // onDone fires for playback and file jobs alike, and only this flag separates
                    // them, so spoken text is never cleared from the field.
                    if (isSynthesizeToFile) {
                        if (output != null) {
                            // The type comes from the file extension, so it follows the ".wav"
                            // name given when the file is created.
                            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(output!!.extension)
                            val paths: Array<String?> = arrayOf(output!!.absolutePath)
                            val types: Array<String?> = arrayOf(mimeType)
                            // The scan registers the file with the media store so other apps can
                            // list it; its callback only logs the resulting uri.
                            MediaScannerConnection.scanFile(this@TTSActivity, paths, types) { path, uri ->
                                Log.d(TAG, "Image capture scanned into media store: $uri")
                            }
                        }
                        // Progress callbacks may run off the main thread, so the view changes and
                        // the flag reset go through runOnUiThread.
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@TTSActivity, "Saved into Audio, You can convert more text to audio", Toast.LENGTH_SHORT).show()
                            isSynthesizeToFile = false
                            etText.setText("")
                        }
                    }
                }

                override fun onError(s: String) {
                    Log.v(TAG, "onError : $s")
                    // A file job ("tts") that failed ends its progress and flag, as onDone does.
                    if (s == "tts") runOnUiThread {
                        progressBar.visibility = View.GONE
                        isSynthesizeToFile = false
                    }
                }
            })
            // Languages and voices are read once here; later dropdown changes only filter these
            // arrays.
            languages = tts.availableLanguages.toTypedArray()
            voices = tts.voices.toTypedArray()

            val localeNames: MutableList<String> = mutableListOf<String>()
            for (locale: Locale in languages) {
                localeNames.add(locale.displayName)
            }
            for (voice: Voice in voices) {
                if(!voiceNames.add(voice.name)) break
            }

            val adapter = ArrayAdapter(this@TTSActivity, R.layout.dropdown_menu_popup_item, localeNames)
            actLanguageDropdown.setAdapter(adapter)

            // The first language is the default; a saved display name that matches a language
            // replaces it, e.g. a saved "English (United Kingdom)" selects that locale if the
            // engine lists it.
            selectedLocale = languages[0]
            val sharedPreferences = this@TTSActivity.getSharedPreferences("AVC", Context.MODE_PRIVATE)
            val lang = sharedPreferences.getString("Language",null)
            if (lang!=null) {
                for (locale: Locale in languages) {
                    if (lang == locale.displayName) {
                        selectedLocale = locale
                        break
                    }
                }
            }
            // Passing false sets the text without filtering the dropdown's list, and the selection
            // call puts the cursor at the end.
            actLanguageDropdown.setText(selectedLocale!!.displayName,false)
            actLanguageDropdown.setSelection(selectedLocale!!.displayName.length)
            val langResult = tts.setLanguage(selectedLocale)

            // The adapter wraps voiceNames itself, so the clear and refill below show up after
            // notifyDataSetChanged.
            voiceAdapter = ArrayAdapter(this@TTSActivity, R.layout.dropdown_menu_popup_item, voiceNames)
            actVoiceDropdown.setAdapter(voiceAdapter)
            //keep only the voices of the selected locale
            val filteredElements = voices
                    .filter { it.locale == selectedLocale }
            voiceNames.clear()
            if(filteredElements.isNotEmpty()) {
                for (voice in filteredElements) {
                    filteredVoices.add(voice)
                    if(!voiceNames.add(voice.name)) break
                }
            }

            voiceAdapter.notifyDataSetChanged()

            // A locale with no voice of its own counts as a voice not found.
            val voiceResult = filteredElements.firstOrNull()?.let { tts.setVoice(it) } ?: TextToSpeech.ERROR
            actVoiceDropdown.setText(filteredElements.firstOrNull()?.name ?: "", false)
            actVoiceDropdown.setSelection(actVoiceDropdown.text.length)

            // Unlike the language listener, both language failures share one message here.
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED){
                fabSpeak.isEnabled = false
                fabSaveAudio.isEnabled = false
                Toast.makeText(this@TTSActivity, "The Language specified is not supported!", Toast.LENGTH_SHORT).show()
            } else if (voiceResult == TextToSpeech.ERROR) {
                fabSpeak.isEnabled = false
                fabSaveAudio.isEnabled = false
                Toast.makeText(this@TTSActivity, "Voice not found for selected language!", Toast.LENGTH_SHORT).show()
            } else {
                fabSpeak.isEnabled = true
                fabSaveAudio.isEnabled = true
            }

            Log.v(TAG,"onInit Success")
        } else {
            // On failure no progress listener, languages or adapters are set, so the dropdowns
            // stay empty.
            Toast.makeText(this, "Text to speech failed.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun speakOut(text: String) {
        // QUEUE_FLUSH drops anything still queued or playing, so each tap restarts speech with the
        // current text.
        val voiceResult = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null,"1")
        if (voiceResult == TextToSpeech.ERROR) {
            Snackbar.make(fabSpeak, "Text to speech failed, Please check whether entered text is same as selected language!!!", Snackbar.LENGTH_LONG).setAction("OK"){}.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow, enabled in onCreate, acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Stop any playback before releasing the engine, which exists only once the data check
        // passed.
        if (::tts.isInitialized) {
            tts.stop()
            tts.shutdown()
        }
        super.onDestroy()
    }
}
