/*
 * Gates the camera destination behind the permissions listed in PERMISSIONS_REQUIRED. onCreate
 * checks them through hasPermissions and then either navigates on at once or requests them.
 * onRequestPermissionsResult navigates on a grant, and on a denial it stays here with a toast.
 */
package com.valvoria.audiovideocreater.view.fragment

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.valvoria.audiovideocreater.R

class PermissionsFragment : Fragment() {

    companion object {

        /** Convenience method used to check if all permissions required by this app are granted */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            // As a companion member, this can be called with just a Context and no fragment
            // instance.
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because this runs in onCreate, the choice is made each time the fragment is created,
        // before any view exists.
        if (!hasPermissions(requireContext())) {
            // Request camera-related permissions
            requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        } else {
            // Permission has already been granted
            NavHostFragment.findNavController(this).navigate(
                PermissionsFragmentDirections.actionPermissionsToCamera()
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first result is read, and with the single CAMERA entry that covers the
            // whole request. An empty grantResults, as when a request is interrupted, gives null
            // and takes the denied branch.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Permission request granted", Toast.LENGTH_LONG).show()
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                    PermissionsFragmentDirections.actionPermissionsToCamera()
                )
            } else {
                // A denial leaves the user on this fragment, and no further request is made.
                Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()

            }
        }
    }
}
