// Replacement for ExoPlayer's MediaSource: the media a SimpleExoPlayer is prepared with, reduced
// to the uri the stand-in player hands to android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** The media's uri (used by the stand-in player). */
    Uri getUri();
}
