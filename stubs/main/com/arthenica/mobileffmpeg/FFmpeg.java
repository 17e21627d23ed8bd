// Replacement for mobile-ffmpeg's FFmpeg: runs the host's ffmpeg program (Debian's /usr/bin/ffmpeg,
// or the path in the system property "ffmpeg.path") as `ffmpeg -nostdin <args>` on a worker
// thread, then posts the callback with the exit status to the main looper.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class FFmpeg {
    private static final AtomicLong NEXT_EXECUTION_ID = new AtomicLong();

    private FFmpeg() {
    }

    /**
     * Starts ffmpeg with the given arguments and returns at once with the execution id. The
     * callback runs on the main looper with that id and ffmpeg's exit status (1 if the program
     * could not be started, e.g. a null argument or a missing binary).
     */
    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long executionId = NEXT_EXECUTION_ID.incrementAndGet();
        Thread worker = new Thread(() -> {
            int returnCode = run(executionId, arguments);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.apply(executionId, returnCode));
            }
        }, "mobile-ffmpeg-" + executionId);
        worker.setDaemon(true);
        worker.start();
        return executionId;
    }

    private static int run(long executionId, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg"));
        command.add("-nostdin");
        StringBuilder output = new StringBuilder();
        try {
            for (String argument : arguments) {
                if (argument == null) {
                    throw new IllegalArgumentException("null ffmpeg argument in " + java.util.Arrays.toString(arguments));
                }
                command.add(argument);
            }
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            int returnCode = process.waitFor();
            Log.d(Config.TAG, "execution " + executionId + " " + command + " rc=" + returnCode + "\n" + output);
            return returnCode;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(Config.TAG, "execution " + executionId + " interrupted", e);
            return Config.RETURN_CODE_CANCEL;
        } catch (Exception e) {
            Log.w(Config.TAG, "execution " + executionId + " could not run " + command + "\n" + output, e);
            return 1;
        }
    }
}
