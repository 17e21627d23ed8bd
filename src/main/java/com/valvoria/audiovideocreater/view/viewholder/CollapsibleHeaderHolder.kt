/*
 * Binds a collapsible section header: the icon is tinted and set, the title is shown, and the
 * arrow is chosen from the entity's collapsed flag. The click listener is replaced on every bind,
 * so a recycled row reports its current entity.
 */
package com.valvoria.audiovideocreater.view.viewholder

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.abstracts.ActionListener
import com.valvoria.audiovideocreater.models.IconifiedEntity

internal class CollapsibleHeaderHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun bind(iconifiedEntity: IconifiedEntity, color: Int, actionListener: ActionListener) {
        // Here the color tints the icon itself, while IconifiedViewHolder tints the background
        // behind it.
        itemView.findViewById<ImageView>(R.id.ivIconified).apply {
            imageTintList = ColorStateList.valueOf(color)
        }
        itemView.findViewById<ImageView>(R.id.ivIconified).apply {
            setImageResource(iconifiedEntity.icon)
        }
        itemView.findViewById<TextView>(R.id.tvIconified).apply {
            text = iconifiedEntity.title
        }
        // Collapsed shows the down arrow and expanded shows the up arrow; both branches set it, so
        // a recycled row never keeps a stale arrow.
        if (iconifiedEntity.isCollapsed) {
            itemView.findViewById<ImageView>(R.id.ivToggle).apply {
                setImageResource(R.drawable.ic_arrow_drop_down_black_24dp)
            }
        } else {
            itemView.findViewById<ImageView>(R.id.ivToggle).apply {
                setImageResource(R.drawable.ic_arrow_drop_up_black_24dp)
            }
        }
        // A tap on the header collapses or expands its section (HomeFragment matches its title).
        itemView.setOnClickListener { actionListener.onIconifiedItemChosen(iconifiedEntity) }
    }
}
