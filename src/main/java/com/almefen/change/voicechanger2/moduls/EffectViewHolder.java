/*
 * Caches one effect row's views so the adapter can bind them without repeated lookups. Only the
 * owning adapter is set at construction; the view fields start null until the code that inflates
 * the row fills them.
 */
package com.almefen.change.voicechanger2.moduls;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almefen.change.voicechanger2.adapters.EffectAdapter;

/**
 * The views of one effect row, filled by the adapter that made it.
 */
public class EffectViewHolder {
    public final EffectAdapter adapter;
    public ImageView iconView;
    public TextView nameView;
    public ImageView playButton;
    public View saveButton;
    public TextView durationView;
    public TextView totalDurationView;
    public TextView elapsedView;
    public SeekBar seekBar;
    public View seekLayout;

    public EffectViewHolder(EffectAdapter adapter) {
        this.adapter = adapter;
    }
}
