/*
 * Holds microphone recording state shared with EncodeThread, which does the reading and MP3
 * encoding. start picks a working AudioRecord setup and launches that thread. pause, resume and
 * stopAndWait only change the volatile state field, which the thread polls. stopAndWait blocks on
 * lock until the thread sets state back to 1. Progress and status codes go to an optional
 * Messenger.
 */
package com.torridex.voicechanger.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;
import android.os.Messenger;

public class AudioRecorder {
	public Object lock = new Object();
	public String outputPath = null;
	
	// 0 idle, 1 ready, 2 recording, 3 paused, 4 stopping
	public volatile int state = 0;
	public volatile long startTime = 0;
	public volatile long elapsedMillis = 0;
	
	public AudioRecord audioRecord = null;
	public int sampleRate;
	public int bitRate;
	public int bufferSize;
	
	public volatile long lastProgressTime = 0;

	public volatile Messenger messenger = null;
	
	public void sendStatus(int status) {
		sendMessage(status, 0, null);
	}
	
	/**
	 * Does nothing when no messenger is set; an exception from send is only printed.
	 */
	public void sendMessage(int what, int arg1, Object obj) {
		Message msg = null;
		if (messenger != null) {
			msg = Message.obtain(null, what);
			if (obj != null) {
				msg.obj = obj;
			}
			msg.arg1 = arg1;
			try {
				messenger.send(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Refused unless the recorder is idle or ready, so a start while recording or paused returns
	 * false. If no AudioRecord setup works, it sends status 39 and returns false.
	 */
	public boolean start(String output, int sample, int bitrate) {
		if(state != 1 && state != 0 ) {
			return false;
		}
		if(!initAudioRecord(sample)) {
			sendStatus(39);
			return false;
		}
		this.bitRate = bitrate;
		this.outputPath = output;
		startTime = 0;
		elapsedMillis = 0;
		lastProgressTime = 0;
		try
		{
			new EncodeThread(this).start();
			state = 2;
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	public void pause() {
		if(state == 2) {
			state = 3;
		}
	}
	
	public void resume() {
		if(state == 3) {
			state = 2; //running
		}
	}
	/**
	 * Returns at once when idle or ready. Otherwise state 4 tells EncodeThread to leave its loop,
	 * and the wait ends when the thread sets state to 1 and notifies. The while loop covers
	 * spurious wakeups.
	 */
	public void stopAndWait() {
		synchronized (lock) {
			if(state == 1 || state == 0) {
				return;
			}
			try {
				state = 4;
				while(state == 4) {
					lock.wait();
				}
			} catch(Exception e) {
			}
		}
	}

	private boolean initAudioRecord(int sampleRateInHz) {
		audioRecord = null;
		// Tries the requested rate first, then the fallbacks. For each rate it tries 16-bit before
		// 8-bit and mono before stereo, and it keeps the first combination whose AudioRecord
		// initializes. It then stores that rate in sampleRate and sets state to 1.
		int[] sampleRates = new int[] { sampleRateInHz, 22050, 44100, 11025, 16000, 8000, 32000 };
		
		for (int rate : sampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT, 
					AudioFormat.ENCODING_PCM_8BIT }) {
				for (short channelConfig : new short[] {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
					
					try {
						
						int buffSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						if (buffSize <= 0) {
							continue;
						}
						bufferSize = buffSize;
						
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
								channelConfig, audioFormat, bufferSize);
						
						if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							sampleRate = rate;
							state = 1;
							return true;
						}
						audioRecord.release();
						audioRecord = null;
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}
	
	public int getState() {
		return state;
	}
	
	public void release()
	{
		stopAndWait();
		if(audioRecord != null)
		{
			audioRecord.release();
			audioRecord = null;
		}
		messenger = null;
		
		state = 0;
	}
	
	public void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}
}
