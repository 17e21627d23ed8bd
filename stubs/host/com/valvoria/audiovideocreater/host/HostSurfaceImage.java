// Stands in for the native image buffer behind an ImageReader's images (Robolectric's
// ShadowImageReader.ShadowSurfaceImage has no planes): getPlanes() gives one plane holding the
// frame the stand-in camera shot for the image's reader (the JPEG bytes, as a JPEG image carries
// them), so camera code reads it as on a device.
package com.valvoria.audiovideocreater.host;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class HostSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Object image;

    private Object[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() throws ReflectiveOperationException {
        if (planes == null) {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            byte[] frame = HostCamera.takeFrame(reader);
            ByteBuffer buffer = ByteBuffer.allocateDirect(frame.length);
            buffer.put(frame);
            buffer.flip();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane",
                    false, image.getClass().getClassLoader());
            Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class,
                    int.class, ByteBuffer.class);
            constructor.setAccessible(true);
            Object array = Array.newInstance(planeClass, 1);
            Array.set(array, 0, constructor.newInstance(image, 0, 0, buffer));
            // Kept where the image keeps its planes, so closing the image clears them.
            ReflectionHelpers.setField(image, "mPlanes", array);
            planes = (Object[]) array;
        }
        Image.Plane[] copy = new Image.Plane[planes.length];
        for (int i = 0; i < planes.length; i++) copy[i] = (Image.Plane) planes[i];
        return copy;
    }
}
