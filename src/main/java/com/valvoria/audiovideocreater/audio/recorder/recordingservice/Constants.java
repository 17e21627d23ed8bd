package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import android.media.AudioFormat;

/**
 * The recording format (mono 16-bit PCM) and the extras of the service's status broadcast.
 */
public class Constants {

    public static final int RECORDER_SAMPLE_RATE = 44100;
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /** Extras of the AppConstants.ACTION_IN_SERVICE broadcast. */
    public static final String EXTRA_RECORD_TIME = "record_time";
    public static final String EXTRA_IS_RECORDING = "is_recording";
    public static final String EXTRA_IS_PAUSED = "is_paused";
}
