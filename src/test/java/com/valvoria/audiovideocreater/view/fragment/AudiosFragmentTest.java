/*
 * Robolectric tests for the audio list that the home menu's audio item opens in FeatursActivity.
 * Each test writes short tones as MediaStore audio rows with chosen modification times, opens the
 * screen and drives the list rows, the bottom player sheet, the toolbar menu and search. It then
 * checks files, toasts, started intents and the player. Every MediaPlayer the app builds is
 * recorded by the create listener set in setUp, so assertPlays can inspect the player's data
 * source and state. The list helper lays the RecyclerView out at a fixed size before any row is
 * read.
 */
package com.valvoria.audiovideocreater.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.view.activity.FeatursActivity;
import com.valvoria.audiovideocreater.view.activity.TTSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J15, Audio: FeatursActivity's AudiosFragment lists music, plays it, searches, renames, deletes, shares. */
@RunWith(RobolectricTestRunner.class)
public class AudiosFragmentTest {
    private Application app;
    /**
     * Filled in creation order by the create listener. assertPlays expects exactly one entry, so
     * the screen must reuse a single player across all tracks.
     */
    private final List<android.media.MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // Both storage permissions are granted before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, a call in a state the player does not allow throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
    }

    /** A music row for a short tone in <external storage>/<folder>, the newest made last. */
    private File music(String folder, String name, long modified) {
        // Each tone lasts one second. Its modification time decides its place, and the tests show
        // rows sorted newest first.
        File file = TestMedia.audio(new File(Environment.getExternalStorageDirectory(), folder), name, 1);
        file.setLastModified(modified);
        TestMedia.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, "audio/mpeg");
        return file;
    }

    private FeatursActivity open() {
        return TestMedia.openFromHomeMenu(R.id.menu_audio);
    }

    private static String title(FeatursActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static RecyclerView list(FeatursActivity activity) {
        // Idles first so pending list updates land, then measures and lays out at 1080 by 4000.
        // findViewHolderForAdapterPosition only returns holders for laid-out rows, and the tall
        // size makes every row of these small lists one.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.rvFiles);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(FeatursActivity activity, int position) {
        // Throws NullPointerException when the position has no holder, for example past the
        // adapter's count.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(FeatursActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.tvName)).getText().toString();
    }

    private static void menu(FeatursActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        // Idling lets any dialog, toast or started activity posted by the action be in place
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void assertPlays(File file) {
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        // The expected source is built from the file's absolute path, so the screen must play the
        // file by its path.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void tapPlaysInTheSheetAndTheControlsStayOnRealRows() {
        // Times of 1e9, 2e9 and 3e9 ms fix the order as fresh, mid, old.
        File old = music("Music", "old.mp3", 1_000_000_000L);
        File mid = music("Music", "mid.mp3", 2_000_000_000L);
        File fresh = music("Music", "fresh.mp3", 3_000_000_000L);
        FeatursActivity activity = open();
        RecyclerView list = list(activity);
        assertEquals(5, list.getAdapter().getItemCount()); // ad row, three audios, ad row
        // With an ad row at 0, the real rows sit at positions 1 to 3, newest first.
        assertEquals("fresh.mp3", name(activity, 1));
        assertEquals("old.mp3", name(activity, 3));

        row(activity, 1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioSheet).getVisibility());
        assertEquals("fresh.mp3", ((TextView) activity.findViewById(R.id.tvAudioName)).getText().toString());
        assertPlays(fresh);
        activity.findViewById(R.id.imgPrevious).performClick(); // first real row: stays
        assertPlays(fresh);
        // imgPlay toggles playback, so a started track pauses.
        activity.findViewById(R.id.imgPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
        row(activity, 2).performClick(); // a tap while paused plays the tapped row
        assertPlays(mid);
        // From mid, imgNext1 moves to old. imgNext then has no real row after it, and the trailing
        // ad row is never played.
        activity.findViewById(R.id.imgNext1).performClick();
        activity.findViewById(R.id.imgNext).performClick(); // last real row: stays
        assertPlays(old);
        // imgPrevious1 steps back one real row, from old to mid.
        activity.findViewById(R.id.imgPrevious1).performClick();
        assertPlays(mid);

        SeekBar seek = activity.findViewById(R.id.seekBar1);
        // The max follows the one-second tone in milliseconds, 1000 give or take 100.
        assertEquals(1000, seek.getMax(), 100);
        // The listener is called directly with fromUser true, as a drag would. Position 600 then
        // has to reach the player as a seek to 600 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 600, true);
        ShadowLooper.idleMainLooper();
        assertEquals(600, players.get(0).getCurrentPosition());

        // A search's list holds no ad rows, and the player's place follows the playing audio into it.
        TestMedia.search(activity, "D");
        // "D" matches mid.mp3 and old.mp3 but not fresh.mp3, so matching ignores case. mid is now
        // row 0, and Previous has nothing before it.
        assertEquals("mid.mp3", name(activity, 0));
        activity.findViewById(R.id.imgPrevious).performClick();
        assertPlays(mid);
        activity.findViewById(R.id.imgNext).performClick();
        assertPlays(old);
        // Where the playing audio is not shown, a track's end (its Next) plays one that is.
        TestMedia.search(activity, "FRE");
        // "FRE" leaves only fresh.mp3, one row and no ads. Completing old, which is not shown,
        // moves play to fresh.
        assertEquals(1, list(activity).getAdapter().getItemCount());
        shadowOf(players.get(0)).invokeCompletionListener();
        assertPlays(fresh);
        // A search that shows none leaves the ended track as it is, to be played again.
        TestMedia.search(activity, "zzz");
        // With nothing shown, the end of fresh leaves it completed. Previous has no row to go to,
        // and Play restarts the same track.
        shadowOf(players.get(0)).invokeCompletionListener();
        activity.findViewById(R.id.imgPrevious).performClick();
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(players.get(0)).getState());
        activity.findViewById(R.id.imgPlay).performClick();
        assertPlays(fresh);
        // A cleared search lists all again, with no ad rows, from the playing audio on to the last.
        TestMedia.search(activity, "");
        // From fresh at the top of the full list, Next goes to mid and then to old.
        activity.findViewById(R.id.imgNext).performClick();
        assertPlays(mid);
        activity.findViewById(R.id.imgNext).performClick();
        assertPlays(old);

        // The toolbar's record and text-to-speech items start RecordActivity and TTSActivity.
        menu(activity, R.id.action_record);
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(activity, R.id.action_text_speech);
        assertEquals(TTSActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Paused, then the list leaves: the player is released and its seek bar loop ends.
        activity.findViewById(R.id.imgPlay).performClick();
        // commitNow removes the fragment at once. The 200 ms of idle time lets any seek bar
        // callbacks still scheduled run before the state check.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().getFragments().get(0)).commitNow();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    private static void rename(FeatursActivity activity, String name) {
        // Opens rename from the toolbar, then types the new name into the dialog through
        // TestMedia.enterName.
        menu(activity, R.id.action_rename);
        TestMedia.enterName(activity, name);
    }

    @Test
    public void renameKeepsTheMusicListedThenDeleteAndShare() {
        // Music the saving app flagged as such, in a folder the scanner would not count as music.
        File song = music(Environment.DIRECTORY_RECORDINGS, "song.mp3", 1_000_000_000L);
        File other = music(Environment.DIRECTORY_RECORDINGS, "other.mp3", 2_000_000_000L);
        FeatursActivity activity = open();
        // other.mp3 is newer and takes row 1, so song.mp3 is row 2.
        assertEquals("song.mp3", name(activity, 2));

        row(activity, 2).performLongClick();
        row(activity, 2).performLongClick(); // again on the selected row: still one selected
        assertEquals("1", title(activity));
        rename(activity, "other.mp3"); // the name of another file there: both are kept
        assertTrue(song.isFile());
        assertTrue(other.isFile());
        row(activity, 2).performLongClick();
        rename(activity, "tune.mp3");
        File tune = new File(song.getParentFile(), "tune.mp3");
        assertTrue(tune.isFile());
        assertFalse(song.exists());
        // Four rows: two ads, other and tune. The renamed file keeps its place at row 2.
        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals("tune.mp3", name(activity, 2));

        row(activity, 1).performLongClick();
        // Deletes other.mp3 at row 1 once the dialog's submit is pressed. The count drops to 3 and
        // the title returns to "Audios" with nothing selected.
        menu(activity, R.id.action_delete);
        TestMedia.dialog(activity).findViewById(R.id.btnSubmit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Audio deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(other.exists());
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Audios", title(activity));

        row(activity, 1).performLongClick();
        menu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Even one selected file goes out as ACTION_SEND_MULTIPLE, with a content uri under the
        // app's FileProvider authority.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("com.valvoria.audiovideocreater.fileprovider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("/tune.mp3"));
    }

    @Test
    public void emptyListAndADeleteWithNothingSelected() {
        FeatursActivity activity = open();
        assertEquals(2, list(activity).getAdapter().getItemCount()); // the two ad rows only
        // Nothing has played yet, so the player sheet stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.audioSheet).getVisibility());

        File song = music("Music", "song.mp3", 1_000_000_000L);
        // Reopened because the first screen was built before the song's row existed.
        activity = open();
        // The search shows unselected rows, so Delete, still on the menu, finds nothing selected.
        row(activity, 1).performLongClick();
        TestMedia.search(activity, "song");
        menu(activity, R.id.action_delete);
        TestMedia.dialog(activity).findViewById(R.id.btnSubmit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Audios selected", ShadowToast.getTextOfLatestToast()); // the home menu's, no delete toast
        assertTrue(song.isFile());
        // The search list holds only song.mp3, with no ad rows, and the file is still on disk.
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }
}
