/*
 * Drives the audio merge screen under Robolectric as a user would. Each test opens the screen from
 * the home tile and answers its document picker with generated audio rows inserted into
 * MediaStore. It then presses Merge or Copy and waits for the success toast. The output is found
 * by its AVCMergeAudio_ prefix and extension, and its duration is checked against the sum of the
 * kept inputs. The oneAlsoAsClip field changes how pick builds its result, so a test that sets it
 * clears it again before the next pick.
 */
package com.valvoria.audiovideocreater.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.view.activity.MergeAudioActivity;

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

/** J10 Merge Audio: Merge and Copy join the picked audios; fewer than two and mixed codecs are refused. */
@RunWith(RobolectricTestRunner.class)
public class MergeAudioTest {
    /**
     * Generated source audio goes into this folder, which is fresh for every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * press expects exactly one AVCMergeAudio_ file with the given extension in this folder, so
     * each test saves at most once per extension.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "Music/AVC/Merge/Audio");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, ahead of openFromHome building any screen.
        Host.install(app);
    }

    /** Taps HomeFragment's Merge Audio tile and starts the screen it asks for. */
    private MergeAudioActivity openFromHome() {
        // The tile only asks for the screen. The intent's target is checked, and the activity is
        // then built from that same intent so its extras reach it.
        Intent started = shadowOf(TestMedia.tapHomeTile("Merge Audio")).getNextStartedActivity();
        assertEquals(MergeAudioActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MergeAudioActivity.class, started).setup().get();
    }

    /**
     * The mime is stored with the row apart from the file name. Tests pair .aac with audio/aac and
     * .mp3 with audio/mpeg.
     */
    private Uri audio(String name, int seconds, String mime) {
        return TestMedia.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TestMedia.audio(tmp.getRoot(), name, seconds), mime);
    }

    /** The picker's answer to one pick: as data, or (as its multiple selection gives it) also as clip data. */
    private boolean oneAlsoAsClip;

    /** Answers the open picker with the uris, as a multiple selection when there are several. */
    private void pick(Activity activity, Uri... uris) {
        // Consumes the pending picker request and fails if there is none, so pick must follow
        // opening the screen or a btnSelect click.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Intent result = new Intent();
        // A single uri goes in data. With oneAlsoAsClip set, the same uri is also sent as a
        // one-item clip.
        if (uris.length == 1) {
            result.setData(uris[0]);
        }
        if (uris.length > 1 || oneAlsoAsClip) {
            // The first uri seeds the clip and the loop appends the rest, so clip order follows
            // argument order: three uris give items 0, 1 and 2.
            ClipData clip = ClipData.newRawUri("audios", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        // Runs the posted result handling so the list is filled before the caller asserts on it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Measuring and laying out at 1080x1920 makes the RecyclerView bind its rows, so
     * findViewHolderForAdapterPosition returns a holder. It is called again after a change so the
     * layout is redone.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rvMergeAudio);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Presses the button and returns the merged file once the app reports it saved. */
    private File press(Activity activity, int button, String extension) {
        activity.findViewById(button).performClick();
        // The save is awaited by polling for the toast for up to 60 s.
        TestMedia.waitFor(() -> "Saved into Gallery/Audios".equals(ShadowToast.getTextOfLatestToast()), 60000);
        File[] out = saved.listFiles((dir, name) -> name.startsWith("AVCMergeAudio_") && name.endsWith(extension));
        assertEquals(1, out.length);
        return out[0];
    }

    @Test
    public void mergeReencodesTheListedAudiosIntoOne() {
        MergeAudioActivity activity = openFromHome();
        pick(activity, audio("one.aac", 2, "audio/aac"), audio("two.mp3", 3, "audio/mpeg"),
                audio("three.aac", 1, "audio/aac"));
        RecyclerView list = list(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        // Deleting the third row (the 1 s three.aac) leaves 2 s + 3 s, which is the 5000 ms
        // expected from the merge.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgDelete).performClick();
        assertEquals(2, list(activity).getAdapter().getItemCount());

        File merged = press(activity, R.id.btnMerge, ".aac");
        // The duration is allowed 300 ms either way.
        assertEquals(5000, TestMedia.facts(merged).durationMs, 300);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void copyJoinsSameCodecAudios() {
        MergeAudioActivity activity = openFromHome();
        pick(activity, audio("one.mp3", 2, "audio/mpeg"), audio("two.mp3", 3, "audio/mpeg"));
        // Both rows are audio/mpeg, so Copy stays enabled and the joined file keeps the .mp3
        // extension.
        assertTrue(activity.findViewById(R.id.btnCopy).isEnabled());

        File copied = press(activity, R.id.btnCopy, ".mp3");
        assertEquals(5000, TestMedia.facts(copied).durationMs, 300);
    }

    @Test
    public void fewerThanTwoAndMixedCodecsAreRefused() {
        MergeAudioActivity activity = openFromHome();
        // Applies only to this one pick and is cleared straight after, so the later pick sends
        // plain data.
        oneAlsoAsClip = true;
        pick(activity, audio("one.aac", 2, "audio/aac"));
        oneAlsoAsClip = false;
        assertEquals(1, list(activity).getAdapter().getItemCount());
        activity.findViewById(R.id.btnMerge).performClick();
        assertEquals("At least 2 audio files need", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnCopy).performClick();
        // Copy's refusal is matched only by its ending.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("2 audio files need"));

        // btnSelect opens the picker again. Adding an audio/mpeg row to the audio/aac one brings
        // the codec toast and disables Copy.
        activity.findViewById(R.id.btnSelect).performClick();
        pick(activity, audio("two.mp3", 2, "audio/mpeg"));
        assertEquals("Since files are not in same codec, you cannot copy into single file.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnCopy).isEnabled());
    }
}
