package com.valvoria.audiovideocreater.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.view.activity.CameraXActivity;
import com.valvoria.audiovideocreater.view.activity.FeatursActivity;
import com.valvoria.audiovideocreater.view.activity.ImageSliderActivity;
import com.valvoria.audiovideocreater.view.activity.MemeCreatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J15 (Image) and J18: FeatursActivity's image grid and the ImageSliderActivity it opens. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    private Application app;
    private File older, newer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        older = image("older.png", Color.RED, 1000);
        newer = image("newer.png", Color.BLUE, 2000);
    }

    /** A small PNG under Pictures with a MediaStore row taken at the given time. */
    private File image(String name, int color, long taken) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri row = TestMedia.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/png");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        app.getContentResolver().update(row, values, null, null);
        return file;
    }

    /** Opens the image grid as HomeContainerFragment does, taps the given cell, returns what it started. */
    private Intent tapInGrid(String feature, int cell, FeatursActivity[] out) {
        Intent intent = new Intent(app, FeatursActivity.class).putExtra("Type", "Image");
        if (feature != null) intent.putExtra("Feature", feature);
        FeatursActivity activity = Robolectric.buildActivity(FeatursActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rvFiles);
        TestMedia.waitFor(() -> grid.getAdapter().getItemCount() == 2, 10000);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        // Newest taken first.
        assertEquals("newer.png", ((TextView) grid.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        grid.getChildAt(cell).performClick();
        if (out != null) out[0] = activity;
        return shadowOf(activity).getNextStartedActivity();
    }

    private ImageSliderActivity slider(Intent started) {
        assertEquals(ImageSliderActivity.class.getName(), started.getComponent().getClassName());
        ImageSliderActivity slider = Robolectric.buildActivity(ImageSliderActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return slider;
    }

    private static void menu(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int imageRows() {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void gridOpensSliderThatSharesAndDeletesTheTappedImage() {
        FeatursActivity[] grid = new FeatursActivity[1];
        ImageSliderActivity slider = slider(tapInGrid(null, 1, grid));
        assertNull(((Toolbar) slider.findViewById(R.id.toolbar)).getTitle()); // the title view alone shows it

        menu(grid[0].findViewById(R.id.toolbar), R.id.action_take_picture);
        assertEquals(CameraXActivity.class.getName(), shadowOf(grid[0]).getNextStartedActivity().getComponent().getClassName());

        ViewPager pager = slider.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        menu(slider.findViewById(R.id.toolbar), R.id.action_share);
        Intent send = shadowOf(slider).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.getPath().endsWith("/Pictures/older.png"));

        menu(slider.findViewById(R.id.toolbar), R.id.action_delete);
        DialogFragment dialog = (DialogFragment) slider.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Image deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, imageRows());
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void memeRouteOpensMemeCreator() {
        Intent meme = tapInGrid("Create Meme", 0, null);
        assertEquals(MemeCreatorActivity.class.getName(), meme.getComponent().getClassName());

        ImageSliderActivity slider = slider(tapInGrid(null, 0, null));
        menu(slider.findViewById(R.id.toolbar), R.id.action_meme);
        Intent started = shadowOf(slider).getNextStartedActivity();
        assertEquals(MemeCreatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), started.getStringExtra("Path"));
        // The handed-over image fills slot 1, so the editor asks for no picture.
        while (shadowOf(slider).getNextStartedActivityForResult() != null) ;
        MemeCreatorActivity editor = Robolectric.buildActivity(MemeCreatorActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
    }
}
