package com.valvoria.audiovideocreater.view.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.bumptech.glide.Glide
import com.valvoria.audiovideocreater.CustomFontTextView
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.models.MediaStoreItem
import com.valvoria.audiovideocreater.view.viewholder.MediaViewHolder

/**
 * The adapter for the Media items list shows the device media items with their names
 * and thumbnails.
 */
class MediaItemsAdapter(val onClick: (MediaStoreItem, Int) -> Unit, val onLongClick: (MediaStoreItem, Int) -> Unit) :
        ListAdapter<MediaStoreItem, MediaViewHolder>(MediaStoreItem.DiffCallback) {

    /**
     * When a new view is required, it inflates the individual items of media list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MediaViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.file_image, parent, false),
            onClick,
            onLongClick
    )

    /**
     * Binds the item at the given position: tags the view with it, shows its name
     * and loads its thumbnail.
     */
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val item = getItem(position)
        // The tag carries the bound item, so code holding only the view can read which item it
        // shows.
        holder.rootView.tag = item
        Log.v("MediaItemsAdapter", "${item.contentUri} ${item.duration}")

        holder.itemView.findViewById<CustomFontTextView>(R.id.tvName).text = item.displayName
        // into() cancels any earlier load on this recycled view, so a reused row never shows a
        // stale image.
        Glide.with(holder.imageView)
                .load(item.contentUri)
                .thumbnail(0.33f)
                .centerCrop()
                .into(holder.imageView)
    }
}
