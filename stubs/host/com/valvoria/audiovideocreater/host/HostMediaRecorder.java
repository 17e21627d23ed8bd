// Stands in for android.media.MediaRecorder's recording engine, the microphone and camera behind
// it (Robolectric's ShadowMediaRecorder only keeps the settings): stop() writes the output file set
// by setOutputFile (path, File or FileDescriptor) in the container of setOutputFormat, with the
// recorded length (time between start and stop, less pauses): audio is a 440 Hz tone from the
// stand-in microphone, video (when a video source was set) ffmpeg's test picture at the set size
// and frame rate. Debian's ffmpeg has no AMR encoder: AMR audio is written as AAC in the same
// container (3GP), and the AMR_NB/AMR_WB formats as 3GP.
package com.valvoria.audiovideocreater.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    private String path;
    private FileDescriptor fd;
    private boolean videoSourceSet;
    private boolean audioSourceSet;
    private long startedAt;
    private long startedAtWall;
    private long recordedMs;
    private boolean paused;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        this.path = path;
        this.fd = null;
    }

    @Implementation
    protected void setOutputFile(File file) {
        setOutputFile(file.getAbsolutePath());
    }

    @Implementation
    @Override
    protected void setOutputFile(FileDescriptor fd) {
        super.setOutputFile(fd);
        this.fd = fd;
        this.path = null;
    }

    @Implementation
    @Override
    protected void setVideoSource(int videoSource) {
        super.setVideoSource(videoSource);
        videoSourceSet = true;
    }

    @Implementation
    @Override
    protected void setAudioSource(int audioSource) {
        super.setAudioSource(audioSource);
        audioSourceSet = true;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        recordedMs = 0;
        paused = false;
        markSegmentStart();
    }

    @Implementation
    protected void pause() {
        // A pause before start or after stop is taken here without error. Android's pause throws
        // IllegalStateException in those states.
        if (!paused) {
            recordedMs += segmentMs();
            paused = true;
        }
    }

    @Implementation
    protected void resume() {
        if (paused) {
            paused = false;
            markSegmentStart();
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (!paused) recordedMs += segmentMs();
        paused = false;
        // A stop right after start still writes a recording of at least 100 ms here. Android's
        // stop throws a RuntimeException when no valid audio or video data was received.
        write(Math.max(100, recordedMs));
    }

    private void markSegmentStart() {
        startedAt = SystemClock.elapsedRealtime();
        startedAtWall = System.nanoTime();
    }

    /** The device clock's time of this segment, or the wall clock's when that ran further. */
    private long segmentMs() {
        long device = SystemClock.elapsedRealtime() - startedAt;
        long wall = (System.nanoTime() - startedAtWall) / 1_000_000L;
        return Math.max(device, wall);
    }

    private void write(long lengthMs) {
        String container;
        String extension;
        switch (getOutputFormat()) {
            case MediaRecorder.OutputFormat.MPEG_4:
                container = "mp4";
                extension = ".mp4";
                break;
            case MediaRecorder.OutputFormat.AAC_ADTS:
                container = "adts";
                extension = ".aac";
                break;
            case MediaRecorder.OutputFormat.WEBM:
                container = "webm";
                extension = ".webm";
                break;
            case MediaRecorder.OutputFormat.OGG:
                container = "ogg";
                extension = ".ogg";
                break;
            default: // THREE_GPP, AMR_NB, AMR_WB, DEFAULT
                container = "3gp";
                extension = ".3gp";
                break;
        }
        boolean withVideo = videoSourceSet && !"adts".equals(container) && !"ogg".equals(container);
        boolean withAudio = audioSourceSet || !withVideo;
        int sampleRate = getAudioSamplingRate() > 0 ? getAudioSamplingRate()
                : (getAudioEncoder() == MediaRecorder.AudioEncoder.AMR_NB ? 8000 : 44100);
        int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
        String seconds = String.format(Locale.ROOT, "%.3f", lengthMs / 1000.0);
        List<String> command = new ArrayList<>(Arrays.asList(MediaFacts.ffmpeg(), "-nostdin", "-v", "error", "-y"));
        if (withVideo) {
            int width = getVideoWidth() > 0 ? getVideoWidth() : 640;
            int height = getVideoHeight() > 0 ? getVideoHeight() : 480;
            int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
            command.addAll(Arrays.asList("-f", "lavfi", "-i",
                    "testsrc2=size=" + width + "x" + height + ":rate=" + rate));
        }
        if (withAudio) {
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + sampleRate));
        }
        command.addAll(Arrays.asList("-t", seconds));
        if (withVideo) {
            switch (container) {
                case "webm":
                    command.addAll(Arrays.asList("-c:v", "libvpx"));
                    break;
                default:
                    if (getVideoEncoder() == MediaRecorder.VideoEncoder.MPEG_4_SP
                            || getVideoEncoder() == MediaRecorder.VideoEncoder.H263) {
                        command.addAll(Arrays.asList("-c:v", "mpeg4"));
                    } else {
                        command.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p"));
                    }
                    break;
            }
            if (getVideoEncodingBitRate() > 0) {
                command.addAll(Arrays.asList("-b:v", String.valueOf(getVideoEncodingBitRate())));
            }
        }
        if (withAudio) {
            switch (container) {
                case "webm":
                case "ogg":
                    command.addAll(Arrays.asList("-c:a", "libopus"));
                    break;
                default:
                    command.addAll(Arrays.asList("-c:a", "aac"));
                    break;
            }
            command.addAll(Arrays.asList("-ac", String.valueOf(channels)));
            if (getAudioEncodingBitRate() > 0) {
                command.addAll(Arrays.asList("-b:a", String.valueOf(getAudioEncodingBitRate())));
            }
        }
        command.addAll(Arrays.asList("-f", container));
        try {
            if (path != null) {
                command.add(path);
                MediaFacts.runToFile(command);
            } else if (fd != null) {
                File temp = File.createTempFile("host-recorder", extension);
                try {
                    command.add(temp.getAbsolutePath());
                    if (MediaFacts.runToFile(command)) {
                        // The descriptor stays the caller's: the stream is not closed.
                        OutputStream out = new FileOutputStream(fd);
                        try (InputStream in = new FileInputStream(temp)) {
                            in.transferTo(out);
                        }
                        out.flush();
                    }
                } finally {
                    temp.delete();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
