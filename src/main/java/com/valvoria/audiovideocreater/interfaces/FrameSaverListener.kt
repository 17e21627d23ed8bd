/*
 * Callback interface with one method that is handed a saved frame's path string.
 */
package com.valvoria.audiovideocreater.interfaces

interface FrameSaverListener {
    fun onFrameSaved(path: String)
}
