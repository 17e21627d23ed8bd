/*
 * An adapter that shows a fixed three rows of banner ads. Each bind requests a new ad for its row
 * and makes the banner visible once it loads.
 */
package com.valvoria.audiovideocreater.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvoria.audiovideocreater.R;

public class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.ViewHolder> {

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_view_medium, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A new request runs on every bind, including when a recycled holder scrolls back into
        // view, so a row that was already showing reloads its ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        holder.mAdView.loadAd(adRequest);

        // Visibility changes only here, so a banner that never loads keeps the visibility its
        // layout sets.
        holder.mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                holder.mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is fixed and does not depend on any data.
        return 3;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        AdView mAdView;
        ViewHolder(View itemView) {
            super(itemView);
            mAdView = itemView.findViewById(R.id.adBanner1);
        }
    }
}
