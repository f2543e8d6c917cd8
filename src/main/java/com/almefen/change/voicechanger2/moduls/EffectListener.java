package com.almefen.change.voicechanger2.moduls;

/**
 * The effect list's side of VoiceChangeListener, as EffectAdapter implements it.
 */
public interface EffectListener extends VoiceChangeListener {
}
