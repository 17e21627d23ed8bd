package com.valvoria.audiovideocreater.utils

import android.net.Uri
import java.io.File

/**
 * Data class to hold information for FFmpeg-based media processing operations.
 *
 * This class encapsulates details about the source media, processing parameters,
 * output directory, and a list to track resulting files.
 *
 * @property uri The [Uri] of the source media to be processed. Nullable.
 * @property cachePath A path used during processing.
 * @property duration The total duration of the source media.
 * @property startDuration The start time for the operation. Mutable.
 * @property endDuration The end time for the operation. Mutable.
 * @property splitDuration The target duration for each segment when a media file is split. Mutable.
 * @property directory The [File] object representing the output directory. Mutable.
 * @property relativePath A relative path string for saved files. Mutable. Defaults to an empty string.
 * @property processedFiles A list to store [Uri]s of processed files. Defaults to an empty ArrayList.
 * @property extension The file extension for the media.
 * @property type A type descriptor for the media.
 */

data class DataFFMPEG(
    val uri: Uri?,
    val cachePath: String,
    val duration: Long,
    var startDuration: Long,
    var endDuration: Long,
    var splitDuration: Long,
    var directory: File,
    var relativePath: String = "",
    val processedFiles: ArrayList<Uri> = ArrayList(),
    val extension: String,
    val type: String,
)
