/*
 * Robolectric tests for three home tiles that work on a picked video: WhatsApp Status, Extract
 * Audio and Split. pick taps a tile on a fresh DashboardActivity, answers its document request
 * with a new MediaStore video row and keeps that activity in home. Outputs are found by querying
 * MediaStore rows under a relative path and measured with TestMedia.facts for tracks and duration.
 * Toast polling and waitForShare wait for the background work. Split asks for a part length
 * through an HmsPickerDialog that hmsPicker looks up in HomeFragment's child fragments.
 */
package com.valvoria.audiovideocreater.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;


import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.host.MediaFacts;
import com.valvoria.audiovideocreater.view.activity.DashboardActivity;

import io.github.deweyreed.hmspicker.HmsPickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J3 WhatsApp Status, J4 Extract Audio and J5 Split from HomeFragment's tiles. */
@RunWith(RobolectricTestRunner.class)
public class HomeVideoToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Set by pick and read by waitForShare, hmsPicker and the tests, so pick has to run first.
     */
    private DashboardActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
    }

    /** Opens home, taps the tile and answers the document picker with a row for the video. */
    private Uri pick(String tile, File video) {
        home = TestMedia.tapHomeTile(tile);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The request also sits in the started queue. Taking it out keeps waitForShare from
        // mistaking it for the share.
        shadowOf(home).getNextStartedActivity(); // the picker, also listed as started
        Uri uri = TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    private Intent waitForShare() {
        // Waits up to 60000 ms for the cutting. The share is addressed straight to the WhatsApp
        // package, with no chooser.
        TestMedia.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 60000);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        return share;
    }

    /** The files of the rows under the relative path, by display name. */
    private List<File> rows(Uri collection, String relativePath) {
        List<File> files = new ArrayList<>();
        // Sorting by display name returns Part_1, Part_2 and Part_3 in that order for these
        // three-part cases.
        try (Cursor c = app.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{relativePath}, MediaStore.MediaColumns.DISPLAY_NAME)) {
            while (c.moveToNext()) files.add(new File(c.getString(0)));
        }
        return files;
    }

    private static void assertPart(File part, String name, long durationMs) {
        assertEquals(name, part.getName());
        MediaFacts.Facts facts = TestMedia.facts(part);
        assertTrue(facts.hasVideo && facts.hasAudio);
        // Durations are compared within 300 ms.
        assertEquals(durationMs, facts.durationMs, 300);
    }

    private HmsPickerDialog hmsPicker() {
        ShadowLooper.idleMainLooper();
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // Idles so the dialog is attached, then finds it by its TAG among HomeFragment's child
        // fragments. It returns null if the dialog was shown anywhere else.
        return (HmsPickerDialog) fragment.getChildFragmentManager().findFragmentByTag(HmsPickerDialog.TAG);
    }

    @Test
    public void statusCutsThirtySecondPartsAndSendsThemToWhatsApp() {
        // Worked: 70 s cut into 30 s parts gives 30, 30 and 10 s, so three rows and three shared
        // streams.
        pick("WhatsApp Status", TestMedia.video(tmp.getRoot(), "clip.mp4", 70));
        Intent share = waitForShare();
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<File> parts = rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/AVC/Status/clip/");
        assertEquals(3, streams.size());
        assertEquals(3, parts.size());
        assertPart(parts.get(0), "Part_1.mp4", 30000);
        assertPart(parts.get(1), "Part_2.mp4", 30000);
        assertPart(parts.get(2), "Part_3.mp4", 10000);
        // Each shared uri must resolve to the file of one of the saved parts.
        for (Uri stream : streams) {
            try (Cursor c = app.getContentResolver().query(stream,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertTrue(parts.contains(new File(c.getString(0))));
            }
        }
    }

    @Test
    public void extractAudioSavesTheAudioStreamAsAac() {
        pick("Extract Audio", TestMedia.video(tmp.getRoot(), "clip.mp4", 3));
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals("Saved into Gallery/Audios", ShadowToast.getTextOfLatestToast());
        List<File> audio = rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/AVC/ExtractedAudio/clip/");
        assertEquals(1, audio.size());
        assertEquals("clip.aac", audio.get(0).getName());
        MediaFacts.Facts facts = TestMedia.facts(audio.get(0));
        assertTrue(facts.hasAudio);
        assertFalse(facts.hasVideo);
        // The clip is 3 s long, so the audio must be about 3000 ms.
        assertEquals(3000, facts.durationMs, 300);

        // The same video again: the cached output of the first run is no obstacle.
        ShadowToast.reset();
        pick("Extract Audio", TestMedia.video(tmp.getRoot(), "clip.mp4", 3));
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals("Saved into Gallery/Audios", ShadowToast.getTextOfLatestToast());
        // Two rows under the same path, so the second run adds a row instead of replacing the
        // first.
        assertEquals(2, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/AVC/ExtractedAudio/clip/").size());
    }

    @Test
    public void splitCutsPartsOfThePickedLengthUpToTheEnd() {
        // Worked: 12.5 s in 6 s parts gives 6, 6 and 0.5 s, the last part taking what remains.
        pick("Split", TestMedia.video(tmp.getRoot(), "clip.mp4", 12.5));
        HmsPickerDialog dialog = hmsPicker();
        dialog.setTime(0, 0, 6);
        dialog.pick();
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals("Saved into Gallery/Videos", ShadowToast.getTextOfLatestToast());
        List<File> parts = rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/AVC/Split/clip/");
        assertEquals(3, parts.size());
        assertPart(parts.get(0), "Part_1.mp4", 6000);
        assertPart(parts.get(1), "Part_2.mp4", 6000);
        assertPart(parts.get(2), "Part_3.mp4", 500);
    }

    @Test
    public void shortVideoIsSharedAsPickedAndCannotBeSplitLonger() {
        File video = TestMedia.video(tmp.getRoot(), "short.mp4", 3);
        // A 3 s clip needs no cutting, so the status share carries the picked uri itself.
        Uri picked = pick("WhatsApp Status", video);
        List<Uri> streams = waitForShare().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals(picked, streams.get(0));

        pick("Split", video);
        HmsPickerDialog dialog = hmsPicker();
        // Ten seconds is longer than the 3 s clip, so the split is refused with a toast, the
        // progress bar is hidden and nothing is saved.
        dialog.setTime(0, 0, 10);
        dialog.pick();
        assertEquals("File duration is less than selected time!!!", ShadowToast.getTextOfLatestToast());
        View progress = home.findViewById(R.id.progressBar);
        assertEquals(View.GONE, progress.getVisibility());
        pick("Split", video);
        // Cancelling the length dialog also leaves the progress bar hidden and starts nothing.
        hmsPicker().getDialog().cancel();
        assertEquals(View.GONE, progress.getVisibility());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertTrue(rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/AVC/Split/short/").isEmpty());
    }
}
