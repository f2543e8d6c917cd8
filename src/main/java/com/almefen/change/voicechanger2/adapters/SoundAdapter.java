/*
 * Shows a list of sound files, one row each, with name, duration and size. Tapping a row opens
 * HomeActivity with the file's URI, clearing activities above it, and then closes the current
 * screen. The context passed in must be an Activity because the click handler casts it.
 */
package com.almefen.change.voicechanger2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.activitys.HomeActivity;
import com.almefen.change.voicechanger2.moduls.SoundFile;

import java.util.ArrayList;

public class SoundAdapter extends RecyclerView.Adapter{
    private Context context;

    /**
     * Held by reference, so the row count follows the caller's list.
     */
    private ArrayList<SoundFile> sounds;

    public SoundAdapter(ArrayList<SoundFile> sounds, Context context) {
        this.sounds = sounds;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always builds a SoundViewHolder.
        bindHolder((SoundViewHolder) holder, position);
    }

    @NonNull
    @Override
    public SoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    @NonNull
    public SoundViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_sound_item,
                parent, false);
        return new SoundAdapter.SoundViewHolder(itemView);
    }

    public void bindHolder(@NonNull SoundAdapter.SoundViewHolder holder, int position) {
        final SoundFile item = sounds.get(position);
        holder.fileNameView.setText(item.getFileName());
        holder.durationView.setText(item.getDuration());
        holder.sizeView.setText(item.getSize());
        holder.clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras mark that a sound was picked and carry its URI;
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward instead of
                // stacking a new one above the activities in between.
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("select_sound", "A");
                intent.putExtra("uri_select_sound", item.getUri());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                ((Activity)context).finish();
            }
        });
    }

    public class SoundViewHolder extends RecyclerView.ViewHolder {
        private TextView fileNameView, durationView, sizeView;
        private RelativeLayout clickLayout;
        public SoundViewHolder(@NonNull View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(R.id.txtFileNameSound);
            durationView = itemView.findViewById(R.id.txtDuration);
            sizeView = itemView.findViewById(R.id.txtSize);
            clickLayout = itemView.findViewById(R.id.rlItemClick);
        }
    }
}
