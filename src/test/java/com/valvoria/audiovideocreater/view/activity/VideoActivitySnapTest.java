/*
 * Robolectric tests that drive the video snap screen end to end. A home tile starts VideoActivity,
 * which asks for a document and plays the picked video in the player it already built. The Snap
 * menu item saves the frame at the player's position as a MediaStore image, and Share offers the
 * picked video. A second test runs FrameSaver directly with a position past the clip's end and
 * expects its failure text, and a third checks that cancelling the picker finishes the screen.
 * Clip files live in a per-test temporary folder.
 */
package com.valvoria.audiovideocreater.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;


import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.asynctask.FrameSaver;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J7 Snap: the Home tile opens VideoActivity; pick, play, menu Snap saves the frame; Share. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivitySnapTest {
    /**
     * Each test gets its own directory, removed afterwards, so a clip made in one test never shows
     * up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so every test starts from the same installed
        // application.
        Host.install(app);
    }

    /**
     * Checks that the tile started VideoActivity, then builds that activity from the very same
     * intent through setup(), so it sees whatever extras the tile put in.
     */
    private VideoActivity openFromTile() {
        Intent started = shadowOf(TestMedia.tapHomeTile("Snap")).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VideoActivity.class, started).setup().get();
    }

    @Test
    public void snapSavesTheFrameAtThePlayersPositionAndShareOffersTheVideo() throws Exception {
        // A four-second clip leaves room for the 1.5 s of play below without reaching the end.
        File video = TestMedia.video(tmp.newFolder(), "clip.mp4", 4);
        Uri uri = TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        VideoActivity activity = openFromTile();
        // The activity asks for a document by itself on start, and the test answers that request
        // in place of a real picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        PlayerView playerView = activity.findViewById(R.id.playerView);
        // Taken before the result arrives, so the identity check below can tell whether a new
        // player replaced this one.
        SimpleExoPlayer shown = playerView.getPlayer();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertSame(shown, playerView.getPlayer()); // the player already built plays it: no second one
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // it plays for 1.5 s

        assertEquals(2, shadowOf(activity).getOptionsMenu().size()); // Snap and Share: what it acts on
        shadowOf(activity).clickMenuItem(R.id.action_snap);
        // Saving finishes asynchronously, so the test polls for a toast for up to 20000 ms.
        TestMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals("Saved into Gallery/Images", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, row.getCount());
            assertTrue(row.moveToFirst());
            // The name carries the player's position in microseconds: about 1.5 s of play.
            Matcher name = Pattern.compile("clip_(\\d+)\\.jpg").matcher(row.getString(2));
            assertTrue(row.getString(2), name.matches());
            // Worked: 1.5 s of play is 1,500,000 µs, and the delta of 100,000 accepts any name
            // from clip_1400000.jpg to clip_1600000.jpg.
            assertEquals(1500000, Long.parseLong(name.group(1)), 100000);
            // The trailing slash is stripped before comparing, so the relative path matches with
            // or without one. The last folder is the clip's name without its extension.
            assertEquals("Pictures/AVC/Snap/clip", row.getString(1).replaceAll("/$", ""));
            Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
            try (InputStream in = app.getContentResolver().openInputStream(image)) {
                // Decoding the stored bytes shows that a real JPEG was written, not just a row.
                Bitmap frame = BitmapFactory.decodeStream(in);
                assertNotNull(frame);
                assertEquals(320, frame.getWidth());
                assertEquals(240, frame.getHeight());
            }
        }

        // Share sends the picked video's own uri, not the snapped image, as an ACTION_SEND wrapped
        // in a chooser.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFramePastTheEndIsReportedAsFailed() throws Exception {
        File video = TestMedia.video(tmp.newFolder(), "clip.mp4", 1);
        Uri uri = TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        String[] result = new String[1];
        // 5_000_000 µs is five seconds, past the end of the one-second clip. The callback gets a
        // message in place of a path, and the one-element array lets the lambda hand it back.
        new FrameSaver(app, uri, 5_000_000L, path -> result[0] = path).execute();
        TestMedia.waitFor(() -> result[0] != null, 20000);
        assertEquals("Something went wrong!!! Please try again!!!", result[0]);
    }

    @Test
    public void cancelledPickerClosesTheScreen() {
        VideoActivity activity = openFromTile();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data must finish the activity.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
