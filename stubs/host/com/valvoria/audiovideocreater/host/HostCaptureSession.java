// Stands in for the camera device's capture pipeline behind a camera2 capture session
// (Robolectric's ShadowCameraCaptureSessionImpl accepts requests and produces nothing): a capture
// request shoots one frame into each of its target surfaces (see HostCamera: an ImageReader gets a
// JPEG); repeating requests (the preview) keep running as in Robolectric's shadow.
package com.valvoria.audiovideocreater.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class HostCaptureSession extends ShadowCameraCaptureSessionImpl {

    private static final AtomicInteger SEQUENCE = new AtomicInteger(1);

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                          Handler handler) {
        for (Surface surface : new ArrayList<>(request.getTargets())) {
            HostCamera.shootInto(surface);
        }
        return SEQUENCE.incrementAndGet();
    }
}
