/*
 * The home screen, a two-column grid of folder tiles. onCreate sets up the toolbar with the app
 * name in a custom header view. Each onResume rebuilds the tile list and a new
 * FolderSelectionAdapter, so the grid is recreated every time the screen returns. The first list
 * entry is null and spans both columns.
 */
package com.valvoria.audiovideocreater.view.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.FolderOption;
import com.valvoria.audiovideocreater.FolderSelectionAdapter;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.Type;

import java.util.ArrayList;

public class FolderSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_selection);

        //setting tool bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the built-in title so only the custom header text shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = toolbar.findViewById(R.id.textViewHeader);
        title.setText(R.string.app_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<FolderOption> types = new ArrayList<>();
        // A null placeholder at position 0. FolderSelectionAdapter must accept a null at this
        // index, and the span lookup gives it the whole row.
        types.add(null);
        types.add(new FolderOption(R.drawable.ic_video, Type.Video));
        types.add(new FolderOption(R.drawable.ic_voice_record, Type.Record));
        types.add(new FolderOption(R.drawable.ic_audio, Type.Audio));
        types.add(new FolderOption(R.drawable.ic_audio_open, Type.TTS));
        types.add(new FolderOption(R.drawable.ic_mic, Type.Voice));
        types.add(new FolderOption(R.drawable.ic_picture, Type.Image));
        RecyclerView recyclerView = findViewById(R.id.rvFolders);

        //Grid Layout manager to show 0th item fill the whole width
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 takes both spans. With the six folders after it, the grid shows one
                // full-width row followed by three rows of two tiles.
                if (position == 0) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        // Tells RecyclerView that adapter changes never resize the RecyclerView itself, letting it
        // skip full relayouts.
        recyclerView.setHasFixedSize(true);
        FolderSelectionAdapter adapter = new FolderSelectionAdapter(this, types);
        recyclerView.setAdapter(adapter);
    }
}
