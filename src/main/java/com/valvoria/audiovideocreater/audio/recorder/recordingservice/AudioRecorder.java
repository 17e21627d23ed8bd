package com.valvoria.audiovideocreater.audio.recorder.recordingservice;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Records the microphone (mono 16-bit PCM) on a worker thread into AudioSaveHelperKt.
 * <p>
 * The recorded time runs only while recording and not paused. The worker hands the helper exactly
 * the bytes that belong to that time, so the file's length is the recorded time and a pause
 * leaves nothing in it.
 */
public class AudioRecorder {

    private final AudioSaveHelperKt audioSaveHelper;

    private final Object lock = new Object();
    private boolean recording;
    private boolean paused;
    // Recorded time of the segments that ended (by a pause or the stop).
    private long recordedMillis;
    // elapsedRealtime at which the running segment started.
    private long segmentStart;

    private Thread recordThread;

    @Inject
    public AudioRecorder(AudioSaveHelperKt audioSaveHelper) {
        this.audioSaveHelper = audioSaveHelper;
    }

    /**
     * Opens the microphone and a new WAV file and starts the worker. onSaved runs on the worker
     * once the stopped recording is saved.
     */
    public void startRecord(Context context, Runnable onSaved) {
        // The helper is shared: a previous recording must have finished saving.
        joinRecordThread();
        int bufferSize = AudioRecord.getMinBufferSize(Constants.RECORDER_SAMPLE_RATE,
                Constants.RECORDER_CHANNELS, Constants.RECORDER_AUDIO_ENCODING);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                Constants.RECORDER_SAMPLE_RATE, Constants.RECORDER_CHANNELS,
                Constants.RECORDER_AUDIO_ENCODING, bufferSize);

        audioSaveHelper.setContext(context);
        audioSaveHelper.setSampleRate(Constants.RECORDER_SAMPLE_RATE);
        audioSaveHelper.createNewFile();

        audioRecord.startRecording();
        synchronized (lock) {
            recording = true;
            paused = false;
            recordedMillis = 0;
            segmentStart = SystemClock.elapsedRealtime();
        }
        recordThread = new Thread(() -> record(audioRecord, bufferSize, onSaved),
                "AudioRecorder");
        recordThread.start();
    }

    public void pauseRecord() {
        synchronized (lock) {
            if (!recording || paused) return;
            recordedMillis = currentMillis();
            paused = true;
            lock.notifyAll();
        }
    }

    public void resumeRecord() {
        synchronized (lock) {
            if (!recording || !paused) return;
            segmentStart = SystemClock.elapsedRealtime();
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * Ends the recorded time now; the worker writes what is still due, then saves the file.
     */
    public void stopRecord() {
        synchronized (lock) {
            if (!recording) return;
            recordedMillis = currentMillis();
            recording = false;
            paused = false;
            lock.notifyAll();
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            return recording;
        }
    }

    public boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    public RecordTime getRecordTime() {
        synchronized (lock) {
            return new RecordTime(currentMillis());
        }
    }

    // Called with the lock held.
    private long currentMillis() {
        if (!recording || paused) return recordedMillis;
        return recordedMillis + SystemClock.elapsedRealtime() - segmentStart;
    }

    private static long bytesFor(long millis) {
        // Whole mono 16-bit frames.
        return millis * Constants.RECORDER_SAMPLE_RATE / 1000 * 2;
    }

    private void record(AudioRecord audioRecord, int bufferSize, Runnable onSaved) {
        byte[] buffer = new byte[bufferSize];
        long written = 0;
        while (true) {
            long due;
            boolean stopping;
            boolean pausedNow;
            synchronized (lock) {
                due = bytesFor(currentMillis());
                stopping = !recording;
                pausedNow = paused;
            }
            if (written < due) {
                int read = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, due - written));
                if (read > 0) {
                    audioSaveHelper.onDataReady(Arrays.copyOf(buffer, read));
                    written += read;
                }
                continue;
            }
            if (stopping) break;
            if (pausedNow) {
                // Nothing is read while paused.
                audioRecord.stop();
                synchronized (lock) {
                    while (paused && recording) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (!recording) break;
                }
                audioRecord.startRecording();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        audioRecord.release();
        audioSaveHelper.onRecordingStopped(getRecordTime());
        onSaved.run();
    }

    private void joinRecordThread() {
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
    }

    /**
     * A recorded length: millis is the whole length in milliseconds (the MediaStore DURATION),
     * hours, minutes and seconds split it for display.
     */
    public static class RecordTime {
        public final long hours;
        public final long minutes;
        public final long seconds;
        public final long millis;

        public RecordTime(long millis) {
            this.millis = millis;
            this.hours = millis / 3600000;
            this.minutes = millis / 60000 % 60;
            this.seconds = millis / 1000 % 60;
        }
    }
}
