package com.valvoria.audiovideocreater.models

import android.net.Uri
import androidx.recyclerview.widget.DiffUtil

/**
 * Represents a media item fetched from the MediaStore.
 *
 * @property id The unique identifier for the media item.
 * @property displayName The name of the file as it is displayed to the user (e.g., "MyVideo.mp4").
 * @property contentUri The URI that can be used to access the content of this media item.
 * @property duration The duration of the media item. Defaults to 0.
 * @property extension The file extension of the media item. Defaults to an empty string.
 *
 * Companion object for [MediaStoreItem] that provides a [DiffUtil.ItemCallback]
 * for calculating differences between lists of [MediaStoreItem]s in a RecyclerView adapter.
 */

data class MediaStoreItem(
    val id: Long,
    val displayName: String,
    val contentUri: Uri,
    val duration: Long = 0,
    val extension: String = ""
) {
    companion object {
        val DiffCallback = object : DiffUtil.ItemCallback<MediaStoreItem>() {
            override fun areItemsTheSame(oldItem: MediaStoreItem, newItem: MediaStoreItem): Boolean {
                // Rows match by id alone, so an item whose name, duration or extension changed
                // keeps its row and is then checked by contents.
                return oldItem.id == newItem.id // Assuming ID is unique and stable
            }
            override fun areContentsTheSame(oldItem: MediaStoreItem, newItem: MediaStoreItem): Boolean {
                // Data class equality compares all five constructor fields, contentUri included,
                // so any differing field makes the row rebind.
                return oldItem == newItem // Relies on data class equals() and hashCode()
            }
        }
    }
}
