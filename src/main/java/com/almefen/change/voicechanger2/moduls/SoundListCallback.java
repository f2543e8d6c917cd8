package com.almefen.change.voicechanger2.moduls;

import java.util.ArrayList;

/**
 * Told which of the selected paths were deleted: found is true when all were, n is how many.
 */
public interface SoundListCallback {
    void onSoundsLoaded(boolean found, int n, ArrayList<String> paths);
}
