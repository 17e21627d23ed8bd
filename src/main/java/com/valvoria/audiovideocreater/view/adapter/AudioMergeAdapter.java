/*
 * Lists files one row per file, each showing the name and a delete icon. Tapping the icon passes
 * the row position to the ActionListener, which decides what to remove. The adapter keeps the
 * caller's list reference, so the caller must notify the adapter after changing that list.
 */
package com.valvoria.audiovideocreater.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.abstracts.ActionListener;

import java.io.File;
import java.util.ArrayList;

public class AudioMergeAdapter extends RecyclerView.Adapter<AudioMergeAdapter.ViewHolder> {


    private ArrayList<File> files;
    private ActionListener listener;


    public AudioMergeAdapter(ArrayList<File> files, ActionListener listener) {
        this.files = files;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AudioMergeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_merge_audio, parent, false);
        return new AudioMergeAdapter.ViewHolder(v);

    }


    @Override
    public void onBindViewHolder(@NonNull AudioMergeAdapter.ViewHolder holder, int position) {
        File file = files.get(position);
        holder.tvName.setText(file.getName());
        // The lambda captures the bind-time position. After an insert or removal, the reported
        // index is current only once the row is rebound.
        holder.imgDelete.setOnClickListener(view -> listener.onDeleteChosen(position));

    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvName;
        ImageView imgDelete;

        ViewHolder(View view){
            super(view);
            tvName =view.findViewById(R.id.tvName);
            imgDelete =view.findViewById(R.id.imgDelete);

        }

    }


}
