/*
 * Drives FeatursActivity with Type "Video" through Robolectric. It is opened either from the home
 * menu for plain browsing, or built directly with a Feature extra such as Split, Trim, Extract
 * Audio or WhatsApp Status. open stores the activity in a field that tapFirstVideo and menu read,
 * so every test calls open before them. Videos are ffmpeg-generated files inserted as MediaStore
 * rows, either in the temp folder or under Movies with a chosen modified time so their order in
 * the grid is known. Tests then tap, long-press or use the toolbar menu and check the started
 * intents, toasts, saved files and their media facts.
 */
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
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.camera.CameraActivity;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.host.MediaFacts;
import com.valvoria.audiovideocreater.view.activity.FeatursActivity;
import com.valvoria.audiovideocreater.view.activity.TrimmerActivity;
import com.valvoria.audiovideocreater.view.activity.VideoActivity;

import io.github.deweyreed.hmspicker.HmsPickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** J15, Video: FeatursActivity with Type "Video" (VideosFragment on VideoController). */
@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Set by open and read by the other helpers. A later open in the same test replaces it.
     */
    private FeatursActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // Storage permissions are already held before any screen is opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Generated clip in the temp folder, registered as an mp4 video row.
     */
    private Uri videoRow(String name, int seconds) {
        File video = TestMedia.video(tmp.getRoot(), name, seconds);
        return TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
    }

    /** A one-second video under Movies, modified at that time, with its row. */
    private File movie(String name, long modified) {
        // Placed under external Movies rather than the temp folder, so rename and delete act on a
        // real file there. The modified time fixes its place in the grid.
        File video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies"), name, 1);
        video.setLastModified(modified);
        TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        return video;
    }

    /** Opens the list (plain browsing from the home menu); returns the document picker it starts when its view is created. */
    private Intent open(String feature) {
        // A null feature means plain browsing from the home menu. Otherwise the activity is built
        // with Type and Feature extras.
        activity = feature == null ? TestMedia.openFromHomeMenu(R.id.menu_video) : Robolectric.buildActivity(FeatursActivity.class,
                new Intent(app, FeatursActivity.class).putExtra("Type", "Video").putExtra("Feature", feature)).setup().get();
        // Opening the view starts the document picker. It is consumed here so later
        // getNextStartedActivity calls return the intents the tests check.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker is also queued as a started activity and is drained here for the same reason.
        shadowOf(activity).getNextStartedActivity(); // the picker, also listed as started
        return picker;
    }

    /** Waits for the only video of the list and taps it. */
    private void tapFirstVideo() {
        // Waits until the list holds exactly one item, then taps cell 0.
        TestMedia.cell(TestMedia.list(activity, 1), 0).performClick();
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Lets the menu action's posted work run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedVideoIsCutIntoStatusPartsAndSentToWhatsApp() {
        Intent picker = open(null);
        // A 35 s clip is expected to come back as a 30 s part and a 5 s part.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(videoRow("clip.mp4", 35)));
        // The cutting runs until a share intent is started, so this polls for up to 60 s.
        TestMedia.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The share is aimed at a single app package, not a chooser.
        assertEquals("com.whatsapp", share.getPackage());
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Parts go to the app-specific Movies folder under Status/<clip name>.
        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Status/clip");
        long[] durations = {30000, 5000};
        for (int i = 0; i < 2; i++) {
            // Parts are numbered from 1, so the loop maps index 0 to Part_1.mp4 (30000 ms) and
            // index 1 to Part_2.mp4 (5000 ms).
            File part = new File(folder, "Part_" + (i + 1) + ".mp4");
            assertEquals(part.getName(), streams.get(i).getLastPathSegment());
            MediaFacts.Facts facts = TestMedia.facts(part);
            assertTrue(facts.hasVideo && facts.hasAudio);
            assertEquals(durations[i], facts.durationMs, 300);
            // Each part must also be registered as exactly one video row found by its path.
            try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{part.getAbsolutePath()}, null)) {
                assertEquals(1, c.getCount());
            }
        }

        // The list now has 3 rows: clip.mp4 plus the two registered parts. The loop searches for
        // clip.mp4 because its position is not fixed.
        open("WhatsApp Status"); // a long click in the list cuts and sends it as a tap does
        int clip = 0;
        while (!"clip.mp4".equals(TestMedia.name(TestMedia.list(activity, 3), clip))) clip++;
        TestMedia.cell(TestMedia.list(activity, 3), clip).performLongClick();
        TestMedia.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        // The long click sends the same 2 parts as the tap.
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void extractAudioTapWritesTheAacOfTheTappedVideo() {
        // The row is inserted before open, so the single-item list shows it.
        videoRow("clip.mp4", 3);
        open("Extract Audio");
        tapFirstVideo();
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals("Saved into Gallery/Audios", ShadowToast.getTextOfLatestToast());
        // This test inserts no other audio row, so the first audio row is the extracted file.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File aac = new File(c.getString(0));
            // Saved under external AVC/Audio with a .aac name, holding audio only and lasting
            // about 3000 ms.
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
        // Position carries the tapped item's index, here 0.
        assertEquals(0, started.getIntExtra("Position", -1));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The record action opens the camera screen with action RECORD_VIDEO.
        toolbar.getMenu().performIdentifierAction(R.id.action_record, 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("RECORD_VIDEO", started.getAction());
    }

    @Test
    public void searchNarrowsTheGridToMatchingNamesAndTheThumbnailsShow() {
        // dog.mp4 has the later modified time and is expected at index 0, which puts cat.mp4 at
        // index 1.
        movie("cat.mp4", 1_000_000_000L);
        movie("dog.mp4", 2_000_000_000L);
        open(null);
        ImageView thumb = TestMedia.cell(TestMedia.list(activity, 2), 0).findViewById(R.id.imgThumb);
        // Thumbnails load asynchronously, so this waits up to 20 s for cell 0's drawable.
        TestMedia.waitFor(() -> thumb.getDrawable() != null, 20000);
        // The upper-case "CA" still leaves cat.mp4 as the single match.
        TestMedia.search(activity, "CA");
        assertEquals("cat.mp4", TestMedia.name(TestMedia.list(activity, 1), 0));
        // An empty query restores both rows in their first order, with cat.mp4 back at index 1.
        TestMedia.search(activity, "");
        assertEquals("cat.mp4", TestMedia.name(TestMedia.list(activity, 2), 1));
    }

    @Test
    public void longPressSelectsTheVideoForShareRenameAndDelete() {
        File cat = movie("cat.mp4", 1_000_000_000L);
        movie("dog.mp4", 2_000_000_000L);
        open(null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A long press on cat.mp4 starts selection, and the toolbar title shows the count.
        TestMedia.cell(TestMedia.list(activity, 2), 1).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", toolbar.getTitle().toString());
        TestMedia.cell(TestMedia.list(activity, 2), 0).performClick(); // a tap adds the other, a second drops it
        assertEquals("2", toolbar.getTitle().toString());
        TestMedia.cell(TestMedia.list(activity, 2), 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_rename).isVisible() && menu.findItem(R.id.action_delete).isVisible()
                && menu.findItem(R.id.action_share).isVisible());
        // While items are selected, Record is hidden and Rename, Delete and Share are shown.
        assertFalse(menu.findItem(R.id.action_record).isVisible());
        menu(R.id.action_share);
        // Share starts a wrapping intent, and the send intent is read from its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("cat.mp4", uris.get(0).getLastPathSegment());

        // Selects cat.mp4 again, since Share ended the earlier selection.
        TestMedia.cell(TestMedia.list(activity, 2), 1).performLongClick();
        menu(R.id.action_rename);
        TestMedia.enterName(activity, "lion.mp4");
        // The rename stays in the same folder, and the old file must be gone.
        File lion = new File(cat.getParentFile(), "lion.mp4");
        assertTrue(lion.isFile() && !cat.exists());
        // The grid refreshes asynchronously, so this waits up to 10 s for the new name at index 1.
        TestMedia.waitFor(() -> "lion.mp4".equals(TestMedia.name(TestMedia.list(activity, 2), 1)), 10000);

        TestMedia.cell(TestMedia.list(activity, 2), 1).performLongClick();
        menu(R.id.action_delete);
        // Confirms the delete dialog.
        TestMedia.dialog(activity).findViewById(R.id.btnSubmit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Video deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(lion.exists());
        // Only dog.mp4 remains, as a one-item list.
        assertEquals("dog.mp4", TestMedia.name(TestMedia.list(activity, 1), 0));
    }

    @Test
    public void splitFromTheListSavesThePartsUnderMoviesAndALongClickTrimsThatVideo() {
        videoRow("clip.mp4", 3);
        open("Split");
        tapFirstVideo();
        // Lets the tap's posted work show the time picker dialog before it is looked up.
        ShadowLooper.idleMainLooper();
        VideosFragment list = (VideosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        HmsPickerDialog picker = (HmsPickerDialog) list.getChildFragmentManager().findFragmentByTag(HmsPickerDialog.TAG);
        // Hours 0, minutes 0, seconds 2: splits the 3 s clip at 2 s.
        picker.setTime(0, 0, 2);
        picker.pick();
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals("Saved into Videos", ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies/AVC/Split/clip");
        // Part_1 covers 0–2 s, so about 2000 ms.
        assertEquals(2000, TestMedia.facts(new File(folder, "Part_1.mp4")).durationMs, 300);
        assertTrue(TestMedia.facts(new File(folder, "Part_2.mp4")).hasVideo); // from the key frame before 2 s

        // The list now has 3 rows: clip.mp4 and the two parts under Movies.
        open("Trim");
        int clip = 0;
        while (!"clip.mp4".equals(TestMedia.name(TestMedia.list(activity, 3), clip))) clip++;
        TestMedia.cell(TestMedia.list(activity, 3), clip).performLongClick();
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimmerActivity.class.getName(), trim.getComponent().getClassName());
        // Trim receives the full clip's path, so the file lasts about 3000 ms.
        assertEquals(3000, TestMedia.facts(new File(trim.getStringExtra("Path"))).durationMs, 300);

        open("Split"); // a long click splits as a tap does
        TestMedia.cell(TestMedia.list(activity, 3), clip).performLongClick();
        ShadowLooper.idleMainLooper();
        list = (VideosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        picker = (HmsPickerDialog) list.getChildFragmentManager().findFragmentByTag(HmsPickerDialog.TAG);
        picker.setTime(0, 0, 2);
        // Clears the first split's toast so the wait below sees only the new one.
        ShadowToast.reset();
        picker.pick();
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        assertEquals("Saved into Videos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extractAudioOfAVideoWithoutSoundSaysItFailed() {
        // A video with only a video stream, made by ffmpeg's lavfi testsrc source and encoded as
        // mpeg4.
        File silent = new File(tmp.getRoot(), "silent.mp4");
        assertTrue(MediaFacts.runToFile(java.util.Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=1", "-c:v", "mpeg4", silent.getAbsolutePath())));
        TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, silent, "video/mp4");
        open("Extract Audio");
        tapFirstVideo();
        // The failure toast is awaited for up to 20 s.
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals("Something went wrong!!! Please try again!!!", ShadowToast.getTextOfLatestToast());
    }
}
