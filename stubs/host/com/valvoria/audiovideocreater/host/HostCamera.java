// Stands in for the device's camera hardware, which Robolectric does not have: one back-facing
// camera ("0") with its characteristics (lens facing, sensor orientation 90, JPEG and preview /
// recorder output sizes) registered with Robolectric's CameraManager shadow, and the frames it
// shoots: a still capture aimed at an ImageReader gives that reader a real JPEG of the reader's size
// (ffmpeg's test picture with a running clock), delivered through onImageAvailable and read from
// the image's plane as on a device. The session setup, the capture session and the reader are
// HostCameraDevice, HostCaptureSession and HostImageReader; the preview's TextureView is HostTextureView.
package com.valvoria.audiovideocreater.host;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

public final class HostCamera {

    public static final String BACK_CAMERA_ID = "0";

    /** HAL formats the stream configuration map keeps: BLOB is JPEG, IMPLEMENTATION_DEFINED is PRIVATE. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;

    private static final Size[] SIZES = {
            new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)};

    /** JPEG frames shot for each ImageReader, not yet taken by an image. */
    private static final Map<ImageReader, Deque<byte[]>> SHOT = new WeakHashMap<>();

    private HostCamera() {
    }

    static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        try {
            if (Arrays.asList(manager.getCameraIdList()).contains(BACK_CAMERA_ID)) return;
        } catch (Exception e) {
            // No list yet: add the camera.
        }
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : SIZES) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
            map.addOutputSize(HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadowManager.addCamera(BACK_CAMERA_ID, characteristics);
    }

    /** The surfaces of the ImageReaders the app asked for theirs. */
    private static final Map<ImageReader, Surface> READERS = new WeakHashMap<>();

    static void register(ImageReader reader, Surface surface) {
        synchronized (READERS) {
            READERS.put(reader, surface);
        }
    }

    /** Shoots a frame into the surface when it is an ImageReader's (JPEG readers get a JPEG). */
    static void shootInto(Surface surface) {
        ImageReader reader = readerOf(surface);
        if (reader == null || reader.getImageFormat() != ImageFormat.JPEG) return;
        byte[] jpeg = MediaFacts.run(Arrays.asList(MediaFacts.ffmpeg(), "-nostdin", "-v", "error",
                "-f", "lavfi", "-i", "testsrc2=size=" + reader.getWidth() + "x" + reader.getHeight() + ":rate=1",
                "-frames:v", "1", "-f", "image2", "-c:v", "mjpeg", "pipe:1"));
        if (jpeg == null || jpeg.length == 0) return;
        synchronized (SHOT) {
            SHOT.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(jpeg);
        }
        // The reader tells its listener (on the listener's looper) that an image is available.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    /** The oldest frame shot for the reader as an Image, or null when there is none. */
    static Image takeFrame(ImageReader reader) {
        byte[] jpeg;
        synchronized (SHOT) {
            Deque<byte[]> frames = SHOT.get(reader);
            jpeg = frames == null ? null : frames.poll();
        }
        return jpeg == null ? null : new Frame(reader, jpeg, System.nanoTime());
    }

    private static ImageReader readerOf(Surface surface) {
        synchronized (READERS) {
            for (Map.Entry<ImageReader, Surface> entry : READERS.entrySet()) {
                if (entry.getValue() == surface) return entry.getKey();
            }
        }
        return null;
    }

    /** A JPEG image as a camera gives it: one plane holding the compressed bytes. */
    private static final class Frame extends Image {
        private final ImageReader reader;
        private final long timestamp;
        private ByteBuffer buffer;

        Frame(ImageReader reader, byte[] jpeg, long timestamp) {
            this.reader = reader;
            this.timestamp = timestamp;
            buffer = ByteBuffer.allocateDirect(jpeg.length);
            buffer.put(jpeg);
            buffer.flip();
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return reader.getWidth();
        }

        @Override
        public int getHeight() {
            return reader.getHeight();
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            if (buffer == null) throw new IllegalStateException("Image is already closed");
            final ByteBuffer data = buffer;
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return data;
                }
            }};
        }

        @Override
        public void close() {
            buffer = null;
        }
    }
}
