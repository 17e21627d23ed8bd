/*
 * Robolectric tests for the screens opened from FolderSelectionActivity's rows. Each test writes
 * media files under emulated external storage, inserts MediaStore rows for them, taps a folder row
 * and builds whichever activity that row started. Helpers lay the list out at a fixed size so rows
 * can be found by adapter position, drive the toolbar menu and its dialogs, and read the names the
 * rows show. The create listener set in setUp records every MediaPlayer the app creates in
 * players, so tests can check each player's data source and state, and the kept controller lets a
 * test take the opened screen through pause, stop and destroy.
 */
package com.valvoria.audiovideocreater.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J16 AudioActivity (Voice) and J17 MainActivity (Video, Image), opened from the folder screen (J2). */
@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest {
    private Application app;
    /**
     * The root under which the tests create their Music, Movies and Pictures files.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Shadows in creation order; players.get(0) is the first player the opened screen created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Set by openFolder so a test can drive the opened screen's lifecycle afterwards.
     */
    private ActivityController<? extends Activity> opened;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // Both storage permissions are granted up front, so the screens list files instead of
        // stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs for every player the app creates; the invalid-state mode is set before the app
        // makes any call on the player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
            players.add(shadow);
        });
    }

    /** Taps the folder row (1 Video .. 5 Voice, 6 Images) and starts the screen it asks for. */
    private AppCompatActivity openFolder(int position) {
        // A new folder screen is built on each call; the clicked row's target is read back from
        // the shadow's started intents.
        FolderSelectionActivity folders = Robolectric.setupActivity(FolderSelectionActivity.class);
        RecyclerView list = folders.findViewById(R.id.rvFolders);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(folders).getNextStartedActivity();
        // The class comes from the started intent's component, so the test follows whatever screen
        // the row chose.
        opened = Robolectric.buildActivity(classOf(started), started).setup();
        return (AppCompatActivity) opened.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Loads the class named in the component; if the name does not resolve, the test fails
            // with an AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(Activity activity) {
        // Idles first so list loading posted to the main looper has finished, then measures and
        // lays out at 1080 by 4000 pixels; without a layout pass the RecyclerView has no view
        // holders and findViewHolderForAdapterPosition returns null.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.rvMain);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(Activity activity, int position) {
        // The list is laid out again on every call, so a row fetched after a search or a rename
        // reflects the adapter's current contents.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void menu(AppCompatActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row, confirms Delete and returns the toast. */
    private static String delete(AppCompatActivity activity, int position) {
        // The long press selects this row, so the Delete action applies to it; btnSubmit in the
        // dialog confirms.
        row(activity, position).performLongClick();
        menu(activity, R.id.action_delete);
        TestMedia.dialog(activity).findViewById(R.id.btnSubmit).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void voiceListsPlaysAndRenamesARecording() {
        // Where J11 saves: Music/AVC/Voice, with a MediaStore row.
        File recording = TestMedia.audio(new File(storage, "Music/AVC/Voice"), "AVCVoice_1.wav", 1);
        // The recording is inserted with MIME type audio/x-wav.
        TestMedia.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, recording, "audio/x-wav");
        AppCompatActivity activity = openFolder(5);
        assertEquals(2, list(activity).getAdapter().getItemCount()); // ad row, recording
        row(activity, 1).performClick();
        // Tapping row 1 created the first player and gave it the recording's path as its source.
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("AVCVoice_1.wav", ((TextView) activity.findViewById(R.id.audio_name)).getText().toString());
        players.get(0).invokeCompletionListener(); // the track's end, then Play plays it again
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        row(activity, 1).performLongClick();
        menu(activity, R.id.action_rename);
        // The rename dialog gets the new name; the asserts below check that the file was renamed
        // on disk and that row 1 shows the new name.
        TestMedia.enterName(activity, "memo.wav");
        ShadowLooper.idleMainLooper();
        assertTrue(new File(recording.getParentFile(), "memo.wav").isFile());
        assertFalse(recording.exists());
        assertEquals("memo.wav", ((TextView) row(activity, 1).findViewById(R.id.tvName)).getText().toString());

        // The floating button starts RecordActivity.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        opened.pause().stop().destroy(); // leaving releases the player, whose seek bar loop ends
        // Idling 200 ms lets callbacks still pending after destroy run; END is the state of a
        // released player.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** The names the list shows, null for an ad row. */
    private static List<String> names(Activity activity) {
        // Every adapter position gets an entry; ad rows have no tvName, so they add null, which
        // keeps each index equal to its adapter position for the indexOf lookups below.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            TextView name = row(activity, i).findViewById(R.id.tvName);
            names.add(name == null ? null : name.getText().toString());
        }
        return names;
    }

    private static void search(AppCompatActivity activity, String query) {
        // Expands the search action and sets the query without submitting, so the filter must
        // apply on the text change alone; idling lets the filtered list settle.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void audioRenameAfterAClearedSearchActsOnThePressedFile() {
        File music = new File(storage, "Music");
        File beach = TestMedia.audio(music, "beach trip.m4a", 1);
        File evening = TestMedia.audio(music, "evening tune.wav", 1);
        // The timestamps make beach newer than evening; the steps below expect beach at row 1 and
        // evening at row 2 of the full list.
        evening.setLastModified(1_000_000_000L);
        beach.setLastModified(2_000_000_000L);
        TestMedia.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beach, "audio/mp4");
        TestMedia.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, evening, "audio/x-wav");
        // Row 3 is the Audio folder.
        AppCompatActivity activity = openFolder(3);
        row(activity, 2).performClick(); // the last audio, then a search that shows beach alone
        search(activity, "trip");
        // With beach as the only match, both Next and Previous stay on beach.
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(DataSource.toDataSource(beach.getAbsolutePath()), players.get(0).getDataSource());
        activity.findViewById(R.id.btn_previous).performClick();
        assertEquals(DataSource.toDataSource(beach.getAbsolutePath()), players.get(0).getDataSource());
        search(activity, ""); // the player's place follows beach into the whole list
        activity.findViewById(R.id.btn_next).performClick();
        // In the full list beach is at row 1, so Next moves on to evening at row 2.
        assertEquals(DataSource.toDataSource(evening.getAbsolutePath()), players.get(0).getDataSource());
        search(activity, "e"); // both, with no ad row: Previous from the second plays the first
        // A filtered list has no ad row, so row 1 is evening, the second match.
        row(activity, 1).performClick();
        activity.findViewById(R.id.btn_previous).performClick();
        assertEquals(DataSource.toDataSource(beach.getAbsolutePath()), players.get(0).getDataSource());
        // The selection below starts only after a search and its clearing, where each pressed
        // position must map back to the right file.
        search(activity, "evening");
        search(activity, "");
        // Selected: beach, then evening too, then beach no longer; rename acts on evening.
        row(activity, names(activity).indexOf("beach trip.m4a")).performLongClick();
        row(activity, names(activity).indexOf("evening tune.wav")).performClick();
        row(activity, names(activity).indexOf("beach trip.m4a")).performClick();
        menu(activity, R.id.action_rename);
        TestMedia.enterName(activity, "night walk.wav");
        ShadowLooper.idleMainLooper();
        assertTrue(new File(music, "night walk.wav").isFile());
        assertFalse(evening.exists());
        List<String> shown = Arrays.asList(null, "beach trip.m4a", "night walk.wav"); // ad row first
        assertEquals(shown, names(activity));
        search(activity, ""); // shows the search's source list again
        assertEquals(shown, names(activity));
    }

    @Test
    public void videoAndImageAreListedOpenedAndDeleted() throws IOException {
        File video = TestMedia.video(new File(storage, "Movies"), "clip.mp4", 1);
        TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        AppCompatActivity videos = openFolder(1);
        // The ad row plus the one video.
        assertEquals(2, list(videos).getAdapter().getItemCount());
        row(videos, 1).performClick();
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // The player screen gets the file's absolute path in the File extra.
        assertEquals(video.getAbsolutePath(), play.getStringExtra("File"));
        assertEquals("Video deleted successfully.", delete(videos, 1));
        assertFalse(video.exists());
        // After the delete only the ad row remains.
        assertEquals(1, list(videos).getAdapter().getItemCount());

        File image = new File(storage, "Pictures/dot.png");
        image.getParentFile().mkdirs();
        // An 8 by 8 red bitmap is saved as PNG, so the images list has a real, decodable file.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestMedia.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image, "image/png");
        AppCompatActivity images = openFolder(6);
        assertEquals(2, list(images).getAdapter().getItemCount());
        row(images, 1).performClick();
        Intent slide = shadowOf(images).getNextStartedActivity();
        assertEquals(ImageSliderActivity.class.getName(), slide.getComponent().getClassName());
        // Adapter row 1 maps to Position 0, so this extra does not count the ad row.
        assertEquals(0, slide.getIntExtra("Position", -1));
        assertEquals("Image deleted successfully.", delete(images, 1));
        assertFalse(image.exists());
    }
}
