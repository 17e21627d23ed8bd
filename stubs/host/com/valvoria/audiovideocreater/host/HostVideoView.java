// Stands in for android.widget.VideoView's playback (Robolectric's ShadowVideoView only records
// calls and never prepares): setVideoPath/setVideoURI open a MediaPlayer on the source and prepare
// it asynchronously, as VideoView does once its surface exists; OnPreparedListener gets that player,
// and duration, position, start, pause, seekTo and completion are the player's. The player's facts
// (duration) come from the real file through Host's MediaPlayer info provider.
package com.valvoria.audiovideocreater.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class HostVideoView extends ShadowVideoView {

    @RealObject
    private VideoView realVideoView;

    private MediaPlayer player;
    private boolean prepared;
    private boolean playWhenPrepared;
    private int seekWhenPrepared;

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        // The source is opened and prepared here at once, whereas VideoView opens its player only
        // after its surface has been created.
        open(Uri.parse(path));
    }

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        open(uri);
    }

    private void open(Uri uri) {
        releasePlayer();
        playWhenPrepared = false;
        seekWhenPrepared = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            if (mp != player) return;
            prepared = true;
            MediaPlayer.OnPreparedListener listener = getOnPreparedListener();
            if (listener != null) listener.onPrepared(mp);
            if (seekWhenPrepared != 0) mp.seekTo(seekWhenPrepared);
            if (playWhenPrepared && !mp.isPlaying()) mp.start();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            playWhenPrepared = false;
            MediaPlayer.OnCompletionListener listener = getOnCompletionListener();
            if (listener != null) listener.onCompletion(mp);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            MediaPlayer.OnErrorListener listener = getOnErrorListener();
            // With no OnErrorListener this returns true and nothing more happens; VideoView
            // instead shows an error dialog when the listener is missing or returns false.
            return listener == null || listener.onError(mp, what, extra);
        });
        try {
            mediaPlayer.setDataSource(realVideoView.getContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            MediaPlayer.OnErrorListener listener = getOnErrorListener();
            if (listener != null) listener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (prepared) {
            player.start();
        } else {
            playWhenPrepared = true;
        }
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        playWhenPrepared = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        releasePlayer();
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (prepared) {
            player.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Implementation
    @Override
    protected int getDuration() {
        return prepared ? player.getDuration() : -1;
    }
}
