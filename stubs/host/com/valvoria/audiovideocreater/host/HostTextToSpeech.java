// Stands in for the device's text-to-speech engine behind android.speech.tts.TextToSpeech
// (Robolectric's ShadowTextToSpeech never calls onInit, lists no languages and writes no audio):
// the engine is Debian's espeak-ng (or the program in the system property "espeak.path"). onInit
// arrives on the main looper after construction as the bound engine reports it; the languages and
// voices are espeak-ng's (the device's default locale first); speak() and synthesizeToFile() run
// espeak-ng with the chosen voice on a worker, and the UtteranceProgressListener hears onStart
// and onDone (or onError) on the main looper. synthesizeToFile writes a WAV file, as Android's
// engines do whatever the file's name.
package com.valvoria.audiovideocreater.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {

    /** espeak-ng's voices by the Android locale they speak; the default locale's first. */
    private static Map<Locale, String> engineVoices;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Process> running = Collections.synchronizedList(new ArrayList<>());

    static String espeak() {
        return System.getProperty("espeak.path", "/usr/bin/espeak-ng");
    }

    /** Reads `espeak-ng --voices` once: one Android locale per espeak-ng language. */
    static synchronized Map<Locale, String> engineVoices() {
        if (engineVoices != null) return engineVoices;
        Map<Locale, String> voices = new LinkedHashMap<>();
        byte[] out = MediaFacts.run(Arrays.asList(espeak(), "--voices"));
        if (out != null) {
            String[] lines = new String(out).split("\n");
            for (int i = 1; i < lines.length; i++) {
                String[] columns = lines[i].trim().split("\\s+");
                if (columns.length < 2) continue;
                String tag = columns[1];
                if (tag.contains("-x-")) continue;
                Locale locale = Locale.forLanguageTag(tag);
                // Only languages whose tag reads back as it was given (drops espeak-ng's own
                // dialect names that are no language tags).
                if (!locale.toLanguageTag().equalsIgnoreCase(tag)) continue;
                voices.putIfAbsent(locale, tag);
            }
        }
        Map<Locale, String> ordered = new LinkedHashMap<>();
        Locale preferred = Locale.getDefault();
        for (Map.Entry<Locale, String> entry : voices.entrySet()) {
            if (entry.getKey().equals(preferred)) ordered.put(entry.getKey(), entry.getValue());
        }
        ordered.putAll(voices);
        engineVoices = ordered;
        return engineVoices;
    }

    static Voice voiceFor(Locale locale) {
        String tag = engineVoices().get(locale);
        return new Voice(tag + "-x-espeak-ng", locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL,
                false, new LinkedHashSet<>());
    }

    /** Registers the engine's languages and voices with Robolectric's TextToSpeech shadow. */
    static void install() {
        for (Locale locale : engineVoices().keySet()) {
            ShadowTextToSpeech.addLanguageAvailability(locale);
            ShadowTextToSpeech.addVoice(voiceFor(locale));
        }
    }

    @Implementation
    @Override
    protected int initTts() {
        // The engine binds asynchronously; onInit follows on the main thread.
        main.post(() -> {
            TextToSpeech.OnInitListener listener = getOnInitListener();
            if (listener != null) {
                listener.onInit(engineVoices().isEmpty() ? TextToSpeech.ERROR : TextToSpeech.SUCCESS);
            }
        });
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        return new LinkedHashSet<>(engineVoices().keySet());
    }

    @Implementation
    protected Voice getDefaultVoice() {
        Map<Locale, String> voices = engineVoices();
        if (voices.isEmpty()) return null;
        return voiceFor(voices.keySet().iterator().next());
    }

    @Implementation
    protected Locale getDefaultLanguage() {
        Map<Locale, String> voices = engineVoices();
        return voices.isEmpty() ? null : voices.keySet().iterator().next();
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (isShutdown()) return TextToSpeech.ERROR;
        if (queueMode == TextToSpeech.QUEUE_FLUSH) stopRunning();
        // Synthesized for the (absent) loudspeaker: the audio is made and dropped.
        return utter(text.toString(), utteranceId, null);
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId)
            throws IOException {
        if (isShutdown()) return TextToSpeech.ERROR;
        return utter(text.toString(), utteranceId, file);
    }

    private int utter(String text, String utteranceId, File file) {
        String voice = voiceTag();
        if (voice == null) return TextToSpeech.ERROR;
        List<String> command = new ArrayList<>(Arrays.asList(espeak(), "-v", voice));
        if (file != null) {
            command.add("-w");
            command.add(file.getAbsolutePath());
        } else {
            command.add("--stdout");
        }
        command.add("--");
        command.add(text);
        Thread worker = new Thread(() -> {
            post(listener -> listener.onStart(utteranceId));
            boolean ok;
            try {
                Process process = new ProcessBuilder(command)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                running.add(process);
                process.getOutputStream().close();
                ok = process.waitFor() == 0 && (file == null || file.length() > 0);
                running.remove(process);
            } catch (IOException e) {
                ok = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ok = false;
            }
            if (ok) {
                post(listener -> listener.onDone(utteranceId));
            } else {
                post(listener -> listener.onError(utteranceId));
            }
        }, "tts-" + utteranceId);
        worker.setDaemon(true);
        worker.start();
        return TextToSpeech.SUCCESS;
    }

    private interface Call {
        void on(UtteranceProgressListener listener);
    }

    private void post(Call call) {
        main.post(() -> {
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (listener != null) call.on(listener);
        });
    }

    /** espeak-ng's voice for the current voice's (or language's, or default) locale. */
    private String voiceTag() {
        Map<Locale, String> voices = engineVoices();
        Voice voice = getCurrentVoice();
        Locale locale = voice != null ? voice.getLocale() : getCurrentLanguage();
        if (locale != null && voices.containsKey(locale)) return voices.get(locale);
        if (locale != null) {
            for (Map.Entry<Locale, String> entry : voices.entrySet()) {
                if (entry.getKey().getLanguage().equals(locale.getLanguage())) return entry.getValue();
            }
        }
        return voices.isEmpty() ? null : voices.values().iterator().next();
    }

    private void stopRunning() {
        synchronized (running) {
            for (Process process : running) process.destroy();
            running.clear();
        }
    }

    @Implementation
    @Override
    protected int stop() {
        stopRunning();
        return super.stop();
    }

    @Implementation
    @Override
    protected void shutdown() {
        stopRunning();
        super.shutdown();
    }
}
