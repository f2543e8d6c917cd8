package com.almefen.change.voicechanger2.moduls;

import java.util.ArrayList;

/**
 * Told which of the selected paths were deleted: allDeleted is true when all were, n is how many.
 */
public interface SoundListCallback {
    void onSoundsDeleted(boolean allDeleted, int n, ArrayList<String> paths);
}
