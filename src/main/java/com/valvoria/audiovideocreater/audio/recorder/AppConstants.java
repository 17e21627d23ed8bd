/*
 * Holds four public string constants that name the in-service, resume, pause and stop actions,
 * shared wherever these commands are sent.
 */
package com.valvoria.audiovideocreater.audio.recorder;

public class AppConstants {

    public static final String ACTION_IN_SERVICE = "com.valvoria.audiorecorder.ACTION_IN_SERVICE";
    public static final String ACTION_RESUME = "com.valvoria.audiorecorder.RESUME";
    public static final String ACTION_PAUSE = "com.valvoria.audiorecorder.PAUSE";
    public static final String ACTION_STOP = "com.valvoria.audiorecorder.STOP";

}
