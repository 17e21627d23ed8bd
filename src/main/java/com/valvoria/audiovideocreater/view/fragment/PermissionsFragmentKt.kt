/*
 * Holds the request code and permission list shared with PermissionsFragment; only CAMERA is
 * required.
 */
@file:JvmName("PermissionsFragmentKt")

package com.valvoria.audiovideocreater.view.fragment

import android.Manifest

internal const val PERMISSIONS_REQUEST_CODE = 10
internal val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
