/*
 * Drives the meme editor opened from the Create Meme home tile. The tests fill the first picture
 * slot through the picker result and set slot texts through the add-text dialog. They also add
 * free captions, save to MediaStore, share, delete a selected caption and switch the template
 * through TemplatesActivity. TemplatesActivity stores the choice in the "AVC" shared preferences
 * under TemplatePreference. open() sets the controller and activity fields that later steps use.
 * slot() searches only inside the fragment's layout, so a view the current template lacks reads as
 * null. The main looper is idled after each interaction, because dialogs, menus and results settle
 * on it.
 */
package com.valvoria.audiovideocreater.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.view.activity.MemeCreatorActivity;
import com.valvoria.audiovideocreater.view.activity.TemplatesActivity;
import com.valvoria.audiovideocreater.widgets.DraggableTextView;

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
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J13 Create Meme: MemeCreatorActivity from HomeFragment's tile, with the template in prefs. */
@RunWith(RobolectricTestRunner.class)
public class MemeCreatorTest {

    private Application app;
    private ActivityController<MemeCreatorActivity> controller;
    private MemeCreatorActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
    }

    private void open() {
        Intent started = shadowOf(TestMedia.tapHomeTile("Create Meme")).getNextStartedActivity();
        if (started == null) fail("no Create Meme tile");
        // The controller is kept so a test can later run the editor through a restart.
        controller = Robolectric.buildActivity(MemeCreatorActivity.class, started).setup();
        activity = controller.get();
        // Idling runs the editor's posted work, such as its first picture request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View slot(int id) {
        // The search starts from the view with id fragment. It returns null when the current
        // template has no view with that id.
        return activity.findViewById(R.id.fragment).findViewById(id);
    }

    /** The toolbar's menu as drawn: the action bar fills it on the next frame. */
    private Menu toolbarMenu() {
        // The action bar fills the toolbar menu on a later frame, so 100 ms of looper time passes
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        Menu menu = toolbarMenu();
        // The item must be visible before it is used, so a hidden item fails here.
        assertTrue(menu.findItem(id).isVisible());
        // The fragment's handler answers false (its super's), whatever it did.
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open AddTextDialogFragment and presses its submit (or cancel) button. */
    private void answerDialog(String text, boolean submit) {
        shadowOf(Looper.getMainLooper()).idle();
        // The add-text dialog is found by its tag "dialog".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        View view = dialog.requireView();
        // A submit button reading "Add" confirms this is the add-text dialog and not another one.
        assertEquals("Add", ((TextView) view.findViewById(R.id.btnSubmit)).getText().toString());
        ((EditText) view.findViewById(R.id.etName)).setText(text);
        view.findViewById(submit ? R.id.btnSubmit : R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesAndSharesMemeAsPng() throws Exception {
        open();
        // The editor asks for the first slot's picture at once.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the GET_CONTENT intent in its EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 64×64 red PNG is written and registered in MediaStore, so the returned uri resolves
        // through the content resolver.
        File red = new File(Environment.getExternalStorageDirectory(), "Pictures/red.png");
        red.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(red)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = TestMedia.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, red, "image/png");
        // The chooser request is answered with the image's uri as its data.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        ImageView image = (ImageView) slot(R.id.imageView1);
        // Waits up to 20 s until the slot shows a bitmap whose pixel at (1, 1) is red.
        TestMedia.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED, 20000);

        // Tapping a slot's text opens the dialog; submitting it puts the text in that slot.
        slot(R.id.text1).performClick();
        answerDialog("Top text", true);
        assertEquals("Top text", ((TextView) slot(R.id.text1)).getText().toString());
        // The menu item adds a free caption inside tvContainer rather than filling a slot.
        menu(R.id.action_add_text);
        answerDialog("Caption", true);
        assertEquals(1, captions().size());

        menu(R.id.action_save);
        assertEquals("Saved into images", ShadowToast.getTextOfLatestToast());
        String path;
        // The query matches only display names starting with AVCMeme_.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{"AVCMeme_%"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            path = c.getString(0);
            assertEquals("image/png", c.getString(1));
            // The row must sit under Pictures/AVC/Memes/, and IS_PENDING 0 means it is published.
            assertEquals("Pictures/AVC/Memes/", c.getString(2));
            assertEquals(0, c.getInt(3));
        }
        assertTrue(path, new File(path).getName().matches("AVCMeme_[-0-9]+\\.png"));
        // ISO-8859-1 maps each byte to the same code point, so the first four bytes compare as the
        // PNG signature 0x89 'P' 'N' 'G'.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(new File(path).toPath()), 0, 4, "ISO-8859-1"));
        View meme = slot(R.id.tvContainer);
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The image is tvContainer drawn at its own size, and its centre pixel comes from the red
        // picture.
        assertEquals(meme.getWidth(), saved.getWidth());
        assertEquals(meme.getHeight(), saved.getHeight());
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

        menu(R.id.action_share);
        // Share starts a chooser that wraps a SEND intent, and that intent's EXTRA_STREAM must
        // decode as an image.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void dialogHandsTextToItsSlotAndSelectedCaptionsDelete() {
        open();
        slot(R.id.text2).performClick();
        answerDialog("Bottom", true);
        assertEquals("Bottom", ((TextView) slot(R.id.text2)).getText().toString());
        slot(R.id.text1).performClick();
        // Cancel leaves the slot at its placeholder text.
        answerDialog("ignored", false);
        assertEquals("Tap to add text", ((TextView) slot(R.id.text1)).getText().toString());

        menu(R.id.action_add_text);
        answerDialog("first", true);
        menu(R.id.action_add_text);
        answerDialog("second", true);
        List<DraggableTextView> captions = captions();
        assertEquals(2, captions.size());
        // Delete stays hidden until a caption is selected.
        assertFalse(toolbarMenu().findItem(R.id.action_delete).isVisible());
        // A down event at (5, 5), at time 0 and with no meta state, selects the first caption.
        captions.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(toolbarMenu().findItem(R.id.action_delete).isVisible());
        menu(R.id.action_delete);
        // Only the unselected second caption remains.
        assertEquals(Collections.singletonList(captions.get(1)), captions());
    }

    private List<DraggableTextView> captions() {
        ViewGroup container = (ViewGroup) slot(R.id.tvContainer);
        List<DraggableTextView> captions = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only DraggableTextView children count as captions; any other children are skipped.
            if (container.getChildAt(i) instanceof DraggableTextView) captions.add((DraggableTextView) container.getChildAt(i));
        }
        return captions;
    }

    @Test
    public void changedTemplateIsKeptAndOpensFresh() {
        open();
        slot(R.id.text1).performClick();
        answerDialog("old", true);
        // The template the editor opens with has no third picture slot.
        assertNull(slot(R.id.imageView3));

        menu(R.id.action_change_template);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplatesActivity.class.getName(), started.getComponent().getClassName());
        TemplatesActivity templates = Robolectric.buildActivity(TemplatesActivity.class, started).setup().get();
        RecyclerView list = templates.findViewById(R.id.rvTemplates);
        shadowOf(Looper.getMainLooper()).idle();
        // Four templates are listed. Tapping the third stores 3, while the default of 1 applies
        // only when no value is stored.
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(2).performClick();
        assertTrue(templates.isFinishing());
        assertEquals(3, app.getSharedPreferences("AVC", Context.MODE_PRIVATE).getInt("TemplatePreference", 1));

        // Returning to the editor through a restart makes it read the stored template again. The
        // four-picture layout then appears, and the old slot text is reset.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(slot(R.id.imageView4));
        assertEquals("Tap to add text", ((TextView) slot(R.id.text1)).getText().toString());
    }
}
