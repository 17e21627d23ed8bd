/*
 * Reports a trim's lifecycle: start, a result Uri with its duration, an error message, or
 * cancellation.
 */
package com.valvoria.audiovideocreater.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void getResult(Uri uri, long videoDuration);
    void cancelAction();
    void onError(String message);
    void onTrimStarted();
}
