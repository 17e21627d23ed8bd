// Replacement for ExoPlayer's DefaultDataSourceFactory: only passed on to
// ProgressiveMediaSource.Factory; the stand-in player reads media itself through
// android.media.MediaPlayer with its own context, so nothing is kept here.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
