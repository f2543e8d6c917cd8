package com.almefen.change.voicechanger2.moduls;

import android.media.MediaPlayer;

/**
 * What SavedSoundAdapter reports to its screen.
 */
public interface PlayerCallback {
    /** A row's check button was tapped; the item holds its new selection. */
    void onSoundSelected(SoundItem item);

    /** The saved folder's total size, as text. */
    void onTotalSizeChanged(String totalSize);

    /** The selected count, as text. */
    void onSelectedCountChanged(String count);

    /** 1 when selection mode starts, 0 when it ends. */
    void onSelectionModeChanged(int mode);

    /** The player that now plays a saved sound. */
    void onPlayerReady(MediaPlayer mediaPlayer);
}
