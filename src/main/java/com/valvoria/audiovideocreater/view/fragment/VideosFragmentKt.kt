@file:JvmName("VideosFragmentKt")

package com.valvoria.audiovideocreater.view.fragment

/**
 * Request code 51, the same value the trimmer's picker uses.
 */
private const val OPEN_DOCUMENT_REQUEST_CODE = 51
