/*
 * Robolectric tests for TrimmerActivity, reached from the home screen's Trim tile. The screen
 * first asks for a video with an ACTION_OPEN_DOCUMENT request, and the tests answer it either with
 * the MediaStore Uri of a generated clip or with a cancel. The save test recreates the activity to
 * check that the picked video survives, drags both slider thumbs with synthetic touch events,
 * saves, and checks the output's duration, streams and MediaStore row. The source clip is made by
 * running ffmpeg through MediaFacts.runToFile.
 */
package com.valvoria.audiovideocreater.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;


import com.google.android.material.slider.RangeSlider;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.host.MediaFacts;
import com.valvoria.audiovideocreater.widgets.AVCRangeVideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** J6 Trim: the Home tile opens TrimmerActivity; pick, move the range's thumbs, Save. */
@RunWith(RobolectricTestRunner.class)
public class TrimmerActivityTest {
    /**
     * Holds the generated source video; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Kept so the save test can recreate this same activity.
     */
    private ActivityController<TrimmerActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
    }

    /** The Trim tile's screen, with its picker request. */
    private TrimmerActivity openFromTile() {
        Intent started = shadowOf(TestMedia.tapHomeTile("Trim")).getNextStartedActivity();
        assertEquals(TrimmerActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(TrimmerActivity.class, started).setup();
        return controller.get();
    }

    /** Drags the slider's thumb from one value to another as a finger would. */
    private static void drag(RangeSlider slider, float from, float to) {
        // Maps a value to x as side padding plus the value's share of the range times the track
        // width; with a 0 to 6000 range, 1000 lands a sixth of the way along the track.
        float span = slider.getValueTo() - slider.getValueFrom();
        float x0 = slider.getTrackSidePadding() + (from - slider.getValueFrom()) / span * slider.getTrackWidth();
        float x1 = slider.getTrackSidePadding() + (to - slider.getValueFrom()) / span * slider.getTrackWidth();
        // Every touch runs along the slider's vertical middle.
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down event comes at time t, ten moves follow at t+10 through t+100 in equal steps
        // toward x1, and the up event at t+120 ends on the target.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * TestMedia's video with a key frame every second: the app trims by stream copy, which can
     * only cut at key frames, and its range is in whole seconds.
     */
    private File video(String name) throws Exception {
        File out = new File(tmp.newFolder(), name);
        // At rate=10, -g 10 puts a key frame every 10 frames, a second apart across the 6 seconds;
        // the sine input gives an AAC audio track, and -shortest ends the file with the shorter
        // input.
        assertTrue(MediaFacts.runToFile(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=6",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=6",
                "-c:v", "mpeg4", "-g", "10", "-c:a", "aac", "-shortest", out.getAbsolutePath())));
        return out;
    }

    @Test
    public void trimSavesTheChosenRange() throws Exception {
        File video = video("clip.mp4");
        // The Uri of the inserted row is what the picker result hands back.
        Uri uri = TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        TrimmerActivity activity = openFromTile();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // Turned, the screen keeps the picked video and asks for none.
        activity = controller.recreate().get();
        // Pops every request the recreated screen made; none of them may be another document
        // picker.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());

        RangeSlider slider = activity.findViewById(R.id.seekBar);
        // The slider's upper bound is only set once the video has loaded, so the test waits up to
        // 20 s for it to go above 1.
        TestMedia.waitFor(() -> slider.getValueTo() > 1, 20000);
        // valueTo is the duration in milliseconds: 6000 for the six-second clip, within 200.
        assertEquals(6000, slider.getValueTo(), 200);
        // Each drag starts from the thumb's current value, so it grabs that thumb: the start goes
        // to 1000, the end to 4000.
        drag(slider, slider.getValues().get(0), 1000);
        drag(slider, slider.getValues().get(1), 4000);
        // The buttons show the range as hh:mm:ss.
        assertEquals("00:00:01", ((Button) activity.findViewById(R.id.btnStartTime)).getText().toString());
        assertEquals("00:00:04", ((Button) activity.findViewById(R.id.btnEndTime)).getText().toString());

        Button save = activity.findViewById(R.id.btnSave);
        assertTrue(save.isEnabled());
        save.performClick();
        // Trimming finishes in the background, so the success toast is the signal, with up to 30 s
        // allowed.
        TestMedia.waitFor(() -> "Saved into Gallery/Videos".equals(ShadowToast.getTextOfLatestToast()), 30000);

        // Output goes to Movies/AVC/Trim, in a subfolder named after the source file without its
        // extension.
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies/AVC/Trim/clip");
        File[] saved = folder.listFiles((d, n) -> n.matches("TrimmedAt_\\d+\\.mp4"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        MediaFacts.Facts facts = TestMedia.facts(saved[0]);
        // 4000 - 1000 = 3000 ms expected, within 150 ms.
        assertEquals(3000, facts.durationMs, 150);
        assertTrue(facts.hasVideo && facts.hasAudio);
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{saved[0].getName()}, null)) {
            // Exactly one video row carries the saved file's display name.
            assertEquals(1, row.getCount());
        }
        // Leaving the screen ends the range player's polling.
        AVCRangeVideoView range = activity.findViewById(R.id.avcVideoView);
        ((ViewGroup) range.getParent()).removeView(range);
        // Removing the view from its parent must also remove the polling runnable from the view's
        // handler.
        assertFalse(range.getMHandler().hasCallbacks(range.getRunnable()));
    }

    @Test
    public void cancelledPickerClosesTheScreen() {
        TrimmerActivity activity = openFromTile();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is cancelled and returns no data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // A cancelled pick leaves the screen finishing.
        assertTrue(activity.isFinishing());
    }
}
