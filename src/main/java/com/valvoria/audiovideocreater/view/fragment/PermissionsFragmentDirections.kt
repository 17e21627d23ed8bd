/*
 * Supplies the navigation action from the permissions destination to the camera; only the
 * companion is usable.
 */
package com.valvoria.audiovideocreater.view.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.valvoria.audiovideocreater.R

class PermissionsFragmentDirections private constructor() {
    companion object {
        /**
         * The action takes no arguments, so only its ID is carried.
         */
        fun actionPermissionsToCamera(): NavDirections =
            ActionOnlyNavDirections(R.id.action_permissions_to_camera)
    }
}
