// Stand-in for what an Android device has and Robolectric, the app's host here, lacks: external
// storage mounted at /storage/emulated/0, a microphone (Microphone), media that MediaPlayer knows
// (MediaFiles) and the media store (MediaStoreProvider). The start and the tests call setUp()
// before the app runs.
package host;

import android.media.AudioRecord;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class Device {
    public static final String STORAGE = "/storage/emulated/0";

    private Device() {
    }

    /** micWav: a 16-bit WAV the microphone hears, at the recording rate; null for silence. */
    public static void setUp(String micWav) {
        new File(STORAGE).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(MediaFiles::mediaInfo);
        // Robolectric asks for a source on every read: one Microphone per AudioRecord goes on through the WAV.
        Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record,
                r -> new Microphone(micWav, r.getSampleRate())));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
