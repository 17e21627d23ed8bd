/*
 * Drives the voice recorder screen under Robolectric and checks what it saves. The main test opens
 * the screen from the home tile, answers the microphone request, then taps record, pause, resume
 * and stop, and checks the MediaStore row and the WAV header. Robolectric runs no started service
 * by itself, so after each tap deliverCommand hands the queued intent to a single
 * AudioRecordService controller that stays in a field for the whole test. Time passes by idling
 * the main looper for a set span, which is how the shown clock is made to advance. A second test
 * checks that a refused microphone leaves the screen idle.
 */
package com.valvoria.audiovideocreater.audio.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;


import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.audio.recorder.recordingservice.AudioRecordService;
import com.valvoria.audiovideocreater.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** J11 Voice Record: RecordActivity, its presenter and AudioRecordService. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
    private Application app;
    private ServiceController<AudioRecordService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called on each test's fresh application before any screen opens.
        Host.install(app);
    }

    /** Runs the service command the screen has just sent (Robolectric starts no service itself). */
    private void deliverCommand() {
        // This takes the next queued service intent off the queue; a tap that sent no command
        // fails here instead of at a later step.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the screen sent the service nothing", intent);
        assertEquals(AudioRecordService.class.getName(), intent.getComponent().getClassName());
        // The first command builds and creates the service with start id 1. Later commands reuse
        // the same controller, so record, pause, resume and stop all reach one service instance,
        // with start id 2.
        service = service == null
                ? Robolectric.buildService(AudioRecordService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 2);
    }

    private static void idleFor(long ms) {
        // This moves the main looper's clock forward by ms and runs whatever falls due in that
        // span, so the tvRecordTime assertions depend on exactly these spans.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static RecordActivity openFromHomeTile() {
        // tapHomeTile returns the home screen, whose next started activity is the one the Voice
        // Record tile launched. The screen is then built from that intent so its extras carry
        // over.
        Intent started = shadowOf(TestMedia.tapHomeTile("Voice Record")).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RecordActivity.class, started).setup().get();
    }

    /** Taps Record without RECORD_AUDIO: the screen must ask for it and start nothing yet. */
    private PermissionsRequest tapRecordAndExpectRequest(Activity screen) {
        ((Button) screen.findViewById(R.id.btnRecord)).performClick();
        // The shadow only records the request and shows no dialog; the request is returned so the
        // caller can answer it with its request code.
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("RECORD_AUDIO not asked for", request);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Before permission is given, the tap must not queue any command for the service.
        assertNull(shadowOf(app).getNextStartedService());
        return request;
    }

    @Test
    public void recordPauseResumeStopSavesWavOfRecordedTime() throws Exception {
        RecordActivity screen = openFromHomeTile();
        Button record = screen.findViewById(R.id.btnRecord);
        Button pause = screen.findViewById(R.id.btnPause);
        TextView time = screen.findViewById(R.id.tvRecordTime);

        PermissionsRequest request = tapRecordAndExpectRequest(screen);
        // The permission is granted in the shadow application before the answer arrives, so a
        // later permission check agrees with the granted result.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Stop", record.getText().toString());
        deliverCommand();
        idleFor(2000);
        // 2000 ms of looper time shows as 00:00:02 in hours:minutes:seconds.
        assertEquals("00:00:02", time.getText().toString());

        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        deliverCommand();
        idleFor(3000); // paused: neither shown nor recorded
        assertEquals("00:00:02", time.getText().toString());

        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        deliverCommand();
        idleFor(1000);
        // 2 s before the pause plus 1 s after it gives 00:00:03.
        assertEquals("00:00:03", time.getText().toString());

        record.performClick();
        deliverCommand();
        // Stopping finishes off the main looper; waitFor keeps idling the looper until the service
        // stops itself, for at most 15 s.
        TestMedia.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 15000);
        assertEquals("Record", record.getText().toString());
        assertFalse(pause.isEnabled());

        File file;
        long duration;
        try (Cursor row = app.getContentResolver().query(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION},
                null, null, null)) {
            // Exactly one audio row must exist: the one stop wrote.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            file = new File(row.getString(0));
            duration = row.getLong(1);
        }
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/AVC/Voice"),
                file.getParentFile());
        // The name is AVCVoice_ followed by digits and dashes, with a .wav extension.
        assertTrue(file.getName(), file.getName().matches("AVCVoice_[-0-9]+\\.wav"));
        // 2 s + 1 s recorded (the clock also moves a little on each tap), the 3 s pause not.
        assertEquals(3000, duration, 150);

        // A plain PCM WAV header is 44 bytes: RIFF header (12), fmt chunk (24) and data chunk
        // header (8).
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(header);
        }
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size leaves out its own 8 bytes, the "RIFF" tag and the size field.
        assertEquals(file.length() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(header, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));        // PCM
        assertEquals(1, wav.getShort(22));        // mono
        assertEquals(44100, wav.getInt(24));
        // 44100 samples/s × 1 channel × 2 bytes = 88200 bytes/s.
        assertEquals(88200, wav.getInt(28));      // byte rate
        assertEquals(2, wav.getShort(32));        // block align
        assertEquals(16, wav.getShort(34));       // bits
        assertEquals("data", new String(header, 36, 4, StandardCharsets.US_ASCII));
        // The data size covers every byte after the 44-byte header.
        assertEquals(file.length() - 44, wav.getInt(40));
        // 88200 bytes/s is 88.2 bytes per ms, so 3000 ms gives 264600 bytes; the tolerance is 20
        // ms of samples, 1764 bytes.
        assertEquals(duration * 88.2, wav.getInt(40), 88.2 * 20); // the samples of that time

        assertEquals(duration, TestMedia.facts(file).durationMs, 30); // ffprobe reads it so
    }

    @Test
    public void refusedMicrophoneStartsNoRecording() {
        // This opens the screen directly rather than from the tile; the permission path is the
        // same.
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        PermissionsRequest request = tapRecordAndExpectRequest(screen);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(1000);

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Record", ((Button) screen.findViewById(R.id.btnRecord)).getText().toString());
        assertFalse(screen.findViewById(R.id.btnPause).isEnabled());
        // The clock never started, so it still reads zero.
        assertEquals("00:00:00",
                ((TextView) screen.findViewById(R.id.tvRecordTime)).getText().toString());
    }
}
