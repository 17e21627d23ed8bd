// Replacement for mobile-ffmpeg's ExecuteCallback: the callback FFmpeg.executeAsync calls, on the
// main thread, once the command has finished.
package com.arthenica.mobileffmpeg;

@FunctionalInterface
public interface ExecuteCallback {
    /** returnCode is ffmpeg's exit status: Config.RETURN_CODE_SUCCESS (0) on success. */
    void apply(long executionId, int returnCode);
}
