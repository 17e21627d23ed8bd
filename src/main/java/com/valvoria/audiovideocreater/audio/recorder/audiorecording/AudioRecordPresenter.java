/*
 * Declares the recording presenter contract: view start-up and button toggles, recording and pause
 * state queries, and callbacks for service time updates and service status.
 */
package com.valvoria.audiovideocreater.audio.recorder.audiorecording;

import com.valvoria.audiovideocreater.audio.recorder.mvpbase.IMVPPresenter;

public interface AudioRecordPresenter<V extends AudioRecordMVPView> extends IMVPPresenter<V> {

    void onViewInitialised();
    boolean isRecording();
    boolean isPaused();
    void onToggleRecordingStatus();
    void onTogglePauseStatus();

    void onServiceUpdateReceived(String updateTime);

    void onServiceStatusAvailable(boolean isRecording, boolean isPause);
}
