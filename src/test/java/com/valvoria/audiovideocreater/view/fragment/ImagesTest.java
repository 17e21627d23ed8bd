/*
 * Robolectric tests for the image grid that FeatursActivity shows for type Image, and for the
 * ImageSliderActivity a tap opens. setUp writes two small PNGs under Pictures with DATE_TAKEN
 * values of 1000 and 2000, so the grid lists newer.png before older.png. Tests reach the grid from
 * the home menu or by building FeatursActivity with Type and Feature extras. They check what a
 * tap, long press, search, menu item or confirm dialog starts or changes on disk and in
 * MediaStore. The last test recreates both screens to see that slider pages survive and that an
 * open rename dialog does not.
 */
package com.valvoria.audiovideocreater.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.Util;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.view.activity.CameraXActivity;
import com.valvoria.audiovideocreater.view.activity.FeatursActivity;
import com.valvoria.audiovideocreater.view.activity.ImageSliderActivity;
import com.valvoria.audiovideocreater.view.activity.MemeCreatorActivity;
import com.valvoria.libraryphotoslide.PhotoSlide;
import com.valvoria.libraryphotoslide.PhotoSlideFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J15 (Image) and J18: FeatursActivity's image grid and the ImageSliderActivity it opens. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    private Application app;
    /**
     * Written again by setUp for each test. Tests check whether they exist after a delete or
     * rename.
     */
    private File older, newer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        older = image("older.png", Color.RED, 1000);
        newer = image("newer.png", Color.BLUE, 2000);
    }

    /** A small PNG under Pictures with a MediaStore row taken at the given time. */
    private File image(String name, int color, long taken) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        // A solid red or blue 32 by 32 bitmap makes each file a different valid PNG.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri row = TestMedia.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/png");
        // DATE_TAKEN is set by a separate update after the insert, and the grid's order follows
        // it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        app.getContentResolver().update(row, values, null, null);
        return file;
    }

    /** Opens the image grid (plain browsing from the home menu), taps the given cell, returns what it started. */
    private Intent tapInGrid(String feature, int cell, FeatursActivity[] out) {
        // A null feature opens the grid from the home menu for plain browsing. Otherwise
        // FeatursActivity is built directly with Type "Image" and the named Feature, the route
        // Create Meme uses.
        FeatursActivity activity = feature == null ? TestMedia.openFromHomeMenu(R.id.menu_image) : Robolectric.buildActivity(
                FeatursActivity.class, new Intent(app, FeatursActivity.class).putExtra("Type", "Image").putExtra("Feature", feature)).setup().get();
        // The second argument of TestMedia.list matches the number of images expected in the grid
        // at that point.
        RecyclerView grid = TestMedia.list(activity, 2);
        // Newest taken first.
        assertEquals("newer.png", TestMedia.name(grid, 0));
        TestMedia.cell(grid, cell).performClick();
        // out hands the activity back to callers that need it, since the return value is the
        // started intent.
        if (out != null) out[0] = activity;
        return shadowOf(activity).getNextStartedActivity();
    }

    private ImageSliderActivity slider(Intent started) {
        assertEquals(ImageSliderActivity.class.getName(), started.getComponent().getClassName());
        ImageSliderActivity slider = Robolectric.buildActivity(ImageSliderActivity.class, started).setup().get();
        // Idles so the slider's fragments and pager are in place before tests read them.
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

        // The grid's own toolbar still works behind the slider: take picture starts
        // CameraXActivity.
        menu(grid[0].findViewById(R.id.toolbar), R.id.action_take_picture);
        assertEquals(CameraXActivity.class.getName(), shadowOf(grid[0]).getNextStartedActivity().getComponent().getClassName());

        ViewPager pager = slider.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Cell 1 of the grid is older.png, so the pager opens at item 1 of 2.
        assertEquals(1, pager.getCurrentItem());

        menu(slider.findViewById(R.id.toolbar), R.id.action_share);
        // The slider's share puts a single-stream ACTION_SEND inside a chooser as EXTRA_INTENT.
        Intent send = shadowOf(slider).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.getPath().endsWith("/Pictures/older.png"));

        menu(slider.findViewById(R.id.toolbar), R.id.action_delete);
        // The delete confirmation is found by the tag "dialog" in the slider's fragment manager.
        DialogFragment dialog = (DialogFragment) slider.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Image deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(older.exists());
        assertTrue(newer.exists());
        // Both the file and its MediaStore row are gone, and the pager drops to one page.
        assertEquals(1, imageRows());
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void memeRouteOpensMemeCreator() {
        // With Feature "Create Meme", tapping a cell starts MemeCreatorActivity directly instead
        // of the slider.
        Intent meme = tapInGrid("Create Meme", 0, null);
        assertEquals(MemeCreatorActivity.class.getName(), meme.getComponent().getClassName());

        ImageSliderActivity slider = slider(tapInGrid(null, 0, null));
        menu(slider.findViewById(R.id.toolbar), R.id.action_meme);
        Intent started = shadowOf(slider).getNextStartedActivity();
        assertEquals(MemeCreatorActivity.class.getName(), started.getComponent().getClassName());
        // Cell 0 is newer.png, and the meme item passes its absolute path in the "Path" extra.
        assertEquals(newer.getAbsolutePath(), started.getStringExtra("Path"));
        // The handed-over image fills slot 1, so the editor asks for no picture.
        while (shadowOf(slider).getNextStartedActivityForResult() != null) ;
        MemeCreatorActivity editor = Robolectric.buildActivity(MemeCreatorActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
    }

    @Test
    public void searchNarrowsTheGridToMatchingNamesAndTheThumbnailsShow() {
        FeatursActivity activity = TestMedia.openFromHomeMenu(R.id.menu_image);
        activity.findViewById(R.id.imgPlay).performClick(); // no player: nothing happens
        ImageView thumb = TestMedia.cell(TestMedia.list(activity, 2), 0).findViewById(R.id.imgThumb);
        // Thumbnails load asynchronously, so the test polls for up to 10000 ms for cell 0's image.
        TestMedia.waitFor(() -> thumb.getDrawable() != null, 10000);
        // "OLD" matches older.png, so the search ignores case and the grid shrinks to one cell.
        TestMedia.search(activity, "OLD");
        RecyclerView grid = TestMedia.list(activity, 1);
        assertEquals("older.png", TestMedia.name(grid, 0));
        // A tap opens the slider at the shown image.
        TestMedia.cell(grid, 0).performClick();
        int position = shadowOf(activity).getNextStartedActivity().getIntExtra("Position", -1);
        // Position indexes the full MediaStore list, not the filtered grid. Worked: the tapped
        // cell is 0 in the search, but older.png sits at 1 in the full list.
        assertEquals("older.png", Util.INSTANCE.getMediaStoreItems().get(position).getDisplayName());
        TestMedia.search(activity, "");
        // Clearing the search lists both images again, older.png at cell 1.
        assertEquals("older.png", TestMedia.name(TestMedia.list(activity, 2), 1));
    }

    @Test
    public void longPressSelectsTheImageForShareRenameAndDelete() {
        FeatursActivity activity = TestMedia.openFromHomeMenu(R.id.menu_image);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A long press on older.png turns the toolbar into a selection bar: rename, delete and
        // share show, take picture hides, and the title shows the count.
        TestMedia.cell(TestMedia.list(activity, 2), 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_rename).isVisible() && menu.findItem(R.id.action_delete).isVisible()
                && menu.findItem(R.id.action_share).isVisible());
        assertFalse(menu.findItem(R.id.action_take_picture).isVisible());
        assertEquals("1", toolbar.getTitle().toString());
        menu(toolbar, R.id.action_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The grid's share sends a list of streams, here with one uri.
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/Pictures/older.png"));

        TestMedia.cell(TestMedia.list(activity, 2), 1).performLongClick();
        menu(toolbar, R.id.action_rename);
        TestMedia.enterName(activity, "old.png");
        File old = new File(older.getParentFile(), "old.png");
        assertTrue(old.isFile() && !older.exists());
        // The rename is on disk at once, but the grid shows the new name later, so the test polls
        // for up to 10000 ms.
        TestMedia.waitFor(() -> "old.png".equals(TestMedia.name(TestMedia.list(activity, 2), 1)), 10000);

        TestMedia.cell(TestMedia.list(activity, 2), 1).performLongClick();
        menu(toolbar, R.id.action_delete);
        TestMedia.dialog(activity).findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Image deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(old.exists());
        TestMedia.list(activity, 1); // the deleted image leaves the grid
        // With nothing selected after the delete, the title goes back to "Gallery".
        assertEquals("Gallery", toolbar.getTitle().toString());
    }

    private static int pages(androidx.fragment.app.Fragment slide) {
        // requireView throws if the fragment has no view, so only fragments with a pager may be
        // passed.
        return ((ViewPager) slide.requireView().findViewById(R.id.pager)).getAdapter().getCount();
    }

    @Test
    public void sliderPagesAndTheRenameDialogOutliveARecreatedScreen() {
        ActivityController<ImageSliderActivity> slider = Robolectric.buildActivity(ImageSliderActivity.class,
                tapInGrid(null, 1, null)).setup();
        // Recreate destroys and rebuilds the activity. Every restored slide fragment must still
        // show two pages.
        slider.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment slide : slider.get().getSupportFragmentManager().getFragments())
            assertEquals(2, pages(slide));

        // The builder's list of paths shows those images.
        PhotoSlide.Companion.BuildConfig(slider.get().getSupportFragmentManager(), R.id.container)
                .setImageList(new ArrayList<>(Collections.singletonList(newer.getAbsolutePath()))).build();
        shadowOf(Looper.getMainLooper()).idle();
        List<androidx.fragment.app.Fragment> slides = slider.get().getSupportFragmentManager().getFragments();
        assertEquals(1, pages(slides.get(slides.size() - 1)));

        ActivityController<FeatursActivity> grid = Robolectric.buildActivity(FeatursActivity.class,
                new Intent(app, FeatursActivity.class).putExtra("Type", "Image")).setup();
        TestMedia.cell(TestMedia.list(grid.get(), 2), 1).performLongClick();
        menu(grid.get().findViewById(R.id.toolbar), R.id.action_rename);
        // Confirms the rename dialog is showing before the screen is recreated.
        TestMedia.dialog(grid.get());
        grid.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the dialog is gone, the grid still lists two images and older.png keeps
        // its name.
        assertNull(grid.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(2, TestMedia.list(grid.get(), 2).getAdapter().getItemCount());
        assertTrue(older.exists());
    }
}
