/*
 * Shows a mixed list of Files entries as header, audio, video and image rows, with null entries
 * shown as banner ads. getItemViewType maps each entry to a Files.Type ordinal, and
 * onCreateViewHolder turns that ordinal back into a layout. Row clicks go to a
 * FileSelectedListener, or with the fragment constructor to a VideosFragment, AudiosFragment or
 * ImagesFragment by adapter position. animateTo edits the shared list in place toward a new list
 * through removals, then additions, then moves, notifying the RecyclerView at each step so the
 * changes animate.
 */
package com.valvoria.audiovideocreater.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvoria.audiovideocreater.Audio;
import com.valvoria.audiovideocreater.FileSelectedListener;
import com.valvoria.audiovideocreater.Files;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.Vidio;
import com.valvoria.audiovideocreater.view.fragment.AudiosFragment;
import com.valvoria.audiovideocreater.view.fragment.ImagesFragment;
import com.valvoria.audiovideocreater.view.fragment.VideosFragment;

import java.util.ArrayList;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {


    /**
     * Shared with the caller and changed in place by animateTo. Null entries stand for ad rows.
     */
    private ArrayList<Files> files;
    private Context context;
    /**
     * Null when the fragment constructor is used; in that case row clicks and long clicks go to
     * the fragment instead.
     */
    private FileSelectedListener listener;
    /**
     * Glide options shared by every thumbnail: ic_video is shown on load failure, and both source
     * and transformed images are cached on disk.
     */
    private RequestOptions requestOptions;

    /**
     * Set only by the second constructor. Its runtime type selects which fragment's callbacks
     * receive clicks.
     */
    private Fragment fragment;

    /**
     * Clicks and long clicks go to the given listener. Thumbnails load as with the fragment
     * constructor.
     */
    public FilesAdapter(Context context, ArrayList<Files> files, FileSelectedListener listener) {
        this.files = files;
        this.listener = listener;
        this.context = context;
        requestOptions = new RequestOptions().error(R.drawable.ic_video).diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Uses the fragment's activity as the context for Glide and colours, so the fragment must be
     * attached when this runs.
     */
    public FilesAdapter(Fragment fragment, ArrayList<Files> files) {
        this.files = files;
        this.fragment = fragment;
        this.context = fragment.getActivity();
        requestOptions = new RequestOptions().error(R.drawable.ic_video).diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // viewType comes from getItemViewType as a Files.Type ordinal, so indexing values()
        // reverses that mapping.
        switch (Files.Type.values()[viewType]){
            case Header:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.file_header, parent, false);
                break;
            }
            case Audio:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.file_audio, parent, false);
                break;
            }
            case Video:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.file_video, parent, false);
                break;
            }
            case Image:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.file_image, parent, false);
                break;
            }
            case Ad:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_view, parent, false);
                break;
            }
            // Any other type falls back to the header layout.
            default:{
                v= LayoutInflater.from(parent.getContext()).inflate(R.layout.file_header, parent, false);
            }
        }
        return new ViewHolder(v);

    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Files file = files.get(position);
        // Null marks an ad row, matching Type.Ad in getItemViewType. Only the banner is set up,
        // and the colour and click handling below are skipped.
        if (file == null){
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.mAdView.loadAd(adRequest);

            holder.mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    holder.mAdView.setVisibility(View.VISIBLE);
                }
            });
            return;
        }
        // The type checks below are separate ifs and each entry has one type. The selection colour
        // and click listeners after them apply to every non-ad row.
        if (file.getType() == Files.Type.Header){
            holder.filesHeader.setText(file.getHeading());

        }
        if (file.getType() == Files.Type.Audio){
            holder.tvName.setText(file.getFile().getName());
            holder.linearLayoutAudio.setOnClickListener(view -> {
                listener.onAudioSelected(holder, Audio.Play);
            });
            holder.tvName.setVisibility(View.VISIBLE);

            holder.textViewTime.setText(file.getDurationString());
            holder.textViewSize.setText(file.getSizeString());

        }

        if (file.getType() == Files.Type.Video){
            // Glide loads a frame from the file path into the thumbnail and shows ic_video if that
            // fails.
            Glide.with(context).load(file.getFile().getAbsolutePath()).apply(requestOptions).into(holder.imgThumb);
            holder.tvName.setText(file.getFile().getName());

            holder.textViewTime.setText(file.getDurationString());
            holder.textViewSize.setText(file.getSizeString());
        }


        if (file.getType() == Files.Type.Image){
            Glide.with(context).load(file.getFile().getAbsolutePath()).apply(requestOptions).into(holder.imgThumb);
            holder.tvName.setText(file.getName());
            // Image rows reuse the audio row's container id and report taps through
            // onVideoSelected with Vidio.Play.
            holder.linearLayoutAudio.setOnClickListener(view -> {
                listener.onVideoSelected(holder, Vidio.Play);
            });


            holder.textViewSize.setText(file.getSizeString());

        }



        // Both branches set the background because holders are recycled. Setting it only when
        // selected would leave a stale highlight on reused rows.
        if(file.isSelected())  {
            holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.Orange_100));
        }else{
            holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.cardView));
        }

        // Reads getAdapterPosition at click time rather than the bind-time position, so the
        // fragment gets the current index after moves. That index is -1 (NO_POSITION) while a row
        // is being removed. Returning true consumes the long press so no plain click follows.
        holder.view.setOnLongClickListener(view -> {
            if(listener != null)
                listener.onLongClicked(holder);
            else if(fragment instanceof VideosFragment) {
                ((VideosFragment) fragment).onLongClicked(holder.getAdapterPosition());
            }
            else if(fragment instanceof AudiosFragment) {
                ((AudiosFragment) fragment).onLongClicked(holder.getAdapterPosition());
            }
            else if(fragment instanceof ImagesFragment) {
                ((ImagesFragment) fragment).onLongClicked(holder.getAdapterPosition());
            }
            return true;
        });
        // Uses the same routing as the long click. With no listener and no matching fragment type,
        // taps do nothing.
        holder.view.setOnClickListener(view -> {
            if(listener != null)
                listener.onClicked(holder);
            else if(fragment instanceof VideosFragment) {
                ((VideosFragment) fragment).onClicked(holder.getAdapterPosition());
            }
            else if(fragment instanceof AudiosFragment) {
                ((AudiosFragment) fragment).onClicked(holder.getAdapterPosition());
            }
            else if(fragment instanceof ImagesFragment) {
                ((ImagesFragment) fragment).onClicked(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries report Ad so they inflate the ad layout and take the null branch in
        // onBindViewHolder.
        if(files.get(position) == null) return  Files.Type.Ad.ordinal();
        return files.get(position).getType().ordinal();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        View view;
        TextView tvName;
        TextView filesHeader;
        TextView textViewTime, textViewSize;
        ImageView imgThumb;
        ConstraintLayout linearLayoutAudio;
        AdView mAdView;

        /**
         * Looks up every possible child id whatever the layout. Ids missing from the inflated
         * layout stay null, so each bind branch must touch only the views its row type has.
         */
        ViewHolder(View view){
            super(view);
            this.view = view;
            filesHeader = view.findViewById(R.id.filesHeader);
            linearLayoutAudio = view.findViewById(R.id.linearLayoutAudio);
            textViewTime = view.findViewById(R.id.textViewTime);
            textViewSize = view.findViewById(R.id.textViewSize);
            tvName =view.findViewById(R.id.tvName);
            imgThumb = view.findViewById(R.id.imgThumb);
            mAdView = view.findViewById(R.id.adBanner1);
        }

    }

    /**
     * The order matters: removals leave only items that are kept, additions insert new items at
     * their target indexes, and moves put the survivors in order. Matching uses Files.equals
     * through contains and indexOf. Example: current [A,B,C] and new [C,A,D]. Removing B gives
     * [A,C], and adding D at 2 gives [A,C,D]. Moves then walk from the end: D stays, A at 0 moves
     * to 1 giving [C,A,D], and C stays.
     */
    public void animateTo(List<Files> files) {
        applyAndAnimateRemovals(files);
        applyAndAnimateAdditions(files);
        applyAndAnimateMovedItems(files);
    }

    private void applyAndAnimateMovedItems(List<Files> newFiles) {
        for (int toPosition = newFiles.size() - 1; toPosition >= 0; toPosition--) {
            final Files model = newFiles.get(toPosition);
            final int fromPosition = files.indexOf(model);
            // A negative index means the model is not in the list; after the earlier two passes
            // this happens only if equals disagrees with itself.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Files> newFiles) {
        for (int i = 0, count = newFiles.size(); i < count; i++) {
            final Files model = newFiles.get(i);
            if (!files.contains(model)) {
                addItem(i, model);
            }
        }
    }
    /**
     * Each helper changes the list and fires the matching notify call, so the RecyclerView's view
     * of the data stays in step with the list.
     */
    private Files removeItem(int position) {
        final Files model = files.remove(position);
        notifyItemRemoved(position);
        return model;
    }
    private void moveItem(int fromPosition, int toPosition) {
        final Files model = files.remove(fromPosition);
        files.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }
    private void addItem(int position, Files model) {
        files.add(position, model);
        notifyItemInserted(position);
    }

    private void applyAndAnimateRemovals(List<Files> newFiles) {
        // Iterates backward so that removing index i does not shift the items still to be checked.
        for (int i = files.size() - 1; i >= 0; i--) {
            final Files model = files.get(i);
            if (!newFiles.contains(model)) {
                removeItem(i);
            }
        }
    }

}
