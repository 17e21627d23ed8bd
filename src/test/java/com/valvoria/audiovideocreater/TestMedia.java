package com.valvoria.audiovideocreater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.host.MediaFacts;
import com.valvoria.audiovideocreater.view.activity.DashboardActivity;
import com.valvoria.audiovideocreater.view.activity.FeatursActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Media made for a test by Debian's ffmpeg, its facts by ffprobe, waiting for the app's workers,
 * and the home screen's tiles, where the jobs start.
 */
public final class TestMedia {
    private TestMedia() {
    }

    /** A test-picture video (mpeg4 320x240, 10 fps) with a tone, of the given length. */
    public static File video(File dir, String name, double seconds) {
        return make(dir, name, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
    }

    /** A tone of the given length; the codec follows the name's extension unless args name one. */
    public static File audio(File dir, String name, int seconds, String... codec) {
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=330:duration=" + seconds));
        args.addAll(Arrays.asList(codec));
        return make(dir, name, args.toArray(new String[0]));
    }

    private static File make(File dir, String name, String... args) {
        dir.mkdirs();
        File out = new File(dir, name);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        command.add(out.getAbsolutePath());
        if (!MediaFacts.runToFile(command) || !out.isFile()) throw new IllegalStateException("ffmpeg failed for " + name);
        return out;
    }

    /** A MediaStore row (the host's provider) for a file that is already in place. */
    public static Uri insert(Context context, Uri collection, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (collection.toString().contains("audio")) values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return context.getContentResolver().insert(collection, values);
    }

    public static MediaFacts.Facts facts(File file) {
        return MediaFacts.probe(file);
    }

    /** Runs the main looper until the condition holds (the app's ffmpeg, recorder and speech run off it). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher's home screen and taps the tile with that title; the home screen is returned. */
    public static DashboardActivity tapHomeTile(String title) {
        DashboardActivity home = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView features = home.findViewById(R.id.rvFeatures);
        // A tall list, so every tile has its view.
        features.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        features.layout(0, 0, 1080, 5000);
        for (int i = 0; i < features.getAdapter().getItemCount(); i++) {
            View tile = features.findViewHolderForAdapterPosition(i).itemView;
            TextView label = tile.findViewById(R.id.tvIconified);
            if (label != null && title.contentEquals(label.getText())) {
                tile.performClick();
                return home;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** Starts the launcher's home screen, picks that item of its options menu and starts the list it asks for. */
    public static FeatursActivity openFromHomeMenu(int item) {
        DashboardActivity home = Robolectric.setupActivity(DashboardActivity.class);
        shadowOf(home).clickMenuItem(item);
        Intent started = shadowOf(home).getNextStartedActivity();
        if (!FeatursActivity.class.getName().equals(started.getComponent().getClassName())) throw new AssertionError(started);
        return Robolectric.buildActivity(FeatursActivity.class, started).setup().get();
    }

    /** Waits until the list (rvFiles) shows that many items, laid out on a phone's screen; returns it. */
    public static RecyclerView list(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.rvFiles);
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getAdapter().getItemCount() == count;
        }, 10000);
        return list;
    }

    public static View cell(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String name(RecyclerView list, int position) {
        return ((TextView) cell(list, position).findViewById(R.id.tvName)).getText().toString();
    }

    /** The view of the dialog the screen shows (tag "dialog"). */
    public static View dialog(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
    }

    /** Types the name into the open rename dialog and submits it. */
    public static void enterName(FragmentActivity activity, String name) {
        View rename = dialog(activity);
        ((EditText) rename.findViewById(R.id.etName)).setText(name);
        rename.findViewById(R.id.btnSubmit).performClick();
    }

    /** Types the query into the search of the screen's toolbar. */
    public static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }
}
