package com.valvoria.audiovideocreater.audio.recorder.audiorecording;

/**
 * The recording screen as its presenter drives it.
 */
public interface AudioRecordMVPView {

    /** Shows the recorded time, e.g. "00:01:05". */
    void updateTime(String time);

    /** Record/stop and pause/resume controls for this state. */
    void showRecordingState(boolean isRecording, boolean isPaused);
}
