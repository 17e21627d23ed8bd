// Stands in for the device's media extractor (libstagefright's metadata and frame decoding): the
// facts of a media file (duration, title, mime type, tracks, size) and its frames, computed by the
// host's ffprobe and ffmpeg (Debian's /usr/bin ones, or the paths in the system properties
// "ffprobe.path" / "ffmpeg.path") on the real file. Also resolves content:// URIs to files.
package com.valvoria.audiovideocreater.host;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaFacts {

    /** What ffprobe tells about one file. */
    public static final class Facts {
        public long durationMs = -1;
        public String formatName = "";
        public final Map<String, String> tags = new HashMap<>();
        public boolean hasAudio;
        public boolean hasVideo;
        public int width;
        public int height;
        public int rotation;
        public long bitRate = -1;
        public int trackCount;
        public int sampleRate;
        public String mimeType;

        public String tag(String name) {
            return tags.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private static final Map<String, Facts> CACHE = new HashMap<>();

    private MediaFacts() {
    }

    static String ffmpeg() {
        return System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg");
    }

    static String ffprobe() {
        return System.getProperty("ffprobe.path", "/usr/bin/ffprobe");
    }

    /** ffprobe's facts of the file, or null when it is missing or no media file. */
    public static Facts probe(File file) {
        // Missing and empty files give null without running ffprobe; a failed probe is also cached
        // as null under its path, size and modification time, so it is not retried until the file
        // changes.
        if (file == null || !file.isFile() || file.length() == 0) return null;
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        synchronized (CACHE) {
            if (CACHE.containsKey(key)) return CACHE.get(key);
        }
        Facts facts = null;
        try {
            byte[] out = run(Arrays.asList(ffprobe(), "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", file.getAbsolutePath()));
            if (out != null) facts = parse(new String(out, "UTF-8"), file);
        } catch (Exception e) {
            facts = null;
        }
        synchronized (CACHE) {
            CACHE.put(key, facts);
        }
        return facts;
    }

    private static Facts parse(String json, File file) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject format = root.optJSONObject("format");
        if (format == null) return null;
        Facts facts = new Facts();
        facts.formatName = format.optString("format_name", "");
        String duration = format.optString("duration", "");
        if (!duration.isEmpty() && !"N/A".equals(duration)) {
            facts.durationMs = Math.round(Double.parseDouble(duration) * 1000);
        }
        String bitRate = format.optString("bit_rate", "");
        if (!bitRate.isEmpty() && !"N/A".equals(bitRate)) facts.bitRate = Long.parseLong(bitRate);
        putTags(facts.tags, format.optJSONObject("tags"));
        JSONArray streams = root.optJSONArray("streams");
        boolean onlyStillImage;
        if (streams != null) {
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String type = stream.optString("codec_type");
                JSONObject disposition = stream.optJSONObject("disposition");
                boolean attachedPicture = disposition != null && disposition.optInt("attached_pic") == 1;
                if ("audio".equals(type)) {
                    facts.hasAudio = true;
                    facts.trackCount++;
                    if (facts.sampleRate == 0) facts.sampleRate = stream.optInt("sample_rate", 0);
                    if (facts.durationMs < 0 && stream.has("duration")) {
                        facts.durationMs = Math.round(stream.optDouble("duration", -0.001) * 1000);
                    }
                } else if ("video".equals(type) && !attachedPicture) {
                    facts.trackCount++;
                    if (!facts.hasVideo) {
                        facts.hasVideo = true;
                        facts.width = stream.optInt("width");
                        facts.height = stream.optInt("height");
                        JSONObject streamTags = stream.optJSONObject("tags");
                        if (streamTags != null && streamTags.has("rotate")) {
                            facts.rotation = (streamTags.optInt("rotate") + 360) % 360;
                        }
                        JSONArray sideData = stream.optJSONArray("side_data_list");
                        if (sideData != null) {
                            for (int j = 0; j < sideData.length(); j++) {
                                JSONObject side = sideData.getJSONObject(j);
                                if (side.has("rotation")) {
                                    // Side-data rotation is negated and brought into 0..359,
                                    // overriding any rotate tag: -90 gives 90, and 90 gives (-90 +
                                    // 360) % 360 = 270.
                                    facts.rotation = ((-side.optInt("rotation")) % 360 + 360) % 360;
                                }
                            }
                        }
                    }
                    if (facts.durationMs < 0 && stream.has("duration")) {
                        facts.durationMs = Math.round(stream.optDouble("duration", -0.001) * 1000);
                    }
                }
            }
        }
        // Image formats come back without duration or video, for example "png_pipe" becomes kind
        // "png" and mime "image/png", while "jpeg_pipe" and "image2" both give "image/jpeg".
        onlyStillImage = facts.formatName.endsWith("_pipe") || facts.formatName.startsWith("image2");
        if (onlyStillImage) {
            // A picture, not a movie: no duration, its own image mime type.
            String kind = facts.formatName.replace("_pipe", "");
            facts.durationMs = -1;
            facts.hasVideo = false;
            facts.mimeType = "image/" + ("jpeg".equals(kind) || "image2".equals(kind) ? "jpeg" : kind);
            return facts;
        }
        if (!facts.hasAudio && !facts.hasVideo) return null;
        facts.mimeType = containerMime(facts, file);
        return facts;
    }

    private static void putTags(Map<String, String> into, JSONObject tags) {
        if (tags == null) return;
        JSONArray names = tags.names();
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            String name = names.optString(i);
            into.put(name.toLowerCase(Locale.ROOT), tags.optString(name));
        }
    }

    /** The container mime type as Android's extractors name it. */
    private static String containerMime(Facts facts, File file) {
        String format = facts.formatName;
        String name = file.getName().toLowerCase(Locale.ROOT);
        boolean video = facts.hasVideo;
        if (format.contains("mp4") || format.contains("mov")) {
            String brand = facts.tag("major_brand");
            if (brand != null && brand.toLowerCase(Locale.ROOT).startsWith("3g")) {
                return video ? "video/3gpp" : "audio/3gpp";
            }
            return video ? "video/mp4" : "audio/mp4";
        }
        if (format.contains("matroska") || format.contains("webm")) {
            if (name.endsWith(".webm")) return video ? "video/webm" : "audio/webm";
            return video ? "video/x-matroska" : "audio/x-matroska";
        }
        switch (format) {
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac-adts";
            case "wav": return "audio/x-wav";
            case "ogg": return video ? "video/ogg" : "audio/ogg";
            case "flac": return "audio/flac";
            case "amr": return "audio/amr";
            case "avi": return "video/avi";
            case "mpegts": return "video/mp2ts";
            case "mpeg": return "video/mpeg";
            case "flv": return "video/x-flv";
            // Any other container takes its first comma-separated format name, so a format_name of
            // "a,b" on a file with video gives "video/a".
            default: return video ? "video/" + format.split(",")[0] : "audio/" + format.split(",")[0];
        }
    }

    /** PNG bytes of the frame at timeUs (exact when exact, else the key frame before it), or null. */
    public static byte[] framePng(File file, long timeUs, boolean exact, int width, int height) {
        List<String> command = new ArrayList<>(Arrays.asList(ffmpeg(), "-nostdin", "-v", "error"));
        if (!exact) command.add("-noaccurate_seek");
        // The seek time is in seconds with six decimals, so timeUs 1500000 gives "-ss 1.500000"; a
        // negative time is clamped to 0.
        command.addAll(Arrays.asList("-ss", String.format(Locale.ROOT, "%.6f", Math.max(0, timeUs) / 1e6),
                "-i", file.getAbsolutePath(), "-frames:v", "1"));
        if (width > 0 && height > 0) {
            command.add("-vf");
            command.add("scale=" + width + ":" + height);
        }
        command.addAll(Arrays.asList("-f", "image2", "-c:v", "png", "pipe:1"));
        byte[] png = run(command);
        return png == null || png.length == 0 ? null : png;
    }

    /** Runs a command; its standard output, or null when it failed. */
    public static byte[] run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                // Standard output is read to its end before waitFor, so a large output cannot fill
                // the pipe and stall the process; stderr is discarded.
                in.transferTo(out);
            }
            return process.waitFor() == 0 ? out.toByteArray() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Runs a command to completion; true when it exited with 0. */
    public static boolean runToFile(List<String> command) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The file behind a uri: a path or file:// uri as it is; a content:// uri by its DATA column
     * when the provider has one, otherwise its bytes copied to a temporary file.
     */
    public static File resolve(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) return new File(uri.getPath());
        if ("content".equals(scheme)) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    File file = new File(cursor.getString(0));
                    if (file.isFile()) return file;
                }
            } catch (RuntimeException e) {
                // Not a provider with a DATA column: read the bytes instead.
            }
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            return copyToTemp(in);
        }
    }

    /** A path given as a string: a uri with a scheme, or a plain file path. */
    public static File resolve(Context context, String source) throws IOException {
        Uri uri = Uri.parse(source);
        if (uri.getScheme() == null) return new File(source);
        return resolve(context, uri);
    }

    static File copyToTemp(InputStream in) throws IOException {
        File temp = File.createTempFile("host-media", ".bin");
        // Each content uri without a usable DATA row gets a fresh copy, and these copies are
        // deleted only when the JVM exits.
        temp.deleteOnExit();
        try (OutputStream out = new FileOutputStream(temp)) {
            in.transferTo(out);
        }
        return temp;
    }
}
