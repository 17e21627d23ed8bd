/*
 * Receives playback progress as a time, a maximum and a float scale in a single updateProgress
 * call.
 */
package com.valvoria.audiovideocreater.interfaces;

public interface OnProgressVideoListener {
    void updateProgress(int time, int max, float scale);
}
