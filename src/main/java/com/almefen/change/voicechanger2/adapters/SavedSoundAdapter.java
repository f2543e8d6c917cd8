/*
 * Lists saved sound files in a RecyclerView, plays one of them at a time through a single shared
 * MediaPlayer, and offers multi-selection, delete, rename and share for each row. Row views are
 * inflated in createHolder and filled in bindHolder, whose click listeners change the items list,
 * the player and the playingPosition field, then rebind rows so their icons follow that state. A
 * background thread started by pollProgress pushes playback position to the playing row's seek
 * bar. Every status change goes to the static PlayerCallback, which setListener must set before
 * the first bind because bindHolder calls it unconditionally. The adapter also serves as its own
 * SoundListCallback, removing rows for deleted paths.
 */
package com.almefen.change.voicechanger2.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.activitys.SaveFileSoundActivity;
import com.almefen.change.voicechanger2.moduls.AppConstants;
import com.almefen.change.voicechanger2.moduls.PlayerCallback;
import com.almefen.change.voicechanger2.moduls.SoundItem;
import com.almefen.change.voicechanger2.moduls.SoundListCallback;
import com.almefen.change.voicechanger2.recordsound.RecordUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Works on the raw RecyclerView.ViewHolder type, so the two overrides below cast and delegate to
 * the typed createHolder and bindHolder.
 */
public class SavedSoundAdapter extends RecyclerView.Adapter  implements SoundListCallback {
    /**
     * The list passed to the constructor is kept as given, so removals, renames and selection
     * changes made here are visible to whoever holds the same list.
     */
    private ArrayList<SoundItem> items;
    private Context context;
    /**
     * Adapter position of the row that is playing, or -1 for none; bindHolder reads it to choose
     * between the pause and play icon.
     */
    private int playingPosition = -1;
    /**
     * True when the next long press should turn selection mode on for every row; each long press
     * flips it.
     */
    private boolean longClickSelects = true;
    /**
     * The only player for all rows; starting another row releases it and assigns a new one, and
     * pollProgress stops polling once this field no longer holds the player it started with.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Formatted size of the saved sound folder, recomputed on every bind and after deletions.
     */
    private String totalSize;
    /**
     * Views of the rename dialog opened most recently, reassigned by each showRenameDialog call.
     */
    private TextView cancelButton,okButton;
    private EditText nameEditText;
    private String selectedPath;
    /**
     * Static, so one controller is shared by every adapter instance and the last setListener call
     * wins.
     */
    private static PlayerCallback controller;
    private static int lastSelected = -1;

    /**
     * The cast holds because createHolder only ever creates SavedSoundViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((SavedSoundViewHolder) holder,position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    /**
     * Caches the row's child views once, so binding does not call findViewById again for recycled
     * rows.
     */
    public class SavedSoundViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText, durationText, sizeText;
        private ImageView playButton,moreButton;
        private ImageView thumbIcon,checkButton;
        private TextView totalTimeText, startTimeText;
        private SeekBar seekBar;
        private RelativeLayout seekLayout;
        private RelativeLayout itemLayout;


        public SavedSoundViewHolder(@NonNull View itemView) {
            super(itemView);
            playButton = itemView.findViewById(R.id.imgPlaySaveSound);
            moreButton = itemView.findViewById(R.id.imgMore);
            startTimeText = itemView.findViewById(R.id.txtTimeStart);
            durationText = itemView.findViewById(R.id.txtSaveDuration);
            seekBar = itemView.findViewById(R.id.seekTime);
            seekLayout = itemView.findViewById(R.id.rlSeek);
            nameText = itemView.findViewById(R.id.txtSaveFileNameSound);
            totalTimeText = itemView.findViewById(R.id.txtDuration1);
            sizeText = itemView.findViewById(R.id.txtSaveFileSize);
            itemLayout=itemView.findViewById(R.id.layout_effect_item);
            checkButton=itemView.findViewById(R.id.imgNoCheck);
        }
    }

    public SavedSoundAdapter(ArrayList<SoundItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    public SavedSoundViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout parameters are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.save_file_sound_item, parent, false);
        return new SavedSoundViewHolder(view);
    }

    /**
     * Fills a row and installs its listeners; because holders are recycled, each bind resets the
     * play tag, the visibilities and the icons instead of trusting whatever the previous item left
     * behind.
     */
    public void bindHolder(@NonNull SavedSoundViewHolder holder, int position) {
        SoundItem item = items.get(position);
        selectedPath = item.getPath();
        holder.nameText.setText(item.getName());
        holder.durationText.setText(item.getDuration());
        holder.sizeText.setText(item.getSize());

        // Recomputes the whole folder's size on each bind, not just this row's, and reports it to
        // the controller.
        totalSize=(RecordUtils.formatFileSize(SaveFileSoundActivity.getTotalSize(new File(AppConstants.savedSoundDir))));
        controller.onTotalSizeChanged(totalSize);

        // Tag 1 means the next click starts playback; tag 2 means it stops it.
        holder.playButton.setTag(1);

        // When item.selectionMode is set, the check button replaces the play and more buttons.
        holder.playButton.setVisibility(!item.selectionMode ? View.VISIBLE: View.GONE);
        holder.moreButton.setVisibility(!item.selectionMode ? View.VISIBLE : View.GONE);
        holder.checkButton.setVisibility(item.selectionMode ? View.VISIBLE: View.GONE);
        // The seek area stays hidden after binding; only the play click shows it.
        holder.seekLayout.setVisibility(View.GONE);

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, because the bound position can change after rows are
                // removed.
                int position=holder.getAdapterPosition();
                // Saved before playingPosition is overwritten, so the row that was playing can be
                // rebound further down.
                int prePosition = playingPosition;
                if ((int) holder.playButton.getTag() == 1) {
                    playingPosition = holder.getAdapterPosition();
                    holder.playButton.setImageResource(R.drawable.ic_pause_green);
                    holder.playButton.setTag(2);
                    // First playback with no player yet: create, start, report the player, poll
                    // and return without the release steps below.
                    if(mediaPlayer==null){
                        holder.seekLayout.setVisibility(View.VISIBLE);
                        // create returns null for a file it cannot prepare; start then throws and
                        // the catch swallows it, onPlayerReady is skipped, and pollProgress finds
                        // no player.
                        mediaPlayer=MediaPlayer.create(context,Uri.parse(item.getPath()));
                        try {
                            mediaPlayer.start();
                            controller.onPlayerReady(mediaPlayer);

                        }catch (Exception e){
                        }
                        pollProgress(holder);
                        return;
                    }
                }else {
                    // Stop while playing: reset sets the player idle so the poll loop ends, and
                    // the icon goes back to play; the tag stays 2.
                    if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                        mediaPlayer.reset();
                        playingPosition=-1;
                        holder.playButton.setImageResource(R.drawable.ic_play);
                        return;
                    }
                    playingPosition = -1;
                    holder.playButton.setImageResource(R.drawable.ic_play);
                    holder.playButton.setTag(1);
                }

                // Another row was playing: rebind it so it shows play, and release the player before
                // loading this item.
                if (prePosition != -1) {
                    // Rebinding the old row draws its play icon, because playingPosition now
                    // points at this row.
                    notifyItemChanged(prePosition);
                    if (mediaPlayer != null) {
                        // The old player is released before a new one is created, so two players
                        // never hold audio at once.
                        mediaPlayer.release();
                        if(position==position){
                            // Create new mediaPlayer
                            holder.seekLayout.setVisibility(View.VISIBLE);
                            mediaPlayer=MediaPlayer.create(context,Uri.parse(item.getPath()));
                            // The screen lets go of the released player even when create gives null.
                            controller.onPlayerReady(mediaPlayer);
                            try {
                                mediaPlayer.start();
                            }catch (Exception e){
                            }
                            pollProgress(holder);
                        }else{
                            mediaPlayer=null;
                        }
                    }
                }else if(mediaPlayer!=null){
                    // A player exists but no item is marked as playing: restart it with this item
                    if(position==position){
                        holder.seekLayout.setVisibility(View.VISIBLE);
                        playingPosition=position;
                        holder.playButton.setImageResource(R.drawable.ic_pause_green);
                        mediaPlayer.release();
                        mediaPlayer=MediaPlayer.create(context,Uri.parse(item.getPath()));
                        controller.onPlayerReady(mediaPlayer);
                        try{
                            mediaPlayer.start();
                            pollProgress(holder);
                        } catch (Exception e) {
                        }
                        holder.playButton.setImageResource(R.drawable.ic_pause_green);
                        holder.playButton.setTag(2);
                    }
                }
            }
        });

        // Example: with playingPosition 3, row 3 binds with the pause icon and row 5 with play, so
        // recycled views do not keep a stale pause icon.
        if (playingPosition == position) {
            holder.playButton.setImageResource(R.drawable.ic_pause_green);
        } else {
            holder.playButton.setImageResource(R.drawable.ic_play);
        }

        // A long press on any row toggles selection mode for all rows and reports 1 for on and 0
        // for off.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(longClickSelects){
                    longClickSelects=false;
                    selectAll();
                    controller.onSelectionModeChanged(1);
                } else{
                    longClickSelects=true;
                    deselectAll();
                    controller.onSelectionModeChanged(0);
                }
                return  false;
            }
        });


        // Flips the selected flag of the item at the row's current position, rebinds the row so
        // its check icon updates, and passes the item to the controller.
        holder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position=holder.getAdapterPosition();
                if (item.isSelected()) {
                    items.get(position).setSelected(false);
                } else {
                    items.get(position).setSelected(true);
                }
                notifyItemChanged(position);
                controller.onSoundSelected(item);
            }
        });

        // bt_choose marks a selected item and bt_no_choose an unselected one.
        if (item.isSelected()) {
            holder.checkButton.setImageResource(R.drawable.bt_choose);
        } else {
            holder.checkButton.setImageResource(R.drawable.bt_no_choose);
        }

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built anew on each click, and its menu comes from more_menu.
                PopupMenu popupMenu= new PopupMenu(context,v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Rows below a deleted one are not rebound, so the row's place is read now.
                        int position=holder.getAdapterPosition();
                        switch (menuItem.getItemId()){
                            case R.id.itemDelete:
                                confirmDelete(position);
                                break;
                            case R.id.itemRename:
                                try {
                                    // Playback is stopped before renaming; the catch also covers a
                                    // null player, which exists before anything has played.
                                    mediaPlayer.stop();
                                } catch (Exception e) {
                                }
                                showRenameDialog(position);
                                // The hint can only be set after showRenameDialog, because
                                // nameEditText is assigned inside it.
                                nameEditText.setHint(holder.nameText.getText().toString());
                                break;
                            case R.id.itemShare:
                                String path = items.get(position).getPath();
                                // A file URI is put in EXTRA_STREAM with an audio MIME type, and
                                // the chooser lets the user pick the receiving app.
                                Uri intentUri = Uri.fromFile(new File(path));
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("audio/*");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, intentUri);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.getMenuInflater().inflate(R.menu.more_menu, popupMenu.getMenu());
                popupMenu.show();
            }
        });

        // Also reads the mediaPlayer field, that is, whichever player is current at the time of
        // the callback.
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value is in milliseconds.
                if(fromUser){
                    // Only drags by the user seek; progress set by the poll thread has fromUser
                    // false.
                    mediaPlayer.seekTo(progress);
                }
                // Milliseconds are divided down to whole seconds for the labels: a 65000 ms
                // duration becomes 65.
                holder.totalTimeText.setText(RecordUtils.formatElapsed(mediaPlayer.getDuration()/1000));
                holder.startTimeText.setText(RecordUtils.formatElapsed(progress/1000));
                // When the player is no longer playing, the row returns to its idle look: progress
                // 0, seek area hidden, play icon.
                if(!mediaPlayer.isPlaying()){
                    holder.seekBar.setProgress(0);
                    holder.seekLayout.setVisibility(View.GONE);
                    holder.playButton.setImageResource(R.drawable.ic_play);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Polls the position once a second and pushes it to the row's seek bar. The thread follows the
     * player that is current when it runs and ends once that player is replaced, reset, stopped or
     * released, the position reaches the duration, or it is interrupted. create gives null for a
     * file it can't prepare, and then there is nothing to poll. A 5000 ms clip takes about five
     * polls.
     */
    private void pollProgress(final SavedSoundViewHolder holder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taking the player once lets the loop notice when the field is replaced by a new
                // player.
                final MediaPlayer player=mediaPlayer;
                if (player==null) return;
                final int duration=player.getDuration();
                int elapsed=0;
                // Duration is in milliseconds, so the max and the progress values share one unit.
                holder.seekBar.setMax(duration);
                while (mediaPlayer==player && player.isPlaying() && elapsed<duration){
                    try {
                        Thread.sleep(1000);
                        elapsed=player.getCurrentPosition();
                    }catch (InterruptedException | IllegalStateException e){
                        return;
                    }
                    // Set after each sleep, so the bar advances in one-second steps.
                    holder.seekBar.setProgress(elapsed);
                }
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes every item whose path is in paths, with n as the expected number of removals; full
     * passes repeat until n reaches zero. A removal shifts the next item into index i, which the
     * loop then passes over, so the extra pass is needed. Example: items [a, b], both paths, n =
     * 2: the first pass removes a, so n = 1, and b moves to index 0 and is skipped; the second
     * pass removes b, so n = 0.
     */
    @Override
    public void onSoundsDeleted(boolean allDeleted, int n, ArrayList<String> paths) {
        do{
            for(int i=0;i<items.size();i++) {
                for(String path:paths){
                    if(items.get(i).getPath().equals(path)){
                        items.remove(i);
                        n--;
                        break;
                    }
                }
            }
        } while (n>0);

        // Several rows can go at once, so the whole list is redrawn before the new folder size and
        // a selected count of "(0)" are reported.
        notifyDataSetChanged();
        totalSize=(RecordUtils.formatFileSize(SaveFileSoundActivity.getTotalSize(new File(AppConstants.savedSoundDir))));
        controller.onTotalSizeChanged(totalSize);
        controller.onSelectedCountChanged("(0)");

    }

    /**
     * The positive button carries the cancel label and only dismisses; the negative button,
     * labelled ok, does the delete.
     */
    private void confirmDelete(int position) {
        AlertDialog.Builder builder= new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.title_delete_audio));
        builder.setPositiveButton(context.getString(R.string.title_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(context.getString(R.string.title_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file is deleted, its path goes to scanMediaFile, and only then is the row
                // removed, so the item is still at position while its path is read.
                File file = new File(items.get(position).getPath());
                file.delete();
                RecordUtils.scanMediaFile(context,items.get(position).getPath());
                items.remove(position);
                notifyItemRemoved(position);
                notifyItemChanged(position,items.size());
            }
        });

        AlertDialog alertDialog=builder.create();
        // Exceptions from show are ignored, so no dialog appears if it cannot be shown.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Assigns cancelButton, okButton and nameEditText on every call, so they always refer to the
     * dialog opened last.
     */
    private void showRenameDialog(final int position) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename);
        cancelButton = dialog.findViewById(R.id.txtCancel);
        okButton = dialog.findViewById(R.id.txtOK);
        nameEditText = dialog.findViewById(R.id.edtEditName);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input gets one message and fewer than four characters another: "abc" is
                // refused and "abcd" accepted.
                String newName = nameEditText.getText().toString();
                if (newName.length()== 0) {
                    Toast.makeText(context, context.getString(R.string.title_edt_null), Toast.LENGTH_SHORT).show();
                } else {
                    if (newName.length()< 4) {
                        Toast.makeText(context, context.getString(R.string.title_characters), Toast.LENGTH_SHORT).show();
                    } else {
                      // The old file is found by the item's stored name inside a fixed folder on
                      // external storage; the new name always gets ".mp3", so "song" becomes
                      // song.mp3.
                      File root= new File(Environment.getExternalStorageDirectory()+"/VoiceChanger/Saved");
                      File from = new File(root, items.get(position).getName());
                      File to= new File(root,newName+".mp3");
                      // A failed rename keeps the recording and the dialog, and says so.
                      if(from.exists() && !from.renameTo(to)){
                        Toast.makeText(context, context.getString(R.string.title_update_failed), Toast.LENGTH_SHORT).show();
                        return;
                      }
                      from.delete();
                      Toast.makeText(context, context.getString(R.string.title_update_successful), Toast.LENGTH_SHORT).show();
                      // Both the old and the new path go to scanMediaFile, one for the name that
                      // went away and one for the name that appeared.
                      RecordUtils.scanMediaFile(context, String.valueOf(from));
                      RecordUtils.scanMediaFile(context, String.valueOf(to));

                      // Stores the name with its extension and the new path, so the next rename
                      // finds the file under this name and play, share and delete reach it.
                      items.get(position).setName(to.getName());
                      items.get(position).setPath(to.getPath());
                      notifyDataSetChanged();
                      dialog.dismiss();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Sets selectionMode, not the selected flag, on every item; rebinding then swaps play and more
     * for the check button on every row.
     */
    private void selectAll() {
        for (SoundItem item : items) {
            item.selectionMode = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears selectionMode on every item, so the rebind brings back play and more; the selected
     * flags stay as they were.
     */
    private void deselectAll() {
        for (SoundItem item : items) {
            item.selectionMode = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Must run before the first bind, since bindHolder and every listener call the controller
     * without a null check.
     */
    public void setListener(PlayerCallback controller) {
        this.controller = controller;
    }

    /**
     * The adapter itself handles onSoundsDeleted.
     */
    public SoundListCallback getCallback() {
        return this;
    }
}
