package com.valvoria.audiovideocreater.view.model

import android.app.Application
import android.content.ContentUris
import android.database.ContentObserver
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valvoria.audiovideocreater.models.MediaStoreItem
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val VM_TAG = "ApplicationViewModel"

/**
 * Holds the device's videos and images as MediaStore rows. The queries run on a worker thread and
 * post their lists; once a list has been loaded, a change under its MediaStore URI loads it again.
 */
class ApplicationViewModel(application: Application) : AndroidViewModel(application) {

    private val _videos = MutableLiveData<List<MediaStoreItem>>()
    val videos: LiveData<List<MediaStoreItem>> get() = _videos

    private val _images = MutableLiveData<List<MediaStoreItem>>()
    val images: LiveData<List<MediaStoreItem>> get() = _images

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var videosObserver: ContentObserver? = null
    private var imagesObserver: ContentObserver? = null

    /**
     * Call from the main thread: the content observer is registered there on the first call.
     */
    fun loadVideos() {
        executor.execute {
            _videos.postValue(
                queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC")
            )
        }
        if (videosObserver == null) {
            videosObserver = getApplication<Application>().contentResolver.registerObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ) {
                loadVideos()
            }
        }
    }

    /**
     * Call from the main thread: the content observer is registered there on the first call.
     */
    fun loadImages() {
        executor.execute {
            _images.postValue(
                queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC")
            )
        }
        if (imagesObserver == null) {
            imagesObserver = getApplication<Application>().contentResolver.registerObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            ) {
                loadImages()
            }
        }
    }

    /**
     * Each row becomes an item whose contentUri is the row's own URI (collection URI + _ID). The
     * extension is the display name's text after its last dot, e.g. "mp4" for "clip.mp4".
     */
    private fun queryMedia(collection: Uri, withDuration: Boolean, sortOrder: String): List<MediaStoreItem> {
        val items = mutableListOf<MediaStoreItem>()
        val projection = if (withDuration)
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.Media.DURATION)
        else
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        getApplication<Application>().contentResolver.query(
            collection, projection, null, null, sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val durationColumn = if (withDuration) cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION) else -1
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val displayName = cursor.getString(nameColumn) ?: ""
                val duration = if (durationColumn >= 0) cursor.getLong(durationColumn) else 0
                items += MediaStoreItem(
                    id = id,
                    displayName = displayName,
                    contentUri = ContentUris.withAppendedId(collection, id),
                    duration = duration,
                    extension = displayName.substringAfterLast('.', "")
                )
            }
        }
        Log.v(VM_TAG, "Found ${items.size} rows in $collection")
        return items
    }

    override fun onCleared() {
        val resolver = getApplication<Application>().contentResolver
        videosObserver?.let { resolver.unregisterContentObserver(it) }
        imagesObserver?.let { resolver.unregisterContentObserver(it) }
        executor.shutdown()
    }
}
