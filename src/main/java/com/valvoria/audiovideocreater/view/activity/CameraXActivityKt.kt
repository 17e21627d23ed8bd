/*
 * Constants shared by CameraXActivity, exposed to Java as static members of CameraXActivityKt.
 */
@file:JvmName("CameraXActivityKt")

package com.valvoria.audiovideocreater.view.activity

const val KEY_EVENT_ACTION = "key_event_action"
const val KEY_EVENT_EXTRA = "key_event_extra"
internal const val IMMERSIVE_FLAG_TIMEOUT = 500L
