// Stands in for the camera device's session setup (Robolectric's ShadowCameraDeviceImpl needs a
// Handler): createCaptureSession with a null handler reports to the calling thread's looper, as
// camera2 does on a device.
package com.valvoria.audiovideocreater.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class HostCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        Looper looper = handler != null ? handler.getLooper()
                : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(looper));
    }
}
