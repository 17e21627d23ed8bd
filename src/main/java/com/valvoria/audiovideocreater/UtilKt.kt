/*
 * Extension helpers for media that arrives as content Uris. They format byte counts as KB or MB,
 * copy a Uri's bytes into the app cache, turn an open file descriptor into a "pipe:" path string,
 * and build a MediaStoreItem from a Uri's metadata. getCachePath relies on InputStream.toFile for
 * the copy.
 */
@file:JvmName("UtilKt")

package com.valvoria.audiovideocreater

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.valvoria.audiovideocreater.models.MediaStoreItem
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.util.Locale

/**
 * Integer division truncates. 1,500,000 bytes is 1464 KB, shown as "1464 KB". 2,097,152 bytes is
 * 2048 KB, and 2048 / 1024.0 = 2 prints as "2 MB". Anything under 1024 bytes shows "0 KB".
 */
fun Long.toSizeString() : String{
    val kb = this / 1024
    return if (kb < 1024){
        "$kb KB"
    }else{
        val df = DecimalFormat("#.##")
        val mb = kb/1024.0
        "${df.format(mb)} MB"
    }
}

fun Uri.getCachePath(context: Context, mediaStoreItem: MediaStoreItem? = null) : String?{
    return try {
        // The item's own extension and name take priority. Otherwise the extension comes from the
        // resolver's MIME type and the name falls back to File.
        val extension = mediaStoreItem?.extension ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver?.getType(this))
        val fileName = mediaStoreItem?.displayName ?: "File"
        val cacheDir = context.cacheDir
        val newFile = File(cacheDir, "$fileName.$extension")
        // Rejects names that land outside the cache directory after canonicalisation, such as a
        // display name containing ../. The IOException is caught below, so the caller gets null.
        if (!newFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
            throw IOException("File name resolves outside the cache directory")
        }
        val inputStream = context.contentResolver.openInputStream(this)
        newFile.deleteOnExit()
        // When the resolver returns no stream, nothing is copied, yet the path is still returned.
        inputStream?.toFile(newFile)
        newFile.absolutePath
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        null
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}
fun Uri.safePathToFFMPEG(activity: Activity): String?{
    return try {
        // Returns null only when the Uri cannot be opened for reading.
        val pfd = activity.contentResolver.openFileDescriptor(this, "r")
        String.format(Locale.getDefault(), "pipe:%d", pfd?.fd)

    }catch (e: FileNotFoundException){
        null
    }
}
fun Uri.getAsMediaStoreItem(context: Context) : MediaStoreItem{
    val metaRetriever = MediaMetadataRetriever()
    metaRetriever.setDataSource(context, this)
    // A missing duration becomes 0 here, whereas Util.getFileDuration throws in that case.
    val duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
    var title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
    val type = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
    metaRetriever.release()

    // When there is no title tag, the resolver's DISPLAY_NAME is used instead, and "No Name" when
    // that is absent too.
    if (title == null) {
        val cursor = context.contentResolver.query(this,null,null,null,null)
        cursor?.let {
            it.moveToFirst()
             title = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            cursor.close()
        }
    }

    return MediaStoreItem(
        id = 0,
        displayName = title ?: "No Name",
        contentUri = this,
        duration = duration,
        extension = extension?: ""
    )
}

@Throws(IOException::class)
fun InputStream.toFile(file: File){
    use{input->
        file.outputStream().use { output ->
            input.copyTo(output)
        }
     }
}
