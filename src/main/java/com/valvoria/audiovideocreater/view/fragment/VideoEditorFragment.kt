/*
 * Opens the system document picker for a video as soon as the view exists, copies the chosen video
 * to a cache path and plays it in AvcVideoView. From there the user can re-encode the video with
 * its own audio scaled by the first seek bar. The user can also add a second audio track, either
 * picked from the device's audio library or recorded from the mic while the video plays muted.
 * Each path builds an ffmpeg-style argument list and hands it to editVideo along with the output
 * file, the picked item, the cache path and the relative path. cachePath, directory, relativePath
 * and mediaStoreItem are lateinit and are set only when the video pick succeeds, so converting,
 * recording and merging all depend on that result arriving first.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valvoria.audiovideocreater.AVCDialogFragment
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.getAsMediaStoreItem
import com.valvoria.audiovideocreater.getCachePath
import com.valvoria.audiovideocreater.models.MediaStoreItem
import com.valvoria.audiovideocreater.utils.editVideo
import com.valvoria.audiovideocreater.widgets.AvcVideoView
import java.io.File
import java.io.IOException
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Ties the video picker's result to its branch in onActivityResult; the audio picker uses request
 * code 1 instead.
 */
private const val VIDEO_REQUEST_CODE = 51

class VideoEditorFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    private val mTAG = VideoEditorFragment::class.java.simpleName
    /**
     * Chooses the filter branch in mergeAudioVideo; nothing in this class reassigns it, so the
     * "Edit" branch always runs.
     */
    private var feature = "Edit"

    /**
     * Path of the cached copy of the picked video; it is the first input of every command and the
     * path reloaded during recording.
     */
    private lateinit var cachePath: String
    /**
     * Folder for command outputs and recordings: the app cache dir, or on API levels below 29 an
     * app-specific Movies/Edit/<name> folder.
     */
    private lateinit var directory: File
    /**
     * The display name without its last extension, e.g. "clip.v1.mp4" gives "clip.v1"; a name with
     * no dot is used whole.
     */
    private lateinit var directoryName: String
    /**
     * Movies/AVC/Edit/<directoryName>, passed to editVideo with every command.
     */
    private lateinit var relativePath: String
    /**
     * Metadata of the picked video; its extension names the convert output.
     */
    private lateinit var mediaStoreItem: MediaStoreItem

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The picker launches on every onViewCreated, before any video exists; cancelling it
        // finishes the host activity in onActivityResult.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
        i.type = "video/*"
        i.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(i, VIDEO_REQUEST_CODE)

        // Gives the view a reference to this fragment and hides it before any video has been
        // chosen.
        this.requireView().findViewById<AvcVideoView>(R.id.avcVideoView).setFragment(this)
        this.requireView().findViewById<AvcVideoView>(R.id.avcVideoView).hide()

        this.requireView().findViewById<MaterialButton>(R.id.btnChooseAudio)
            .setOnClickListener { pickAudio() }
        this.requireView().findViewById<FloatingActionButton>(R.id.fabRecord)
            .setOnClickListener { recordAudio() }
        this.requireView().findViewById<MaterialButton>(R.id.btnAddAudio)
            .setOnClickListener { addAudio() }
        this.requireView().findViewById<MaterialButton>(R.id.btnConvert)
            .setOnClickListener { convertVideo() }
        // Both bars share this fragment as listener; onProgressChanged tells them apart by view
        // id.
        this.requireView().findViewById<SeekBar>(R.id.sbAudio1).setOnSeekBarChangeListener(this)
        this.requireView().findViewById<SeekBar>(R.id.sbAudio2).setOnSeekBarChangeListener(this)

        // The tip shows until the "VideoEditorTip" flag reads true; the same key is handed to the
        // dialog in alertDialog.
        val prefs = this.requireActivity().getSharedPreferences("AVC", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("VideoEditorTip", false))
            alertDialog(
                "Tip",
                "What you can do here right now?" +
                        "\n\n1.You can adjust the original video's volume" +
                        "\n2.You can add new audio/voice by taping ADD AUDIO button", false
            )
    }

    private fun convertVideo() {
        // The output keeps the picked video's extension, and the millisecond timestamp makes each
        // name distinct, so the delete below only matters on a same-millisecond clash.
        val file = "AVCEdit_${System.currentTimeMillis()}.${this.mediaStoreItem.extension}"
        val outputPath = File(directory, file)

        if (outputPath.exists()) outputPath.delete()

        val command: MutableList<String> = mutableListOf()
        command.add("-i")
        command.add(cachePath)

        // Progress over 100 gives the volume factor, e.g. progress 80 gives 0.8 and the args "-i
        // <cache> -filter:a volume=0.8 <out>".
        val orgVol = this.requireView().findViewById<SeekBar>(R.id.sbAudio1)?.progress!! / 100f
        // At 0 the audio stream is dropped with -an and the rest is stream-copied without
        // re-encoding, instead of applying a zero-volume filter.
        if (orgVol > 0) {
            command.add("-filter:a")
            command.add("volume=$orgVol")
        } else {
            command.add("-c")
            command.add("copy")
            command.add("-an")
        }

        command.add(outputPath.absolutePath)
        val commandArray: Array<String> = command.toTypedArray()
        Log.v(mTAG, commandArray.contentToString())

        // The bar stays visible until the public hideProgress is called; nothing else in this
        // class hides it.
        this.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        editVideo(commandArray, outputPath, mediaStoreItem, cachePath, relativePath)
    }

    private fun addAudio() {
        // Swaps the Add and Convert buttons for the choose and record controls and shows the
        // second volume bar; nothing in this class reverses the swap.
        this.requireView().findViewById<TextView>(R.id.tvLabel2).visibility = View.VISIBLE
        this.requireView().findViewById<SeekBar>(R.id.sbAudio2).visibility = View.VISIBLE

        this.requireView().findViewById<MaterialButton>(R.id.btnChooseAudio).visibility =
            View.VISIBLE
        this.requireView().findViewById<FloatingActionButton>(R.id.fabRecord).visibility =
            View.VISIBLE

        this.requireView().findViewById<MaterialButton>(R.id.btnAddAudio).visibility = View.GONE
        this.requireView().findViewById<MaterialButton>(R.id.btnConvert).visibility = View.GONE
    }

    /**
     * Only assigned once recordAudio passes the permission check; every stop and release here is
     * guarded by isRecording, so an unassigned recorder is never touched.
     */
    private lateinit var mediaRecorder: MediaRecorder
    private var isRecording = false

    /**
     * EasyPermissions calls this method again once RECORD_AUDIO is granted, through the forwarding
     * in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(PERMISSION_AUDIO_RECORD)
    private fun recordAudio() {
        if (!EasyPermissions.hasPermissions(
                this.requireActivity(),
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            EasyPermissions.requestPermissions(
                this, "Please give access to your mic to record audio",
                PERMISSION_AUDIO_RECORD, Manifest.permission.RECORD_AUDIO
            )
        } else {
            // A new recorder is built on each call; one still recording is stopped and released
            // first, so it gives up the mic. MediaRecorder needs this exact order: source,
            // format, encoder, output file, prepare, start.
            if (isRecording) {
                mediaRecorder.stop()
                mediaRecorder.release()
                isRecording = false
            }
            mediaRecorder = MediaRecorder()

            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            else
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)

            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

            // createAudioFile also stores the path in audioPath, which onVideoEnds later merges.
            mediaRecorder.setOutputFile(this.createAudioFile())
            try {
                mediaRecorder.prepare()
                mediaRecorder.start()
                // The video is muted and reloaded from cachePath while the mic runs, so the voice
                // is recorded over silent playback.
                this.requireView().findViewById<AvcVideoView>(R.id.avcVideoView).mute()
                this.requireView().findViewById<AvcVideoView>(R.id.avcVideoView)
                    .setVideoPath(cachePath)
                isRecording = true
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                mediaRecorder.release()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The forwarding is what lets EasyPermissions re-run the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private lateinit var audioPath: String

    @Throws(IOException::class)
    private fun createAudioFile(): String {
        // The .3gp extension matches the THREE_GPP output format set in recordAudio.
        val file = "AVCEditAudio_${System.currentTimeMillis()}.3gp"
        val outputPath = File(directory, file)

        if (outputPath.exists()) outputPath.delete()

        outputPath.createNewFile()
        audioPath = outputPath.absolutePath
        return audioPath
    }

    private fun pickAudio() {
        // Request code 1 routes the result to the second branch of onActivityResult.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, 1)
    }

    /**
     * Called from outside this class; when a recording is running it finalizes the file and merges
     * it with the video, otherwise it does nothing.
     */
    fun onVideoEnds() {
        if (isRecording) {
            mediaRecorder.stop()
            mediaRecorder.release()
            isRecording = false

            mergeAudioVideo(cachePath, audioPath)
        }
    }

    private fun execExtractBinary(command: Array<String>, outputFile: File, copyVideo: Boolean) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VIDEO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    it.data?.let { uri ->
                        Log.v("HomeFragment", uri.toString())
                        // If getAsMediaStoreItem or getCachePath returns null, nothing below runs
                        // and the lateinit fields stay unset.
                        val mediaStoreItem = uri.getAsMediaStoreItem(this.requireContext())
                        mediaStoreItem?.apply {
                            val path = uri.getCachePath(this@VideoEditorFragment.requireContext(), this)
                            path?.let {
                                val lastPos = this.displayName.lastIndexOf(".")
                                directoryName =
                                    if (lastPos >= 0) {
                                        this.displayName.substring(0, lastPos)
                                    } else {
                                        this.displayName
                                    }
                                relativePath =
                                    Environment.DIRECTORY_MOVIES.toString() + File.separator + "AVC/Edit/" + directoryName

                                // Defaults to the cache dir; below API 29 it is replaced by the
                                // external Movies/Edit/<name> folder, created if missing.
                                directory = this@VideoEditorFragment.requireActivity().cacheDir
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    var file =
                                        this@VideoEditorFragment.requireContext()
                                            .getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                                            .toString() + File.separator + "Edit/" + directoryName
                                    directory = File(file)
                                    if (!directory.exists()) directory.mkdirs()
                                    if (!directory.exists()) directory.mkdir()
                                }

                                // The item and path are stored only after a cache path exists, so
                                // the fields are always assigned together.
                                this@VideoEditorFragment.mediaStoreItem = this
                                cachePath = path
                                this@VideoEditorFragment.requireView()
                                    .findViewById<AvcVideoView>(R.id.avcVideoView).setVideoPath(path)
                            }
                        }
                    }
                }
            } else {
                this.requireActivity().finish()
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            data.data?.let {
                val mediaStoreItem = it.getAsMediaStoreItem(this.requireContext())
                mediaStoreItem?.apply {
                    // This local cachePath holds the picked audio's copy and shadows the field;
                    // the field (the video) becomes the first input and this copy the second.
                    val cachePath = it.getCachePath(this@VideoEditorFragment.requireContext(), this)
                    cachePath?.let {
                        mergeAudioVideo(this@VideoEditorFragment.cachePath, it)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun mergeAudioVideo(originalPath: String, insertingPath: String) {
        // Merge output is always .mkv, whatever the source extension.
        val file = "AVCEdit_${System.currentTimeMillis()}.mkv"
        val outputPath = File(directory, file)

        if (outputPath.exists()) outputPath.delete()

        val command: MutableList<String> = mutableListOf()
        command.add("-i")
        command.add(originalPath)
        command.add("-i")
        command.add(insertingPath)

        when (feature) {
            "Edit" -> {
                // With the bars at 100 and 50 the filter becomes
                // "[0:a]volume=1.0[a1];[1:a]volume=0.5[a2];[a1][a2]amerge[out]": each audio stream
                // is scaled, amerge joins them into one stream, and the first input's video is
                // copied unchanged.
                val orgVol = this.requireView().findViewById<SeekBar>(R.id.sbAudio1)?.progress!! / 100f
                val nwVol = this.requireView().findViewById<SeekBar>(R.id.sbAudio2)?.progress!! / 100f
                command.add("-filter_complex")
                command.add("[0:a]volume=$orgVol[a1];[1:a]volume=$nwVol[a2];[a1][a2]amerge[out]")
                command.add("-map")
                command.add("0:v")
                command.add("-map")
                command.add("[out]")
                command.add("-c:v")
                command.add("copy")
            }
        }

        command.add(outputPath.absolutePath)
        val commandArray: Array<String> = command.toTypedArray()
        Log.v(mTAG, commandArray.contentToString())

        this.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // Uses the same editVideo hand-off as convertVideo, so the output lands under the same
        // relativePath.
        editVideo(commandArray, outputPath, mediaStoreItem, cachePath, relativePath)
    }

    // region Alert & Progress Dialogs
    private fun alertDialog(title: String, message: String, withCancel: Boolean) {
        // Any dialog already under the "dialog" tag is removed in the same transaction, so only
        // one shows at a time; the back-stack entry lets Back dismiss it.
        val dialog = AVCDialogFragment.newInstance(title, message, "Okay", "VideoEditorTip", withCancel)
        dialog.setFragment(this)
        // Show the dialog.
        val transaction = this.childFragmentManager
            .beginTransaction()

        childFragmentManager.findFragmentByTag("dialog")?.apply {
            transaction.remove(this)
        }
        transaction.addToBackStack(null)
        dialog.show(transaction, "dialog")
    }

    private fun promoteErrorDialog(
        title: String,
        message: String,
        withCancel: Boolean,
    ) {

        // Uses the same single-dialog replacement as alertDialog under the shared "dialog" tag,
        // with empty button text and preference key.
        val dialog = AVCDialogFragment.newInstance(title, message, "", "", withCancel)
        dialog.setFragment(this)
        // Show the dialog
        val transaction = this.childFragmentManager
            .beginTransaction()

        this.childFragmentManager.findFragmentByTag("dialog")?.apply {
            transaction.remove(this)
        }
        transaction.addToBackStack(null)
        dialog.show(transaction, "dialog")
    }

    fun hideProgress() {
        this.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }
    // endregion

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Updates the matching label live, e.g. progress 40 on sbAudio1 shows "Original audio's
        // volume[40%]".
        when (seekBar?.id) {
            R.id.sbAudio1 -> {
                this.requireView().findViewById<TextView>(R.id.tvLabel1).text =
                    "Original audio's volume[$progress%]"
            }
            R.id.sbAudio2 -> {
                this.requireView().findViewById<TextView>(R.id.tvLabel2).text =
                    "New audio's volume[$progress%]"
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        //seek started
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        //seek stop
    }

    companion object {
        private const val PERMISSION_AUDIO_RECORD = 1001
    }
}
