/*
 * Callbacks a file list row sends to its host. Audio and video selections carry the requested
 * action, and image selection carries only the row.
 */
package com.valvoria.audiovideocreater;

import com.valvoria.audiovideocreater.view.adapter.FilesAdapter;

public interface FileSelectedListener {
    void onAudioSelected(FilesAdapter.ViewHolder viewHolder, Audio audio);
    void onVideoSelected(FilesAdapter.ViewHolder viewHolder, Vidio vidio);
    void onImageSelected(FilesAdapter.ViewHolder viewHolder);
    void onClicked(FilesAdapter.ViewHolder viewHolder);
    void onLongClicked(FilesAdapter.ViewHolder viewHolder);
}
