// Stands in for Android's MediaProvider (authority "media"), which Robolectric does not have: one
// SQLite table of audio, video, image and other files on external storage, as the real provider
// keeps them. An insert without DATA places the file at
// <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME> (default folder, mime type, extension and a
// unique name as Android gives them) and creates it; a row inserted with DATA keeps that path.
// openFile opens the row's file; SIZE, DATE_MODIFIED, DURATION, WIDTH and HEIGHT come from the file
// (ffprobe) once it is written and not pending; delete removes the file with the row. Selections,
// arguments and orders are the caller's, passed to SQLite with the values as parameters.
package com.valvoria.audiovideocreater.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HostMediaProvider extends ContentProvider {

    private static final int TYPE_NONE = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    private static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int TYPE_AUDIO = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    private static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private static final String TABLE = "files";

    /** Extension -> mime type, for when the host's MimeTypeMap does not know one. */
    private static final Map<String, String> MIME = new HashMap<>();

    static {
        String[] pairs = {
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
                "ogg", "audio/ogg", "oga", "audio/ogg", "opus", "audio/ogg", "flac", "audio/flac",
                "amr", "audio/amr", "mka", "audio/x-matroska", "mp4", "video/mp4", "m4v", "video/mp4",
                "3gp", "video/3gpp", "mkv", "video/x-matroska", "webm", "video/webm", "avi", "video/avi",
                "mov", "video/quicktime", "ts", "video/mp2ts", "jpg", "image/jpeg", "jpeg", "image/jpeg",
                "png", "image/png", "gif", "image/gif", "webp", "image/webp", "bmp", "image/bmp",
                "heic", "image/heic", "txt", "text/plain", "pdf", "application/pdf",
        };
        for (int i = 0; i < pairs.length; i += 2) MIME.put(pairs[i], pairs[i + 1]);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives in an in-memory SQLite database, so rows last only as long as this
        // provider instance. Android's provider keeps its database on disk, where it outlasts
        // restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_data TEXT,"
                + "_display_name TEXT,"
                + "title TEXT,"
                + "mime_type TEXT,"
                + "media_type INTEGER DEFAULT 0,"
                + "relative_path TEXT,"
                + "volume_name TEXT,"
                + "bucket_id INTEGER,"
                + "bucket_display_name TEXT,"
                + "owner_package_name TEXT,"
                + "_size INTEGER,"
                + "duration INTEGER,"
                + "width INTEGER,"
                + "height INTEGER,"
                + "orientation INTEGER,"
                + "resolution TEXT,"
                + "is_music INTEGER DEFAULT 0,"
                + "is_alarm INTEGER DEFAULT 0,"
                + "is_notification INTEGER DEFAULT 0,"
                + "is_ringtone INTEGER DEFAULT 0,"
                + "is_podcast INTEGER DEFAULT 0,"
                + "is_audiobook INTEGER DEFAULT 0,"
                + "is_recording INTEGER DEFAULT 0,"
                + "is_pending INTEGER DEFAULT 0,"
                + "is_trashed INTEGER DEFAULT 0,"
                + "is_favorite INTEGER DEFAULT 0,"
                + "is_download INTEGER DEFAULT 0,"
                + "date_added INTEGER,"
                + "date_modified INTEGER,"
                + "datetaken INTEGER,"
                + "date_expires INTEGER,"
                + "artist TEXT,"
                + "artist_id INTEGER,"
                + "album TEXT,"
                + "album_id INTEGER,"
                + "album_artist TEXT,"
                + "composer TEXT,"
                + "genre TEXT,"
                + "track INTEGER,"
                + "year INTEGER,"
                + "bitrate INTEGER,"
                + "description TEXT,"
                + "document_id TEXT,"
                + "instance_id TEXT,"
                + "original_document_id TEXT"
                + ")");
        return true;
    }

    /** The collection a uri names: its media type (-1 for the Files collection) and row id. */
    private static final class Target {
        String volume;
        int mediaType = -1;
        long id = -1;
        String segment;
    }

    private static Target parse(Uri uri) {
        // content://media/<volume>/<audio|video|images>/media[/<id>] or content://media/<volume>/file[/<id>]
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) throw new IllegalArgumentException("Unknown URI: " + uri);
        Target target = new Target();
        target.volume = path.get(0);
        String kind = path.get(1);
        int idIndex;
        switch (kind) {
            case "audio":
                target.mediaType = TYPE_AUDIO;
                idIndex = 3;
                break;
            case "video":
                target.mediaType = TYPE_VIDEO;
                idIndex = 3;
                break;
            case "images":
                target.mediaType = TYPE_IMAGE;
                idIndex = 3;
                break;
            case "file":
            case "downloads":
                // Here the downloads collection covers every row, as the Files one does. On
                // Android it holds only download items.
                target.mediaType = -1;
                idIndex = 2;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Any other table under a collection, such as audio albums, artists, genres or playlists,
        // is rejected here as an unknown uri. Android's provider serves those tables.
        if (idIndex == 3 && (path.size() < 3 || !"media".equals(path.get(2)))) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        target.segment = kind;
        if (path.size() > idIndex) target.id = Long.parseLong(path.get(idIndex));
        return target;
    }

    /** The rows the uri covers, as a where clause with its arguments. */
    private static String where(Target target, String selection, List<String> args, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        if (target.mediaType >= 0) {
            where.append("media_type=?");
            args.add(String.valueOf(target.mediaType));
        }
        if (target.id >= 0) {
            if (where.length() > 0) where.append(" AND ");
            where.append("_id=?");
            args.add(String.valueOf(target.id));
        }
        if (!TextUtils.isEmpty(selection)) {
            if (where.length() > 0) where.append(" AND ");
            where.append('(').append(selection).append(')');
            if (selectionArgs != null) {
                for (String arg : selectionArgs) args.add(arg);
            }
        }
        return where.length() == 0 ? null : where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The thumbnails tables (images/thumbnails, video/thumbnails) hold no rows here: an empty
        // answer, as a device gives for an item without a thumbnail, lets Glide load the item itself.
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 3 && "thumbnails".equals(segments.get(2))) return new MatrixCursor(projection);
        Target target = parse(uri);
        List<String> args = new ArrayList<>();
        String where = where(target, selection, args, selectionArgs);
        rescanChanged(target);
        // Rows are returned whatever their is_pending and is_trashed values. Android's provider
        // leaves pending and trashed items out of a query by default.
        Cursor cursor = db.query(TABLE, projection, where, args.toArray(new String[0]), null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Target target = parse(uri);
        if (target.id < 0) {
            switch (target.mediaType) {
                case TYPE_AUDIO: return "vnd.android.cursor.dir/audio";
                case TYPE_VIDEO: return "vnd.android.cursor.dir/video";
                case TYPE_IMAGE: return "vnd.android.cursor.dir/image";
                default: return "vnd.android.cursor.dir/file";
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT mime_type FROM " + TABLE + " WHERE _id=?",
                new String[]{String.valueOf(target.id)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        Target target = parse(uri);
        if (target.id >= 0) throw new UnsupportedOperationException("Invalid URI " + uri);
        ContentValues values = initial != null ? new ContentValues(initial) : new ContentValues();
        File root = Environment.getExternalStorageDirectory();
        long now = System.currentTimeMillis();
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        File file;
        if (!TextUtils.isEmpty(data)) {
            // A row for a file the caller already has: path, name and folder come from DATA.
            file = new File(data);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            if (TextUtils.isEmpty(mime)) mime = mimeFromName(file.getName());
            if (mime == null) mime = defaultMime(target.mediaType);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            String relative = relativePath(root, file);
            if (relative != null) values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        } else {
            // As Android places new items: <RELATIVE_PATH>/<DISPLAY_NAME>, with the collection's
            // default folder and mime type, an extension fitting the mime type and a free name.
            String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (TextUtils.isEmpty(relative)) relative = defaultFolder(target);
            if (!relative.endsWith("/")) relative = relative + "/";
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (TextUtils.isEmpty(name)) name = String.valueOf(now);
            String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            String nameMime = mimeFromName(name);
            if (TextUtils.isEmpty(mime)) mime = nameMime != null ? nameMime : defaultMime(target.mediaType);
            if (nameMime == null || !nameMime.equals(mime)) {
                String extension = extensionFor(mime);
                if (extension != null && !name.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
                    name = name + "." + extension;
                }
            }
            File folder = new File(root, relative);
            file = uniqueFile(folder, name);
            folder.mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        }
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        int mediaType = target.mediaType >= 0 ? target.mediaType : mediaTypeOf(mime);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        if (!values.containsKey(MediaStore.MediaColumns.TITLE)) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        }
        if (mediaType == TYPE_AUDIO && !values.containsKey(MediaStore.Audio.AudioColumns.IS_MUSIC)) {
            // The scanner counts audio as music unless it is a ringtone, alarm, notification,
            // podcast, audiobook or recording by its folder.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, isMusicFolder(root, file) ? 1 : 0);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            values.put(MediaStore.MediaColumns.DATE_MODIFIED,
                    (file.exists() ? file.lastModified() : now) / 1000);
        }
        if (!values.containsKey(MediaStore.MediaColumns.IS_PENDING)) {
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
            values.put(MediaStore.MediaColumns.BUCKET_ID,
                    parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        }
        values.put(MediaStore.MediaColumns.VOLUME_NAME, volumeOf(target.volume));
        // The owner is always this provider's own package, and it replaces any owner the caller
        // gave. On a device the owner recorded is the calling app.
        values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        values.put(MediaStore.MediaColumns.SIZE, file.exists() ? file.length() : 0);
        long id = db.insert(TABLE, null, values);
        if (id < 0) return null;
        if (file.length() > 0 && !pending(values)) rescan(id);
        Uri inserted = ContentUris.withAppendedId(itemCollection(target, mediaType), id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = parse(uri);
        List<String> args = new ArrayList<>();
        String where = where(target, selection, args, selectionArgs);
        String[] whereArgs = args.toArray(new String[0]);
        List<Long> ids = ids(where, whereArgs);
        if (ids.isEmpty()) return 0;
        // No ownership or permission check is made before the rows change. Android refuses to
        // change items owned by another app unless the caller holds the needed permission or a
        // user grant.
        int count = db.update(TABLE, values, where, whereArgs);
        // Once the item is no longer pending (or points at another file) its file is scanned.
        boolean scan = values.containsKey(MediaStore.MediaColumns.DATA)
                || (values.containsKey(MediaStore.MediaColumns.IS_PENDING) && !pending(values));
        if (scan) {
            for (long id : ids) rescan(id);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = parse(uri);
        List<String> args = new ArrayList<>();
        String where = where(target, selection, args, selectionArgs);
        String[] whereArgs = args.toArray(new String[0]);
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"_data"}, where, whereArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) paths.add(cursor.getString(0));
            }
        }
        // Rows and files are deleted without checking who owns them. Android refuses to delete
        // another app's items without the needed permission or a user grant.
        int count = db.delete(TABLE, where, whereArgs);
        // As on Android, deleting the item deletes its file.
        for (String path : paths) new File(path).delete();
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = parse(uri);
        if (target.id < 0) throw new FileNotFoundException("No item at " + uri);
        String path;
        List<String> args = new ArrayList<>();
        String where = where(target, null, args, null);
        try (Cursor cursor = db.query(TABLE, new String[]{"_data"}, where, args.toArray(new String[0]),
                null, null, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) throw new FileNotFoundException("No item at " + uri);
            path = cursor.getString(0);
        }
        File file = new File(path);
        int flags = ParcelFileDescriptor.parseMode(mode);
        if ((flags & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0 || (flags & ParcelFileDescriptor.MODE_READ_WRITE) != 0) {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
        }
        return ParcelFileDescriptor.open(file, flags);
    }

    private List<Long> ids(String where, String[] whereArgs) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"_id"}, where, whereArgs, null, null, null)) {
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        }
        return ids;
    }

    /**
     * Rows of the collection whose file changed since it was last scanned (written through
     * openFile or by path) are scanned again before a query reads them.
     */
    private void rescanChanged(Target target) {
        List<Long> changed = new ArrayList<>();
        String where = "is_pending=0" + (target.mediaType >= 0 ? " AND media_type=" + target.mediaType : "");
        try (Cursor cursor = db.query(TABLE, new String[]{"_id", "_data", "_size", "duration", "media_type"},
                where, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.isNull(1)) continue;
                File file = new File(cursor.getString(1));
                if (!file.isFile()) continue;
                int type = cursor.getInt(4);
                boolean sizeChanged = cursor.isNull(2) || cursor.getLong(2) != file.length();
                boolean noDuration = (type == TYPE_AUDIO || type == TYPE_VIDEO) && cursor.isNull(3)
                        && file.length() > 0;
                if (sizeChanged || noDuration) changed.add(cursor.getLong(0));
            }
        }
        for (long id : changed) rescan(id);
    }

    /** Takes SIZE, DATE_MODIFIED and the media facts of the row's file, as the scanner does. */
    private void rescan(long id) {
        String path;
        try (Cursor cursor = db.rawQuery("SELECT _data FROM " + TABLE + " WHERE _id=?",
                new String[]{String.valueOf(id)})) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) return;
            path = cursor.getString(0);
        }
        File file = new File(path);
        if (!file.isFile()) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        MediaFacts.Facts facts = MediaFacts.probe(file);
        if (facts != null) {
            if (facts.durationMs >= 0) values.put(MediaStore.MediaColumns.DURATION, facts.durationMs);
            if (facts.width > 0 && facts.height > 0) {
                values.put(MediaStore.MediaColumns.WIDTH, facts.width);
                values.put(MediaStore.MediaColumns.HEIGHT, facts.height);
                values.put(MediaStore.MediaColumns.RESOLUTION, facts.width + "\u00d7" + facts.height);
                values.put(MediaStore.MediaColumns.ORIENTATION, facts.rotation);
            }
            if (facts.bitRate > 0) values.put(MediaStore.MediaColumns.BITRATE, facts.bitRate);
            String artist = facts.tag("artist");
            if (artist != null) values.put(MediaStore.MediaColumns.ARTIST, artist);
            String album = facts.tag("album");
            if (album != null) values.put(MediaStore.MediaColumns.ALBUM, album);
        }
        db.update(TABLE, values, "_id=?", new String[]{String.valueOf(id)});
    }

    private static boolean pending(ContentValues values) {
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        return pending != null && pending != 0;
    }

    private static String volumeOf(String volume) {
        return MediaStore.VOLUME_EXTERNAL.equals(volume) ? MediaStore.VOLUME_EXTERNAL_PRIMARY : volume;
    }

    /** The uri of the new item: in the collection inserted into, or by its type for Files. */
    private static Uri itemCollection(Target target, int mediaType) {
        if (target.mediaType >= 0) {
            return Uri.parse("content://" + MediaStore.AUTHORITY + "/" + target.volume + "/" + target.segment + "/media");
        }
        // An insert into downloads also gets a uri in the Files collection here. Android gives the
        // new item a uri in the downloads collection.
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/" + target.volume + "/file");
    }

    private static String defaultFolder(Target target) {
        switch (target.mediaType) {
            case TYPE_AUDIO: return Environment.DIRECTORY_MUSIC;
            case TYPE_VIDEO: return Environment.DIRECTORY_MOVIES;
            case TYPE_IMAGE: return Environment.DIRECTORY_PICTURES;
            default: return Environment.DIRECTORY_DOWNLOADS;
        }
    }

    private static String defaultMime(int mediaType) {
        switch (mediaType) {
            case TYPE_AUDIO: return "audio/mpeg";
            case TYPE_VIDEO: return "video/mp4";
            case TYPE_IMAGE: return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    private static int mediaTypeOf(String mime) {
        if (mime == null) return TYPE_NONE;
        if (mime.startsWith("audio/")) return TYPE_AUDIO;
        if (mime.startsWith("video/")) return TYPE_VIDEO;
        if (mime.startsWith("image/")) return TYPE_IMAGE;
        return TYPE_NONE;
    }

    static String mimeFromName(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return null;
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : MIME.get(extension);
    }

    private static String extensionFor(String mime) {
        if ("image/jpeg".equals(mime)) return "jpg";
        if ("audio/mpeg".equals(mime)) return "mp3";
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (extension != null) return extension;
        for (Map.Entry<String, String> entry : MIME.entrySet()) {
            if (entry.getValue().equals(mime)) return entry.getKey();
        }
        return null;
    }

    /** name, or "name (1).ext", "name (2).ext" ... when it is taken. */
    private static File uniqueFile(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, base + " (" + n + ")" + extension);
        }
        return file;
    }

    private static String relativePath(File root, File file) {
        String rootPath = root.getAbsolutePath() + "/";
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) return null;
        String parentPath = parent.getAbsolutePath() + "/";
        return parentPath.startsWith(rootPath) ? parentPath.substring(rootPath.length()) : null;
    }

    private static boolean isMusicFolder(File root, File file) {
        String relative = relativePath(root, file);
        if (relative == null) return true;
        String[] notMusic = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS,
                Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_PODCASTS,
                Environment.DIRECTORY_AUDIOBOOKS, Environment.DIRECTORY_RECORDINGS};
        for (String folder : notMusic) {
            if (relative.startsWith(folder + "/")) return false;
        }
        return true;
    }
}
