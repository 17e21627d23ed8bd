/*
 * Grabs one video frame at a microsecond time on a background thread, saves it as a JPEG,
 * registers it with the MediaStore and hands a result message to the listener on the main thread.
 * doInBackground reads the frame, saveImage does the file and MediaStore work, and onPostExecute
 * passes the returned string to FrameSaverListener. Below Android Q the JPEG stays in the app's
 * external Movies/Status folder and its path is inserted. From Q on it is staged in cacheDir,
 * copied into a pending entry under Pictures/AVC/Snap, then deleted, and the entry is marked not
 * pending.
 */
package com.valvoria.audiovideocreater.asynctask

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.valvoria.audiovideocreater.getAsMediaStoreItem
import com.valvoria.audiovideocreater.interfaces.FrameSaverListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FrameSaver(val context: Context, val uri: Uri?, val timeUS: Long, val frameSaverListener: FrameSaverListener) :
    AsyncTask<String, Int, String>() {
    override fun doInBackground(vararg url: String?): String {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(context, uri)
        // OPTION_CLOSEST asks for the frame nearest timeUS rather than the nearest sync frame.
        val frame = mediaMetadataRetriever.getFrameAtTime(
            timeUS, MediaMetadataRetriever.OPTION_CLOSEST
        )
        // Releasing here frees the retriever before the slower file work starts; the bitmap is
        // already held in frame.
        mediaMetadataRetriever.release()
        // No frame (a time past the end, or an undecodable one) gets the failure message.
        return frame?.let { saveImage(it) } ?: "Something went wrong!!! Please try again!!!"
    }

    /**
     * Returns the success text only when uri resolves to a MediaStore item and no
     * FileNotFoundException or IOException occurs. A null uri or item, or either caught exception,
     * yields the failure text instead.
     */
    private fun saveImage(image: Bitmap): String {
        try {
            val mediaStoreItem = uri?.getAsMediaStoreItem(context)
            if (mediaStoreItem != null) {

                // Drops the last extension: "clip.mp4" becomes "clip", "a.tar.gz" becomes "a.tar",
                // and a name without a dot stays whole.
                var fileName = mediaStoreItem.displayName
                val pos = fileName.lastIndexOf(".")
                if (pos >= 0) fileName = fileName.substring(0, pos)

                // For example "Pictures/AVC/Snap/clip"; this is read only on Q and later, as
                // RELATIVE_PATH.
                val relativeReferPath =
                    Environment.DIRECTORY_PICTURES + File.separator + "AVC/Snap/${fileName}"

                // On Q and later the JPEG is only staged in cacheDir before its bytes are copied
                // into the MediaStore.
                var parentFile = context.cacheDir
                if (Build.VERSION.SDK_INT< Build.VERSION_CODES.Q) {
                    parentFile = File(
                        "${context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)}${File.separator}Status/$fileName"
                    )
                    if (!parentFile.exists()) {
                        parentFile.mkdirs()
                    }
                    // Runs only if mkdirs failed, retrying with a single-level mkdir.
                    if (!parentFile.exists()) {
                        parentFile.mkdir()
                    }
                }

                // A frame at 1.5 s of "clip" becomes clip_1500000.jpg, so saving the same time
                // again reuses and overwrites that file.
                val file = File(parentFile, "${fileName}_${timeUS}.jpg")
                if (!file.exists()) {
                    file.createNewFile()
                }

                val out = FileOutputStream(file)
                image.compress(Bitmap.CompressFormat.JPEG,100,out)
                // Closing before the Q+ copy makes sure every compressed byte is on disk before
                // the file is read back.
                out.close()

                val contentResolver = context.contentResolver
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {

                    // Before Q the file stays where it was written; only its absolute path and
                    // name are recorded.
                    contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        ContentValues().apply {
                            put(MediaStore.Video.Media.DATA, file.absolutePath)
                            put(MediaStore.Video.Media.TITLE, file.name)
                            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                        })
                } else {

                    val contentUri =
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val values = ContentValues()
                    // DATE_ADDED is stored in seconds, while DATE_TAKEN below gets milliseconds.
                    val currentDate = System.currentTimeMillis() / 1000
                    values.apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                        put(MediaStore.MediaColumns.DATE_ADDED, currentDate)
                        put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                        // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are
                        // written; it is reset to 0 after the copy.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                        put(MediaStore.MediaColumns.TITLE, file.name)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, relativeReferPath)
                    }

                    val uriToSave = contentResolver.insert(contentUri, values)
                    if (uriToSave != null) {
                        // use closes both streams also when the copy fails.
                        file.inputStream().use { sourceFileInputStream ->
                            contentResolver.openOutputStream(uriToSave).use { sourceFileToSaveOutputStream ->
                                val buffer = ByteArray(4 * 1024)
                                // Copies in 4 KB chunks until read returns -1 at end of file; if
                                // openOutputStream gave null, the safe calls skip every write.
                                while (true) {
                                    val byteCount = sourceFileInputStream.read(buffer)
                                    if (byteCount == -1) break
                                    sourceFileToSaveOutputStream?.write(buffer, 0, byteCount)
                                }
                                sourceFileToSaveOutputStream?.flush()
                            }
                        }
                    }
                    // The staged copy in cacheDir is no longer needed once copied.
                    file.delete()

                    // Clearing first means the update below changes only IS_PENDING.
                    values.apply {
                        clear()
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }

                    if (uriToSave != null) {
                        contentResolver.update(uriToSave, values, null, null)
                    }
                }

                // Reached whenever no exception was thrown, including on Q+ when insert returned
                // null.
                return "Saved into Gallery/Images"
            }
        } catch (e: FileNotFoundException) {
            Log.d("VideoActivity", "File not found: ${e.message}")
        } catch (e: IOException) {
            Log.d("VideoActivity", "Error accessing file: ${e.message}")
        }

        return "Something went wrong!!! Please try again!!!"
    }

    /**
     * Runs on the main thread, so the listener gets either the success or the failure text there.
     */
    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        frameSaverListener.onFrameSaved(result)
    }
}
