/*
 * Gathers small helpers used across the app: permission checks and requests, conversion between
 * millisecond durations and HH:mm:ss text, reading durations and display names from files or
 * content Uris, rendering a View into a bitmap, and resolving a content Uri to a file path through
 * MediaStore. None of these methods reads or writes the object's fields. The fields are shared
 * state that lives as long as the process.
 */
package com.valvoria.audiovideocreater

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.valvoria.audiovideocreater.models.MediaStoreItem
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 *
 * Util class for small functions and global data
 *
 */
object Util {

    private val TAG = Util::class.java.simpleName

    /**
     * Public and mutable, so every user of Util sees and may replace the same list.
     */
    var files: ArrayList<Files>? = null
    private var statusFiles: ArrayList<File>? = null
    private var statusFile: File? = null
    private var count: Int = 0
    private var duration: Long = 0
    private var startDuration: Long = 0
    private var endDuration: Long = 0
    /**
     * Kept in milliseconds: 1000 * 30 is 30,000 ms.
     */
    private var splitDuration: Long = 1000 * 30 //default 30 sec
    private var type: Type? = null
    private var directory: File? = null
    /**
     * Public and shared in the same way as files.
     */
    var mediaStoreItems: List<MediaStoreItem>? = null

    /**
     * True only when the permission is currently granted for this context.
     */
    fun checkPermission(permission: String, context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * As soon as any one permission is not granted, the whole array is requested, including the
     * ones already granted. When all of them are granted, nothing is requested and the activity
     * gets no result callback for requestCode.
     */
    fun requestPermission(activity: Activity, permissions: Array<String>, requestCode: Int) {
        var flag = true
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                flag = false
                break
            }
        }
        if (!flag)
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * Splits milliseconds into hours, the minutes left after whole hours, and the seconds left
     * after whole minutes, and drops leftover milliseconds. Example: 3,725,000 ms gives 1 h, 62 -
     * 60 = 2 min and 3725 - 3720 = 5 s, so "01:02:05". Hours are not capped, so 100 hours prints
     * as "100:00:00".
     */
    fun getDurationString(duration : Long) : String{
        return (String.format(
            Locale.getDefault(),
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(duration),
            TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(duration)
            ),
            TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(duration)
            )
        ))
    }

    /**
     * Get time in milliseconds from HH: mm: ss format string
     * @param duration String in HH:mm:ss Format
     * @return time In Milliseconds
     */
    fun getMilliSeconds(duration: String): Long {
        // The text is parsed as a time on 1970-01-01 in UTC, so the resulting epoch time equals
        // the duration itself: "00:01:30" gives 90,000 ms.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // Stays 0 when parsing fails, so unreadable text comes back as a zero duration.
        var milliseconds: Long = 0
        try {
            val date = sdf.parse("1970-01-01 $duration")
            milliseconds = date.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return milliseconds
    }

    /**
     * With a context the path is parsed as a Uri; without one it is read as a file path. This
     * throws, after releasing the retriever, when the source has no duration metadata.
     */
    fun getFileDuration(filePath: String, context: Context? = null): Long {
        val retriever = MediaMetadataRetriever()
        if (context != null)
            retriever.setDataSource(context, Uri.parse(filePath))
        else
            retriever.setDataSource(filePath)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        // The metadata value is in milliseconds.
        return java.lang.Long.parseLong(duration!!)
    }

    /**
     * Reads the DISPLAY_NAME column from the first row the resolver returns for the Uri. If the
     * query gives no cursor, the result is null.
     */
    fun getFileName(filePath: Uri, context : Context): String? {
        var result: String? = null
        val cursor = context.contentResolver.query(filePath, null, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            result = cursor.getString(columnIndex)
            cursor.close()
        }

        return result
    }

    /**
     * The bitmap takes the view's current width and height, so the view must already be laid out
     * with a nonzero size. The background, or plain white when there is none, is painted first,
     * and the view's content is drawn over it.
     */
    fun getBitmapFromView(view : View ) : Bitmap {
        val bitmap = Bitmap.createBitmap(
            view.width, view.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        if (bgDrawable != null)
            bgDrawable.draw(canvas)
        else
            canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /**
     *
     * @param context Context
     * @param contentUri Any content Uri
     * @return Absolute File path from content uri
     */
    @JvmStatic
    fun getRealPathFromURI(context: Context, contentUri: Uri): String {
        // Declared outside the try so that the finally block can close it however the query or the
        // read ends.
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            // getColumnIndexOrThrow throws when the provider has no DATA column, and the finally
            // block still closes the cursor.
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
    }
}
