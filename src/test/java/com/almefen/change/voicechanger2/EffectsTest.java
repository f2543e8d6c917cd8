/*
 * Exercises HomeActivity's effect list and the engine behind it. The tests cover playing and
 * switching effects, the per-row progress ticker thread, saving an effect as an MP3 in the saved
 * folder, and the warnings shown when no voice file is set. They also call JNIInterface's
 * saveSound and playSound directly for every effect code and for bad input. Each test starts from
 * the emptied app folder that AppTestBase prepares.
 */
package com.almefen.change.voicechanger2;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.change.voicechanger2.activitys.HomeActivity;
import com.almefen.change.voicechanger2.activitys.SaveFileSoundActivity;
import com.almefen.change.voicechanger2.adapters.EffectAdapter;
import com.torridex.voicechanger.JNIInterface;
import com.torridex.voicechanger.LoadingDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.MediaFiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EffectsTest extends AppTestBase {
    /**
     * These numbers serve both as list positions and as engine effect codes, so row(FAST, ...) and
     * save(engine, src, FAST) name the same effect.
     */
    private static final int NORMAL = 0, ROBOT = 1, FAST = 11, LAZY = 15;
    private final File voice = new File(APP_DIR, "voice.wav");
    private HomeActivity home;

    private void startWithVoice() throws Exception {
        sineWav(voice, 1.0, 440);
        // The select_sound and uri_select_sound extras make home start with this file already
        // chosen as the voice.
        start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("select_sound", "A").putExtra("uri_select_sound", voice.getPath()));
    }

    /** Starts home and forgets the permission request it starts with. */
    private void start(Intent intent) {
        home = startHome(intent);
        // Clearing the queue means later getNextStartedActivity calls see only activities the test
        // itself caused.
        shadowOf(home).clearNextStartedActivities();
    }

    /** The view id of effect row position, after the list has laid its rows out again. */
    private View row(int position, int id) {
        ListView list = home.findViewById(R.id.list_effects);
        // Idling first applies any pending updates to the adapter before the rows are read.
        idle();
        // With no real window, the list lays out rows only when measured and laid out here;
        // setSelection scrolls so the position falls among the children, found at its offset from
        // the first visible one.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /**
     * A selected row shows the pause icon and its seek area; every other row shows play with the
     * seek area gone.
     */
    private void assertRow(int position, boolean selected) {
        ImageView play = (ImageView) row(position, R.id.btn_effect_play);
        assertEquals(selected ? R.drawable.ic_pause_green : R.drawable.ic_play,
                shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(selected ? View.VISIBLE : View.GONE, row(position, R.id.rlSeekHome).getVisibility());
    }

    @Test
    public void playsTheVoiceThroughAnEffect() throws Exception {
        startWithVoice();
        row(NORMAL, R.id.btn_effect_play).performClick();
        assertTrue(home.voiceEngine.isPlaying());
        assertRow(NORMAL, true);

        row(NORMAL, R.id.btn_effect_play).performClick();
        assertFalse(home.voiceEngine.isPlaying());
        assertRow(NORMAL, false);

        // Restarting Normal and then tapping Robot checks that a second row takes over from the
        // one playing.
        row(NORMAL, R.id.btn_effect_play).performClick();
        row(ROBOT, R.id.btn_effect_play).performClick();
        long start = System.currentTimeMillis();
        assertTrue(home.voiceEngine.isPlaying());
        assertRow(NORMAL, false);
        assertRow(ROBOT, true);

        waitFor("the sound to end", 5000, () -> home.playState == 0);
        // The voice lasts 1 s, so an end before 800 ms would mean playback stopped rather than ran
        // out.
        assertTrue("ended early", System.currentTimeMillis() - start >= 800);
        assertFalse(home.voiceEngine.isPlaying());
        assertRow(ROBOT, false);
    }

    @Test
    public void onlyTheSelectedRowsTickerRunsAndStopStopsIt() throws Exception {
        sineWav(voice, 3.0, 440);
        start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("select_sound", "A").putExtra("uri_select_sound", voice.getPath()));
        row(NORMAL, R.id.btn_effect_play).performClick();
        // Rebinding every row must not start a second ticker, so exactly one thread inside
        // EffectAdapter's nested classes may be running.
        home.effectsAdapter.notifyDataSetChanged();
        assertRow(NORMAL, true);
        waitFor("one ticker", 500, () -> threadsIn(EffectAdapter.class) == 1);

        row(NORMAL, R.id.btn_effect_play).performClick();
        // Stopping must also end the ticker thread within half a second.
        waitFor("the ticker to stop", 500, () -> threadsIn(EffectAdapter.class) == 0);
    }

    @Test
    public void savesTheVoiceWithAnEffectAsMp3() throws Exception {
        startWithVoice();
        row(FAST, R.id.btn_effect_save).performClick();
        // The save shows a LoadingDialog, which must carry the saving text while the work runs.
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.common_lang_saving),
                ((TextView) dialog.findViewById(R.id.loading_text)).getText().toString());

        // playState returns to 0 when the save ends; only then is the next screen opened and the
        // dialog dismissed.
        waitFor("the save", 10000, () -> home.playState == 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SaveFileSoundActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(dialog.isShowing());
        File mp3 = new File(home.savePath);
        assertEquals(SAVED_DIR.getPath(), mp3.getParent());
        assertTrue(mp3.getName(), mp3.getName().matches("Fast_\\d+\\.mp3"));
        // After the save, nothing may be left at savedFilePath.
        assertFalse(new File(home.savedFilePath).exists());

        // The MP3 is decoded back to PCM so that its length and loudness can be measured in
        // samples.
        File wav = MediaFiles.decodeMp3(mp3);
        short[] saved = MediaFiles.readWav(wav.getPath());
        wav.delete();
        // 1 s at 1.4 times the speed: about 714 ms, plus the MP3 coder's few frames of padding.
        double seconds = saved.length / (double) RATE;
        assertTrue("length " + seconds, seconds > 0.65 && seconds < 0.85);
        int peak = 0;
        for (short s : saved) {
            peak = Math.max(peak, Math.abs(s));
        }
        // The source sine peaks at 12000, so a peak above 6000 shows the effect kept the sound
        // audible rather than silent.
        assertTrue("peak " + peak, peak > 6000);
    }

    @Test
    public void withoutAVoiceFilePlayAndSaveOnlyWarn() {
        start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        String error = home.getString(R.string.error_no_voice_file);

        row(NORMAL, R.id.btn_effect_play).performClick();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(home.voiceEngine.isPlaying());
        assertRow(NORMAL, false);

        row(NORMAL, R.id.btn_effect_save).performClick();
        // Both taps must warn: two toasts in all, with no dialog, no save path and no screen
        // change.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(home.savePath);
        assertNull(ShadowDialog.getLatestDialog());
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Writes effect<code>.wav next to the source and requires the engine to return 0 before the
     * result is read back.
     */
    private static short[] save(JNIInterface engine, File src, int code) {
        String out = src.getParent() + "/effect" + code + ".wav";
        assertEquals("code " + code, 0, engine.saveSound(src.getPath(), out, code));
        return MediaFiles.readWav(out);
    }

    @Test
    public void engineKeepsNormalAndChangesTheSoundWithEachEffect() throws Exception {
        JNIInterface engine = JNIInterface.getInstance();
        File src = sineWav(new File(Files.createTempDirectory("effects").toFile(), "in.wav"), 1.5, 440);
        short[] input = MediaFiles.readWav(src.getPath());

        // Code 0 must pass the samples through unchanged, sample for sample.
        assertArrayEquals(input, save(engine, src, NORMAL));
        // Indexed by effect code; slot 0 stays unused because Normal is checked above.
        short[][] out = new short[21][];
        for (int code = 1; code <= 20; code++) {
            out[code] = save(engine, src, code);
            assertFalse("code " + code, Arrays.equals(input, out[code]));
            // Each code is compared with every lower code, so no two effects may produce identical
            // output.
            for (int other = 1; other < code; other++) {
                assertFalse(code + " = " + other, Arrays.equals(out[other], out[code]));
            }
        }
        // 1.5 s at 1.4 times the speed is 1.071 s; at 0.75 times, 2.0 s.
        assertEquals(1.071, out[FAST].length / (double) RATE, 0.01);
        assertEquals(2.0, out[LAZY].length / (double) RATE, 0.01);
    }

    @Test
    public void engineRefusesMissingSourcesAndUnknownEffects() throws Exception {
        JNIInterface engine = JNIInterface.getInstance();
        File src = sineWav(new File(Files.createTempDirectory("effects").toFile(), "in.wav"), 0.2, 440);
        String missing = src.getPath() + ".missing", out = src.getPath() + ".out.wav";

        // A missing source must give a nonzero result from both saving and playing.
        assertNotEquals(0, engine.saveSound(missing, out, NORMAL));
        assertNotEquals(0, engine.playSound(missing, NORMAL));
        assertFalse(engine.isPlaying());
        // -1 and 21 fall just outside the codes 0 to 20 accepted above.
        for (int code : new int[] {-1, 21}) {
            assertNotEquals(0, engine.saveSound(src.getPath(), out, code));
            assertNotEquals(0, engine.playSound(src.getPath(), code));
        }
        assertFalse(engine.isPlaying());
        // No failed call may leave an output file behind.
        assertFalse(new File(out).exists());
    }
}
