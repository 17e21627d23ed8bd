/*
 * Writes a voice recording to a WAV file and then publishes it to the MediaStore. The calls must
 * come in order: set context and setSampleRate, then createNewFile opens a timestamped file and
 * writes a 44-byte header with zero sizes, then onDataReady appends each PCM chunk, then
 * onRecordingStopped closes the stream, patches the two size fields and registers the file. The
 * open stream os and the file mFile carry state between those calls, and a new createNewFile
 * replaces both. Below Q the WAV stays under the app's external Movies/Voice folder and its path
 * is inserted; from Q on it lives in cacheDir and is copied into a pending audio entry under
 * Music/AVC/Voice.
 */
package com.valvoria.audiovideocreater.audio.recorder.recordingservice

import android.content.ContentValues
import android.content.Context
import android.media.AudioFormat
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale

import javax.inject.Inject

class AudioSaveHelperKt @Inject constructor() {

    private var os: FileOutputStream? = null
    private var mFile: File? = null
    /**
     * Must be set before createNewFile, which does nothing while it is null; onRecordingStopped
     * dereferences it with !!.
     */
    var context: Context? = null
    /**
     * Stays 0 unless setSampleRate runs before createNewFile, since the header is written there.
     */
    private var mRecordSampleRate: Int = 0


    fun createNewFile() {
        var recordingDir: File?
        if (context != null) {
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                recordingDir = File(
                    "${context!!.getExternalFilesDir(Environment.DIRECTORY_MOVIES)}${File.separator}Voice"
                )
                recordingDir.mkdirs()
            } else {
                recordingDir = context!!.cacheDir
            }
            // A name clash with an existing regular file retries with a fresh millisecond
            // timestamp; a directory of the same name does not count as a clash.
            while (true) {
                // Names look like AVCVoice_<yyyy-MM-dd-HH-mm-ss-SSS>.wav.
                val fileName = "AVCVoice_${getName()}.wav"
                mFile = File("${recordingDir!!.absolutePath}${File.separator}${fileName}")
                // An existing regular file with the same name means another name is tried
                if (!(mFile!!.exists() && !mFile!!.isDirectory)) {
                    try {
                        // The header goes first so that every later onDataReady write lands after
                        // byte 44.
                        os = FileOutputStream(mFile)
                        writeWavHeader(
                            os!!,
                            AudioFormat.CHANNEL_IN_MONO,
                            mRecordSampleRate,
                            Constants.RECORDER_AUDIO_ENCODING
                        )
                    } catch (e: IOException) {
                        // The loop still ends here; if the stream could not be opened, os keeps
                        // whatever it held before.
                        e.printStackTrace()
                    }
                    break
                }
            }

        }
    }

    private fun getName(): String {
        val fileNameDateFormat = "yyyy-MM-dd-HH-mm-ss-SSS"

        // Locale.US keeps the digits in the name ASCII whatever the device locale.
        val sdf = SimpleDateFormat(fileNameDateFormat, Locale.US)

        return sdf.format(System.currentTimeMillis())
    }


    /**
     * Appends raw PCM bytes; createNewFile must have opened os first, or the !! throws
     * NullPointerException, which the IOException catch does not handle.
     */
    fun onDataReady(data: ByteArray) {
        try {
            os!!.write(data, 0, data.size)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private fun writeWavHeader(
        out: OutputStream,
        channelMask: Int,
        sampleRate: Int,
        encoding: Int
    ) {
        // Only CHANNEL_IN_MONO is passed by this class, giving one channel.
        val channels: Int = when (channelMask) {
            AudioFormat.CHANNEL_IN_MONO -> 1
            AudioFormat.CHANNEL_IN_STEREO -> 2
            else -> throw IllegalArgumentException("Unacceptable channel mask")
        }
        // Constants.RECORDER_AUDIO_ENCODING must be one of these three, otherwise the
        // IllegalArgumentException escapes createNewFile's IOException catch.
        val bitDepth: Int = when (encoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 8
            AudioFormat.ENCODING_PCM_16BIT -> 16
            AudioFormat.ENCODING_PCM_FLOAT -> 32
            else -> throw IllegalArgumentException("Unacceptable encoding")
        }
        writeWavHeader(out, channels.toShort(), sampleRate, bitDepth.toShort())
    }

    /**
     * For mono 44100 Hz 16-bit the fmt fields come out as byte rate 44100 × 1 × 2 = 88200 and
     * block align 1 × 2 = 2.
     */
    @Throws(IOException::class)
    private fun writeWavHeader(
        out: OutputStream,
        channels: Short,
        sampleRate: Int,
        bitDepth: Short
    ) {
        // Little-endian fmt fields: channels, sample rate, byte rate, block align, bits per sample
        val fmtFields = ByteBuffer.allocate(14)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort(channels)
            .putInt(sampleRate)
            .putInt(sampleRate * channels * (bitDepth / 8))
            .putShort((channels * (bitDepth / 8)).toShort())
            .putShort(bitDepth)
            .array()

        // Not necessarily the best, but it's very easy to visualize this way
        val header = byteArrayOf( // RIFF header
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),  // ChunkID
            0, 0, 0, 0,  // ChunkSize (must be updated later)
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),  // Format
            // fmt subchunk
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),  // Subchunk1ID
            16, 0, 0, 0,  // Subchunk1Size
            1, 0,  // AudioFormat
            fmtFields[0], fmtFields[1],  // NumChannels
            fmtFields[2], fmtFields[3], fmtFields[4], fmtFields[5],  // SampleRate
            fmtFields[6], fmtFields[7], fmtFields[8], fmtFields[9],  // ByteRate
            fmtFields[10], fmtFields[11],  // BlockAlign
            fmtFields[12], fmtFields[13],  // BitsPerSample
            // data subchunk
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),  // Subchunk2ID
            0, 0, 0, 0 // Subchunk2Size (must be updated later)
        )
        // 12 RIFF bytes, 24 fmt bytes and 8 data-chunk bytes make the 44-byte header that
        // updateWavHeader's offsets depend on.
        out.write(header, 0, header.size)
    }

    @Throws(IOException::class)
    private fun updateWavHeader(wav: File) {
        // For one second of 44100 Hz 16-bit mono, the file is 88244 bytes, so ChunkSize is 88236
        // and Subchunk2Size is 88200.
        val sizes = ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN) // There are probably a bunch of different/better ways to calculate
            // these two given your circumstances. Cast should be safe since if the WAV is
            // > 4 GB we've already made a terrible mistake.
            .putInt((wav.length() - 8).toInt()) // ChunkSize
            .putInt((wav.length() - 44).toInt()) // Subchunk2Size
            .array()
        var file: RandomAccessFile? = null
        try {
            file = RandomAccessFile(wav, "rw")
            // ChunkSize
            file.seek(4)
            // Writes the first four bytes, ChunkSize, at offset 4.
            file.write(sizes, 0, 4) // Subchunk2Size
            // Offset 40 is the data chunk's size field, filled from the second four bytes.
            file.seek(40)
            file.write(sizes, 4, 4)
        } finally {
            if (file != null) {
                try {
                    // A failing close is ignored, so only a seek or write error leaves this
                    // method.
                    file.close()
                } catch (e: IOException) {
                }
            }
        }
    }

    /**
     * Has to be called before createNewFile to reach the header.
     */
    fun setSampleRate(sampleRate: Int) {
        mRecordSampleRate = sampleRate
    }

    fun onRecordingStopped(currentRecordTime: AudioRecorder.RecordTime) {
        try {
            // Closing first makes wav.length() in updateWavHeader count every data byte.
            os!!.close()
            updateWavHeader(mFile!!)

            Log.v(
                "AudioSaveHelper",
                currentRecordTime.hours.toString() + " : " + currentRecordTime.minutes + " : " + currentRecordTime.seconds + " : " + currentRecordTime.millis
            )
            val contentResolver = context!!.contentResolver
            // On Q and later the cached WAV is copied into a new MediaStore entry instead of being
            // registered by path.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                val contentUri = MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                )
                val contentValues = ContentValues()
                // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds.
                val currentDate = System.currentTimeMillis() / 1000
                contentValues.apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, mFile!!.name)
                    put(MediaStore.MediaColumns.DATE_ADDED, currentDate)
                    put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                    // Hides the entry from other apps until the copy below has finished.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                    put(MediaStore.MediaColumns.TITLE, mFile!!.name)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_MUSIC + File.separator + "AVC/Voice"
                    )
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.DURATION, currentRecordTime.millis)
                    }
                }


                val uriToSave = contentResolver.insert(contentUri, contentValues)
                if (uriToSave != null) {
                    // use closes both streams also when the copy fails.
                    mFile!!.inputStream().use { sourceFileInputStream ->
                        contentResolver.openOutputStream(uriToSave).use { sourceFileToSaveOutputStream ->
                            val buffer = ByteArray(4 * 1024)
                            // Copies in 4 KB chunks until read returns -1; a null output stream
                            // makes the safe calls skip each write.
                            while (true) {
                                val byteCount = sourceFileInputStream.read(buffer)
                                if (byteCount == -1) break
                                sourceFileToSaveOutputStream?.write(buffer, 0, byteCount)
                            }
                            sourceFileToSaveOutputStream?.flush()
                        }
                    }
                }

                // Clearing leaves only IS_PENDING 0, which makes the entry visible.
                contentValues.apply {
                    clear()
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }

                if (uriToSave != null) {
                    contentResolver.update(uriToSave, contentValues, null, null)
                }
            } else {
                // Before Q the file stays under the app's Voice folder, and only its path, title
                // and name are recorded.
                contentResolver
                    .insert(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        ContentValues().apply {
                            put(MediaStore.Audio.Media.DATA, mFile!!.absolutePath)
                            put(MediaStore.Audio.Media.TITLE, mFile!!.name)
                            put(MediaStore.Audio.Media.DISPLAY_NAME, mFile!!.name)
                            put(MediaStore.Audio.Media.IS_MUSIC, "1")
                        }
                    )
            }

        } catch (e: IOException) {
            // deleteOnExit only marks the file for removal when the VM exits; it is not deleted
            // now.
            mFile!!.deleteOnExit()
            e.printStackTrace()
        }
    }
}
