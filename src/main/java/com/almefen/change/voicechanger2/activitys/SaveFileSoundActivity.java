/*
 * Lists the audio files that the media store reports in the fixed Saved folder, newest first, and
 * lets the user select some of them and delete them. The adapter reports item selection, size
 * text, count text and selection mode back through the PlayerCallback methods. Alongside the
 * adapter's per-item flags, this activity keeps its own list of selected paths and a running
 * count, and both the check-all button and single selections change them. A delete confirmed in
 * the dialog removes each selected file, asks RecordUtils to rescan it, and hands the removed
 * paths to the adapter's SoundListCallback. The last MediaPlayer the adapter handed over is
 * stopped when the screen is left or stopped.
 */
package com.almefen.change.voicechanger2.activitys;

import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.adapters.SavedSoundAdapter;
import com.almefen.change.voicechanger2.ads.MyBaseActivityWithAds;
import com.almefen.change.voicechanger2.moduls.PlayerCallback;
import com.almefen.change.voicechanger2.moduls.SoundItem;
import com.almefen.change.voicechanger2.moduls.SoundListCallback;
import com.almefen.change.voicechanger2.recordsound.RecordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SaveFileSoundActivity extends MyBaseActivityWithAds implements View.OnClickListener,PlayerCallback{

    /**
     * Set only through onPlayerReady, so it stays null until the adapter calls that; every stop
     * checks for null first.
     */
    MediaPlayer mediaPlayer;
    private RecyclerView fileList;
    private TextView sizeText;
    private SavedSoundAdapter adapter;
    private RelativeLayout deleteLayout;
    private SoundListCallback deleteListener;
    private boolean selected;
    /**
     * Filled in place by loadSavedSounds and handed to the adapter; check-all sets the selection
     * flags on these items and then asks the adapter to redraw.
     */
    private ArrayList<SoundItem> soundItems=new ArrayList<>();
    private TextView countText;
    /**
     * Static, so it outlives this activity instance; here it only holds the path being added or
     * removed at that moment.
     */
    private static String lastPath;
    /**
     * Paths that the next delete acts on, kept apart from the per-item selected flags.
     */
    private List<String> selectedPaths=new ArrayList<>();
    private boolean checkAllSelects =true;
    /**
     * Running count shown in countText; refreshCount caps it at the number of items.
     */
    private int selectedCount=0;
    private ImageView checkAllImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file_sound);
        bindViews();
        // Loads the list 100 ms later through a handler on the main thread; until then adapter and
        // deleteListener are still null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initList();
            }
        },100);
        // The delete bar and the check-all button stay hidden until the adapter reports
        // onSelectionModeChanged(1).
        deleteLayout.setVisibility(View.INVISIBLE);
        checkAllImage.setVisibility(View.INVISIBLE);
    }

    private void bindViews() {
        fileList=findViewById(R.id.recyclerSaveFile);
        sizeText=findViewById(R.id.txtKB);
        deleteLayout=findViewById(R.id.rlDelete);
        countText=findViewById(R.id.txtN);
        checkAllImage=findViewById(R.id.imgCheckAll);
    }


    private void initList() {
        soundItems=loadSavedSounds();
        adapter=new SavedSoundAdapter(soundItems,this);
        adapter.setListener(this);
        // deleteListener is taken from the adapter here and later receives the result of each
        // delete.
        deleteListener=adapter.getCallback();
        LinearLayoutManager manager=new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        fileList.setLayoutManager(manager);
        fileList.setAdapter(adapter);
    }

    /**
     * Sums the byte lengths of all files below a directory, recursing into subfolders; a plain
     * file returns its own length. Example: a folder with files of 10 and 20 bytes and a subfolder
     * holding 5 bytes gives 35.
     */
    public static long getTotalSize(File file)
    {
        if(file.isDirectory())
        {
            long size=0;
            for(File f:file.listFiles())
            {
                size+=getTotalSize(f);
            }
            return size;
        }
        else
        {
            return file.length();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgBackSaveFile:
                onBackPressed();
                if (mediaPlayer!=null){
                    mediaPlayer.stop();
                }
                break;
            // checkAllSelects true means the next tap selects everything; false means it clears
            // everything.
            case R.id.imgCheckAll:
                if (checkAllSelects){
                    checkAllSelects =false;
                    checkAllImage.setImageResource(R.drawable.bt_choose);
                    // Each pass marks one item, adds its path, then rebuilds selectedPaths through
                    // a LinkedHashSet, which drops repeated paths but keeps their first order, and
                    // raises the count by one.
                    for (int i=0;i<soundItems.size();i++){
                        soundItems.get(i).setSelected(true);
                        lastPath=soundItems.get(i).getPath();
                        selectedPaths.add(lastPath);
                        Set<String> stringSet=new LinkedHashSet<String>();
                        stringSet.addAll(selectedPaths);
                        selectedPaths.clear();
                        selectedPaths.addAll(stringSet);
                        selected=true;
                        refreshCount(selected);
                    }
                }else {
                    checkAllSelects =true;
                    checkAllImage.setImageResource(R.drawable.bt_no_choose);
                    // Clearing walks the same items and lowers the count once per item; with 3
                    // items and a count of 3 it goes 2, 1, 0 and shows (0).
                    for (int i=0;i<soundItems.size();i++){
                        soundItems.get(i).setSelected(false);
                        lastPath=soundItems.get(i).getPath();
                        selectedPaths.remove(lastPath);
                        selected=false;
                        refreshCount(selected);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.rlDelete:
                // An empty path list shows a notice instead of opening the dialog.
                if (selectedPaths.size()==0) {
                    Toast.makeText(this, getString(R.string.title_notifi_delete), Toast.LENGTH_SHORT).show();
                }else {
                    confirmDelete();
                }
                break;
        }
    }

    @Override
    public void onSoundSelected(SoundItem item) {
        // The count moves one step toward the item's new state before the path list follows;
        // clearing one item also resets the check-all button so that its next tap selects all
        // again.
        selected= item.isSelected();
        lastPath= item.getPath();
        refreshCount(selected);
        if (!selected){
            checkAllImage.setImageResource(R.drawable.bt_no_choose);
            checkAllSelects =true;
            selectedPaths.remove(lastPath);
        }else {
            selectedPaths.add(lastPath);
        }
    }

    @Override
    public void onTotalSizeChanged(String totalSize) {
        sizeText.setText(totalSize);
    }

    @Override
    public void onSelectedCountChanged(String count) {
        countText.setText(count);
    }

    @Override
    public void onSelectionModeChanged(int mode) {
        // Only mode 1 shows the delete bar and the check-all button; any other value hides them.
        if (mode==1){
            checkAllImage.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
        }else {
            checkAllImage.setVisibility(View.INVISIBLE);
            deleteLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPlayerReady(MediaPlayer mediaPlayer){
        this.mediaPlayer=mediaPlayer;
    }

    private void adjustCount(boolean value) {
        if (value){
            selectedCount +=1;
        }else {
            selectedCount -=1;
        }
    }

    /**
     * Adds or removes one, then shows the count in brackets, capped at the list size. Example:
     * with 3 items and a count of 2, check-all adds one per pass; 3 is not below 3, so the count
     * stays 3 and (3) is shown on every pass.
     */
    private void refreshCount(boolean value){
        adjustCount(value);
        if (selectedCount <soundItems.size()){
            countText.setText("("+ selectedCount +")");
        }else {
            selectedCount =soundItems.size();
            countText.setText("("+soundItems.size()+")");
        }
    }

    private void confirmDelete() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.title_delete_audio));
        // The positive button carries the cancel label and only closes the dialog; the delete runs
        // on the negative button labelled ok.
        builder.setPositiveButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean success;
                int countSuccess=0;
                ArrayList<String> successfulPath=new ArrayList<>();
                // Each selected path is rescanned after its delete attempt, whether or not the
                // delete worked, and only removed paths go into successfulPath.
                for (int i=0;i<selectedPaths.size();i++){
                    success=((new File(selectedPaths.get(i))).delete());
                    RecordUtils.scanMediaFile(SaveFileSoundActivity.this, selectedPaths.get(i));
                    if (success){
                        countSuccess+=1;
                        successfulPath.add(selectedPaths.get(i));
                    }
                }
                if (deleteListener!=null){
                    // The first argument is true only when every selected file was removed; with 3
                    // selected and 2 removed the adapter gets false, 2 and those two paths.
                    if (countSuccess ==selectedPaths.size()){
                        deleteListener.onSoundsDeleted(true,countSuccess,successfulPath);
                    }else {
                        deleteListener.onSoundsDeleted(false,countSuccess,successfulPath);
                    }
                }
                // The selection is used up: the next delete starts from an empty one.
                selectedPaths.clear();
                selectedCount=0;
                checkAllImage.setImageResource(R.drawable.bt_no_choose);
            }
        });
        AlertDialog dialog=builder.create();
        // If showing the dialog throws, the exception is dropped and no delete happens.
        try {
            dialog.show();
        }catch (Exception e){}
    }

    /**
     * Queries every external audio entry, newest modification first, and keeps only those whose
     * folder is exactly the fixed Saved path. Items are appended to the soundItems field, which is
     * also what is returned.
     */
    private ArrayList<SoundItem> loadSavedSounds() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = getContentResolver().query(uri, null, null, null, sortOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Cuts the path after its last separator, searching from the next-to-last
                    // character so that a trailing separator is skipped: /a/b/c.mp3 gives /a/b/.
                    String audioFolder = dataPath.substring(0, dataPath.lastIndexOf(File.separatorChar, dataPath.length() - 2) + 1);
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

                    String timeDuration = null;
                    try {
                        // The media store duration is in milliseconds, so dividing by 1000 gives
                        // whole seconds for formatting; a missing or non-numeric value leaves
                        // timeDuration null.
                        timeDuration = RecordUtils.formatElapsed(Long.parseLong(duration) / 1000);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    String sizeFile = null;
                    // A missing or non-numeric size leaves sizeFile null, as for the duration.
                    try {
                        sizeFile = RecordUtils.formatFileSize(Long.parseLong(size));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    SoundItem soundItem = new SoundItem(dataPath, title, timeDuration, sizeFile);

                    // An item is built for every row but kept only when its folder matches
                    // exactly, trailing separator included.
                    if (audioFolder.equals("/storage/emulated/0/VoiceChanger/Saved/")) {
                        soundItems.add(soundItem);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return soundItems;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back icon also calls this method, so both ways out stop playback here.
        if (mediaPlayer!=null){
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also stops playback when the screen is no longer visible without being closed, for
        // example when another app comes to the front.
        if (mediaPlayer!=null){
            mediaPlayer.stop();
        }
    }
}
