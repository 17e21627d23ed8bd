// Installs the stand-ins for the device parts Robolectric lacks (the host of this app): the
// MediaStore provider (authority "media"), the per-app media folder on external storage, the
// media player's facts (MediaPlayer durations from ffprobe on the real file), the microphone
// (AudioRecord tone), the back camera and the speech engine's languages and voices. The shadows
// for MediaMetadataRetriever, VideoView, MediaRecorder, TextToSpeech, MediaScannerConnection,
// TextureView and the camera2 pipeline (device, session, ImageReader) are listed in
// src/test/resources/robolectric.properties. Robolectric resets its shadows' state after every
// test, so tests and the start call Host.install(context) before each run (@Before); main code
// never does.
package com.valvoria.audiovideocreater.host;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class Host {

    private Host() {
    }

    /** Installs every stand-in for the application of `context`; call once per test, before the app runs. */
    public static void install(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The primary external volume is the external storage directory, as on a device, so
        // per-app media dirs (getExternalMediaDirs) are <external storage>/Android/media/<package>.
        if (app.getExternalMediaDirs().length == 0) {
            ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // Registered over Robolectric's FakeMediaProvider, which refuses rows inserted by DATA.
        Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
        DataSource.setFileDescriptorTransform(Host::fileDescriptorSource);
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(app, source));
        ShadowAudioRecord.setSourceProvider(Microphone::sourceFor);
        HostCamera.install(app);
        // FileProvider keeps each authority's roots in a static cache, while Robolectric gives
        // every test new folders: the cache is emptied for each run.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        HostTextToSpeech.install();
        // The native runtime's first file-descriptor lookup (its JniConstants) is made here, on the
        // caller's (main) thread: made first by a Glide worker's thumbnail decode, it uses another
        // thread's JNIEnv and can end the JVM ("Class not found: java/nio/...Buffer"). Decodes nothing.
        try (FileInputStream none = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(none.getFD());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A MediaPlayer's facts: the duration ffprobe finds in the source's file; null if it is none. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(Context context, DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        try {
            MediaFacts.Facts facts = MediaFacts.probe(MediaFacts.resolve(context, name));
            if (facts == null || facts.durationMs < 0) return null;
            return new ShadowMediaPlayer.MediaInfo((int) facts.durationMs, 0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * A media source given as a file descriptor: its bytes from the offset, copied (without
     * moving the descriptor) to a file whose path names the source.
     */
    private static String fileDescriptorSource(FileDescriptor fd, long offset) {
        try {
            File copy = File.createTempFile("host-fd", ".bin");
            copy.deleteOnExit();
            FileInputStream in = new FileInputStream(fd);
            FileChannel channel = in.getChannel();
            try (FileChannel out = new FileOutputStream(copy).getChannel()) {
                ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
                long position = offset;
                int n;
                while ((n = channel.read(buffer, position)) > 0) {
                    buffer.flip();
                    out.write(buffer);
                    buffer.clear();
                    position += n;
                }
            }
            return Uri.fromFile(copy).toString();
        } catch (IOException e) {
            return "fd:" + fd + ":" + offset;
        }
    }
}
