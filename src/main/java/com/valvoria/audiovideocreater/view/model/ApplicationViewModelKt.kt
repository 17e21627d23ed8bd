/*
 * Wraps a lambda in a ContentObserver registered for a Uri and returns it so the caller can
 * unregister it later.
 */
package com.valvoria.audiovideocreater.view.model

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

private const val TAG = "MainActivityVM"

inline fun ContentResolver.registerObserver(
    uri: Uri,
    crossinline observer: (selfChange: Boolean) -> Unit
): ContentObserver {
    // Handler() binds to the calling thread's Looper, so onChange runs on that thread.
    val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            observer(selfChange)
        }
    }
    // Passing true also reports changes to Uris below the given one.
    registerContentObserver(uri, true, contentObserver)
    return contentObserver
}
