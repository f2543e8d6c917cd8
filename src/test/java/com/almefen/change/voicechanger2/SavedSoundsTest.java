/*
 * Checks the saved-sounds screen: how it lists, plays, shares, renames and deletes the files in
 * the Saved folder. Each test writes its files with saved, which backdates them so their list
 * order is known. open then reaches the screen through the home screen's save button and waits for
 * the list to load. Rows are read from the RecyclerView by adapter position, the screen's
 * MediaPlayer by reflection, and a row's more menu through the latest popup window. One test swaps
 * in StoreWithoutSizes as the media store so that no file has a size.
 */
package com.almefen.change.voicechanger2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.almefen.change.voicechanger2.activitys.SaveFileSoundActivity;
import com.almefen.change.voicechanger2.adapters.SavedSoundAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import host.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedSoundsTest extends AppTestBase {
    /**
     * Set by open. Every helper that reads rows, menus or the player uses it, so open must run
     * first.
     */
    private SaveFileSoundActivity screen;

    @Test
    public void listsSavedSoundsNewestFirstWithFolderSize() throws Exception {
        // Ages of 0, 1 and 2 minutes make new.mp3 the most recently modified file, so it must be
        // listed first.
        File old = saved("old.mp3", 1, 0), mid = saved("mid.mp3", 1, 1), newest = saved("new.mp3", 2, 2);
        // This file is in Records rather than Saved, so it must be neither listed nor counted in
        // the size.
        sineWav(new File(APP_DIR, "Records/elsewhere.mp3"), 1, 440);
        open();
        assertEquals(Arrays.asList("new.mp3", "mid.mp3", "old.mp3"), names());
        // new.mp3 was written 2 s long, so its row shows 00:02.
        assertEquals("00:02", text(row(0), R.id.txtSaveDuration));
        long total = old.length() + mid.length() + newest.length();
        // The folder size is the bytes of the three Saved files in KB, to one decimal place;
        // 180000 bytes, for example, show as 175.8 KB.
        assertEquals(String.format(Locale.US, "%.1f KB", total / 1024.0), text(R.id.txtKB));
    }

    @Test
    public void playButtonPlaysStopsAndSwitchesRowsAndBackStopsIt() throws Exception {
        saved("one.mp3", 1, 0);
        saved("two.mp3", 2, 1);
        open();
        ImageView play0 = row(0).findViewById(R.id.imgPlaySaveSound);
        // Row 0 is two.mp3, the newer file and 2 s long. Playing it shows its seek bar and the
        // pause icon.
        play0.performClick();
        assertTrue(player().isPlaying());
        assertEquals(2000, player().getDuration());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.rlSeek).getVisibility());
        assertEquals(R.drawable.ic_pause_green, shadowOf(play0.getDrawable()).getCreatedFromResId());

        // Tapping another row must release the current player, which reaches END, and play that
        // row's file with a new player.
        MediaPlayer two = player();
        ImageView play1 = row(1).findViewById(R.id.imgPlaySaveSound);
        play1.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(two).getState());
        MediaPlayer one = player();
        assertTrue(one.isPlaying());
        assertEquals(1000, one.getDuration());
        // Row 0 is looked up again, so the check reads the view that now shows that position.
        play0 = row(0).findViewById(R.id.imgPlaySaveSound);
        assertEquals(R.drawable.ic_play, shadowOf(play0.getDrawable()).getCreatedFromResId());
        // Tapping the playing row again stops it. The threads counted for SavedSoundAdapter must
        // then end within 2.5 s.
        play1.performClick();
        assertFalse(one.isPlaying());
        waitFor("the seek bars' polling to end", 2500, () -> threadsIn(SavedSoundAdapter.class) == 0);

        play0.performClick();
        assertTrue(player().isPlaying());
        // Back finishes the screen and must stop whatever is playing.
        screen.findViewById(R.id.imgBackSaveFile).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(player().isPlaying());
    }

    @Test
    public void moreMenuSharesRenamesAndDeletes() throws Exception {
        // The ages put newer at position 0, mid at 1 and older at 2.
        File older = saved("older.mp3", 1, 0), newer = saved("newer.mp3", 1, 2);
        saved("mid.mp3", 1, 1);
        open();
        // Position 2 is older.mp3. Sharing it sends the file's URI with an audio type.
        pick(2, R.id.itemShare);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(0, R.id.itemRename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edtEditName);
        View ok = rename.findViewById(R.id.txtOK);
        // An empty name, "abc" and a name with slashes are each refused with their own toast, and
        // each leaves the dialog open and the file in place. "demo" then renames newer.mp3 to
        // demo.mp3 in Saved and closes the dialog.
        ok.performClick();
        assertEquals(screen.getString(R.string.title_edt_null), ShadowToast.getTextOfLatestToast());
        name.setText("abc");
        ok.performClick();
        assertEquals(screen.getString(R.string.title_characters), ShadowToast.getTextOfLatestToast());
        name.setText("no/such/folder");
        ok.performClick();
        assertEquals(screen.getString(R.string.title_update_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing() && newer.exists());
        name.setText("demo");
        ok.performClick();
        File demo = new File(SAVED_DIR, "demo.mp3");
        assertFalse(rename.isShowing() || newer.exists());
        assertTrue(demo.exists());
        // Sharing row 0 again proves that the row now points at demo.mp3.
        pick(0, R.id.itemShare);
        assertEquals(demo, shared());

        // Deleting row 0 removes demo.mp3 and its row, which leaves mid and older.
        pick(0, R.id.itemDelete);
        confirmDelete();
        assertFalse(demo.exists());
        assertEquals(Arrays.asList("mid.mp3", "older.mp3"), names());
        // The older row moved up without being bound again.
        pick(1, R.id.itemShare);
        assertEquals(older, shared());
    }

    @Test
    public void aSoundThatCanNoLongerBePlayedLeavesItsRowAsItWas() throws Exception {
        File gone = saved("gone.mp3", 1, 0);
        open();
        // The file is deleted after the list has loaded, so it can no longer be played. Two taps
        // must leave the row as it was: play icon shown and seek bar hidden.
        gone.delete();
        ImageView play = row(0).findViewById(R.id.imgPlaySaveSound);
        play.performClick();
        play.performClick();
        assertEquals(R.drawable.ic_play, drawableOf(row(0), R.id.imgPlaySaveSound));
        assertEquals(View.GONE, row(0).findViewById(R.id.rlSeek).getVisibility());
    }

    /** The media store without the sizes, as a device may give it. */
    public static class StoreWithoutSizes extends MediaStoreProvider {
        /**
         * Wraps the query of MediaStoreProvider so that the size column reads as null and every
         * other column passes through unchanged.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new CursorWrapper(super.query(uri, projection, selection, args, order)) {
                @Override
                public String getString(int column) {
                    return getColumnName(column).equals(MediaStore.Audio.Media.SIZE) ? null : super.getString(column);
                }
            };
        }
    }

    @Test
    public void soundsWithoutASizeAreListedWithoutOne() throws Exception {
        saved("a.mp3", 1, 0);
        // Registered under the same "media" authority, this takes the place of the usual provider
        // for this test.
        Robolectric.setupContentProvider(StoreWithoutSizes.class, "media");
        open();
        assertEquals(Arrays.asList("a.mp3"), names());
        // The file is still listed, and its size text is empty.
        assertEquals("", text(row(0), R.id.txtSaveFileSize));
    }

    @Test
    public void longPressSelectsRowsAndDeletesTheSelected() throws Exception {
        File a = saved("a.mp3", 1, 0), b = saved("b.mp3", 1, 1), c = saved("c.mp3", 1, 2);
        saved("d.mp3", 1, 3);
        open();
        // A long press starts selection: each row shows its check box, and select-all and delete
        // appear.
        row(0).performLongClick();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.imgNoCheck).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgCheckAll).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlDelete).getVisibility());
        // Ticking rows 0 and 2 counts 2. Select-all then ticks all four, and a second tap on it
        // clears them all.
        tick(0);
        tick(2);
        assertEquals("(2)", text(R.id.txtN));
        screen.findViewById(R.id.imgCheckAll).performClick();
        assertEquals("(4)", text(R.id.txtN));
        screen.findViewById(R.id.imgCheckAll).performClick();
        assertEquals("(0)", text(R.id.txtN));
        // Delete with nothing ticked only shows a toast.
        screen.findViewById(R.id.rlDelete).performClick();
        assertEquals(screen.getString(R.string.title_notifi_delete), ShadowToast.getTextOfLatestToast());

        // Newest first, the rows are d, c, b, a, so rows 1 and 3 are c.mp3 and a.mp3. Deleting
        // them leaves d and b and resets the count to 0.
        tick(1);
        tick(3);
        screen.findViewById(R.id.rlDelete).performClick();
        confirmDelete();
        assertFalse(c.exists() || a.exists());
        assertEquals(Arrays.asList("d.mp3", "b.mp3"), names());
        assertEquals("(0)", text(R.id.txtN));

        // Row 1 is now b.mp3. Ticking only it and deleting leaves d.mp3 alone.
        tick(1);
        assertEquals("(1)", text(R.id.txtN));
        screen.findViewById(R.id.rlDelete).performClick();
        confirmDelete();
        assertFalse(b.exists());
        assertEquals(Arrays.asList("d.mp3"), names());
    }

    /** A WAV named .mp3 in the Saved folder, modified `age` minutes after age 0. */
    private static File saved(String name, double seconds, int age) throws Exception {
        // A 440 Hz tone written as a WAV under the given name in Saved.
        File file = sineWav(new File(SAVED_DIR, name), seconds, 440);
        // The modified time is now minus 10 minutes plus age minutes, so a higher age means a
        // newer file; age 2, for example, is 8 minutes ago.
        file.setLastModified(System.currentTimeMillis() - 600_000 + age * 60_000L);
        return file;
    }

    /** Opens the saved sounds from the home screen; the list comes 100 ms after onCreate. */
    private void open() {
        android.app.Activity home = startHome(null);
        // The save button starts SaveFileSoundActivity. Robolectric only records that intent, so
        // the screen is built here from it.
        home.findViewById(R.id.imgSoundRecordSave).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SaveFileSoundActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(SaveFileSoundActivity.class, next).setup().get();
        // Advancing the looper 150 ms covers the 100 ms delay before the list loads.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** The row at position once the list is laid out. */
    private View row(int position) {
        idle();
        // The position must have a laid-out holder; otherwise there is no itemView to return.
        return ((RecyclerView) screen.findViewById(R.id.recyclerSaveFile)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> names() {
        idle();
        RecyclerView list = screen.findViewById(R.id.recyclerSaveFile);
        List<String> names = new ArrayList<>();
        // Names come from the laid-out children in screen order, so only rows that are on screen
        // are returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.txtSaveFileNameSound));
        }
        return names;
    }

    /** The file the share chooser that the screen started last sends. */
    private File shared() {
        // Pops the next started activity, which is expected to be the share chooser, and returns
        // the path of the stream URI inside it.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return new File(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
    }

    private MediaPlayer player() {
        // The screen's current player, read by field name. Switching rows replaces it.
        return ReflectionHelpers.getField(screen, "mediaPlayer");
    }

    private void tick(int position) {
        row(position).findViewById(R.id.imgNoCheck).performClick();
    }

    /** Taps a row's more menu, then the item with itemId in the popup's list. */
    private void pick(int position, int itemId) {
        row(position).findViewById(R.id.imgMore).performClick();
        idle();
        // The popup's content is a ListView of MenuItems, and the entry whose id matches is
        // clicked by its position.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** OK is the delete dialog's negative button; its listener runs as the looper idles. */
    private static void confirmDelete() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
