/*
 * Binds a plain menu row: the background tint, icon and title come from the entity and the color,
 * and a tap hands the entity to the listener.
 */
package com.valvoria.audiovideocreater.view.viewholder

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valvoria.audiovideocreater.R
import com.valvoria.audiovideocreater.abstracts.ActionListener
import com.valvoria.audiovideocreater.models.IconifiedEntity

internal class IconifiedViewHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun bind(iconifiedEntity: IconifiedEntity, color: Int, actionListener: ActionListener) {
        itemView.findViewById<View>(R.id.bgIcon).apply {
            backgroundTintList = ColorStateList.valueOf(color)
        }
        itemView.findViewById<ImageView>(R.id.ivIconified).apply {
            setImageResource(iconifiedEntity.icon)
        }
        itemView.findViewById<TextView>(R.id.tvIconified).apply {
            text = iconifiedEntity.title
        }
        // Set anew on each bind, so a recycled holder reports the entity it now shows rather than
        // an earlier one.
        itemView.setOnClickListener { actionListener.onIconifiedItemChosen(iconifiedEntity) }
    }
}
