/*
 * Holds a media thumbnail row whose click handlers are set once, in init. They read the item from
 * the root view's tag at tap time, so the binding code must store the MediaStoreItem there.
 */
package com.valvoria.audiovideocreater.view.viewholder

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.models.MediaStoreItem

class MediaViewHolder(view: View, onClick: ((mediaStoreItem: MediaStoreItem, pos: Int) -> Unit),
                      onLongClick: ((mediaStoreItem: MediaStoreItem, pos: Int) -> Unit)) :
    RecyclerView.ViewHolder(view) {
    val rootView: View = view
    val imageView: ImageView = view.findViewById(R.id.imgThumb)

    init {
        // A row whose tag is not a MediaStoreItem ignores taps; adapterPosition is read at tap
        // time, not at creation.
        view.setOnClickListener {
            (rootView.tag as? MediaStoreItem)?.let { file ->
                onClick(file, adapterPosition)
            }
        }
        view.setOnLongClickListener {
            (rootView.tag as? MediaStoreItem)?.let { file ->
                onLongClick(file, adapterPosition)
            }
            // The long press is consumed even when the tag holds no item.
            true
        }
    }
}
