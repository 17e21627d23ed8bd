/*
 * Holds the recording and paused flags for the recording screen. A toggle starts
 * AudioRecordService with the matching action and updates the view at once; the service's status
 * broadcasts then overwrite the flags with what it reports. onAttach must come before
 * onViewInitialised, which registers a local receiver and stores its unregistration in the
 * CompositeDisposable. onDetach clears that disposable and drops the view. The toggles call the
 * view without a null check, so they need an attached view.
 */
package com.valvoria.audiovideocreater.audio.recorder.audiorecording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvoria.audiovideocreater.audio.recorder.AppConstants;
import com.valvoria.audiovideocreater.audio.recorder.di.qualifiers.ActivityContext;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordService;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.Constants;

import javax.inject.Inject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposables;

/**
 * Starts AudioRecordService and sends it the AppConstants actions; the service's ACTION_IN_SERVICE
 * broadcasts come back through onServiceStatusAvailable and onServiceUpdateReceived.
 */
public class AudioRecordPresenterImpl<V extends AudioRecordMVPView>
        implements AudioRecordPresenter<V> {

    /**
     * Used both to reach LocalBroadcastManager and to start the service.
     */
    @Inject
    @ActivityContext
    Context mContext;

    /**
     * clear() in onDetach, unlike dispose(), leaves the composite usable, so a later
     * onViewInitialised can add a new receiver's unregistration to it.
     */
    private final CompositeDisposable compositeDisposable;

    private V mvpView;
    private boolean recording;
    private boolean paused;

    @Inject
    public AudioRecordPresenterImpl(CompositeDisposable compositeDisposable) {
        this.compositeDisposable = compositeDisposable;
    }

    @Override
    public void onAttach(V mvpView) {
        this.mvpView = mvpView;
    }

    @Override
    public void onDetach() {
        // Unregisters the service receiver.
        compositeDisposable.clear();
        mvpView = null;
    }

    @Override
    public void onViewInitialised() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status is applied before the time, both from the same broadcast; a missing
                // boolean extra reads as false.
                onServiceStatusAvailable(
                        intent.getBooleanExtra(Constants.EXTRA_IS_RECORDING, false),
                        intent.getBooleanExtra(Constants.EXTRA_IS_PAUSED, false));
                onServiceUpdateReceived(intent.getStringExtra(Constants.EXTRA_RECORD_TIME));
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        broadcastManager.registerReceiver(receiver,
                new IntentFilter(AppConstants.ACTION_IN_SERVICE));
        compositeDisposable.add(
                Disposables.fromAction(() -> broadcastManager.unregisterReceiver(receiver)));
        // Shows the locally held flags until the first broadcast arrives; the service sends one on
        // every command it gets.
        mvpView.showRecordingState(recording, paused);
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onToggleRecordingStatus() {
        Intent intent = new Intent(mContext, AudioRecordService.class);
        // An intent with no action makes the service start a recording, and ACTION_STOP ends one.
        // The flag flips without waiting for the service, which later confirms or corrects it
        // through onServiceStatusAvailable.
        if (recording) {
            intent.setAction(AppConstants.ACTION_STOP);
        }
        mContext.startService(intent);
        recording = !recording;
        // Starting and stopping both leave the screen unpaused.
        paused = false;
        mvpView.showRecordingState(recording, paused);
    }

    @Override
    public void onTogglePauseStatus() {
        // Pausing has no meaning without a running recording, so no intent is sent.
        if (!recording) return;
        Intent intent = new Intent(mContext, AudioRecordService.class);
        // Example: recording and not paused sends ACTION_PAUSE, and paused becomes true.
        intent.setAction(paused ? AppConstants.ACTION_RESUME : AppConstants.ACTION_PAUSE);
        mContext.startService(intent);
        paused = !paused;
        mvpView.showRecordingState(recording, paused);
    }

    @Override
    public void onServiceUpdateReceived(String updateTime) {
        // These callbacks are public and may run with no view attached. The flags in
        // onServiceStatusAvailable are still stored then, so the next onViewInitialised shows
        // them.
        if (mvpView != null) {
            mvpView.updateTime(updateTime);
        }
    }

    @Override
    public void onServiceStatusAvailable(boolean isRecording, boolean isPause) {
        recording = isRecording;
        paused = isPause;
        if (mvpView != null) {
            mvpView.showRecordingState(recording, paused);
        }
    }
}
