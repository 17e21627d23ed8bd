/*
 * A contract with one teardown hook, onDestroy, for video trimmer views to implement.
 */
package com.valvoria.audiovideocreater.interfaces;

public interface IVideoTrimmerView {
    void onDestroy();
}
