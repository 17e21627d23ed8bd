package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;

/**
 * The recording service's main-thread handler: it runs the periodic elapsed-time updates and
 * brings the recorder's "saved" back from the worker thread.
 */
public class AudioRecordingDbmHandler extends Handler {

    @Inject
    public AudioRecordingDbmHandler() {
        super(Looper.getMainLooper());
    }
}
