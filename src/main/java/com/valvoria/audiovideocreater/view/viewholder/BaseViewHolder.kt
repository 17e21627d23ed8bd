/*
 * Gives the iconified and header row holders one bind signature, so a caller can bind any row with
 * an entity, a tint color and an action listener.
 */
package com.valvoria.audiovideocreater.view.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.valvoria.audiovideocreater.abstracts.ActionListener
import com.valvoria.audiovideocreater.models.IconifiedEntity

abstract class BaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    abstract fun bind(iconifiedEntity: IconifiedEntity, color: Int, actionListener: ActionListener)
}
