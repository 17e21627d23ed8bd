// Stands in for android.media.MediaMetadataRetriever's native retriever (replacing Robolectric's
// ShadowMediaMetadataRetriever, which only answers what a test registered): the data source is a
// real file (a path, a file:// or content:// uri resolved through the ContentResolver, or a file
// descriptor's bytes), metadata comes from ffprobe and frames from ffmpeg, decoded into a Bitmap.
package com.valvoria.audiovideocreater.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever {

    private File file;
    private MediaFacts.Facts facts;

    private void use(File source) {
        if (source == null || !source.isFile()) {
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000");
        }
        MediaFacts.Facts probed = MediaFacts.probe(source);
        if (probed == null) {
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000");
        }
        file = source;
        facts = probed;
    }

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) throw new IllegalArgumentException("null path");
        Uri uri = Uri.parse(path);
        use("file".equals(uri.getScheme()) ? new File(uri.getPath()) : new File(path));
    }

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        // The headers are ignored in this stub and the string is read only as a local path or file
        // uri, whereas Android sends them with the request for a network source.
        setDataSource(uri);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri == null) throw new IllegalArgumentException("null uri");
        try {
            use(MediaFacts.resolve(context, uri));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        // The descriptor stays the caller's: the stream is not closed.
        InputStream in = new FileInputStream(fd);
        try {
            in.skip(offset);
            File temp = MediaFacts.copyToTemp(length >= 0 && length < Long.MAX_VALUE / 2
                    ? new BoundedInput(in, length) : in);
            use(temp);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (facts == null) throw new IllegalStateException("No data source");
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return facts.durationMs >= 0 ? String.valueOf(facts.durationMs) : null;
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return facts.tag("title");
            case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                return facts.tag("artist");
            case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                return facts.tag("album");
            case MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST:
                return facts.tag("album_artist");
            case MediaMetadataRetriever.METADATA_KEY_GENRE:
                return facts.tag("genre");
            case MediaMetadataRetriever.METADATA_KEY_COMPOSER:
                return facts.tag("composer");
            case MediaMetadataRetriever.METADATA_KEY_DATE:
                return facts.tag("creation_time");
            case MediaMetadataRetriever.METADATA_KEY_YEAR:
                return facts.tag("date");
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return facts.mimeType;
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
                return String.valueOf(facts.trackCount);
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return facts.hasAudio ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return facts.hasVideo ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return facts.hasVideo ? String.valueOf(facts.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return facts.hasVideo ? String.valueOf(facts.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return facts.hasVideo ? String.valueOf(facts.rotation) : null;
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return facts.bitRate > 0 ? String.valueOf(facts.bitRate) : null;
            case MediaMetadataRetriever.METADATA_KEY_SAMPLERATE:
                return facts.sampleRate > 0 ? String.valueOf(facts.sampleRate) : null;
            // Keys not handled above give null here even where Android answers them, such as the
            // location or the capture frame rate.
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return frame(timeUs, option, -1, -1);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        // The BitmapParams are ignored here, whereas Android decodes the frame into the params'
        // preferred bitmap config.
        return frame(timeUs, option, -1, -1);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return frame(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, -1, -1);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return frame(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, -1, -1);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        return frame(timeUs, option, dstWidth, dstHeight);
    }

    private Bitmap frame(long timeUs, int option, int width, int height) {
        if (file == null) throw new IllegalStateException("No data source");
        if (!facts.hasVideo) return null;
        // A negative time means "any representative frame": the first one.
        boolean exact = option == MediaMetadataRetriever.OPTION_CLOSEST;
        byte[] png = MediaFacts.framePng(file, Math.max(0, timeUs), exact, width, height);
        if (png == null) return null;
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /**
     * This stub always returns null, unlike Android, which returns a source's embedded picture,
     * such as album art, when it has one.
     */
    @Implementation
    protected byte[] getEmbeddedPicture() {
        return null;
    }

    @Implementation
    protected void release() {
        file = null;
        facts = null;
    }

    @Implementation
    protected void close() {
        release();
    }

    /** At most length bytes of a stream. */
    private static final class BoundedInput extends InputStream {
        private final InputStream in;
        private long left;

        BoundedInput(InputStream in, long length) {
            this.in = in;
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) return -1;
            int b = in.read();
            if (b >= 0) left--;
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (left <= 0) return -1;
            int n = in.read(buffer, offset, (int) Math.min(count, left));
            if (n > 0) left -= n;
            return n;
        }
    }
}
