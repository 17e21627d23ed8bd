// Stands in for the device's media scanner behind MediaScannerConnection.scanFile (Robolectric's
// ShadowMediaScannerConnection only records the paths): each existing file gets its MediaStore row
// in the stand-in provider (found by DATA, or inserted into the Files collection with the given
// mime type, then scanned for size and duration), and the callback hears the path and the row's
// uri (null for a missing file), as the scanner reports them.
package com.valvoria.audiovideocreater.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class HostMediaScannerConnection extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        ContentResolver resolver = context.getContentResolver();
        Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            Uri uri = null;
            if (path != null && new File(path).isFile()) {
                try (Cursor cursor = resolver.query(files, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(files, cursor.getLong(0));
                    }
                }
                if (uri == null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    String mime = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
                    if (mime == null) mime = HostMediaProvider.mimeFromName(path);
                    if (mime != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    uri = resolver.insert(files, values);
                }
            }
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
