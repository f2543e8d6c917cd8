package com.almefen.change.voicechanger2.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the app's ad network, which can't be had here: there is never an ad to load or
 * show, so showAd(listener) hands on to the listener at once and the next screen opens.
 */
public final class AdManager {

    private AdManager() {
    }

    /** No ad network, so no app id. */
    public static String getAppId(Context context) {
        return "";
    }

    public static void initAds(Context context) {
    }

    public static void loadBanner(Activity activity) {
    }

    public static void loadAd(Activity activity) {
    }

    public static void showAd(Activity activity) {
    }

    public static void showAd(ResultListener listener) {
        listener.onResult(null, 0);
    }

    public static void destroyAds() {
    }

    public static void onAppExit() {
    }
}
