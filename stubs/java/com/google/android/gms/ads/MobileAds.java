// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves: only the
// member the app calls, and it does nothing, since no ad network can be reached.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
