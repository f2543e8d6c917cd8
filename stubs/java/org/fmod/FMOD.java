// Stand-in for FMOD's Java side (org.fmod.FMOD), which can't be had: the app's engine, vcmain,
// does its own decoding and timing, so there is no device layer to set up or close.
package org.fmod;

import android.content.Context;

public final class FMOD {

    private FMOD() {
    }

    public static boolean init(Context context) {
        return true;
    }

    public static void close() {
    }
}
