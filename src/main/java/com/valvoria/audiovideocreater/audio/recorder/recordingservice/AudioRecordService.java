/*
 * Each onStartCommand applies at most one recorder change. It then cancels any pending update and
 * runs updateRunnable at once, which broadcasts the state and keeps reposting itself on the
 * main-thread handler while the recorder reports recording. The service stops itself when a stop
 * arrives with nothing recording, or once the recorder reports the file saved and no new recording
 * has begun. onDestroy cancels the updates and stops the recorder.
 */
package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvoria.audiovideocreater.audio.recorder.AppConstants;

import java.util.Locale;

import javax.inject.Inject;

import dagger.android.AndroidInjection;

/**
 * Records while started: an intent without action starts a recording, ACTION_PAUSE,
 * ACTION_RESUME and ACTION_STOP control it. The elapsed time and the state go to the screen as
 * ACTION_IN_SERVICE local broadcasts, on every command and every UPDATE_INTERVAL while recording.
 */
public class AudioRecordService extends Service {

    /**
     * In milliseconds: 100 gives about ten broadcasts a second.
     */
    private static final long UPDATE_INTERVAL = 100;

    @Inject
    AudioRecorder audioRecorder;

    @Inject
    AudioRecordingDbmHandler audioRecordingDbmHandler;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            publishStatus();
            // isRecording stays true while paused, so broadcasts go on with a frozen time. After a
            // stop the chain ends, and its last broadcast carries is_recording false with the
            // final time.
            if (audioRecorder.isRecording()) {
                audioRecordingDbmHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        // Injecting before super.onCreate means the recorder and handler are set before any start
        // command arrives.
        AndroidInjection.inject(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no action, so it starts a recording when none is running.
        String action = intent != null ? intent.getAction() : null;
        if (AppConstants.ACTION_PAUSE.equals(action)) {
            audioRecorder.pauseRecord();
        } else if (AppConstants.ACTION_RESUME.equals(action)) {
            audioRecorder.resumeRecord();
        } else if (AppConstants.ACTION_STOP.equals(action)) {
            // With nothing recording, the stop ends the service at once. Otherwise stopRecord only
            // signals the worker, and the service stops later from the onSaved callback.
            if (audioRecorder.isRecording()) {
                audioRecorder.stopRecord();
            } else {
                stopSelf();
            }
        } else if (!audioRecorder.isRecording()) {
            // onSaved runs on the recorder's worker thread, so it is posted to the main-looper
            // handler before the state is read and stopSelf is called.
            audioRecorder.startRecord(this, () -> audioRecordingDbmHandler.post(() -> {
                // Saved: the service is done unless a new recording has started meanwhile.
                if (!audioRecorder.isRecording()) {
                    stopSelf();
                }
            }));
        }
        // Removing the runnable first keeps a single update chain; without it each command would
        // start another repeating chain.
        audioRecordingDbmHandler.removeCallbacks(updateRunnable);
        updateRunnable.run();
        // After the process is killed, the service is not recreated to receive a null intent.
        return START_NOT_STICKY;
    }

    private void publishStatus() {
        AudioRecorder.RecordTime time = audioRecorder.getRecordTime();
        Intent intent = new Intent(AppConstants.ACTION_IN_SERVICE);
        // Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown
        // as "01:02:05". Locale.US keeps the digits ASCII.
        intent.putExtra(Constants.EXTRA_RECORD_TIME, String.format(Locale.US, "%02d:%02d:%02d",
                time.hours, time.minutes, time.seconds));
        intent.putExtra(Constants.EXTRA_IS_RECORDING, audioRecorder.isRecording());
        intent.putExtra(Constants.EXTRA_IS_PAUSED, audioRecorder.isPaused());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        audioRecordingDbmHandler.removeCallbacks(updateRunnable);
        // A recording still running is ended and saved.
        audioRecorder.stopRecord();
        super.onDestroy();
    }
}
