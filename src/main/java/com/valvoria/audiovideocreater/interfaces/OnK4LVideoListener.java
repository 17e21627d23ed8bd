/*
 * A listener with one notification, onVideoPrepared, sent when a video is ready.
 */
package com.valvoria.audiovideocreater.interfaces;

public interface OnK4LVideoListener {
    void onVideoPrepared();
}
