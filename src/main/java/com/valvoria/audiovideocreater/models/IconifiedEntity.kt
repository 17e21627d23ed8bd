package com.valvoria.audiovideocreater.models

/**
 * Represents an item that can be displayed with an icon, title, and overview.
 *
 * @property icon The resource ID of the icon to be displayed.
 * This is a mutable property, allowing the icon to be changed dynamically if needed.
 * @property title The main title or name of the item.
 * @property overview A brief overview or description of the item.
 * @property isCollapsed Tracks whether the view associated with this item is collapsed.
 * Defaults to `false`. This is a mutable property.
 */

data class IconifiedEntity(
    var icon: Int,
    val title: String,
    val overview: String,
    var isCollapsed: Boolean =false,
)
