// Stands in for the camera's output into android.media.ImageReader (Robolectric's native
// ImageReader only gets frames a renderer draws, and a camera draws none): acquireNextImage and
// acquireLatestImage hand out the JPEG frames the stand-in camera shot for this reader (see
// HostCamera) as Images with one plane holding the JPEG bytes, as on a device; readers with no
// shot frame behave as Robolectric's native ImageReader.
package com.valvoria.audiovideocreater.host;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class HostImageReader extends ShadowNativeImageReader {

    @RealObject
    private ImageReader reader;

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        HostCamera.register(reader, surface);
        return surface;
    }

    @Implementation
    protected Image acquireNextImage() {
        Image frame = HostCamera.takeFrame(reader);
        return frame != null ? frame : reflector(ImageReaderReflector.class, reader).acquireNextImage();
    }

    @Implementation
    protected Image acquireLatestImage() {
        Image frame = HostCamera.takeFrame(reader);
        if (frame == null) return reflector(ImageReaderReflector.class, reader).acquireLatestImage();
        // The latest one: older shot frames are dropped, as acquireLatestImage drops older images.
        for (Image next = HostCamera.takeFrame(reader); next != null; next = HostCamera.takeFrame(reader)) {
            frame.close();
            frame = next;
        }
        return frame;
    }

    @ForType(ImageReader.class)
    interface ImageReaderReflector {
        @Direct
        Image acquireNextImage();

        @Direct
        Image acquireLatestImage();
    }
}
