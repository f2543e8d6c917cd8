package com.almefen.change.voicechanger2.moduls;

import com.torridex.voicechanger.JNIInterface;

/**
 * What HomeActivity tells the effect list: the voice file's duration, whether recording locks the
 * rows, and the engine that plays them.
 */
public interface VoiceChangeListener {
    void onDurationChanged(int duration);

    void onRecordingChanged(boolean recording);

    void onEngineReady(JNIInterface voiceEngine);
}
