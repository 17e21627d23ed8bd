/*
 * Tests the still-camera screen (CameraXActivity with its navigation host) and the video recorder
 * screen (CameraActivity) under Robolectric. Screens open either from a home tile or from a bare
 * intent. Every screen opened through open() is tracked and closed after the test. For photos,
 * photoShown waits until the output directory holds the expected number of JPEGs and the
 * navigation host shows PhotoFragment with a drawable. It then checks the newest file's width and
 * the file_name argument. The permission test answers the camera dialog once each way.
 */
package com.valvoria.audiovideocreater.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.android.example.cameraxbasic.fragments.PhotoFragment;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.host.MediaFacts;
import com.valvoria.audiovideocreater.view.activity.CameraXActivity;
import com.valvoria.audiovideocreater.view.fragment.PermissionsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J14 Take Picture (CameraXActivity, nav graph, Camera2BasicFragment) and J9 Record video (CameraActivity). */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Application app;
    /** Screens to close after the test: LocalBroadcastManager outlives a test with its receivers. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
    }

    @After
    public void tearDown() {
        // Closing in lifecycle order, pause then stop then destroy, lets each screen run its own
        // teardown callbacks.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume before the test touches it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** Taps the home tile with that title and returns the intent it starts. */
    private static Intent homeTile(String title) {
        return shadowOf(TestMedia.tapHomeTile(title)).getNextStartedActivity();
    }

    private static Fragment shown(CameraXActivity activity) {
        // The navigation host sits in fragment_container. Its current destination is found in the
        // host's child fragment manager under the same id.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return host.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for a new JPEG in the output directory and for PhotoFragment to show it. */
    private static void photoShown(CameraXActivity activity, File dir, int count) {
        // Three conditions must hold together, for up to 10 s: the file count matches, the
        // destination is PhotoFragment, and its root ImageView has a drawable.
        TestMedia.waitFor(() -> dir.listFiles().length == count && shown(activity) instanceof PhotoFragment
                && ((ImageView) shown(activity).requireView()).getDrawable() != null, 10000);
        File newest = null;
        // The newest file is picked by lastModified; with >=, a later-listed file wins a tie.
        for (File f : dir.listFiles()) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        Bitmap jpeg = BitmapFactory.decodeFile(newest.getAbsolutePath());
        assertNotNull(jpeg);
        assertEquals(1920, jpeg.getWidth());
        // PhotoFragment must have been handed the path of the file that was just written.
        assertEquals(newest.getAbsolutePath(), shown(activity).requireArguments().getString("file_name"));
    }

    @Test
    public void takePictureWithShutterAndVolumeDown() {
        // The permission is granted before opening, so no permission dialog appears on this path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = homeTile("Take Picture");
        assertEquals(CameraXActivity.class.getName(), intent.getComponent().getClassName());
        // The directory is emptied first so the photo counts start at zero; the Kotlin companion
        // object exposes getOutputDirectory.
        File dir = CameraXActivity.Companion.getOutputDirectory(app);
        for (File f : dir.listFiles()) f.delete();

        CameraXActivity activity = open(CameraXActivity.class, intent);
        // Idling lets the navigation graph reach its first destination.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof Camera2BasicFragment);
        activity.findViewById(R.id.picture).performClick();
        photoShown(activity, dir, 1);

        // Back pops PhotoFragment and returns to the camera fragment, ready for a second shot.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof Camera2BasicFragment);
        // Volume-down acts as the shutter, so the count goes from 1 to 2.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        photoShown(activity, dir, 2);
    }

    /** Answers CameraXActivity's camera permission dialog. */
    private CameraXActivity answerDialog(int result) {
        // No camera permission is granted yet, so opening the screen raises the request answered
        // below.
        CameraXActivity activity = open(CameraXActivity.class, new Intent("STILL_CAPTURE"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant goes to the shadow application only in the granted case, so later permission
        // checks agree with the answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void permissionDialogDeniedStaysGrantedMovesOn() {
        CameraXActivity denied = answerDialog(PackageManager.PERMISSION_DENIED);
        assertEquals("Permission request denied", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(denied) instanceof PermissionsFragment);

        // This second screen is opened in the same test; tearDown closes both.
        CameraXActivity granted = answerDialog(PackageManager.PERMISSION_GRANTED);
        assertEquals("Permission request granted", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(granted) instanceof Camera2BasicFragment);
    }

    @Test
    public void recordVideoFromHomeTile() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent intent = homeTile("Record");
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = open(CameraActivity.class, intent);
        ShadowLooper.idleMainLooper();
        TextView video = activity.findViewById(R.id.video);
        video.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Stop", video.getText().toString());
        // This is a real 1.5 s sleep between taps, not looper time; the saved file must then probe
        // at 1000 ms or more.
        Thread.sleep(1500);
        video.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Record", video.getText().toString());

        // Exactly one video must land in Movies/AVC/Record, and the latest toast names it.
        File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "Movies/AVC/Record").listFiles();
        assertEquals(1, saved.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getName()));
        MediaFacts.Facts facts = TestMedia.facts(saved[0]);
        assertTrue(facts.hasVideo);
        assertTrue(facts.durationMs >= 1000);
    }
}
