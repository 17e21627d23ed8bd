/*
 * Builds a list of picked audio files and joins them into one output by handing command-line
 * argument arrays to mergeAudios. onViewCreated connects the RecyclerView adapter to the shared
 * files list and opens the system picker. onActivityResult copies each pick to a cache path,
 * appends its duration and extension, and then lets checkExtension decide whether the stream-copy
 * button is usable. mergeAudio builds a concat filter graph that always writes an .aac file, while
 * copyIntoSingleFile joins the inputs with -c copy under the first file's extension. Both show the
 * progress bar, which hideProgress hides again.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.abstracts.ActionListener
import com.valvoria.audiovideocreater.getAsMediaStoreItem
import com.valvoria.audiovideocreater.getCachePath
import com.valvoria.audiovideocreater.utils.mergeAudios
import com.valvoria.audiovideocreater.view.adapter.AudioMergeAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class MergeAudioFragment : ActionListener() {

    /**
     * onActivityResult sets this before it appends the first file, so it is always initialized by
     * the time either merge passes its two-file check.
     */
    lateinit var directory: File
    /**
     * Parallel to extensions and durations: index i in these lists refers to the same picked file,
     * so every add and remove must touch them all.
     */
    private var files = arrayListOf<File>()
    private var extensions = arrayListOf<String>()
    private var durations = arrayListOf<Long>()
    /**
     * Built in onViewCreated over this same files list instance, so it sees additions and removals
     * made here once it is notified.
     */
    private lateinit var adapter: AudioMergeAdapter

    /**
     * Sum of item.duration over every listed file, passed to mergeAudios with each command.
     */
    private val totalDuration get() = durations.sum()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_merge_audio, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment is passed as the adapter's ActionListener; onDeleteChosen below takes a
        // position that indexes these lists.
        adapter = AudioMergeAdapter(files, this@MergeAudioFragment)
        requireView().findViewById<RecyclerView>(R.id.rvMergeAudio).apply {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(true)
            // The qualified reference is needed because inside apply a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@MergeAudioFragment.adapter
        }
        // The picker opens as soon as the view is created, before any button is pressed. Later
        // picks are appended to the list and never replace it.
        pickAudio()

        requireView().findViewById<MaterialButton>(R.id.btnSelect)
            .setOnClickListener { pickAudio() }

        requireView().findViewById<MaterialButton>(R.id.btnCopy)
            .setOnClickListener { copyIntoSingleFile() }

        requireView().findViewById<MaterialButton>(R.id.btnMerge)
            .setOnClickListener { mergeAudio() }
    }

    private fun mergeAudio() {
        // With fewer than two files there is nothing to join, so the method stops here and shows a
        // toast.
        if (files.size < 2) {
            Toast.makeText(activity, "At least 2 audio files need", Toast.LENGTH_LONG)
                .show()
            return
        }
        // The millisecond timestamp keeps output names distinct between runs, and the delete below
        // clears any file that still has the same name.
        val timeStamp: String =
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(
                System.currentTimeMillis()
            )

        // The output is always .aac whatever the inputs are, so btnMerge does not depend on
        // checkExtension.
        val audioName = "AVCMergeAudio_$timeStamp.aac"

        val audio = File(directory, audioName)
        if (audio.exists()) audio.delete()

        var command = arrayListOf<String>()
        var input = ""
        // After the loop, count and index both equal files.size.
        var count = 0
        var index = 0

        // One -i per file plus one [k:a] label per input; for three files input ends as
        // "[0:a][1:a][2:a]" and count is 3.
        files.forEach { file ->
            command.add("-i")
            command.add(file.absolutePath)
            input += "[$index:a]"
            index++
            count++
        }

        // The filter string asks concat for count segments, no video and one audio output labelled
        // [a], and -map selects that output. With two files it reads
        // "[0:a][1:a]concat=n=2:v=0:a=1[a]".
        command.add("-filter_complex")
        command.add("${input}concat=n=${count}:v=0:a=1[a]")
        command.add("-map")
        command.add("[a]")
        command.add(audio.absolutePath)

        // mergeAudios takes the arguments as an array, and the same array is logged for tracing.
        val cmd = command.toTypedArray()
        Log.v(TAG, cmd.contentToString())

        // This is a relative folder under the public Music directory, passed to mergeAudios along
        // with the output file.
        val path = Environment.DIRECTORY_MUSIC + File.separator + "AVC/Merge/Audio"

        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        // totalDuration sums the listed durations. For example, entries of 30000 and 45000 give
        // 75000, in whatever unit item.duration uses.
        mergeAudios(cmd, audio, totalDuration, ".aac", path)
    }


    private fun copyIntoSingleFile() {
        if (files.size < 2) {
            Toast.makeText(activity, "Atleast 2 audio files need", Toast.LENGTH_LONG)
                .show()
            return
        }
        val timeStamp: String =
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(
                System.currentTimeMillis()
            )

        // The output keeps the first file's extension. Because -c copy requests no re-encoding,
        // btnCopy is enabled only while checkExtension finds every listed extension equal.
        val extension = ".${files[0].extension}"
        val audioName = "AVCMergeAudio_$timeStamp${extension}"

        val audio = File(directory, audioName)
        if (audio.exists()) audio.delete()

        var command = arrayListOf<String>()
        command.add("-i")
        var input = "concat:"
        // For example, /c/a.mp3 and /c/b.mp3 produce "concat:/c/a.mp3|/c/b.mp3". The bar is added
        // only between paths, never after the last one.
        files.forEachIndexed { index, file ->
            input += file.absolutePath
            if (index < files.size - 1) input += "|"
        }
        command.add(input)
        command.add("-c")
        command.add("copy")
        command.add(audio.absolutePath)

        val cmd = command.toTypedArray()
        Log.v(TAG, cmd.contentToString())

        val path = Environment.DIRECTORY_MUSIC + File.separator + "AVC/Merge/Audio"

        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        mergeAudios(cmd, audio, totalDuration, extension, path)
    }

    /**
     * ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE lets the user choose several audio files at
     * once. The request code 1 is the value onActivityResult checks.
     */
    private fun pickAudio() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "audio/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker, another request code or null data skips straight to super, leaving
        // the lists and btnCopy unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            data.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    val uri = clip.getItemAt(i).uri
                    // If getAsMediaStoreItem or getCachePath returns null for a uri, that uri is
                    // skipped and no list changes, so the lists stay aligned.
                    uri.getAsMediaStoreItem(requireContext())?.let { item ->
                        uri.getCachePath(requireContext(), item)?.let { path ->

                            if (!::directory.isInitialized) {
                                directory = requireActivity().cacheDir
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    val file =
                                        requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                                            .toString()
                                    directory = File(file + File.separator + "Merge/Audio")
                                    if (!directory.exists()) directory.mkdirs()
                                    if (!directory.exists()) directory.mkdir()
                                }
                            }
                            durations.add(item.duration)
                            extensions.add(item.extension)
                            files.add(File(path))
                            // The new entry is appended at the end, so its row index is files.size
                            // - 1.
                            adapter.notifyItemInserted(files.size - 1)
                        }
                    }
                }
            }

            // A single pick may come as clipData and data both, so data counts only without clipData.
            data.data?.takeIf { data.clipData == null }?.let { uri ->
                Log.v("HomeFragment", uri.toString())

                uri.getAsMediaStoreItem(requireContext())?.let { item ->
                    uri.getCachePath(requireContext(), item)?.let { path ->
                        if (!::directory.isInitialized) {
                            directory = requireActivity().cacheDir
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                val file =
                                    requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                                        .toString()
                                directory = File(file + File.separator + "Merge/Audio")
                                if (!directory.exists()) directory.mkdirs()
                                if (!directory.exists()) directory.mkdir()
                            }
                        }
                        durations.add(item.duration)
                        extensions.add(item.extension)
                        files.add(File(path))
                        adapter.notifyItemInserted(files.size - 1)
                    }
                }
            }

            // This runs after every accepted result, even when no uri was added.
            checkExtension()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDeleteChosen(position: Int) {
        super.onDeleteChosen(position)
        // Same index removed from all lists to keep them aligned.
        files.removeAt(position)
        extensions.removeAt(position)
        durations.removeAt(position)
        checkExtension()
        // Every row is refreshed because the positions after the removed entry all shift down by
        // one.
        adapter.notifyDataSetChanged()
    }

    private fun checkExtension() {
        // The keys are the distinct extensions, so exactly one key means all files share it. For
        // example, ["mp3","mp3","aac"] gives two keys and disables btnCopy. An empty list gives
        // zero keys, which also disables the button and shows the toast.
        val groupByList = extensions.groupBy { it }
        if (groupByList.size == 1) {
            requireView().findViewById<MaterialButton>(R.id.btnCopy).apply {
                isEnabled = true
            }
        } else {
            requireView().findViewById<MaterialButton>(R.id.btnCopy).isEnabled = false
            Toast.makeText(
                activity,
                "Since files are not in same codec, you cannot copy into single file.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Hides the bar that mergeAudio and copyIntoSingleFile make visible; nothing in this class
     * calls it.
     */
    fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).apply {
            visibility = View.GONE
        }
    }

    companion object {
        /**
         * This tag is used by the Log.v calls in mergeAudio and copyIntoSingleFile.
         */
        private const val TAG = "MergeAudioFragment"
    }

}
