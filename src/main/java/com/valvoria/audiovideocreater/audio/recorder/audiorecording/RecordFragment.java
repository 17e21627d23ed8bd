/*
 * Shows the recording controls and the elapsed time. Button presses go to the injected presenter,
 * which draws the screen back through the AudioRecordMVPView methods. The fragment is injected
 * from its activity in onAttach. The presenter holds this view only from the end of onViewCreated
 * until onDestroyView. Starting a recording goes through startRecording, which asks for
 * RECORD_AUDIO through EasyPermissions and is run again by it once the permission is granted.
 */
package com.valvoria.audiovideocreater.audio.recorder.audiorecording;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.audio.recorder.di.qualifiers.ActivityContext;

import javax.inject.Inject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The recorder screen: record/stop, pause/resume and the recorded time. Recording starts only with
 * the RECORD_AUDIO permission.
 */
public class RecordFragment extends Fragment implements AudioRecordMVPView {

    private static final int PERMISSION_AUDIO_RECORD = 1;

    @Inject
    @ActivityContext
    Context mContext;

    @Inject
    AudioRecordPresenter<AudioRecordMVPView> audioRecordPresenter;

    private TextView tvRecordTime;
    private Button btnRecord;
    private Button btnPause;

    /**
     * The host must be RecordActivity, whose injector is already set because it injects before
     * super.onCreate; any other host fails the cast.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        // dagger-android-support predates androidx, so the activity's injector is called directly.
        ((RecordActivity) requireActivity()).dispatchingAndroidInjector.inject(this);
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvRecordTime = view.findViewById(R.id.tvRecordTime);
        btnRecord = view.findViewById(R.id.btnRecord);
        btnPause = view.findViewById(R.id.btnPause);

        // Stopping needs no permission, so it goes straight to the presenter; only starting passes
        // the permission check.
        btnRecord.setOnClickListener(v -> {
            if (audioRecordPresenter.isRecording()) {
                audioRecordPresenter.onToggleRecordingStatus();
            } else {
                startRecording();
            }
        });
        btnPause.setOnClickListener(v -> audioRecordPresenter.onTogglePauseStatus());

        // onAttach must come first: onViewInitialised calls showRecordingState on the attached
        // view.
        audioRecordPresenter.onAttach(this);
        audioRecordPresenter.onViewInitialised();
    }

    /**
     * EasyPermissions calls this again once RECORD_AUDIO is granted.
     */
    @AfterPermissionGranted(PERMISSION_AUDIO_RECORD)
    private void startRecording() {
        // Without the permission this only asks for it. When EasyPermissions calls the method
        // again after the grant, the recording check runs once more, since the state may have
        // changed in between.
        if (!EasyPermissions.hasPermissions(mContext, Manifest.permission.RECORD_AUDIO)) {
            EasyPermissions.requestPermissions(this,
                    "Please give access to your mic to record audio",
                    PERMISSION_AUDIO_RECORD, Manifest.permission.RECORD_AUDIO);
        } else if (!audioRecordPresenter.isRecording()) {
            audioRecordPresenter.onToggleRecordingStatus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which is what calls startRecording again through
        // its annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onDestroyView() {
        // Detaches before super so the receiver is unregistered and the presenter lets go of this
        // view while its widgets still exist.
        audioRecordPresenter.onDetach();
        super.onDestroyView();
    }

    @Override
    public void updateTime(String time) {
        tvRecordTime.setText(time);
    }

    @Override
    public void showRecordingState(boolean isRecording, boolean isPaused) {
        // Example: recording and paused gives "Stop", an enabled pause button and "Resume". When
        // not recording, the pause button is disabled but its text still follows isPaused.
        btnRecord.setText(isRecording ? "Stop" : "Record");
        btnPause.setEnabled(isRecording);
        btnPause.setText(isPaused ? "Resume" : "Pause");
    }
}
