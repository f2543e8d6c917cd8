package com.torridex.voicechanger.lame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * MP3 encoding through LAME (jump3r): one stream at a time for the recorder (init, encode, flush,
 * close), and whole WAV files for the saved effects.
 */
public class SimpleLame {
	private static final int FILE_BITRATE = 64;

	private static LameEncoder encoder;
	private static int channels;

	private static LameEncoder newEncoder(AudioFormat pcm, int bitrate) {
		return new LameEncoder(pcm, bitrate, pcm.getChannels() == 1 ? LameEncoder.CHANNEL_MODE_MONO
				: LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
	}

	/**
	 * Starts a stream of 16-bit PCM at inSampleRate; the MP3 keeps that rate.
	 */
	public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
		channels = outChannel;
		encoder = newEncoder(new AudioFormat(inSampleRate, 16, outChannel, true, false), outBitrate);
	}

	/**
	 * Encodes samples per channel (right is used only for two channels) into mp3buf and returns
	 * the bytes written there.
	 */
	public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		byte[] pcm = new byte[samples * channels * 2];
		for (int i = 0, b = 0; i < samples; i++) {
			for (int c = 0; c < channels; c++) {
				short s = c == 0 ? left[i] : right[i];
				pcm[b++] = (byte) s;
				pcm[b++] = (byte) (s >> 8);
			}
		}
		return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
	}

	/** Writes what the encoder still holds into mp3buf and returns its length. */
	public static int flush(byte[] mp3buf) {
		return encoder.encodeFinish(mp3buf);
	}

	public static void close() {
		if (encoder != null) {
			encoder.close();
			encoder = null;
		}
	}

	/**
	 * Encodes the WAV file wav into the MP3 file mp3, whatever their names end in.
	 */
	public static void encodeFile(String wav, String mp3) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav));
				OutputStream out = new FileOutputStream(mp3)) {
			LameEncoder fileEncoder = newEncoder(in.getFormat(), FILE_BITRATE);
			byte[] pcm = new byte[fileEncoder.getPCMBufferSize()];
			byte[] buf = new byte[fileEncoder.getMP3BufferSize()];
			int read;
			while ((read = in.readNBytes(pcm, 0, pcm.length)) > 0) {
				out.write(buf, 0, fileEncoder.encodeBuffer(pcm, 0, read, buf));
			}
			out.write(buf, 0, fileEncoder.encodeFinish(buf));
			fileEncoder.close();
		} catch (Exception e) {
			e.printStackTrace();
			new File(mp3).delete();
		}
	}
}
