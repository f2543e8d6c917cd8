package com.almefen.change.voicechanger2.moduls;

/**
 * Told when the task behind a LoadingDialog is to start again (cancel) or stop (dismiss).
 */
public interface PlayControlListener {
    void onStart();

    void onStop();
}
