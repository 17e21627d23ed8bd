/*
 * Robolectric tests that drive TTSActivity the way a user reaches it. Each test taps the Text to
 * Audio tile, builds the activity from the intent that tap started and, through open(), answers
 * the voice-data check and idles the main looper so the engine's setup callbacks run. The tests
 * cover speaking a restored language, saving text to a WAV file that the media scan indexes, the
 * errors shown for empty text, and a default language that has no voice of its own. Work that
 * finishes in the background is polled for with TestMedia.waitFor for up to twenty seconds.
 */
package com.valvoria.audiovideocreater.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.TestMedia;
import com.valvoria.audiovideocreater.host.Host;
import com.valvoria.audiovideocreater.view.activity.TTSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

/** J12 Text to Audio: TTSActivity from HomeFragment's tile, on the host's espeak-ng engine. */
@RunWith(RobolectricTestRunner.class)
public class TTSActivityTest {

    /**
     * The exact success toast of the save path; savesTheTextAsAudio polls for this string to know
     * that the background write has ended.
     */
    private static final String SAVED = "Saved into Audio, You can convert more text to audio";

    @Before
    public void setUp() {
        // Installed on the application before any activity is built, because every test builds its
        // activities from this same application.
        Host.install(RuntimeEnvironment.getApplication());
    }

    /** Taps the tile, answers the voice-data check with PASS and lets the engine come up. */
    private TTSActivity open() {
        // Building from the intent the tile actually started keeps whatever extras the home screen
        // puts on it.
        Intent started = shadowOf(TestMedia.tapHomeTile("Text to Audio")).getNextStartedActivity();
        TTSActivity activity = Robolectric.buildActivity(TTSActivity.class, started).setup().get();
        // setup() runs onCreate through onResume, and by then the activity must have asked for
        // ACTION_CHECK_TTS_DATA; if it had not, the result here would be null and reading .intent
        // would throw.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // Answers PASS with an empty result Intent, so the activity takes the branch where voice
        // data is present.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // Idling runs callbacks posted during setup, so the language and voice dropdowns are
        // filled before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads any view by id as a TextView; AutoCompleteTextView extends TextView, so the dropdowns
     * can be read this way too.
     */
    private static String text(TTSActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void restoresKeptLanguageAndSpeaks() {
        // The display name, not a language tag, is what gets stored, and the dropdown is later
        // expected to show this same string.
        String german = Locale.GERMAN.getDisplayName();
        // commit() writes synchronously before the activity is built, so onCreate finds German
        // under the Language key of the AVC preferences instead of the device default.
        RuntimeEnvironment.getApplication().getSharedPreferences("AVC", Context.MODE_PRIVATE)
                .edit().putString("Language", german).commit();
        TTSActivity activity = open();
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()); // the title view alone shows it

        TextView languages = activity.findViewById(R.id.actLanguageDropdown);
        assertTrue(((AutoCompleteTextView) languages).getAdapter().getCount() > 1);
        assertEquals(german, text(activity, R.id.actLanguageDropdown));
        // The message argument prints the actual voice name if the check fails; the voice chosen
        // for German must have a name starting with de.
        assertTrue(text(activity, R.id.actVoiceDropdown), text(activity, R.id.actVoiceDropdown).startsWith("de"));
        assertTrue(activity.findViewById(R.id.fabSpeak).isEnabled());

        ((TextView) activity.findViewById(R.id.etText)).setText("Guten Tag");
        // Speaking happens on the engine, so the test waits until the activity logs onDone under
        // the TTSActivity tag rather than checking right after the click.
        activity.findViewById(R.id.fabSpeak).performClick();
        TestMedia.waitFor(() -> ShadowLog.getLogsForTag("TTSActivity").stream()
                .anyMatch(l -> l.msg.equals("onDone")), 20000);
        // Spoken, not saved: the text stays and no save toast shows.
        assertEquals("Guten Tag", text(activity, R.id.etText));
        // A null latest toast means no toast was shown since the test began, including the save
        // toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesTheTextAsAudio() {
        TTSActivity activity = open();
        ((TextView) activity.findViewById(R.id.etText)).setText("Hello from the test");
        activity.findViewById(R.id.fabSaveAudio).performClick();
        // Checked right after the click and before waiting, because the save runs asynchronously
        // and the bar is hidden again when it ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        TestMedia.waitFor(() -> SAVED.equals(ShadowToast.getTextOfLatestToast()), 20000);

        // A finished save clears the input and hides the progress bar.
        assertEquals("", text(activity, R.id.etText));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // Files go to a Text to Audio folder under the first external media dir; a count of one
        // means the single click wrote a single file.
        File[] saved = new File(activity.getExternalMediaDirs()[0], "Text to Audio").listFiles();
        assertEquals(1, saved.length);
        File file = saved[0];
        // The name is AVCTTS_, then digits, then .wav, for example AVCTTS_123.wav.
        assertTrue(file.getName(), file.getName().matches("AVCTTS_\\d+\\.wav"));
        assertTrue(TestMedia.facts(file).hasAudio);
        // A duration above 500 ms shows that the engine actually wrote speech into the file.
        assertTrue(TestMedia.facts(file).durationMs > 500);
        // The name's type is the content's: what the engine wrote.
        assertEquals("wav", TestMedia.facts(file).formatName);
        // The media scan gave it a row with that type.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.MIME_TYPE}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            // The row is looked up by absolute path in the DATA column; if moveToFirst fails, the
            // scan never indexed the file.
            assertTrue(row.moveToFirst());
            // The pattern accepts both audio/wav and audio/x-wav.
            assertTrue(row.getString(0), row.getString(0).matches("audio/.*wav"));
        }
    }

    @Test
    public void emptyTextAsksForText() {
        TTSActivity activity = open();
        // With no text, each button sets its own error on the input layout instead of speaking or
        // saving.
        activity.findViewById(R.id.fabSpeak).performClick();
        TextInputLayout til = activity.findViewById(R.id.tilText);
        assertEquals("Please enter something.", String.valueOf(til.getError()));
        activity.findViewById(R.id.fabSaveAudio).performClick();
        assertEquals("Please enter something to save as audio.", String.valueOf(til.getError()));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the folder must be missing or empty, so neither click wrote a file.
        File folder = new File(activity.getExternalMediaDirs()[0], "Text to Audio");
        assertFalse(folder.exists() && folder.list().length > 0);
    }

    @Test
    public void leavingBeforeTheDataCheckAndLanguagesWithoutTheirOwnVoice() {
        Intent started = shadowOf(TestMedia.tapHomeTile("Text to Audio")).getNextStartedActivity();
        // Destroying straight after setup, before any data-check result arrives, must not throw;
        // the test gets past this line only if the teardown completes.
        Robolectric.buildActivity(TTSActivity.class, started).setup().destroy();

        // The engine's default language (the device's, listed first) has no voice of that locale.
        Locale own = Locale.getDefault();
        // reset drops the shadow's languages and voices, so only the two added next are offered.
        ShadowTextToSpeech.reset();
        ShadowTextToSpeech.addLanguageAvailability(own);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // The only voice is German, so a default locale other than German has no voice of its own.
        ShadowTextToSpeech.addVoice(new Voice("de-x-espeak-ng", Locale.GERMAN, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        TTSActivity activity = open();
        // The activity opens on the default language, so it shows this toast and leaves Speak
        // disabled.
        assertEquals("Voice not found for selected language!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.fabSpeak).isEnabled());
        AutoCompleteTextView languages = activity.findViewById(R.id.actLanguageDropdown);
        for (Locale locale : new Locale[]{Locale.GERMAN, own}) {
            // setText with filtering off changes the text without opening the dropdown; the click
            // listener then gets position 0 for both locales, so only the text set here differs
            // between the two picks.
            languages.setText(locale.getDisplayName(), false);
            languages.getOnItemClickListener().onItemClick(null, null, 0, 0);
            // Speak is enabled for German, which has a voice, and disabled again for the default
            // locale, which has none.
            assertEquals(locale == own, !activity.findViewById(R.id.fabSpeak).isEnabled());
        }
    }
}
