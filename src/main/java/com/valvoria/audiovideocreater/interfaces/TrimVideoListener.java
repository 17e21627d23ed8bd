/*
 * Three trim events: start, finish with a result URL string, and cancel.
 */
package com.valvoria.audiovideocreater.interfaces;

public interface TrimVideoListener {
    void onStartTrim();

    void onFinishTrim(String url);

    void onCancel();
}
