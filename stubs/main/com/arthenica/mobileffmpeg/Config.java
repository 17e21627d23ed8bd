// Replacement for mobile-ffmpeg's Config: the log tag and the return codes callers compare with.
package com.arthenica.mobileffmpeg;

public final class Config {
    public static final String TAG = "mobile-ffmpeg";
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private Config() {
    }
}
