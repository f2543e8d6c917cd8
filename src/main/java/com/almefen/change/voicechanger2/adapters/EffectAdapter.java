/*
 * Feeds a list widget with voice-effect rows, binding each row's icon, name, duration text and
 * play/save buttons from its position alone. State pushed in through the EffectListener callbacks
 * (duration, recording lock, engine) and through setSelected is only read when rows are bound, and
 * setSelected is the one method here that asks for a rebind. The selected row also shows a seek
 * bar that a background ticker thread advances once per second, while the bar's listener asks the
 * engine whether playback is still running. getEffectIcon and getEffectName are static lookups
 * from position to resource ids.
 */
package com.almefen.change.voicechanger2.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

import com.torridex.voicechanger.JNIInterface;
import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.moduls.EffectListener;
import com.almefen.change.voicechanger2.moduls.EffectViewHolder;
import com.almefen.change.voicechanger2.recordsound.TimeFormat;

/**
 * A fixed list of 21 voice effects. A row's position is its effect index in both the icon and the
 * name tables. Duration, lock state and the voice engine arrive through EffectListener.
 */
public class EffectAdapter extends BaseAdapter implements EffectListener {

    /**
     * Set only by onEngineReady; the selected row's seek bar listener calls it on every progress
     * change, so it must be set before that bar moves.
     */
    private JNIInterface voiceEngine;
    private Context context;
    /**
     * -1 means no row is selected, because no list position is negative; only setSelected and
     * release change it.
     */
    private int selectedIndex = -1;
    /**
     * Sound length in milliseconds from onDurationChanged; 0 hides the per-row duration text.
     */
    private int duration;
    /**
     * Fixed at 21 by the constructor, which is one past the last explicit icon case, so row 20
     * gets the default icon.
     */
    private int count;
    private LayoutInflater inflater = null;
    /**
     * Mirrors the recording flag; while true every bound row has its play and save buttons
     * disabled.
     */
    private boolean controlsLocked;
    private MediaPlayer mediaPlayer;
    /** The ticker of the selected row; stopped when another starts or the selection changes. */
    private Thread ticker;

    public EffectAdapter(Context context)   {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.selectedIndex = -1;
        count = 21;

    }

    @Override
    public int getCount()   {
        return count;
    }

    @Override
    public Object getItem(int position)   {
        return null;
    }

    @Override
    public long getItemId(int position)   {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EffectViewHolder current;
        if(convertView == null) {
            // handling reuse of views
            convertView = inflater.inflate(R.layout.effect_item, null);
            current = new EffectViewHolder(this);
            current.iconView =  convertView.findViewById(R.id.img_effect_indicator);
            current.nameView =  convertView.findViewById(R.id.txt_effect_name_apdater);
            current.playButton = convertView.findViewById(R.id.btn_effect_play);

            current.saveButton = convertView.findViewById(R.id.btn_effect_save);

            current.durationView = convertView.findViewById(R.id.txtDurationSound);
            current.totalDurationView = convertView.findViewById(R.id.txtDurationHome);
            current.elapsedView = convertView.findViewById(R.id.txtTimeStartHome);
            current.seekBar = convertView.findViewById(R.id.seekTimeHome);
            current.seekLayout = convertView.findViewById(R.id.rlSeekHome);
            convertView.setTag(current);
        } else {
            // the getTag returns the viewHolder object set as a tag to the view
            current = (EffectViewHolder)convertView.getTag();
        }

        if(position < count) {
            // The buttons carry the effect index as their tag, so one shared click handler can
            // tell which effect was pressed.
            current.playButton.setTag(position);
            current.saveButton.setTag(position);
            current.iconView.setImageResource(getEffectIcon(position));
            current.nameView.setText(getEffectName(position));
            // Enabled state is set both ways because a recycled row may still hold the opposite
            // state from its last bind.
            if(controlsLocked) {
                // disable buttons
                current.playButton.setEnabled(false);
                current.saveButton.setEnabled(false);
            } else {
                current.playButton.setEnabled(true);
                current.saveButton.setEnabled(true);
            }
            // Every row shows the same duration, since it belongs to the current sound rather than
            // to an effect.
            if (duration == 0)
            {
                current.durationView.setVisibility(View.GONE);
            }
            else {
                current.durationView.setVisibility(View.VISIBLE);
                current.durationView.setText(TimeFormat.formatMillis(duration));
            }

            // Only the selected row shows the pause icon and the seek bar; every other row is
            // reset to play and hidden, which undoes a recycled selected row.
            if (position == selectedIndex)
            {
                current.playButton.setImageResource(R.drawable.ic_pause_green);
                current.seekLayout.setVisibility(View.VISIBLE);
                current.totalDurationView.setText(TimeFormat.formatMillis(duration));

                // A new ticker thread starts on each bind of the selected row, for example after
                // every setSelected call, and the one started before it stops.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Copies the duration at thread start, so a later onDurationChanged does
                        // not change this ticker's bounds; for 3500 ms the loop ticks at i = 0,
                        // 1000, 2000 and 3000, setting progress to 1000, 2000, 3000 and 4000.
                        int duration = EffectAdapter.this.duration;
                        current.seekBar.setMax(duration);
                        for (int i = 0; i < duration; i=i+1000) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt ends the ticker; this is how setSelected and a
                                // newer bind stop it.
                                return;
                            }
                            current.seekBar.setProgress(i + 1000);
                        }
                    }
                });
                // The previous ticker is interrupted before the field is replaced, so only the
                // newest selected-row ticker keeps running.
                if (ticker != null) {
                    ticker.interrupt();
                }
                ticker = thread;
                thread.start();


                current.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Integer division turns progress in milliseconds into whole seconds, for
                        // example 2999 gives 2.
                        long currentDuration = i / 1000;
                        current.elapsedView.setText(TimeFormat.formatSeconds(currentDuration));
                        // Once the engine reports it is not playing, any progress change snaps the
                        // bar and the elapsed text back to zero.
                        if (!voiceEngine.isPlaying()){
                            current.seekBar.setProgress(0);
                            current.elapsedView.setText(TimeFormat.formatSeconds(0));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            } else {
                current.playButton.setImageResource(R.drawable.ic_play);
                current.seekLayout.setVisibility(View.GONE);
            }


        }

        return convertView;
    }

    public void release()   {
        // After release, getView can no longer inflate new rows, so release belongs at the end of
        // the adapter's use.
        this.inflater = null;
        this.context = null;
        this.selectedIndex = -1;
    }

    /**
     * Stops the running ticker first, then the rebind from notifyDataSetChanged starts a fresh one
     * for the new selected row, if it is shown.
     */
    public void setSelected(int position)   {
        if (ticker != null) {
            ticker.interrupt();
        }
        this.selectedIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Stored only; rows pick up the new value the next time they are bound.
     */
    @Override
    public void onDurationChanged(int duration) {
        this.duration = duration;
    }
    @Override
    public void onRecordingChanged(boolean recording)   {
        this.controlsLocked = recording;
    }
    @Override
    public void onEngineReady(JNIInterface voiceEngine) {
        this.voiceEngine = voiceEngine;
    }

    // helper methods
    public static int getEffectIcon(int position)   {
        int iconID = R.drawable.ic_astronaut;
        switch(position)    {
            case 0: // default
            {
                iconID = R.drawable.ic_normal;
            } break;
            case 1:   {
                iconID = R.drawable.ic_robot;
            } break;
            case 2:   {
                iconID = R.drawable.ic_monster;
            } break;
            case 3:   {
                iconID = R.drawable.ic_kid;
            } break;
            case 4:   {
                iconID = R.drawable.ic_alien;
            } break;
            case 5:   {
                iconID = R.drawable.ic_bathroom;
            } break;
            case 6:   {
                iconID = R.drawable.ic_bee;
            } break;
            case 7:   {
                iconID = R.drawable.ic_effect_chipmunk;
            } break;
            case 8:   {
                iconID = R.drawable.ic_chorus;
            } break;
            case 9:   {
                iconID = R.drawable.ic_death;
            } break;
            case 10:   {
                iconID = R.drawable.ic_cave;
            } break;
            case 11:   {
                iconID = R.drawable.ic_fast;
            } break;
            case 12:   {
                iconID = R.drawable.ic_heli;
            } break;
            case 13:   {
                iconID = R.drawable.ic_hexa;
            } break;
            case 14:   {
                iconID = R.drawable.ic_telephone;
            } break;
            case 15:   {
                iconID = R.drawable.ic_dunk;
            } break;
            case 16:   {
                iconID = R.drawable.ic_fan;
            } break;
            case 17:   {
                iconID = R.drawable.ic_diving;
            } break;
            case 18:   {
                iconID = R.drawable.ic_radio;
            } break;
            case 19:   {
                iconID = R.drawable.ic_smurf;
            } break;
            default:    {
                iconID = R.drawable.ic_astronaut;
            }
        }
        return iconID;
    }

    /**
     * Positions 0 to 20 each have a name, and any other value gets the same name as position 0.
     */
    public static int getEffectName(int position)   {
        int textID = R.string.effect_name_normal;
        switch(position)    {
            case 0: // default
            {
                textID = R.string.effect_name_normal;
            } break;
            case 1:   {
                textID = R.string.effect_name_robot;
            } break;
            case 2:   {
                textID = R.string.effect_name_monster;
            } break;
            case 3:   {
                textID = R.string.effect_name_kid;
            } break;
            case 4:   {
                textID = R.string.effect_name_alien;
            } break;
            case 5:   {
                textID = R.string.effect_name_bathroom;
            } break;
            case 6:   {
                textID = R.string.effect_name_bee;
            } break;
            case 7:   {
                textID = R.string.effect_name_chipmunk;
            } break;
            case 8:   {
                textID = R.string.effect_name_chorus;
            } break;
            case 9:   {
                textID = R.string.effect_name_death;
            } break;
            case 10:   {
                textID = R.string.effect_name_echo;
            } break;
            case 11:   {
                textID = R.string.effect_name_fast;
            } break;
            case 12:   {
                textID = R.string.effect_name_helium;
            } break;
            case 13:   {
                textID = R.string.effect_name_hexafluoride;
            } break;
            case 14:   {
                textID = R.string.effect_name_telephone;
            } break;
            case 15:   {
                textID = R.string.effect_name_lazy;
            } break;
            case 16:   {
                textID = R.string.effect_name_tremolo;
            } break;
            case 17:   {
                textID = R.string.effect_name_underwater;
            } break;
            case 18:   {
                textID = R.string.effect_name_oldratio;
            } break;
            case 19:   {
                textID = R.string.effect_name_smurf;
            } break;
            case 20:   {
                textID = R.string.effect_name_space;
            } break;
            default:    {
                textID = R.string.effect_name_normal;
            }
        }
        return textID;
    }

    /**
     * Returns this same adapter typed as its listener, so callbacks reach the fields the rows
     * read.
     */
    public EffectListener asEffects() {
        return this;
    }
}
