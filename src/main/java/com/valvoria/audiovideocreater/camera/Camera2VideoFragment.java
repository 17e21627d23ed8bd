/*
 * Shows a live camera preview on a texture view and records video with microphone audio into an
 * MP4 file through MediaRecorder. Once the texture exists, either from its listener or in
 * onResume, openCamera picks the camera and sizes through Camera2BasicFragment helpers and opens
 * the device, and the device callback then starts a preview session. The button switches between a
 * session feeding both the preview and recorder surfaces and a preview-only session, closing the
 * current session before building the next. cameraDevice, captureSession, mediaRecorder and
 * isRecording are shared across these callbacks, and closeCamera on pause tears them all down,
 * finishing any recording in progress.
 */
package com.valvoria.audiovideocreater.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Video recording with camera2 and MediaRecorder: previews the back camera (or the first one),
 * the video button starts recording and stops it again, which saves AVCRecord_<ms>.mp4 under the
 * app's Movies/Record folder. Used by CameraActivity for RECORD_VIDEO.
 */
public class Camera2VideoFragment extends Fragment {

    /**
     * Matched in onRequestPermissionsResult so results of other requests are ignored.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 1;
    /**
     * The recorder takes audio from the microphone, so both entries are needed and hasPermissions
     * requires every one to be granted.
     */
    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private AutoFitTextureView textureView;
    private Button videoButton;
    /**
     * Kept from whichever path saw the texture first; startPreview and startRecordingVideo wrap it
     * in a new Surface each time.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Preview size sets the texture buffer, while videoSize goes to the recorder; each is chosen
     * from the sizes the camera lists for its own output class, so they can differ.
     */
    private Size previewSize;
    private Size videoSize;
    /**
     * Sensor rotation in degrees, read in openCamera and turned into the recorder's orientation
     * hint.
     */
    private int sensorOrientation;
    /**
     * Set in onOpened and cleared on close, disconnect or error; null means no open device, which
     * startRecordingVideo and the session callback check.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * A new recorder per camera opening; it is reset after each recording so it can be configured
     * again, and released in closeCamera.
     */
    private MediaRecorder mediaRecorder;
    /**
     * File of the current or last recording, named in the save message.
     */
    private File videoFile;
    /**
     * Becomes true only after the recorder has really started inside the session callback, so the
     * button follows the recorder's actual state.
     */
    private boolean isRecording;

    public static Camera2VideoFragment newInstance() {
        return new Camera2VideoFragment();
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
                    surfaceTexture = texture;
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
                    // Returning true lets the texture view release the surface texture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
                }
            };

    /**
     * An opened device goes straight to preview; a disconnected or failed one is closed and
     * cleared so later calls see null.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without permissions openCamera returns early, so the camera is opened later by
        // onRequestPermissionsResult or onResume after a grant.
        if (!hasPermissions()) {
            requestPermissions(VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = view.findViewById(R.id.texture);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        videoButton = view.findViewById(R.id.video);
        videoButton.setOnClickListener(v -> {
            if (isRecording) {
                stopRecordingVideo();
            } else {
                startRecordingVideo();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from pause the texture is still there and its listener does not fire again.
        if (textureView.isAvailable()) {
            surfaceTexture = textureView.getSurfaceTexture();
            openCamera();
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_VIDEO_PERMISSIONS) return;
        if (hasPermissions()) {
            // The permission dialog pauses the screen, and onResume opens the camera; only a
            // result that arrives while resumed opens it here.
            if (isResumed() && surfaceTexture != null) openCamera();
        } else {
            Toast.makeText(getContext(), "Permission request denied", Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPermissions() {
        for (String permission : VIDEO_PERMISSIONS) {
            // A single missing permission is enough to return false.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openCamera() {
        // Without both permissions no device is opened and no recorder is created.
        if (!hasPermissions()) return;
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = Camera2BasicFragment.chooseCamera(manager);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            videoSize = Camera2BasicFragment.chooseSize(map.getOutputSizes(MediaRecorder.class));
            previewSize = Camera2BasicFragment.chooseSize(map.getOutputSizes(SurfaceTexture.class));
            // Passes the chosen preview size to the shared helper for the texture view's aspect
            // ratio.
            Camera2BasicFragment.setAspectRatio(this, textureView, previewSize);
            mediaRecorder = new MediaRecorder();
            // Opening is asynchronous; the preview starts from stateCallback.onOpened, and with a
            // null handler the callbacks arrive on the calling thread's looper.
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        // The session is closed before the device it was created on.
        closeSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (mediaRecorder != null) {
            // Leaving while recording still finishes the file.
            if (isRecording) {
                isRecording = false;
                videoButton.setText("Record");
                // stop finalizes the file before the recorder is released.
                mediaRecorder.stop();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void closeSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private void startPreview() {
        try {
            // Any earlier session, such as a recording one, is closed before the preview-only
            // session is built.
            closeSession();
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            // Preview needs no follow-up action, so onStarted is null.
            startSession(builder, Collections.singletonList(previewSurface), null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startRecordingVideo() {
        // Nothing to record with until the camera is open.
        if (cameraDevice == null) return;
        try {
            // The preview session is closed because the recorder's surface has to join a new
            // session together with the preview surface.
            closeSession();
            // MediaRecorder must be prepared before getSurface below can hand out its input
            // surface, and setUpMediaRecorder ends with prepare.
            setUpMediaRecorder();
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            Surface recorderSurface = mediaRecorder.getSurface();
            // One record request targets both surfaces, so the preview keeps showing while frames
            // go to the recorder.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(previewSurface);
            builder.addTarget(recorderSurface);
            // The recorder starts and isRecording flips only after the session is configured and
            // repeating; if configuring fails, neither happens and the button keeps its Record
            // label.
            startSession(builder, Arrays.asList(previewSurface, recorderSurface), () -> {
                mediaRecorder.start();
                isRecording = true;
                videoButton.setText("Stop");
            });
        } catch (CameraAccessException | IOException e) {
            e.printStackTrace();
        }
    }

    private void stopRecordingVideo() {
        // Flag and label are cleared first, so the button shows Record before teardown begins.
        isRecording = false;
        videoButton.setText("Record");
        // The session is closed before stop so that no more frames are sent to the recorder
        // surface.
        closeSession();
        mediaRecorder.stop();
        // reset returns the recorder to its idle state so the next start can configure it again;
        // it is kept rather than released.
        mediaRecorder.reset();
        Toast.makeText(getActivity(), "Video saved: " + videoFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        // A preview-only session is rebuilt on the still-open device.
        startPreview();
    }

    private void setUpMediaRecorder() throws IOException {
        // Recordings go to Movies/AVC/Record under the shared external storage root, not the
        // app-specific files directory.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/AVC/Record");
        dir.mkdirs();
        // The name is AVCRecord_ followed by currentTimeMillis, so recordings started in different
        // milliseconds get different files.
        videoFile = new File(dir, "AVCRecord_" + System.currentTimeMillis() + ".mp4");
        // MediaRecorder needs this order: sources, then output format, then output file, sizes and
        // encoders, and prepare last.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // With a SURFACE source the video frames come from getSurface, fed by the capture session.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        // 10000000 bits per second, that is 10 Mbit/s, at 30 frames per second.
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The hint is stored in the file's metadata for players to rotate by; the recorded frames
        // themselves are not rotated.
        mediaRecorder.setOrientationHint(Camera2BasicFragment.orientation(requireActivity(), sensorOrientation));
        mediaRecorder.prepare();
    }

    /** Opens a session on the surfaces, repeats the request, then runs onStarted if given. */
    private void startSession(final CaptureRequest.Builder builder, List<Surface> surfaces, final Runnable onStarted)
            throws CameraAccessException {
        // CONTROL_MODE_AUTO lets the individual auto exposure, focus and white balance routines
        // apply their own settings for both preview and record requests.
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        // With a null handler the session callbacks run on the calling thread's looper.
        cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // The camera was closed while the session was being set up.
                if (cameraDevice == null) return;
                // Stored so closeSession can close it later.
                captureSession = session;
                try {
                    // The same request repeats for every frame until the session is closed; no
                    // capture listener is attached.
                    session.setRepeatingRequest(builder.build(), null, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    // Returning here skips onStarted, so a failed repeating request never starts
                    // the recorder.
                    return;
                }
                if (onStarted != null) onStarted.run();
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                // On failure captureSession stays null and onStarted never runs.
                Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
            }
        }, null);
    }
}
