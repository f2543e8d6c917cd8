// Stand-in for the device's media decoders: Robolectric's MediaPlayer knows no media, so this tells
// it each file's real duration (MP3 decoded with LAME, WAV read by javax.sound), the app's raw
// resources included. Files it can't read stay unknown, and MediaPlayer fails on them as it would.
package host;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import de.sciss.jump3r.Main;

public final class MediaFiles {

    private MediaFiles() {
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        try {
            Uri uri = Uri.parse(name);
            if ("android.resource".equals(uri.getScheme())) {
                int id = Integer.parseInt(uri.getLastPathSegment());
                return new ShadowMediaPlayer.MediaInfo(durationMillis(
                        RuntimeEnvironment.getApplication().getResources().openRawResource(id)), 0);
            }
            return new ShadowMediaPlayer.MediaInfo(durationMillis(new File(uri.getPath())), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The playing time of an MP3 or WAV file. */
    public static int durationMillis(File file) throws Exception {
        if (!file.isFile()) {
            throw new IllegalArgumentException("no such file: " + file);
        }
        if (isWav(file)) {
            return durationMillis(Files.newInputStream(file.toPath()));
        }
        File wav = decodeMp3(file);
        try {
            return durationMillis(Files.newInputStream(wav.toPath()));
        } finally {
            wav.delete();
        }
    }

    private static int durationMillis(InputStream wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(wav))) {
            return (int) (in.getFrameLength() * 1000 / (long) in.getFormat().getFrameRate());
        }
    }

    private static boolean isWav(File file) throws Exception {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return new String(in.readNBytes(4), "ISO-8859-1").equals("RIFF");
        }
    }

    /** Decodes an MP3 file with LAME into a new temporary WAV file. */
    public static File decodeMp3(File mp3) throws Exception {
        File wav = File.createTempFile("decoded", ".wav");
        new Main().run(new String[] {"--silent", "--decode", mp3.getPath(), wav.getPath()});
        return wav;
    }

    /** The first channel of a 16-bit WAV file. */
    public static short[] readWav(String path) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat format = in.getFormat();
            byte[] data = in.readAllBytes();
            int frame = format.getFrameSize();
            short[] samples = new short[data.length / frame];
            for (int i = 0; i < samples.length; i++) {
                int lo = data[i * frame + (format.isBigEndian() ? 1 : 0)] & 0xff;
                int hi = data[i * frame + (format.isBigEndian() ? 0 : 1)];
                samples[i] = (short) (hi << 8 | lo);
            }
            return samples;
        } catch (Exception e) {
            throw new IllegalArgumentException("can't read " + path, e);
        }
    }
}
