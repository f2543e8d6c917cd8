/*
 * Follows the choose-a-file path end to end. Two WAVs with different modification times are
 * written, and the file screen must list the newer one above the older, with its duration and size
 * texts. Tapping the newer row must return to HomeActivity with CLEAR_TOP and the chosen path. The
 * first effect row must then start and stop playing that voice.
 */
package com.almefen.change.voicechanger2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.almefen.change.voicechanger2.activitys.FileSoundActivity;
import com.almefen.change.voicechanger2.activitys.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseFileTest extends AppTestBase {

    @Test
    public void chosenFileIsTheVoiceTheEffectsPlay() throws Exception {
        long now = System.currentTimeMillis();
        // The older file is dated 60 s back, so only the DATE_MODIFIED sort decides the order of
        // the two rows.
        sineWav(new File(APP_DIR, "Records/older.wav"), 1, 300).setLastModified(now - 60_000);
        File voice = sineWav(new File(APP_DIR, "Records/voice.wav"), 2, 440);
        voice.setLastModified(now);
        HomeActivity home = startHome(null);
        home.findViewById(R.id.imgFile).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FileSoundActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch the next activity itself, so the test builds it from the
        // intent that home started.
        FileSoundActivity files = Robolectric.buildActivity(FileSoundActivity.class, next).setup().get();
        idle();

        RecyclerView list = files.findViewById(R.id.recyclerFileSound);
        List<String> names = new ArrayList<>();
        // Only rows laid out as children are read, so both files must fit on the first screen of
        // the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.txtFileNameSound));
        }
        int row = names.indexOf("voice.wav");
        assertTrue(names.toString(), row >= 0 && row < names.indexOf("older.wav"));
        View voiceRow = list.getChildAt(row);
        // A 2 s sine is 2000 ms, which formats as "00:02".
        assertEquals("00:02", text(voiceRow, R.id.txtDuration));
        // The file is about 172 KB, so formatFileSize takes its KB branch, which this expression
        // reproduces.
        assertEquals(String.format(Locale.US, "%.1f KB", voice.length() / 1024.0), text(voiceRow, R.id.txtSize));

        voiceRow.findViewById(R.id.rlItemClick).performClick();
        // Choosing a row must also close the list screen.
        assertTrue(files.isFinishing());
        Intent chosen = shadowOf(files).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), chosen.getComponent().getClassName());
        assertTrue((chosen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A fresh HomeActivity started with the returned intent shows what the existing one would
        // receive.
        home = startHome(chosen);
        assertEquals(voice.getPath(), home.selectedFilePath);

        ListView effects = home.findViewById(R.id.list_effects);
        View play = effects.getChildAt(0).findViewById(R.id.btn_effect_play);
        // The first click starts playback of the chosen file; the second click on the same row
        // stops it.
        play.performClick();
        assertTrue(home.voiceEngine.isPlaying());
        play.performClick();
        assertFalse(home.voiceEngine.isPlaying());
    }
}
