/*
 * Robolectric tests for the app's two launcher entries. The dashboard's feature list has section
 * headers that collapse and expand their tiles, and the folder list has rows that each start a
 * screen with a Type extra. tap clicks a row, idles, and lays the list out again at 1080 by 1920,
 * so later lookups by adapter position find view holders for the new item count.
 */
package com.valvoria.audiovideocreater.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.AVCApp;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.Type;
import com.valvoria.audiovideocreater.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J1 (home) and J2 (folders): the two launcher screens. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    @Before
    public void setUp() {
        Host.install(RuntimeEnvironment.getApplication());
    }

    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles so the adapter change is applied, then measures and lays out; without a layout
        // pass, positions that appeared after the tap would have no view holders.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static String label(RecyclerView list, int position) {
        // Reads tvIconified from the row at that position; headers and tiles alike have it.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tvIconified)).getText().toString();
    }

    @Test
    public void homeShowsSectionsThatCollapseAndTheMenuToasts() {
        // Limited to this package, so only the app's own launcher activities are listed; the
        // dashboard is expected first and the folder screen second.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(DashboardActivity.class.getName(), entries.get(0).activityInfo.name);
        assertEquals(FolderSelectionActivity.class.getName(), entries.get(1).activityInfo.name);
        // The dashboard is built from the resolved launcher intent, as a launcher would start it.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class,
                launcher.setClassName(RuntimeEnvironment.getApplication(), entries.get(0).activityInfo.name)).setup().get();
        assertTrue(activity.getApplication() instanceof AVCApp);
        RecyclerView features = activity.findViewById(R.id.rvFeatures);
        tap(features, 0); // collapse Video
        tap(features, 0); // and expand it again
        // Collapsing and expanding again restores all 15 items; with Video at 0 and Audio at 8,
        // Video has seven tiles, positions 1 to 7.
        assertEquals(15, features.getAdapter().getItemCount());
        assertEquals("Video", label(features, 0));
        assertEquals("WhatsApp Status", label(features, 1));
        assertEquals("Audio", label(features, 8));

        tap(features, 0);
        // Collapsing Video removes its seven tiles: 15 - 7 = 8 items, and Audio moves up to 1.
        assertEquals(8, features.getAdapter().getItemCount());
        assertEquals("Audio", label(features, 1));
        tap(features, 1); // collapse Audio as well: Image moves up to 2
        // Collapsing Audio removes its three tiles: 8 - 3 = 5 items, namely the Video, Audio and
        // Image headers and Image's two tiles.
        assertEquals(5, features.getAdapter().getItemCount());
        assertEquals("Image", label(features, 2));
        assertEquals("Create Meme", label(features, 3));

        // A view made again for the same fragment (as back from the back stack) lists each tile once.
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // commitNow runs each transaction at once, so the view is torn down and made again before
        // the count below is read.
        activity.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        assertEquals(15, ((RecyclerView) activity.findViewById(R.id.rvFeatures)).getAdapter().getItemCount());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Calls the options handler directly with the toolbar's audio item.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_audio));
        assertEquals("Audios selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foldersOpenTheirScreensWithTheType() {
        FolderSelectionActivity activity = Robolectric.setupActivity(FolderSelectionActivity.class);
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()); // textViewHeader alone shows it
        RecyclerView folders = activity.findViewById(R.id.rvFolders);
        // Seven rows; the six folders are read from position 1, hence the i + 1 below.
        assertEquals(7, folders.getAdapter().getItemCount());
        String[] labels = {"Video", "Record", "Audio", "Text to Speech", "Voice", "Images"};
        // Parallel arrays: index i holds the label, the screen class and the Type extra expected
        // for row i + 1.
        Class<?>[] screens = {MainActivity.class, MainActivity.class, AudioActivity.class,
                AudioActivity.class, AudioActivity.class, MainActivity.class};
        Type[] types = {Type.Video, Type.Record, Type.Audio, Type.TTS, Type.Voice, Type.Image};
        for (int i = 0; i < labels.length; i++) {
            View row = folders.findViewHolderForAdapterPosition(i + 1).itemView;
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.tvLabel)).getText().toString());
            row.performClick();
            // Popping the started intent here means each pass reads the intent of its own row's
            // click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getSerializableExtra("Type"));
        }
    }
}
