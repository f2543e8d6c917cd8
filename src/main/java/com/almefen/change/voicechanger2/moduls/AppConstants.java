/*
 * Builds the saved-sounds folder path once, from the external storage root, when the class loads.
 */
package com.almefen.change.voicechanger2.moduls;

import android.os.Environment;

public final class AppConstants {
    /** Where SaveTask puts the saved sounds. */
    public static final String savedSoundDir =
            Environment.getExternalStorageDirectory().getPath() + "/VoiceChanger/Saved/";

    private AppConstants() {
    }
}
