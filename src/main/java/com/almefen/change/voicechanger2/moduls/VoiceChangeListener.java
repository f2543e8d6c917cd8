package com.almefen.change.voicechanger2.moduls;

import com.torridex.voicechanger.JNIInterface;

/**
 * What HomeActivity tells the effect list: the voice file's duration, whether recording locks the
 * rows, and the engine that plays them.
 */
public interface VoiceChangeListener {
    void onEffectSelected(int duration);

    void onPlayingChanged(boolean playing);

    void onEngineReady(JNIInterface player);
}
