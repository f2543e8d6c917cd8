/*
 * Runs the home screen's recorder against a microphone fed from a generated WAV and checks the
 * files it writes. micWav builds that WAV so its pitch starts at 200 Hz and rises 50 Hz every
 * quarter second. Tests drive the screen through tap, which idles the main looper after each
 * click. They let time pass through pass, which waits on the wall clock, because the recording
 * file grows in real time. controller is kept so that releaseRecorder can destroy the activity
 * after each test; a test that destroys it earlier sets the field to null.
 */
package com.almefen.change.voicechanger2;

import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.change.voicechanger2.activitys.HomeActivity;
import com.almefen.change.voicechanger2.recordsound.RecordUtils;
import com.torridex.voicechanger.recording.AudioRecorder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.sound.sampled.AudioSystem;

import host.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecordingTest extends AppTestBase {
    /** The microphone's tone steps up every quarter second. */
    private static final int QUARTER = RATE / 4;

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Override
    protected String micWav() throws Exception {
        File mic = File.createTempFile("mic", ".wav");
        mic.deleteOnExit();
        // Sample i gets the pitch stepHz(i / QUARTER): 200 Hz for the first quarter, 250 Hz for
        // the next, and so on. The file is deleted when the JVM exits.
        return toneWav(mic, 10, i -> stepHz(i / QUARTER)).getPath();
    }

    @After
    public void releaseRecorder() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void recordPauseAndResumeWriteTheMicrophoneIntoANewRecordFile() throws Exception {
        start();
        tap(R.id.imgRecord);
        // Wall-clock start of the first recorded stretch. Paused time is later left out of the
        // expected length.
        long started = System.currentTimeMillis();
        // The first recording of a run goes to Records/Record_1.mp3 under the app folder.
        assertEquals(new File(APP_DIR, "Records/Record_1.mp3").getPath(), home.recordPath);
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtTime).getVisibility());
        File mp3 = new File(home.recordPath);
        pass(1500);
        tap(R.id.imgRecord);
        long recorded = System.currentTimeMillis() - started;
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtPaused).getVisibility());
        // The first 700 ms lets audio that was already read reach the file. The length taken then
        // must not change over the next 800 ms.
        pass(700);
        long pausedLength = mp3.length();
        pass(800);
        assertEquals("grew while paused", pausedLength, mp3.length());

        tap(R.id.imgRecord);
        long resumed = System.currentTimeMillis();
        assertEquals(View.GONE, home.findViewById(R.id.txtPaused).getVisibility());
        // Resuming is proven by the file growing again, waited for up to 3 s.
        waitFor("the recording to grow again", 3000, () -> mp3.length() > pausedLength);
        pass(1000);
        // Destroying the activity ends the recording and its file. controller is set to null so
        // releaseRecorder does not destroy it twice.
        controller.destroy();
        controller = null;
        recorded += System.currentTimeMillis() - resumed;

        File wav = MediaFiles.decodeMp3(mp3);
        float rate = AudioSystem.getAudioFileFormat(wav).getFormat().getSampleRate();
        short[] s = MediaFiles.readWav(wav.getPath());
        // The decoded length in ms, samples × 1000 / rate, must be within 700 ms of the wall-clock
        // time spent recording.
        assertEquals(recorded, s.length * 1000 / rate, 700);
        assertEquals(RATE, rate, 0);
        double sum = 0;
        // 3000 samples are skipped at each end, so the edges of the decoded stream do not count
        // toward the level or the pitch.
        int from = 3000, to = s.length - 3000;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        // A sine peaking at 12000 has an RMS of 12000 / √2, about 8485, and the measured level
        // must be within 1500 of that.
        assertEquals(12000 / Math.sqrt(2), Math.sqrt(sum / (to - from)), 1500);
        for (int k = 0; (k + 1) * QUARTER <= to; k++) {
            // Only the middle half of each quarter is measured, from a quarter of the way in to
            // three quarters in. A sine crosses zero twice per cycle, so crossings / 2 divided by
            // the span in seconds gives its frequency; quarter 2, for example, must come out at
            // 300 ± 15 Hz.
            int start = k * QUARTER + QUARTER / 4, end = start + QUARTER / 2, crossings = 0;
            for (int i = start; i < end; i++) {
                if ((s[i - 1] < 0) != (s[i] < 0)) {
                    crossings++;
                }
            }
            assertEquals("quarter " + k, stepHz(k), crossings / 2.0 / ((end - start) / rate), 15);
        }
    }

    /**
     * quarter 0 gives 200 Hz and quarter 4 gives 400 Hz.
     */
    private static double stepHz(int quarter) {
        return 200 + 50 * quarter;
    }

    @Test
    public void whilePausedFilePlaysTheRecordingAndASecondTapStopsIt() throws Exception {
        recordThenPause();

        // While recording is paused, tapping the file button plays the recording and shows both
        // the play time and the total time.
        tap(R.id.imgFile);
        assertEquals(View.VISIBLE, home.findViewById(R.id.llTimePlay).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtTimePlaySound).getVisibility());
        // The expected total is the duration MediaFiles reads from the MP3 on disk, formatted the
        // way the app formats it.
        String duration = RecordUtils.formatDuration(MediaFiles.durationMillis(new File(home.recordPath)));
        View screen = home.getWindow().getDecorView();
        assertEquals("/" + duration, text(screen, R.id.txtTimeSound));
        assertEquals(R.drawable.ic_pause_a, drawableOf(screen, R.id.imgFile));

        // A second tap stops playback and brings back the play icon.
        tap(R.id.imgFile);
        assertEquals(R.drawable.ic_play1, drawableOf(screen, R.id.imgFile));

        // Playing again and then resuming recording must leave no player behind.
        tap(R.id.imgFile);
        tap(R.id.imgRecord);
        assertNull("the released player is dropped", ReflectionHelpers.getField(home, "player"));
    }

    @Test
    public void keepingTheRecordingMakesItTheVoiceFileOfTheEffects() throws Exception {
        recordThenPause();

        tap(R.id.imgSoundRecordSave);
        String duration = RecordUtils.formatDuration(MediaFiles.durationMillis(new File(home.recordPath)));
        // Reflection reads the recorder's state, which must be 1 after keeping. The kept file also
        // becomes the selected voice file.
        assertEquals(1, ((AudioRecorder) ReflectionHelpers.getField(home, "recorder")).getState());
        assertEquals(home.recordPath, home.selectedFilePath);
        assertEquals(home.getString(R.string.voice_file_loaded), ShadowToast.getTextOfLatestToast());

        // Row 1 is the second effect, and its play button plays the kept file through the voice
        // engine.
        View row = ((ListView) home.findViewById(R.id.list_effects)).getChildAt(1);
        row.findViewById(R.id.btn_effect_play).performClick();
        assertTrue(home.voiceEngine.isPlaying());
        TextView shown = row.findViewById(R.id.txtDurationSound);
        // The rows show the duration after a delay, so it is waited for up to 2 s and must equal
        // the file's formatted duration.
        waitFor("the rows to show the duration", 2000, () -> shown.getVisibility() == View.VISIBLE);
        assertEquals(duration, shown.getText().toString());
    }

    @Test
    public void pausedTimeIsNotCountedAndTheNextRecordingStartsAfreshInRecord2() throws Exception {
        start();
        tap(R.id.imgRecord);
        pass(1000);
        tap(R.id.imgRecord);
        // The timer reading after 1.5 s of pause must be within 100 ms of the reading at pause, so
        // paused time is not counted.
        long recorded = recordTimer();
        pass(1500);
        tap(R.id.imgRecord);
        assertEquals(recorded, recordTimer(), 100);
        // Pausing and keeping ends the first recording. The next record tap starts Record_2 with
        // the timer back at 0.
        tap(R.id.imgRecord);
        tap(R.id.imgSoundRecordSave);

        tap(R.id.imgRecord);
        assertEquals(new File(APP_DIR, "Records/Record_2.mp3").getPath(), home.recordPath);
        assertEquals(0, recordTimer(), 100);
    }

    private void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Idling runs the work posted during start before the first tap.
        idle();
    }

    /** Records for 1.2 s, pauses, and waits for the encoder to write what it read. */
    private void recordThenPause() throws InterruptedException {
        start();
        tap(R.id.imgRecord);
        pass(1200);
        tap(R.id.imgRecord);
        pass(700);
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
        // Idling after each click runs what the click posted to the main looper before the checks
        // read the screen.
        idle();
    }

    private long recordTimer() {
        // The time the chronometer shows, measured from its base.
        return SystemClock.elapsedRealtime() - ((Chronometer) home.findViewById(R.id.txtTime)).getBase();
    }

    private static void pass(long millis) throws InterruptedException {
        // Waits on the wall clock, not the looper, with 2 s of slack beyond millis before waitFor
        // gives up.
        long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", millis + 2000, () -> System.currentTimeMillis() >= end);
    }
}
