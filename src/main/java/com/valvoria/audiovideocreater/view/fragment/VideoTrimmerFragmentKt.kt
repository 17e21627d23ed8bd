@file:JvmName("VideoTrimmerFragmentKt")

package com.valvoria.audiovideocreater.view.fragment

/**
 * Same value as the literal 51 that VideoTrimmerFragment uses for its picker request.
 */
private const val VIDEO_REQUEST_CODE = 51
