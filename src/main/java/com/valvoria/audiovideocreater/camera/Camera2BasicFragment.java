/*
 * Drives a camera2 still-capture pipeline from the fragment lifecycle. The preview texture
 * becoming available, or onResume when it already exists, calls openCamera. openCamera picks a
 * camera and sizes, creates the JPEG ImageReader and opens the device. onOpened builds a capture
 * session over the preview surface and the reader, and onConfigured starts the repeating preview.
 * takePicture sends one still request to the reader, whose listener saveImage writes the file and
 * swaps in the photo; onPause releases the receiver, session, device and reader, and null checks
 * on these fields coordinate the callbacks.
 */
package com.valvoria.audiovideocreater.camera;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.example.cameraxbasic.fragments.PhotoFragment;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.view.activity.CameraXActivity;
import com.valvoria.audiovideocreater.view.activity.CameraXActivityKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Still capture with camera2: previews the back camera (or the first one) in an
 * AutoFitTextureView, shoots on the picture button or CameraXActivity's volume-down broadcast,
 * saves the JPEG in CameraXActivity's output directory and shows it with PhotoFragment.
 * Used by CameraActivity (STILL_CAPTURE) and as the camera destination of the nav graph.
 */
public class Camera2BasicFragment extends Fragment {

    /**
     * Matched in onRequestPermissionsResult; results for other codes are ignored.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * SimpleDateFormat pattern for file names, which therefore differ down to the millisecond.
     */
    private static final String FILENAME = "yyyy-MM-dd-HH-mm-ss-SSS";

    private AutoFitTextureView textureView;
    /**
     * Set by the texture listener or by onResume. createPreviewSession draws on it, and
     * onRequestPermissionsResult opens the camera only once it is set.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Chosen in openCamera and used by createPreviewSession as the texture's buffer size.
     */
    private Size previewSize;
    /**
     * Sensor rotation in degrees, read in openCamera and used by takePicture for the JPEG
     * orientation.
     */
    private int sensorOrientation;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Holds at most two images; its surface is one of the session's two outputs.
     */
    private ImageReader imageReader;

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
                    // The texture is kept for createPreviewSession, which runs later from the
                    // device's onOpened.
                    surfaceTexture = texture;
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
                    // Returning true lets the view release the texture itself; the camera teardown
                    // happens in onPause, not here.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
                }
            };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            // The callbacks run on the main thread, because openCamera passes a null handler from
            // there. onOpened is the first point at which a session can be created.
            createPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Closing and clearing the field lets closeCamera skip the device, and a pending
            // onConfigured sees that the camera is gone.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    /** CameraXActivity sends volume-down presses as a local broadcast: shoot as the button does. */
    private final BroadcastReceiver volumeDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other key codes, and a missing extra (read as KEYCODE_UNKNOWN), are ignored.
            if (intent.getIntExtra(CameraXActivityKt.KEY_EVENT_EXTRA, KeyEvent.KEYCODE_UNKNOWN)
                    == KeyEvent.KEYCODE_VOLUME_DOWN) {
                takePicture();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked once here; inside CameraXActivity PermissionsFragment has granted it already.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = view.findViewById(R.id.texture);
        // The listener fires once the texture is ready and starts the camera; onResume covers the
        // case where it was ready already.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // Shoots only once a session exists; takePicture checks for it.
        view.findViewById(R.id.picture).setOnClickListener(v -> takePicture());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so volume presses on a paused screen do not shoot.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(volumeDownReceiver, new IntentFilter(CameraXActivityKt.KEY_EVENT_ACTION));
        // Back from pause the texture is still there and its listener does not fire again.
        if (textureView.isAvailable()) {
            surfaceTexture = textureView.getSurfaceTexture();
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the receiver and the camera are released on each pause and acquired
        // again on the next resume.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(volumeDownReceiver);
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        // An empty result array, as after an interrupted request, counts as a denial and shows the
        // toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses the screen, and onResume opens the camera; only a
            // result that arrives while resumed opens it here.
            if (isResumed() && surfaceTexture != null) openCamera();
        } else {
            Toast.makeText(getContext(), "Permission request denied", Toast.LENGTH_LONG).show();
        }
    }

    private void openCamera() {
        // Without the permission this returns silently; onRequestPermissionsResult or the next
        // onResume calls it again.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = chooseCamera(manager);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Unboxed from the characteristics and kept for takePicture.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Picks the largest JPEG size by area. Example: 4032x3024 (12,192,768) beats 3840x2160
            // (8,294,400).
            Size largest = null;
            for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                if (largest == null || area(size) > area(largest)) largest = size;
            }
            // Two buffered images at most; saveImage closes each one it takes, which frees room
            // for the next.
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            // With a null handler the listener runs on this thread's looper, the main one, where
            // saveImage also uses the fragment manager.
            imageReader.setOnImageAvailableListener(this::saveImage, null);

            // Preview and JPEG sizes are chosen separately, so their aspect ratios can differ.
            previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class));
            // Sets the view's ratio before the device opens, so the layout can settle while
            // opening runs.
            setAspectRatio(this, textureView, previewSize);
            // Opening is asynchronous and continues in stateCallback.onOpened.
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        // Closes the session first, then the device, then the reader whose surface the session
        // uses. Each field is nulled so that repeated calls and later checks see it gone.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void createPreviewSession() {
        try {
            // The texture's buffers take the chosen preview size; setAspectRatio gave the view the
            // matching ratio.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // A capture request may only target surfaces of its session, so both the preview
            // surface and the reader's surface are listed here.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The camera was closed while the session was being set up.
                            if (cameraDevice == null) return;
                            // Storing the session is what lets takePicture shoot.
                            captureSession = session;
                            try {
                                // Repeats until the session closes; the callback and handler are
                                // null because no per-frame result is needed.
                                session.setRepeatingRequest(builder.build(), null, null);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            // There is no retry: captureSession stays null, so takePicture does
                            // nothing.
                            Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                        }
                    }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        // Nothing to shoot with until the preview session is running.
        if (captureSession == null) return;
        try {
            // A separate still request that targets only the reader; the repeating preview request
            // keeps running alongside it.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Example: a sensor at 90 and the display at ROTATION_0 give a JPEG orientation of 90.
            builder.set(CaptureRequest.JPEG_ORIENTATION, orientation(requireActivity(), sensorOrientation));
            // The result comes back as an image on the reader, and saveImage handles it.
            captureSession.capture(builder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /** Writes the JPEG bytes to a file and shows it in this fragment's place. */
    private void saveImage(ImageReader reader) {
        // Names the file after the current time in the FILENAME pattern, plus ".jpg", inside
        // CameraXActivity's output directory.
        File file = new File(CameraXActivity.Companion.getOutputDirectory(requireContext()),
                new SimpleDateFormat(FILENAME, Locale.US).format(System.currentTimeMillis()) + ".jpg");
        // try-with-resources closes the image, freeing one of the reader's two slots, and the
        // stream, even when writing fails.
        try (Image image = reader.acquireNextImage(); FileOutputStream output = new FileOutputStream(file)) {
            // A JPEG image has a single plane that holds the compressed bytes.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            output.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed write no photo is shown, and this fragment stays in place.
            return;
        }
        // getId() is the container this fragment sits in: CameraActivity's container or the
        // NavHostFragment's.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), PhotoFragment.Companion.create(file))
                .addToBackStack(null)
                .commit();
    }

    /** The first back-facing camera, or the first camera when there is none. */
    static String chooseCamera(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING can be null; such cameras are skipped.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
        }
        // Example: a device with only a front camera uses that camera.
        return ids[0];
    }

    /** The largest size that fits in 1920x1080, or the first one when none does. */
    static Size chooseSize(Size[] choices) {
        Size best = null;
        for (Size size : choices) {
            // Example: from 3840x2160, 1920x1080 and 1280x720, the first is too wide, so 1920x1080
            // wins. The bounds are landscape, so 1080x1920 does not fit.
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080 && (best == null || area(size) > area(best))) {
                best = size;
            }
        }
        // When nothing fits, the first choice is used whatever its size.
        return best != null ? best : choices[0];
    }

    /** Camera sizes are landscape; in portrait the view takes the ratio turned. */
    static void setAspectRatio(Fragment fragment, AutoFitTextureView view, Size size) {
        // Example: a 1920x1080 preview in portrait sets a 1080:1920 ratio.
        if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setAspectRatio(size.getWidth(), size.getHeight());
        } else {
            view.setAspectRatio(size.getHeight(), size.getWidth());
        }
    }

    /** Rotation of the output for the sensor orientation and the current display rotation. */
    static int orientation(Activity activity, int sensorOrientation) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Surface rotations are 0 to 3, hence times 90, and adding 360 keeps the value
        // non-negative before the modulo. Example: sensor 90 with ROTATION_270 (3) gives (90 - 270
        // + 360) % 360 = 180.
        return (sensorOrientation - rotation * 90 + 360) % 360;
    }

    private static int area(Size size) {
        // Int product of width and height; camera sizes such as 4032x3024 stay well within int
        // range.
        return size.getWidth() * size.getHeight();
    }
}
