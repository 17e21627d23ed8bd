/*
 * Fragment base class offering item-chosen and delete-at-position callbacks that do nothing until
 * a subclass overrides them.
 */
package com.valvoria.audiovideocreater.abstracts

import androidx.fragment.app.Fragment

import com.valvoria.audiovideocreater.models.IconifiedEntity

abstract class ActionListener : Fragment() {
    open fun onIconifiedItemChosen(iconifiedEntity: IconifiedEntity) {

    }

    open fun onDeleteChosen(position: Int) {

    }
}
