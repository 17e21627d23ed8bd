/*
 * Lists FolderOption entries in a RecyclerView. Position 0 is a banner ad row, and every other row
 * opens an activity for its Type. getItemViewType chooses the layout by position, but
 * onBindViewHolder chooses its branch by whether the list element is null. The two agree only when
 * the list holds null at index 0 and non-null options everywhere else. Tapping an option row
 * starts AudioActivity, ExtractAudioActivity or MainActivity, with the option's Type passed as the
 * "Type" extra.
 */
package com.valvoria.audiovideocreater;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvoria.audiovideocreater.view.activity.AudioActivity;
import com.valvoria.audiovideocreater.view.activity.ExtractAudioActivity;
import com.valvoria.audiovideocreater.view.activity.FolderSelectionActivity;
import com.valvoria.audiovideocreater.view.activity.MainActivity;

import java.util.ArrayList;

public class FolderSelectionAdapter extends RecyclerView.Adapter<FolderSelectionAdapter.ViewHolder> {

    private ArrayList<FolderOption> folderOptions;
    private FolderSelectionActivity activity;

    /**
     * All three views are looked up whichever layout was inflated, so any view missing from that
     * layout is null here.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvLabel;
        ImageView imgIcon;
        AdView mAdView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            tvLabel = itemView.findViewById(R.id.tvLabel);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            mAdView = itemView.findViewById(R.id.adBanner1);
        }
    }

    public FolderSelectionAdapter(FolderSelectionActivity activity, ArrayList<FolderOption> folderOptions)
    {
        this.folderOptions = folderOptions;
        this.activity = activity;
    }

    @NonNull
    @Override
    public FolderSelectionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        // Type 1 comes only from position 0; see getItemViewType.
        if(viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_view, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_folder_selection, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderSelectionAdapter.ViewHolder holder, int position) {

        FolderOption folderOption = folderOptions.get(position);
        // A null element marks the ad slot, so the ad branch below runs for it instead of option
        // binding.
        if(folderOption != null) {
            holder.imgIcon.setImageResource(folderOption.getIcon());
            // The label comes from Type.toString, so TTS shows "Text to Speech".
            holder.tvLabel.setText(folderOption.getType().toString());

            // The listener is replaced on every bind, so a recycled row always opens the option it
            // currently shows.
            holder.view.setOnClickListener(view -> {
                Intent intent;
                // Audio, TTS and Voice go to AudioActivity, and ExtractAudio goes to
                // ExtractAudioActivity. Video, Record, Image, Status, Split and Trim all go to
                // MainActivity.
                if(folderOption.getType() == Type.Audio || folderOption.getType() == Type.TTS || folderOption.getType() == Type.Voice) {
                    intent = new Intent(activity, AudioActivity.class);
                } else if(folderOption.getType() == Type.ExtractAudio) {
                    intent = new Intent(activity, ExtractAudioActivity.class);
                }
                else {
                    intent = new Intent(activity, MainActivity.class);
                }

                // The enum is passed through the Serializable overload of putExtra, so the
                // receiver reads it back as a Serializable and casts it to Type.
                intent.putExtra("Type", folderOption.getType());
                activity.startActivity(intent);
            });
        }
        else {
            // Every bind of the ad row sends a new ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.mAdView.loadAd(adRequest);

            // The ad view is made visible only after a load succeeds.
            holder.mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    holder.mAdView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return folderOptions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 returns 1 for the ad layout, and every other position returns 2.
        return position == 0 ? 1 : 2;
    }
}
