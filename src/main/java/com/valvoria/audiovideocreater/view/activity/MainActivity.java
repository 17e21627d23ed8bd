package com.valvoria.audiovideocreater.view.activity;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.valvoria.audiovideocreater.Files;
import com.valvoria.audiovideocreater.Util;
import com.valvoria.audiovideocreater.Vidio;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.models.MediaStoreItem;
import com.valvoria.audiovideocreater.view.adapter.FilesAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * AudioActivity's screen for the "Type" extra Video, Record or Image: lists that type's files.
 * A video tap opens VideoActivity and an image tap ImageSliderActivity; selection, rename, delete
 * and share are AudioActivity's.
 */
public class MainActivity extends AudioActivity {

    /**
     * The image rows of the last load by absolute path, so the slider gets each image's own
     * MediaStore URI.
     */
    private final HashMap<String, MediaStoreItem> imageItems = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is created from these lists, so the FAB has no action here.
        findViewById(R.id.fab).setVisibility(View.GONE);
    }

    @Override
    protected void loadFiles() {
        if (!Util.INSTANCE.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MainActivity.this)) {
            requestPermission();
            return;
        }
        switch (type) {
            case Video: {
                // Every video row, newest modified first.
                Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                        null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        files.add(new Files(new File(cursor.getString(0)), cursor.getLong(1), cursor.getLong(2), Files.Type.Video));
                        filesCopy.add(new Files(new File(cursor.getString(0)), cursor.getLong(1), cursor.getLong(2), Files.Type.Video));
                    }
                    cursor.close();
                }
                loadAd();
                break;
            }
            case Record: {
                // The camera's recordings (Movies/AVC/Record); a file without a MediaStore row is
                // still listed, with duration and size 0.
                File[] allfiles = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/AVC/Record").listFiles();
                if (allfiles != null && allfiles.length > 0) {
                    for (File file : allfiles) {
                        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                                MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            files.add(new Files(file, cursor.getLong(0), cursor.getLong(1), Files.Type.Video));
                            filesCopy.add(new Files(file, cursor.getLong(0), cursor.getLong(1), Files.Type.Video));
                        } else {
                            files.add(new Files(file, 0, 0, Files.Type.Video));
                            filesCopy.add(new Files(file, 0, 0, Files.Type.Video));
                        }
                        if (cursor != null)
                            cursor.close();
                    }
                    loadAd();
                }
                break;
            }
            case Image: {
                imageItems.clear();
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID},
                        null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        File file = new File(cursor.getString(0));
                        files.add(new Files(file, cursor.getString(1), cursor.getLong(2), Files.Type.Image));
                        filesCopy.add(new Files(file, cursor.getString(1), cursor.getLong(2), Files.Type.Image));
                        long id = cursor.getLong(3);
                        imageItems.put(file.getAbsolutePath(), new MediaStoreItem(id, file.getName(),
                                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), 0, ""));
                    }
                    cursor.close();
                }
                loadAd();
                break;
            }
        }
    }

    /**
     * With a selection active a tap toggles the row, as in AudioActivity. Otherwise an image opens
     * the slider and a video opens VideoActivity.
     */
    @Override
    public void onClicked(FilesAdapter.ViewHolder holder) {
        if (selectedCount > 0)
            super.onClicked(holder);
        else if (files.get(holder.getAdapterPosition()).getType() == Files.Type.Image)
            onImageSelected(holder);
        else
            super.onVideoSelected(holder, Vidio.Play);
    }

    /**
     * FilesAdapter reports taps on an image row's inner layout here; they count as row taps.
     */
    @Override
    public void onVideoSelected(FilesAdapter.ViewHolder holder, Vidio video) {
        onClicked(holder);
    }

    /**
     * The slider pages through Util.mediaStoreItems and acts on Util.files, so both get the
     * listed images in the same order before AudioActivity sets Util.files and opens it.
     */
    @Override
    public void onImageSelected(FilesAdapter.ViewHolder holder) {
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        for (Files f : files) {
            if (f == null)
                continue;
            MediaStoreItem item = imageItems.get(f.getFile().getAbsolutePath());
            items.add(item != null ? item : new MediaStoreItem(0, f.getFile().getName(),
                    Uri.fromFile(f.getFile()), 0, ""));
        }
        Util.INSTANCE.setMediaStoreItems(items);
        super.onImageSelected(holder);
    }
}
