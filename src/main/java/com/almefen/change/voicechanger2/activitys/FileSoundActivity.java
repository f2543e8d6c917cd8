/*
 * Queries the media store for every audio row sorted by DATE_MODIFIED descending, turns each row
 * into a SoundFile whose duration and size are already formatted as text, and hands that list to
 * SoundAdapter in a vertical RecyclerView. The list is built once in onCreate and is not refreshed
 * while the screen stays open.
 */
package com.almefen.change.voicechanger2.activitys;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.adapters.SoundAdapter;
import com.almefen.change.voicechanger2.ads.MyBaseActivityWithAds;
import com.almefen.change.voicechanger2.moduls.SoundFile;
import com.almefen.change.voicechanger2.recordsound.RecordUtils;

import java.util.ArrayList;

/**
 * Lists the device's audio files, newest first; SoundAdapter hands the tapped one to HomeActivity
 * as the voice file.
 */
public class FileSoundActivity extends MyBaseActivityWithAds {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_sound);
        RecyclerView fileList = findViewById(R.id.recyclerFileSound);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        // loadSounds runs on the main thread before the adapter exists, so the rows show whatever
        // the media store held at creation.
        fileList.setAdapter(new SoundAdapter(loadSounds(), this));
    }

    private ArrayList<SoundFile> loadSounds() {
        ArrayList<SoundFile> sounds = new ArrayList<>();
        // A null projection returns all columns, so each getColumnIndex lookup below finds its
        // column.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        // With no cursor the screen shows an empty list rather than failing.
        if (cursor == null) {
            return sounds;
        }
        while (cursor.moveToNext()) {
            // DURATION is in milliseconds and formatDuration drops the remainder, so 2500 ms shows
            // as "00:02".
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            // SIZE is in bytes; for example 88244 bytes gives "86.2 KB".
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            // The DATA column holds the file path, which becomes the SoundFile's uri that the
            // adapter passes on.
            sounds.add(new SoundFile(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)),
                    RecordUtils.formatDuration(duration), RecordUtils.formatFileSize(size),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
        }
        cursor.close();
        return sounds;
    }
}
