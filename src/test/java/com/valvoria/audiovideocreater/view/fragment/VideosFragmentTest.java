package com.valvoria.audiovideocreater.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.camera.CameraActivity;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.host.MediaFacts;
import com.valvoria.audiovideocreater.view.activity.FeatursActivity;
import com.valvoria.audiovideocreater.view.activity.VideoActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** J15, Video: FeatursActivity with Type "Video" (VideosFragment on VideoController). */
@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private FeatursActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Uri videoRow(String name, int seconds) {
        File video = TestMedia.video(tmp.getRoot(), name, seconds);
        return TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
    }

    /** Opens the list; returns the document picker it starts when its view is created. */
    private Intent open(String feature) {
        Intent intent = new Intent(app, FeatursActivity.class).putExtra("Type", "Video");
        if (feature != null) intent.putExtra("Feature", feature);
        activity = Robolectric.buildActivity(FeatursActivity.class, intent).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).getNextStartedActivity(); // the picker, also listed as started
        return picker;
    }

    /** Waits for the first video of the list and taps it. */
    private void tapFirstVideo() {
        RecyclerView list = activity.findViewById(R.id.rvFiles);
        TestMedia.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        }, 10000);
        list.getChildAt(0).performClick();
    }

    @Test
    public void pickedVideoIsCutIntoStatusPartsAndSentToWhatsApp() {
        Intent picker = open(null);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(videoRow("clip.mp4", 35)));
        TestMedia.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Status/clip");
        long[] durations = {30000, 5000};
        for (int i = 0; i < 2; i++) {
            File part = new File(folder, "Part_" + (i + 1) + ".mp4");
            assertEquals(part.getName(), streams.get(i).getLastPathSegment());
            MediaFacts.Facts facts = TestMedia.facts(part);
            assertTrue(facts.hasVideo && facts.hasAudio);
            assertEquals(durations[i], facts.durationMs, 300);
            try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{part.getAbsolutePath()}, null)) {
                assertEquals(1, c.getCount());
            }
        }
    }

    @Test
    public void extractAudioTapWritesTheAacOfTheTappedVideo() {
        videoRow("clip.mp4", 3);
        open("Extract Audio");
        tapFirstVideo();
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals("Saved into Gallery/Audios", ShadowToast.getTextOfLatestToast());
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File aac = new File(c.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), "AVC/Audio"), aac.getParentFile());
            assertTrue(aac.getName().endsWith(".aac"));
            MediaFacts.Facts facts = TestMedia.facts(aac);
            assertTrue(facts.hasAudio);
            assertFalse(facts.hasVideo);
            assertEquals(3000, facts.durationMs, 300);
        }
    }

    @Test
    public void tapWithoutFeatureOpensTheVideoAndMenuRecordOpensTheCamera() {
        videoRow("clip.mp4", 1);
        open(null);
        tapFirstVideo();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("Position", -1));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_record, 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("RECORD_VIDEO", started.getAction());
    }
}
