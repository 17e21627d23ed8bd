/*
 * Feeds a RecyclerView from a list of IconifiedEntity items, where each row is either a
 * collapsible header or an iconified data row. getItemViewType picks the row kind from the
 * entity's icon, and onCreateViewHolder inflates the matching layout. Binding passes the entity,
 * the color at the same position and the shared ActionListener to the holder.
 */
package com.valvoria.audiovideocreater.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.abstracts.ActionListener
import com.valvoria.audiovideocreater.models.IconifiedEntity
import com.valvoria.audiovideocreater.view.viewholder.BaseViewHolder
import com.valvoria.audiovideocreater.view.viewholder.CollapsibleHeaderHolder
import com.valvoria.audiovideocreater.view.viewholder.IconifiedViewHolder
import java.util.ArrayList

class IconifiedAdapter(private val iconifiedEntities: ArrayList<IconifiedEntity>, private val colors: IntArray, private val actionListener: ActionListener) : RecyclerView.Adapter<BaseViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Unknown view types fall back to the data row layout.
        return when (viewType) {
            DATA -> IconifiedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_iconified_text, parent, false))
            HEADER -> CollapsibleHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_collapsible_header_view, parent, false))
            else -> IconifiedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_iconified_text, parent, false))
        }
    }

    override fun getItemCount(): Int = iconifiedEntities.size

    /**
     * colors is indexed by the same position, so it needs at least as many entries as
     * iconifiedEntities, or binding throws.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = holder.bind(iconifiedEntities[position], colors[position], actionListener)

    /**
     * An entity whose icon is the audio, photo or video drawable becomes a header (1), and every
     * other icon gives a data row (2).
     */
    override fun getItemViewType(position: Int): Int = if (iconifiedEntities[position].icon == R.drawable.ic_audio || iconifiedEntities[position].icon == R.drawable.ic_baseline_photo_24px || iconifiedEntities[position].icon == R.drawable.ic_video) HEADER else DATA

    companion object {
        const val DATA = 2
        const val HEADER = 1
    }
}
