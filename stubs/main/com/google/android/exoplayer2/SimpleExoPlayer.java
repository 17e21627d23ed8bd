// Replacement for ExoPlayer's SimpleExoPlayer: a small player backed by android.media.MediaPlayer.
// prepare() opens the source's uri, playWhenReady starts/pauses it, seekTo and currentPosition map
// to the MediaPlayer's position; before prepare (or if the media cannot be opened) the requested
// position is kept and reported.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private static final String TAG = "SimpleExoPlayer";

    private final Context context;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    private SurfaceHolder surfaceHolder;

    private SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** There is a single window; the index is only remembered and reported back. */
    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = Math.max(0, positionMs);
        if (prepared) {
            mediaPlayer.seekTo((int) this.positionMs);
        }
    }

    /**
     * Opens the source's uri with a new MediaPlayer. Unless resetPosition is false the start
     * position goes back to 0; otherwise the last seekTo position is kept.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseMediaPlayer();
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setDataSource(context, mediaSource.getUri());
            if (surfaceHolder != null && surfaceHolder.getSurface() != null
                    && surfaceHolder.getSurface().isValid()) {
                player.setDisplay(surfaceHolder);
            }
            player.prepare();
            prepared = true;
            if (positionMs > 0) {
                player.seekTo((int) positionMs);
            }
            if (playWhenReady) {
                player.start();
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + mediaSource.getUri(), e);
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public void release() {
        if (prepared) {
            positionMs = mediaPlayer.getCurrentPosition();
        }
        releaseMediaPlayer();
    }

    /** Where video frames are drawn (set by PlayerView); null detaches the display. */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDisplay(holder);
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot attach display", e);
            }
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }
}
