/*
 * Tells callers whether ads may load by asking the connectivity service for its active network.
 */
package com.almefen.change.voicechanger2.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Ads are loaded only while a network is connected.
 */
public final class AdConditions {

    private AdConditions() {
    }

    public static boolean isMet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not met.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
