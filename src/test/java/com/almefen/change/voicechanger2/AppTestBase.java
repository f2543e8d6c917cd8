package com.almefen.change.voicechanger2;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.almefen.change.voicechanger2.activitys.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntToDoubleFunction;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import host.Device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every app test runs in the one Robolectric sandbox (same sdk and config), since the engine's
 * native library belongs to one class loader, on a device set up by Device with an empty
 * VoiceChanger folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final File APP_DIR = new File(Device.STORAGE, "VoiceChanger");
    protected static final File SAVED_DIR = new File(APP_DIR, "Saved");
    protected static final int RATE = 44100;

    /** What killed a thread of the app during the test; on a device it would end the app. */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUpDevice() throws Exception {
        deleteAll(APP_DIR);
        Device.setUp(micWav());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noThreadCrashed() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue("a thread crashed: " + crashes, crashes.isEmpty());
    }

    /** How many live threads are running code of the classes nested in outer. */
    protected static int threadsIn(Class<?> outer) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(outer.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** The WAV the microphone hears; null for silence. */
    protected String micWav() throws Exception {
        return null;
    }

    protected static HomeActivity startHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets real time and the main looper's clock pass together, in small steps, until done holds;
     * fails after timeoutMs.
     */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The text of the TextView id within parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawable resource the ImageView id within parent shows. */
    protected static int drawableOf(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Writes a 16-bit mono WAV of a sine at hz, at RATE, and returns it. */
    protected static File sineWav(File file, double seconds, double hz) throws Exception {
        return toneWav(file, seconds, i -> hz);
    }

    /** Writes a 16-bit mono WAV of a sine at hz.applyAsDouble(i) Hz at sample i, at RATE, and returns it. */
    protected static File toneWav(File file, double seconds, IntToDoubleFunction hz) throws Exception {
        int n = (int) (seconds * RATE);
        ByteBuffer data = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        double phase = 0;
        for (int i = 0; i < n; i++) {
            data.putShort((short) (12000 * Math.sin(phase)));
            phase += 2 * Math.PI * hz.applyAsDouble(i) / RATE;
        }
        file.getParentFile().mkdirs();
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data.array()), format, n),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    protected static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
