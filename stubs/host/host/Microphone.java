// Stand-in for the device's microphone: Robolectric's AudioRecord hears nothing and returns at
// once, so this one feeds it the samples of a WAV file (then silence), each read taking as long
// as its samples last.
package host;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] samples;
    private final int sampleRate;
    private int position;

    Microphone(String wav, int sampleRate) {
        this.samples = wav == null ? new short[0] : MediaFiles.readWav(wav);
        this.sampleRate = sampleRate;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int count, boolean blocking) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = position < samples.length ? samples[position++] : 0;
        }
        try {
            Thread.sleep(count * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }
}
