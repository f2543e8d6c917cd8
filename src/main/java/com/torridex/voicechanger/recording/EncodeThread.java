/*
 * Recording loop started by AudioRecorder.start. It reads PCM blocks from the recorder's
 * AudioRecord, encodes each block with SimpleLame and appends the MP3 bytes to outputPath. Each
 * pass checks recorder.state: 3 stops the microphone and idles in 100 ms sleeps, while 0 or 4 ends
 * the loop, after which buffered MP3 data is flushed and the file closed. Every exit path sets
 * state to 1 under recorder.lock and notifies stopAndWait if it is waiting. Status codes are 0
 * started, 3 paused, 4 resumed, 1 finished, 2 progress, and 33 to 37 for failures.
 */
package com.torridex.voicechanger.recording;

import android.media.AudioRecord;

import com.torridex.voicechanger.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EncodeThread extends Thread {
	final AudioRecorder recorder;
	
	public EncodeThread(AudioRecorder ar) {
		recorder = ar;
	}
	
	@Override
	public void run() {
		try {
			short[] audioRawData = new short[recorder.bufferSize];
			long elapsed = 0;
			// Allows 7200 bytes plus 2.5 bytes per buffered short, which covers LAME's usual bound
			// of 1.25 bytes per sample plus 7200. Example: a bufferSize of 1024 gives 7200 + 2560
			// = 9760 bytes.
			byte[] mp3Data = new byte[(int) (7200.0 + audioRawData.length * 2.0 * 1.25)];
			FileOutputStream fos = new FileOutputStream(new File(recorder.outputPath));
			try {
				SimpleLame.init(recorder.sampleRate, 1, recorder.sampleRate, recorder.bitRate);
				recorder.audioRecord.startRecording();
				recorder.sendStatus(0);
				recorder.state = 2; //running
				recorder.startTime = System.currentTimeMillis();
				elapsed = System.currentTimeMillis();
				while (true) {
					if(recorder.state == 0 || recorder.state == 4) {
						break;
					}
					if(recorder.state == 3) { //paused
						// elapsed is reset on each paused pass, so time spent paused is not added
						// to elapsedMillis after resuming.
						elapsed = System.currentTimeMillis();
						if(recorder.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							recorder.audioRecord.stop();
							recorder.sendStatus(3);
						}
						try {
							sleep(100);
						} catch (Exception e) {
						}
						continue;
					}
					//recording
					if (recorder.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
						try {
							recorder.audioRecord.startRecording();
							recorder.sendStatus(4);
						} catch(IllegalStateException e) {
							e.printStackTrace();
							recorder.sendStatus(34);
						}
					}
					
					// read data
					int lengthOfRead = recorder.audioRecord.read(audioRawData, 0, recorder.bufferSize);
					// A negative count is an AudioRecord error; a count of zero simply reads
					// again.
					if (lengthOfRead < 0) {
						recorder.sendStatus(35);
						// leave while
						break;
					} else if (lengthOfRead == 0) {
						continue;
					} else {
						long currentMillis = System.currentTimeMillis();
						long previousMillis = elapsed;
						if (currentMillis - recorder.lastProgressTime >= 150) {
							recorder.lastProgressTime = currentMillis;
						}
						if (recorder.messenger != null && recorder != null) {
							// Progress is sent on every block in whole seconds, so 2500 ms elapsed
							// sends 2.
							recorder.sendMessage(2, (int) (recorder.elapsedMillis / 1000),null);
						}
						// encode
						int encodedSize = SimpleLame.encode(audioRawData, audioRawData, lengthOfRead, mp3Data);
						if (encodedSize < 0) {
							recorder.sendStatus(36);
							// leave while
							break;
						}
						if (encodedSize != 0) {
							try {
								fos.write(mp3Data, 0, encodedSize);
							} catch (IOException e) {
								recorder.sendStatus(37);
							}
						}
						elapsed = System.currentTimeMillis();
						// Adds the wall time since the previous block or resume, so elapsedMillis
						// counts only recording time.
						recorder.elapsedMillis += (elapsed - previousMillis);
					}
					
				}
				// get buffered data
				int flushResult = SimpleLame.flush(mp3Data);
				if (flushResult < 0) {
					recorder.sendStatus(36);
				}
				if (flushResult > 0) {
					try {
						fos.write(mp3Data, 0, flushResult);
					} catch (IOException e) {
						recorder.sendStatus(37);
					}
				}
				recorder.audioRecord.stop();
				SimpleLame.close();
				recorder.sendStatus(1);
				
				try {
					fos.close();
				} catch (IOException e) {
				}
				
				// Hands control back to stopAndWait: if it is waiting with state 4 it must be
				// notified, otherwise state just returns to ready.
				synchronized (recorder.lock) {
					if (recorder.state == 4) {
						recorder.state = 1;
						recorder.lock.notify();
					} else {
						recorder.state = 1;
					}
				}
			} catch (IllegalStateException e) {
				// startRecording or stop threw because the AudioRecord was not in a usable state.
				recorder.sendStatus(34);
				// clear and then exit
				SimpleLame.close();
				try {
					fos.close();
				} catch (IOException e1) {
				}
				synchronized (recorder.lock) {
					if (recorder.state == 4) {
						recorder.state = 1;
						recorder.lock.notify();
					} else {
						recorder.state = 1;
					}
				}
				return;
			} catch (Throwable e) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
				throw e;
			}
		} catch (FileNotFoundException e) {
			// outputPath could not be opened, so the loop never ran and only the state is reset.
			recorder.sendStatus(33);
			synchronized (recorder.lock) {
				if (recorder.state == 4) {
					recorder.state = 1;
					recorder.lock.notify();
				} else {
					recorder.state = 1;
				}
			}
		} catch (Throwable e) {
			synchronized (recorder.lock) {
				if (recorder.state == 4) {
					recorder.state = 1;
					recorder.lock.notify();
				} else {
					recorder.state = 1;
				}
			}
			e.printStackTrace();
		}		
	}
}
