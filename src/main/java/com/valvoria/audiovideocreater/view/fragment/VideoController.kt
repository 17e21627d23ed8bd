/*
 * Cuts a video into consecutive fixed-length parts with FFmpeg and records each part in
 * MediaStore, or pulls the audio track out of a video into an .aac file. A subclass sets name,
 * contentPath, statusFile, type and progressBar; a picked time in onHmsPick then starts the cut.
 * setStatus picks the output folder, and splitFile runs one FFmpeg copy for the window
 * startDuration..endDuration. The completion callback in execFFmpegBinary moves that window
 * forward and calls splitFile again until the video is used up. Because the window, count,
 * directory and statusFiles are shared fields, only one split run can be in progress at a time.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.ExecuteCallback
import com.arthenica.mobileffmpeg.FFmpeg
import com.valvoria.audiovideocreater.Type
import com.valvoria.audiovideocreater.Util
import com.valvoria.audiovideocreater.models.MediaStoreItem
import io.github.deweyreed.hmspicker.HmsPickerDialog
import java.io.File

open class VideoController : Fragment(), HmsPickerDialog.HmsPickHandler {
    private val TAG:String = VideoController::class.java.simpleName
    /**
     * Total length of the video being split, in the same unit as splitDuration
     * (Util.getMilliSeconds); set by onHmsPick or by extractAudio(MediaStoreItem).
     */
    protected var duration:Long = 0
    /**
     * Start and end of the part currently being cut. setStatus resets them, and the FFmpeg
     * callback moves them forward.
     */
    protected var startDuration:Long = 0
    protected var endDuration:Long = 0
    /**
     * Numbers the part files Part_1, Part_2, …, and is increased once for each part cut.
     */
    protected var count:Int = 0
    protected lateinit var name:String
    protected lateinit var contentPath: String
    protected var trimmedPath: String? = null
    protected var directory: File? = null
    protected var statusFiles: ArrayList<File>? = null
    protected var statusFile: File? = null
    protected var progressBar: ProgressBar? = null
    protected var type: Type? = null
    /**
     * Length of each part; the default of 30000 is 30 seconds if the unit is milliseconds.
     */
    protected var splitDuration:Long = 30000
    /**
     * Only read when a Split part is copied into MediaStore on Android Q and later.
     */
    protected var relativePath: String = ""

    override fun onResume() {
        super.onResume()
    }

    protected fun setStatus() {
        if (statusFile != null) {
            if (statusFile!!.exists()) {
                val selectedImagePath = statusFile!!.absolutePath
                startDuration = 0
                endDuration = splitDuration
                // name must contain a '.', because lastIndexOf returns -1 otherwise and substring
                // throws; for example, clip.mp4 gives the folder clip.
                val index = name.lastIndexOf(".")
                val folder_name = name.substring(0, index)
                if (type == Type.Status) {
                    directory = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + File.separator + "Status/" + folder_name)
                    relativePath = Environment.DIRECTORY_MOVIES + File.separator + "AVC/Status/" + folder_name
                } else if (type == Type.Split) {
                    directory = requireContext().cacheDir
                    // Below Android Q there is no relative path to copy into: the parts are kept in
                    // app-specific external storage and registered by path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        directory = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + File.separator + "Split/" + folder_name)
                    relativePath = (Environment.DIRECTORY_MOVIES + File.separator + "AVC/Split/"
                            + folder_name)
                }
                // mkdirs is tried first, then mkdir as a second attempt; if the folder still does
                // not exist, nothing is cut.
                if (!directory!!.exists()) {
                    directory!!.mkdirs()
                }
                if (!directory!!.exists()) {
                    directory!!.mkdir()
                }
                if (!directory!!.exists()) {
                    Log.v(TAG, "directory is empty")
                    return
                }
                // A fresh list for each run, so parts from an earlier run are never shared again.
                statusFiles = ArrayList()
                splitFile()
                return
            }
        }
        Log.v(TAG, "selectedImagePath is null")
    }

    // Cuts the next part of the status file; once the file is short enough, adds the whole file instead.
    private fun splitFile() {
        // onHmsPick only calls setStatus when duration >= splitDuration, so the else branch runs
        // only when the two are equal; in that case the whole source at contentPath is used as a
        // single file.
        if (duration > splitDuration) {
            count++
            val name = statusFile!!.name
            val index = name.lastIndexOf(".")
            val extension = name.substring(index)
            val splitFile = File(directory, "Part_$count$extension")
            // Any old part with the same name is removed so FFmpeg does not find an existing
            // output file.
            if (splitFile.exists()) {
                splitFile.delete()
            }
            statusFiles!!.add(splitFile)
            val startDurationString = Util.getDurationString(startDuration)
            val endDurationString = Util.getDurationString(endDuration)
            Log.v(TAG, "startDurationString: $startDurationString" +
                    "\tendDurationString: $endDurationString")
            // Putting -ss/-to before -i seeks in the input. "-c copy" copies the streams without
            // re-encoding, so cuts fall on keyframes, and "-avoid_negative_ts make_zero" makes
            // each part's timestamps start at zero.
            val cmd = arrayOf("-ss", startDurationString, "-to", endDurationString, "-i", statusFile!!.absolutePath,
                    "-async", "1", "-c", "copy", "-avoid_negative_ts", "make_zero", splitFile.absolutePath)
            // The window length is passed on so the callback can store it as the MediaStore
            // duration of the part.
            execFFmpegBinary(cmd, splitFile, endDuration - startDuration)
        } else {
            if (statusFiles != null) {
                statusFiles!!.add(File(contentPath))
            }
            if (type == Type.Status) {
                shareStatusFiles()
            }
        }
    }

    protected fun extractAudio(mediaStoreItem: MediaStoreItem) {
        // The item's duration is kept in the shared field even though the audio path below does
        // not read it.
        duration = mediaStoreItem.duration
        directory = requireContext().getExternalFilesDir("AVC/Audio")
        if (!directory!!.exists()) {
            directory!!.mkdirs()
        }
        if (!directory!!.exists()) {
            directory!!.mkdir()
        }
        val name = mediaStoreItem.displayName
        val audioFile = File(directory, "$name.aac")
        if (audioFile.exists()) {
            audioFile.delete()
        }
        // "-vn" drops the video stream and "-acodec copy" keeps the audio stream as it is, written
        // to <displayName>.aac in the app's external AVC/Audio folder.
        val cmd = arrayOf("-i", Util.getRealPathFromURI(requireActivity(), mediaStoreItem.contentUri), "-vn", "-acodec", "copy", audioFile.getAbsolutePath())
        execExtractBinary(cmd, audioFile)
    }

    protected fun extractAudio(file: File) {
        // The timestamp in the name keeps each extraction in the shared AVC/Audio folder from
        // overwriting an earlier one.
        val name = "AVCVideoAudio" + System.currentTimeMillis()
        directory = File(Environment.getExternalStorageDirectory(), "AVC/Audio/")
        if (!directory!!.exists()) {
            directory!!.mkdirs()
        }
        if (!directory!!.exists()) {
            directory!!.mkdir()
        }
        val audioFile = File(directory, "$name.aac")
        if (audioFile.exists()) {
            audioFile.delete()
        }
        val cmd = arrayOf("-i", file.absolutePath, "-vn", "-acodec", "copy", audioFile.getAbsolutePath())
        execExtractBinary(cmd, audioFile)
    }

    /**
     * Runs the extraction asynchronously. On success the file is registered in MediaStore by its
     * absolute path, so it appears with other audio.
     */
    private fun execExtractBinary(cmd: Array<out String?>, audioFile: File) {
        progressBar?.visibility = View.VISIBLE
        val executionId = FFmpeg.executeAsync(cmd) { _, returnCode ->
            progressBar?.visibility = View.GONE
            // Once the screen is gone there is nothing to record the audio with or report to.
            val activity = activity ?: return@executeAsync
            // Any return code other than success, cancellation included, is reported as a failure.
            if (returnCode == RETURN_CODE_SUCCESS) {
                val values = ContentValues()
                values.put(MediaStore.Audio.Media.DATA, audioFile.absolutePath)
                values.put(MediaStore.Audio.Media.TITLE, audioFile.name)
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, audioFile.name)
                activity.contentResolver?.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                Toast.makeText(activity, "Saved into Gallery/Audios", Toast.LENGTH_LONG).show()
            } else {
                Log.i("mobile-ffmpeg", String.format("Async command execution failed with rc=%d.", returnCode))
                Toast.makeText(activity, "Something went wrong!!! Please try again!!!", Toast.LENGTH_LONG).show()
            }
        }
        Log.v(TAG, "executionId: $executionId")
    }

    /**
     * Completion handler for one part: it records the part in MediaStore, then either starts the
     * next part or finishes the run.
     */
    private fun execFFmpegBinary(cmd:Array<out String?>, file: File, fileDuration:Long) {
        progressBar?.visibility = View.VISIBLE
        val executionId = FFmpeg.executeAsync(cmd, object : ExecuteCallback {
            override fun apply(executionId: Long, returnCode: Int) {
                // Once the screen is gone there is nothing to record the part with or report to.
                val activity = activity ?: return
                if (returnCode == RETURN_CODE_SUCCESS) {
                    val values = ContentValues()
                    // Split parts are staged in cacheDir: from Android Q on they are copied into
                    // a row placed under relativePath (Movies/AVC/Split/<name>), as other saves do.
                    val copy = type == Type.Split && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    if (copy) values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    else values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
                    values.put(MediaStore.MediaColumns.TITLE, file.name)
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The duration column is only written from Android Q on.
                        values.put(MediaStore.Video.Media.DURATION, fileDuration)
                    }
                    val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    if (copy && uri != null) {
                        // The staged file is copied into the new MediaStore row and then deleted.
                        // If insert returns null, the file stays in cacheDir.
                        activity.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                        file.delete()
                    }
                    // Worked example with duration 75000 and splitDuration 30000: the parts are
                    // 0–30000 and 30000–60000, and after the second part the remainder is 15000,
                    // so the last window is 60000–75000. After that the remainder is 0 and the run
                    // finishes.
                    startDuration += splitDuration
                    val remainingDuration = duration - endDuration
                    if (remainingDuration >= splitDuration) {
                        endDuration += splitDuration
                        splitFile()
                    } else if (remainingDuration > 1) {
                        endDuration += remainingDuration
                        splitFile()
                    } else {
                        // The progress bar stays visible for the whole chain and is hidden only
                        // here, on cancellation or on failure.
                        progressBar?.visibility = View.GONE
                        if (type == Type.Status) {
                            shareStatusFiles()
                        } else if (type == Type.Split) {
                            Toast.makeText(activity, "Saved into Videos", Toast.LENGTH_LONG).show()
                        }
                    }
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    progressBar?.visibility = View.GONE
                    Log.i("mobile-ffmpeg", "Async command execution cancelled by user.")
                } else {
                    progressBar?.visibility = View.GONE
                    Log.i("mobile-ffmpeg", String.format("Async command execution failed with rc=%d.", returnCode))
                    Toast.makeText(activity, "Something went wrong!!! Please try again!!!", Toast.LENGTH_LONG).show()
                }
            }
        })
        Log.v(TAG, "executionId: $executionId")
    }

    /**
     * Sends all collected parts in one ACTION_SEND_MULTIPLE intent aimed at a single package. The
     * FLAG_GRANT_READ_URI_PERMISSION flag lets the receiving app read the FileProvider URIs.
     */
    private fun shareStatusFiles() {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND_MULTIPLE
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Videos")
        sharingIntent.type = "video/*"
        val files: MutableList<Uri> = ArrayList<Uri>()
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val path = ArrayList<String>()
        for (file in statusFiles!!) {
            var uri: Uri
            uri = if (file.absolutePath.startsWith("/content:")) {
                Uri.parse(contentPath)
            } else {
                // getUriForFile requires the file to be inside a folder configured for this
                // authority, so the part folders must be covered by the provider's paths.
                FileProvider.getUriForFile(requireActivity(), "com.valvoria.audiovideocreater.fileprovider", file)
            }
            files.add(uri)
            path.add("Set your full-length videos into Status on single tap.\nGet AVC from https://link.example/avc")
        }
        sharingIntent.setPackage("com.whatsapp")
        // The cast holds because files was created as an ArrayList of Uri, which are Parcelable.
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files as java.util.ArrayList<out Parcelable?>?)
        try {
            startActivity(sharingIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "WhatsApp not found!!!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called with the time the user picked. That time becomes the part length, and statusFile must
     * already be set because of the !! below.
     */
    override fun onHmsPick(reference: Int, hours: Int, minutes: Int, seconds: Int) {
        val time = "$hours:$minutes:$seconds"
        splitDuration = Util.getMilliSeconds(time)
        duration = Util.getFileDuration(statusFile!!.absolutePath)
        // If the picked length is longer than the video, no split starts.
        if (duration < splitDuration) {
            Toast.makeText(activity, "File duration is less than selected time!!!", Toast.LENGTH_LONG).show()
        } else {
            Log.v(TAG, "$time, $splitDuration")
            setStatus()
        }
    }

}
