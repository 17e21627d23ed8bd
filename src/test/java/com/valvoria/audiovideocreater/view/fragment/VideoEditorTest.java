/*
 * Exercises the video editor screen through Robolectric. Each test opens it from the home Edit
 * tile and answers its picker with a 3 s clip. It then drives Convert, Add Audio by choosing or by
 * recording, or checks the tip dialog. savedEdit uses the seen set to return only the file the
 * latest save created, so several saves in one test can each be checked. Loudness is measured by
 * running ffmpeg's volumedetect filter as an external process, so an ffmpeg binary must be on the
 * PATH.
 */
package com.valvoria.audiovideocreater.view.fragment;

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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.host.MediaFacts;
import com.valvoria.audiovideocreater.view.activity.VideoEditorActivity;
import com.valvoria.audiovideocreater.widgets.AvcVideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J8 Edit: Convert at the slider's volume (or without audio), Add Audio by choosing and by recording, the tip. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Save folder named after the picked clip.mp4.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "Movies/AVC/Edit/clip");
    /**
     * Names savedEdit has already returned. JUnit makes a new instance for every test method, so
     * this set starts empty in each test.
     */
    private final Set<String> seen = new HashSet<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
    }

    /** Taps HomeFragment's Edit tile, starts the screen it asks for and picks a 3 s clip.mp4. */
    private VideoEditorActivity openWithVideo() {
        // The Edit tile only asks for the screen. The activity is built from that intent so its
        // extras arrive.
        Intent started = shadowOf(TestMedia.tapHomeTile("Edit")).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), started.getComponent().getClassName());
        VideoEditorActivity activity = Robolectric.buildActivity(VideoEditorActivity.class, started).setup().get();
        Uri video = TestMedia.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                TestMedia.video(tmp.getRoot(), "clip.mp4", 3), "video/mp4");
        // Picks the clip at once, so every test starting here has a loaded 3 s video.
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, video);
        return activity;
    }

    /**
     * Consumes the pending request, checks its action and returns the uri as the result's data.
     */
    private static void answer(Activity activity, String action, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the app's toast and returns the one new AVCEdit_ file with that extension. */
    private File savedEdit(String extension) {
        // The toast is reset once seen, so the next savedEdit waits for a new toast instead of
        // matching this one again.
        TestMedia.waitFor(() -> "Saved into Gallery/Videos".equals(ShadowToast.getTextOfLatestToast()), 60000);
        ShadowToast.reset();
        // Filters by prefix and unseen name, not by extension. A save with the wrong extension
        // therefore fails the extension check, not the count.
        File[] out = saved.listFiles((dir, name) -> name.startsWith("AVCEdit_") && !seen.contains(name));
        assertEquals(1, out.length);
        seen.add(out[0].getName());
        assertTrue(out[0].getName().endsWith(extension));
        return out[0];
    }

    /** ffmpeg's mean volume of the file's audio, in dB. */
    private static double meanVolume(File file) throws Exception {
        // "-f null -" decodes without writing any output. redirectErrorStream folds ffmpeg's
        // stderr log, where the volume stats appear, into the stream read below.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-i", file.getAbsolutePath(),
                "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        // The whole log is read before waitFor, so a full output pipe cannot stall the process.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        // A line such as "mean_volume: -20.5 dB" yields -20.5. If no such line appears, the
        // assertion message is the full log.
        Matcher m = Pattern.compile("mean_volume: (-?[0-9.]+) dB").matcher(log);
        assertTrue(log, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void convertSavesTheVideoAtTheSliderVolumeOrWithoutAudio() throws Exception {
        VideoEditorActivity activity = openWithVideo();
        ((SeekBar) activity.findViewById(R.id.sbAudio1)).setProgress(50);
        // Slider progress 50 out of the default maximum of 100.
        activity.findViewById(R.id.btnConvert).performClick();
        File half = savedEdit(".mp4");
        MediaFacts.Facts facts = TestMedia.facts(half);
        assertTrue(facts.hasVideo && facts.hasAudio);
        assertEquals(3000, facts.durationMs, 300);
        // Halving the amplitude changes the level by 20·log10(0.5) ≈ −6.02 dB. So the source's
        // mean minus the output's mean should be about 6 dB, within 1 dB.
        double drop = meanVolume(new File(tmp.getRoot(), "clip.mp4")) - meanVolume(half);
        assertEquals(6.0, drop, 1.0);

        ((SeekBar) activity.findViewById(R.id.sbAudio1)).setProgress(0);
        activity.findViewById(R.id.btnConvert).performClick();
        // At progress 0 the output is expected to have no audio stream at all, not a silent one.
        facts = TestMedia.facts(savedEdit(".mp4"));
        assertTrue(facts.hasVideo);
        assertFalse(facts.hasAudio);
        assertEquals(3000, facts.durationMs, 300);
    }

    @Test
    public void addAudioByChoosingMixesBothTracks() {
        VideoEditorActivity activity = openWithVideo();
        activity.findViewById(R.id.btnAddAudio).performClick();
        // Add Audio reveals the second volume slider.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sbAudio2).getVisibility());
        activity.findViewById(R.id.btnChooseAudio).performClick();
        // Peeked, not taken, so answer can still consume this same request next.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, request.getData());
        // A 4 s song is chosen for the 3 s video, and the result is still expected to last 3 s.
        answer(activity, Intent.ACTION_PICK, TestMedia.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TestMedia.audio(tmp.getRoot(), "song.mp3", 4), "audio/mpeg"));

        // The mixed result is saved as .mkv, unlike Convert's .mp4.
        MediaFacts.Facts facts = TestMedia.facts(savedEdit(".mkv"));
        assertTrue(facts.hasVideo && facts.hasAudio);
        assertEquals(3000, facts.durationMs, 300);
    }

    @Test
    public void addAudioByRecordingRecordsWhileTheVideoPlaysMutedThenMixes() {
        VideoEditorActivity activity = openWithVideo();
        activity.findViewById(R.id.btnAddAudio).performClick();
        activity.findViewById(R.id.fabRecord).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // The grant is made on the application shadow, then the activity callback is invoked
        // directly with the requested code and permissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        VideoView videoView = activity.findViewById(R.id.videoView);
        // Reads the shadow's private "player" field by reflection to inspect the playing
        // MediaPlayer.
        MediaPlayer player = ReflectionHelpers.getField(Shadow.extract(videoView), "player");
        assertTrue(player.isPlaying());
        // Left volume 0 shows the video plays muted while recording.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        // A second tap restarts the recording: the first recorder gives up the mic.
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The first recorder is read before the second tap replaces this field, so its released
        // state can be checked afterwards.
        MediaRecorder first = ReflectionHelpers.getField(editor, "mediaRecorder");
        activity.findViewById(R.id.fabRecord).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(first)).getState());

        // Advancing 4 s is past the 3 s clip's end.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the video ends: the recording stops
        MediaFacts.Facts facts = TestMedia.facts(savedEdit(".mkv"));
        assertTrue(facts.hasVideo && facts.hasAudio);
        assertEquals(3000, facts.durationMs, 300);
        // Replays the clip to its end. After the merge this must start no second save, and the
        // progress bar must stay hidden.
        videoView.start(); // played to its end again: nothing more to stop or merge
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        activity.findViewById(R.id.fabRecord).performClick(); // and once more after the merge
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // savedEdit skips names already in seen, so this finds the third recording's file, not an
        // earlier one.
        assertTrue(TestMedia.facts(savedEdit(".mkv")).hasAudio);

        // Leaving the screen ends the player's seek bar polling.
        AvcVideoView view = activity.findViewById(R.id.avcVideoView);
        ((ViewGroup) view.getParent()).removeView(view);
        // After the view is detached, its handler must hold no pending seek bar runnable.
        assertFalse(view.getMHandler().hasCallbacks(view.getRunnable()));
    }

    @Test
    public void tipShowsUntilTickedAway() {
        // Built directly, without the Edit tile or a picked video. With no stored preference, the
        // tip dialog is added under the tag "dialog".
        VideoEditorActivity activity = Robolectric.setupActivity(VideoEditorActivity.class);
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        DialogFragment tip = (DialogFragment) editor.getChildFragmentManager().findFragmentByTag("dialog");
        assertNotNull(tip);
        View dialog = tip.requireView();
        assertEquals("Tip", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.cbShow)).setChecked(true);
        // With cbShow ticked, submitting stores VideoEditorTip = true in the "AVC" preferences.
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertTrue(app.getSharedPreferences("AVC", Context.MODE_PRIVATE).getBoolean("VideoEditorTip", false));

        // A second activity reads that preference and adds no tip dialog.
        activity = Robolectric.setupActivity(VideoEditorActivity.class);
        editor = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertNull(editor.getChildFragmentManager().findFragmentByTag("dialog"));
    }
}
