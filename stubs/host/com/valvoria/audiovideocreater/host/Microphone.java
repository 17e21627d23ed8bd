// Stands in for the device's microphone behind android.media.AudioRecord (Robolectric's
// ShadowAudioRecord reads silence unless given a source): each AudioRecord hears a continuous
// 440 Hz sine tone in its own sample rate, channel count and encoding (8/16-bit PCM or float).
// Samples are paced like a real microphone: a blocking read waits until the device clock or the
// wall clock (whichever ran further since recording began) has produced them; a non-blocking read
// returns what is available. Installed by Host.install through ShadowAudioRecord.setSourceProvider.
package com.valvoria.audiovideocreater.host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;

public final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private static final double FREQUENCY = 440.0;
    private static final double AMPLITUDE = 0.3;
    /** A reader that was away this long (paused, stopped) starts a new stretch of time. */
    private static final long GAP_MS = 250;

    private static final Map<AudioRecord, Microphone> SOURCES = new WeakHashMap<>();

    private final int sampleRate;
    private final int channels;
    private final int encoding;
    private long frame;
    private long framesBefore;
    private long deviceStart = -1;
    private long wallStart;
    private long lastRead;

    private Microphone(AudioRecord record) {
        sampleRate = record.getSampleRate() > 0 ? record.getSampleRate() : 44100;
        channels = Math.max(1, record.getChannelCount());
        encoding = record.getAudioFormat();
    }

    /** The provider for ShadowAudioRecord: one tone per AudioRecord. */
    public static ShadowAudioRecord.AudioRecordSource sourceFor(AudioRecord record) {
        synchronized (SOURCES) {
            return SOURCES.computeIfAbsent(record, Microphone::new);
        }
    }

    /** Waits until the clock has produced `frames` more frames, or returns how many it has. */
    private synchronized int available(int wanted, boolean blocking) {
        long wallNow = System.nanoTime() / 1_000_000L;
        if (deviceStart < 0 || wallNow - lastRead > GAP_MS) {
            // A new stretch of listening: what was heard before counts as already due.
            framesBefore = frame;
            deviceStart = SystemClock.elapsedRealtime();
            wallStart = wallNow;
        }
        while (true) {
            wallNow = System.nanoTime() / 1_000_000L;
            long elapsed = Math.max(SystemClock.elapsedRealtime() - deviceStart, wallNow - wallStart);
            long due = framesBefore + elapsed * sampleRate / 1000 - frame;
            // Up to a small buffer's worth is always ready once recording runs.
            due += sampleRate / 50;
            if (due >= wanted || !blocking) {
                lastRead = wallNow;
                return (int) Math.max(0, Math.min(wanted, due));
            }
            long waitMs = Math.max(1, (wanted - due) * 1000 / sampleRate);
            try {
                wait(Math.min(waitMs, 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                lastRead = wallNow;
                return (int) Math.max(0, Math.min(wanted, due));
            }
        }
    }

    private double next() {
        return AMPLITUDE * Math.sin(2 * Math.PI * FREQUENCY * frame / sampleRate);
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        int frames = available(size / channels, blocking);
        for (int i = 0; i < frames; i++) {
            short value = (short) Math.round(next() * Short.MAX_VALUE);
            for (int c = 0; c < channels; c++) data[offset + i * channels + c] = value;
            frame++;
        }
        return frames * channels;
    }

    @Override
    public synchronized int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
        int frames = available(size / channels, blocking);
        for (int i = 0; i < frames; i++) {
            float value = (float) next();
            for (int c = 0; c < channels; c++) data[offset + i * channels + c] = value;
            frame++;
        }
        return frames * channels;
    }

    @Override
    public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        int bytesPerSample = bytesPerSample();
        int frames = available(size / (channels * bytesPerSample), blocking);
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, frames * channels * bytesPerSample)
                .order(ByteOrder.LITTLE_ENDIAN);
        fill(buffer, frames);
        return frames * channels * bytesPerSample;
    }

    @Override
    public synchronized int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
        int bytesPerSample = bytesPerSample();
        int frames = available(Math.min(size, buffer.remaining()) / (channels * bytesPerSample), blocking);
        ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        fill(out, frames);
        return frames * channels * bytesPerSample;
    }

    private int bytesPerSample() {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT: return 1;
            case AudioFormat.ENCODING_PCM_FLOAT: return 4;
            default: return 2;
        }
    }

    private void fill(ByteBuffer buffer, int frames) {
        for (int i = 0; i < frames; i++) {
            double value = next();
            for (int c = 0; c < channels; c++) {
                switch (encoding) {
                    case AudioFormat.ENCODING_PCM_8BIT:
                        buffer.put((byte) (128 + Math.round(value * 127)));
                        break;
                    case AudioFormat.ENCODING_PCM_FLOAT:
                        buffer.putFloat((float) value);
                        break;
                    default:
                        buffer.putShort((short) Math.round(value * Short.MAX_VALUE));
                        break;
                }
            }
            frame++;
        }
    }
}
