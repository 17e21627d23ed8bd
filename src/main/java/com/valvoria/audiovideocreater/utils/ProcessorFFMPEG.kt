/*
 * Runs FFmpeg jobs started from a fragment (status parts, audio extraction, splitting, trimming,
 * editing and audio merging) and files each result in the device media store. The Fragment
 * extensions fill a DataFFMPEG with the job type, a time window and an output folder, then pass it
 * to a command builder, and every path ends in execFFMPEGBinary. That function runs FFmpeg
 * asynchronously and, on success, registers the output with MediaStore, records its Uri in
 * processedFiles and then shows a toast or, for the split types, moves the window on and calls
 * splitFile again. A split is therefore a chain of FFmpeg runs, one per part, that ends in a share
 * intent or a toast.
 */
package com.valvoria.audiovideocreater.utils

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.Util
import com.valvoria.audiovideocreater.getAsMediaStoreItem
import com.valvoria.audiovideocreater.getCachePath
import com.valvoria.audiovideocreater.models.MediaStoreItem
import com.valvoria.audiovideocreater.view.fragment.HomeFragment
import com.valvoria.audiovideocreater.view.fragment.MergeAudioFragment
import com.valvoria.audiovideocreater.view.fragment.VideoEditorFragment
import io.github.deweyreed.hmspicker.HmsPickerBuilder
import io.github.deweyreed.hmspicker.HmsPickerDialog
import java.io.File
import java.io.FileInputStream
import java.util.Locale

/**
 * Used only for this file's own verbose logs; the FFmpeg outcome messages are logged under
 * Config.TAG.
 */
private const val TAG = "ProcessFFMPEG"

/**
 * Entry point for the jobs that start from a picked video Uri; type must be one of "WhatsApp
 * Status", "Extract Audio" or "Split", and any other value builds the data but starts nothing. If
 * the Uri yields no MediaStoreItem, or getCachePath yields no path, the call returns without doing
 * anything.
 */
fun Fragment.processVideo(videoUri:Uri, type: String) {
    videoUri.getAsMediaStoreItem(requireContext())?.let { itemVideo ->
        val pathVideo = videoUri.getCachePath(requireContext(),itemVideo) //path
        val extension = itemVideo.extension //video extension
        pathVideo?.let {
            // Only the last extension is cut, so "clip.final.mp4" gives "clip.final" and a name
            // with no dot is kept whole; this base name names the output subfolder.
            val name = if (itemVideo.displayName.lastIndexOf(".") >= 0)
                itemVideo.displayName.substring(
                    0,
                    itemVideo.displayName.lastIndexOf(".")
                )
            else itemVideo.displayName

            // Starts with a window from 0 to 30000 ms and a part length of 30000 ms, so a status
            // split gives 30-second parts unless the picker below sets another length.
            val dataFFMPEG = DataFFMPEG(
                videoUri,
                pathVideo,
                itemVideo.duration,
                0,
                30000L,
                30000L,
                requireContext().cacheDir,
                extension = extension,
                type = type)

            // These type strings must match the ones execFFMPEGBinary switches on, or a finished
            // run is never filed in MediaStore.
            when (type) {
                "WhatsApp Status" -> {
                    // MediaStore RELATIVE_PATH for Android 10 and later; there the file is written
                    // to whatever directory DataFFMPEG already holds and then copied under this
                    // path once FFmpeg succeeds.
                    val relativePath = Environment.DIRECTORY_MOVIES + File.separator+"AVC/Status/${name}"

                    //for android below 10
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val fileBelowPath = "${
                            requireContext().getExternalFilesDir(
                                Environment.DIRECTORY_MOVIES
                            )
                        }${File.separator}Status/$name"
                        dataFFMPEG.directory = File(fileBelowPath)

                        if (!dataFFMPEG.directory.exists()) {
                            dataFFMPEG.directory.mkdirs()
                        }
                        if (!dataFFMPEG.directory.exists()) {
                            dataFFMPEG.directory.mkdir()
                        }
                    }
                    dataFFMPEG.relativePath = relativePath
                    // Starts the part chain at once with the default 30-second window; each
                    // finished part calls splitFile again from execFFMPEGBinary.
                    dataFFMPEG.splitFile(this)
                }

                "Extract Audio" -> {
                    val relativePath = Environment.DIRECTORY_MUSIC + File.separator+"AVC/ExtractedAudio/${name}"

                    //for android below 10
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val fileBelowPath = "${
                            requireContext().getExternalFilesDir(
                                Environment.DIRECTORY_MOVIES
                            )
                        }${File.separator}ExtractedAudio/$name"
                        dataFFMPEG.directory = File(fileBelowPath)
                        if (!dataFFMPEG.directory.exists()) {
                            dataFFMPEG.directory.mkdirs()
                        }
                        if (!dataFFMPEG.directory.exists()) {
                            dataFFMPEG.directory.mkdir()
                        }
                    }
                    dataFFMPEG.relativePath = relativePath
                    // The base name is passed on so the audio file is named after the source
                    // video.
                    dataFFMPEG.extractAudio(name, this)
                }
                "Split" -> {
                    val relativePath = Environment.DIRECTORY_MOVIES + File.separator+"AVC/Split/${name}"

                    //for android below 10
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val fileBelowPath = "${
                            requireContext().getExternalFilesDir(
                                Environment.DIRECTORY_MOVIES
                            )
                        }${File.separator}Split/$name"
                        dataFFMPEG.directory = File(fileBelowPath)
                        if (!dataFFMPEG.directory.exists()) {
                            dataFFMPEG.directory.mkdirs()
                        }
                        if (!dataFFMPEG.directory.exists()) {
                            dataFFMPEG.directory.mkdir()
                        }
                    }

                    dataFFMPEG.relativePath = relativePath
                    // The picker stands in for the progress bar until a length is accepted, so a
                    // refused length or a cancelled picker leaves none behind.
                    (this as? HomeFragment)?.hideProgress()
                    // The picked hours, minutes and seconds become the part length, and the first
                    // window runs from startDuration, which is 0 here, to that length.
                    HmsPickerBuilder(childFragmentManager,
                        HmsPickerDialog.HmsPickHandler { _, hours, minutes, seconds ->
                            val time=""+hours+":"+minutes+":"+seconds
                            dataFFMPEG.splitDuration = Util.getMilliSeconds(time)
                            dataFFMPEG.endDuration =
                                dataFFMPEG.startDuration + dataFFMPEG.splitDuration
                            // A length longer than the whole video is refused with a toast and no
                            // FFmpeg run; an equal length passes and reaches splitFile, which then
                            // produces no part.
                            if (dataFFMPEG.duration < dataFFMPEG.splitDuration) {
                                Toast.makeText(
                                    activity,
                                    "File duration is less than selected time!!!",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // The progress bar is looked up in the fragment's own view, so the
                                // fragment's layout must contain R.id.progressBar.
                                requireView().findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
                                dataFFMPEG.splitFile(this)
                            }
                        })
                        .setStyleResId(R.style.HmsPickerThemeDark)
                        .show()
                }
            }
        }
    }
}

/**
 * Cuts one clip from startDuration to endDuration (in milliseconds) out of the local copy at
 * cachePath; the caller supplies both ends, and the part length given here is not used by the
 * "Trim" path.
 */
fun Fragment.trimVideo(mediaStoreItem: MediaStoreItem,cachePath:String,startDuration:Long,endDuration:Long) {
    val name = if (mediaStoreItem.displayName.lastIndexOf(".") >= 0)
        mediaStoreItem.displayName.substring(
            0,
            mediaStoreItem.displayName.lastIndexOf(".")
        )
    else mediaStoreItem.displayName

    val dataFFMPEG = DataFFMPEG(
        mediaStoreItem.contentUri,
        cachePath,
        mediaStoreItem.duration,
        startDuration,
        endDuration,
        30000L,
        requireContext().cacheDir,
        extension = mediaStoreItem.extension,
        type = "Trim")

        // Same folder scheme as processVideo: a MediaStore relative path for Android 10 and later,
        // and an app-specific external folder below it.
        val relativePath = Environment.DIRECTORY_MOVIES + File.separator+"AVC/Trim/${name}"

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val fileBelowPath = "${
                requireContext().getExternalFilesDir(
                    Environment.DIRECTORY_MOVIES
                )
            }${File.separator}Trim/$name"
            dataFFMPEG.directory = File(fileBelowPath)

            if (!dataFFMPEG.directory.exists()) {
                dataFFMPEG.directory.mkdirs()
            }
            if (!dataFFMPEG.directory.exists()) {
                dataFFMPEG.directory.mkdir()
            }
        }
        dataFFMPEG.relativePath = relativePath
        dataFFMPEG.trimVideo(name, this)

}

/**
 * Runs a command built by the caller; file must be the output that command writes, because
 * execFFMPEGBinary copies or registers exactly that file. The window fields are zero because the
 * "Edit" type never enters the split chain.
 */
fun Fragment.editVideo(
    command:Array<String>,
    file:File,
    mediaStoreItem: MediaStoreItem,
    cachePath:String,
    relativePath:String
) {
    val dataFFMPEG = DataFFMPEG(
        mediaStoreItem.contentUri,
        cachePath,
        mediaStoreItem.duration,
        0L,
        0L,
        0L,
        requireContext().cacheDir,
        extension = mediaStoreItem.extension,
        type = "Edit")
    dataFFMPEG.relativePath = relativePath
    execFFMPEGBinary(command,file,mediaStoreItem.duration,dataFFMPEG,this)
}

/**
 * The caller's command already names every input, so no source Uri or cache path is set, and
 * totalDuration is what the media store row gets as its duration.
 */
fun Fragment.mergeAudios(
    command: Array<String>,
    output: File,
    totalDuration: Long,
    extension: String,
    relativePath: String
) {
    val dataFFMPEG = DataFFMPEG(
        null,
        "",
        totalDuration,
        0L,
        0L,
        0L,
        requireContext().cacheDir,
        extension = extension,
        type = "MergeAudio")
    dataFFMPEG.relativePath = relativePath
    execFFMPEGBinary(command,output,totalDuration,dataFFMPEG,this)

}

/**
 * A millisecond timestamp in the name keeps repeated trims of the same source from overwriting
 * each other.
 */
fun DataFFMPEG.trimVideo(name: String, fragment: Fragment) {
    val output = File(
        directory,
        "TrimmedAt_${System.currentTimeMillis()}.$extension"
    )
    // -ss and -to are given before -i, so they bound the input read; -c copy copies the streams
    // without re-encoding, and make_zero shifts the clip's timestamps to begin at zero.
    val command = arrayOf(
        "-ss",
        Util.getDurationString(startDuration),
        "-to",
        Util.getDurationString(endDuration),
        "-i", cachePath,
        "-async", "1",
        "-c", "copy",
        "-avoid_negative_ts", "make_zero",
        output.absolutePath
    )
    execFFMPEGBinary(command,output,duration,this, fragment)
}
fun DataFFMPEG.extractAudio(name: String, fragment: Fragment) {
    val fAudio = File(directory,"${name}.aac")
    // -vn drops the video stream and the audio stream is encoded as AAC, so a source whose audio
    // is not AAC fits the ".aac" output too.
    // An output left by an earlier extraction of the same video is removed first, as splitFile does.
    if (fAudio.exists()) {
        fAudio.delete()
    }
    val command = arrayOf("-i",cachePath,"-vn","-acodec","aac",fAudio.absolutePath)
    execFFMPEGBinary(command,fAudio, duration, this,fragment)
}

/**
 * Produces the next part of the chain, or finishes at once when the source is no longer than one
 * part. duration and splitDuration are not changed during a chain, so the else branch runs only on
 * a first call; later calls always cut a part, and execFFMPEGBinary decides when the chain ends.
 */
fun DataFFMPEG.splitFile(fragment: Fragment) {
    if (duration > splitDuration) {
        // The part number comes from the Uris recorded so far: after two filed parts the next file
        // is Part_3.
        val part = "Part_${processedFiles.size + 1}.$extension"
        val output = File(directory, part)
        Log.v(TAG, output.absolutePath)
        // Deleting first clears a part left by an earlier split of the same video, which would
        // otherwise stand in the way of FFmpeg's output.
        if (output.exists()) {
            output.delete()
        }
        // Seconds with milliseconds, so that a remainder under a second is cut too.
        val command = arrayOf(
            "-ss",
            String.format(Locale.US, "%.3f", startDuration / 1000.0),
            "-to",
            String.format(Locale.US, "%.3f", endDuration / 1000.0),
            "-i", cachePath,
            "-async", "1",
            "-c", "copy",
            "-avoid_negative_ts", "make_zero",
            output.absolutePath
        )
        execFFMPEGBinary(command,output, duration, this, fragment)
    } else {
        // Nothing needed cutting, so the source itself is what gets shared; a merge job has no
        // source Uri and would add nothing here.
        if(uri != null)
            processedFiles.add(uri)
        when (this.type) {
            "WhatsApp Status" -> {
                shareToWhatsApp(this, fragment)
            }
            else -> {
                Toast.makeText(fragment.requireContext(), "Saved into Gallery/Videos", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
}

/**
 * Sends every Uri in processedFiles in a single multi-item intent aimed only at the package set
 * below, with one copy of the same text per item.
 */
fun shareToWhatsApp(dataFFMPEG: DataFFMPEG, fragment: Fragment) {
    val share = Intent()
    share.action = Intent.ACTION_SEND_MULTIPLE
    share.putExtra(Intent.EXTRA_SUBJECT, "Videos")
    share.type = "video/*"
    share.setPackage("com.whatsapp") // Set WhatsApp as the target for the send action
    val shareText = ArrayList<CharSequence>()
    for (uri in dataFFMPEG.processedFiles) {
        shareText.add("Set your full-length videos into Status on single tap.\nGet AVC from https://app.example/download")
    }

    share.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, shareText)
    // The stream list is the live processedFiles list, so it has to be complete before this is
    // called, which is why it runs only at the end of a chain.
    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, dataFFMPEG.processedFiles)
    // startActivity throws ActivityNotFoundException when no installed app accepts the intent, for
    // example when that package is missing; it is printed and the chain simply ends.
    try {
        fragment.startActivity(share)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Single completion point for every job: runs the command without blocking and then files the
 * output and decides the next step by dataFFMPEG.type. fileDuration becomes the duration stored
 * with the media row; for split parts it is the whole source's duration, not the part's.
 */
private fun execFFMPEGBinary(
    command: Array<String>,
    output: File,
    fileDuration: Long,
    dataFFMPEG: DataFFMPEG,
    fragment: Fragment
) {
    // executeAsync returns at once with an execution id, and the lambda runs when FFmpeg ends.
    val executionID = FFmpeg.executeAsync(command) { _, returnCode ->
        when (fragment){
            is HomeFragment -> {
                fragment.hideProgress()
            }
            is VideoEditorFragment -> {
                fragment.hideProgress()
            }
            is MergeAudioFragment -> {
                fragment.hideProgress()
            }
        }
        when (returnCode) {
            RETURN_CODE_SUCCESS -> {
                val contentResolver = fragment.requireActivity().contentResolver
                // From Android 10 the app cannot write shared media folders by path, so the output
                // is copied into a new MediaStore row; older releases only register the existing
                // file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    var uri: Uri? = null
                    // Only one of these is filled, according to type, and it is reused below to
                    // clear the pending flag in the matching table.
                    var valuesAudio: ContentValues? = null //above 10
                    var valuesVideo: ContentValues? = null //above 10
                    when (dataFFMPEG.type) {
                        "Extract Audio", "MergeAudio" -> { //audio
                            val contentUri =
                                MediaStore.Audio.Media.getContentUri(
                                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                                )
                            val values = ContentValues()
                            values.put(MediaStore.Audio.Media.DISPLAY_NAME, output.name)
                            // DATE_ADDED is stored in seconds while DATE_TAKEN is stored in
                            // milliseconds.
                            values.put(
                                MediaStore.Audio.Media.DATE_ADDED,
                                System.currentTimeMillis() / 1000
                            )
                            values.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis())
                            // A pending item stays hidden from other apps until the flag is
                            // cleared after the bytes are copied.
                            values.put(MediaStore.Audio.Media.IS_PENDING, 1)
                            values.put(MediaStore.Audio.Media.TITLE, output.name)
                            values.put(MediaStore.Audio.Media.RELATIVE_PATH, dataFFMPEG.relativePath)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.put(
                                    MediaStore.Audio.Media.DURATION,
                                    fileDuration
                                )
                            }
                            valuesAudio = values

                            // If the insert returns null, the copy, the flag update and the
                            // recording in processedFiles are all skipped for this output.
                            uri = contentResolver.insert(contentUri, values)
                        }
                        "WhatsApp Status", "Split", "Trim", "Edit" -> { //video
                            val contentUri =
                                MediaStore.Video.Media.getContentUri(
                                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                                )
                            val values = ContentValues()
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, output.name)
                            values.put(
                                MediaStore.Video.Media.DATE_ADDED,
                                System.currentTimeMillis() / 1000
                            )
                            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
                            values.put(MediaStore.Video.Media.IS_PENDING, 1)
                            values.put(MediaStore.Video.Media.TITLE, output.name)
                            values.put(MediaStore.Video.Media.RELATIVE_PATH, dataFFMPEG.relativePath)
                            values.put(
                                MediaStore.Video.Media.DURATION,
                                fileDuration
                            )
                            valuesVideo = values

                            uri = contentResolver.insert(contentUri, values)
                        }
                    }
                    // Copies the FFmpeg output into the MediaStore item in 4096-byte chunks;
                    // openOutputStream may return null, in which case nothing is written.
                    uri?.let {
                        val fileInputStream = FileInputStream(output) //open the output file as input stream
                        val out = contentResolver.openOutputStream(uri) //generate output stream for the content URI
                        var read:Int
                        val bytes = ByteArray(4096)
                        while (fileInputStream.read(bytes).also { read = it } != -1) {
                            out?.write(bytes, 0, read)
                        }
                        out?.flush()
                        fileInputStream.close()
                        out?.close() //close output stream
                    }

                    // Now that you're done processing the file, update the item to IS_PENDING = 0
                    valuesAudio?.let {
                        it.clear()
                        it.put(MediaStore.Audio.Media.IS_PENDING, 0)
                        uri?.let {
                            contentResolver.update(it, valuesAudio, null, null)
                            // Recording the Uri here is what advances the Part_N numbering and
                            // fills the share list.
                            dataFFMPEG.processedFiles.add(uri)
                        }
                    }
                    valuesVideo?.let {
                        it.clear()
                        it.put(MediaStore.Video.Media.IS_PENDING, 0)
                        uri?.let {
                            contentResolver.update(it, valuesVideo, null, null)
                            dataFFMPEG.processedFiles.add(uri)
                        }
                    }
                } else {
                    val values = ContentValues()
                    when (dataFFMPEG.type) {
                        "Extract Audio","MergeAudio" -> {
                            // On older releases DATA points the row at the file FFmpeg already
                            // wrote into external storage, so no copy is made.
                            values.put(MediaStore.Audio.Media.DATA, output.absolutePath)
                            values.put(MediaStore.Audio.Media.TITLE, output.name)
                            values.put(MediaStore.Audio.Media.DISPLAY_NAME, output.name)

                            val uri = contentResolver.insert(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                values
                            )
                            uri?.let { dataFFMPEG.processedFiles.add(it) }

                        }
                        "WhatsApp Status", "Split", "Trim","Edit" -> {
                            values.put(MediaStore.Video.Media.DATA, output.absolutePath)
                            values.put(MediaStore.Video.Media.TITLE, output.name)
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, output.name)

                            val uri = contentResolver.insert(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                values
                            )
                            uri?.let { dataFFMPEG.processedFiles.add(it) }

                        }
                    }
                }
                // Audio, trim and edit jobs end here; the remaining types, "WhatsApp Status" and
                // "Split", carry on the split chain.
                when(dataFFMPEG.type) {
                    "Extract Audio", "MergeAudio" -> {
                        Toast.makeText(fragment.requireContext(), "Saved into Gallery/Audios", Toast.LENGTH_LONG)
                            .show()
                    }
                    "Trim","Edit" -> {
                        Toast.makeText(fragment.requireContext(), "Saved into Gallery/Videos", Toast.LENGTH_LONG)
                            .show()
                    }
                    else -> {
                        // Moves the window forward one part length. Example with duration 70000
                        // and part 30000: part 1 covers 0 to 30000, part 2 covers 30000 to 60000,
                        // then remaining is 10000, so part 3 covers 60000 to 70000; after that
                        // remaining is 0 and the chain finishes.
                        dataFFMPEG.startDuration = dataFFMPEG.startDuration + dataFFMPEG.splitDuration
                        val remaining = dataFFMPEG.duration - dataFFMPEG.endDuration
                        if (remaining >= dataFFMPEG.splitDuration) {
                            dataFFMPEG.endDuration =
                                dataFFMPEG.endDuration + dataFFMPEG.splitDuration
                            dataFFMPEG.splitFile(fragment)
                        } else if (remaining > 1) {
                            dataFFMPEG.endDuration = dataFFMPEG.endDuration + remaining
                            dataFFMPEG.splitFile(fragment)
                        } else {
                            when(dataFFMPEG.type) {
                                "WhatsApp Status" -> {
                                    shareToWhatsApp(dataFFMPEG,fragment)
                                }
                                "Split" -> {
                                    Toast.makeText(fragment.requireContext(), "Saved into Gallery/Videos", Toast.LENGTH_LONG)
                                        .show()
                                }
                            }
                        }
                    }
                }
                Log.i(Config.TAG, "Async command execution completed successfully.")
            }
            // A cancelled or failed run only logs, so a split chain stops after the last part that
            // succeeded.
            RETURN_CODE_CANCEL -> {
                Log.i(Config.TAG, "Async command execution cancelled by user.")
            }
            else -> {
                Log.i(
                    Config.TAG,
                    String.format("Async command execution failed with rc=%d.", returnCode)
                )
            }
        }
    }
    // This logs as soon as the command is queued, before the completion lambda has run.
    Log.v(TAG,"executionId: " + executionID)
}
