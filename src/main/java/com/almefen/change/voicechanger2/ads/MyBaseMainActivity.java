/*
 * Main screens start Mobile Ads with the app id, then set up, load a banner for and show ads
 * through AdManager; ads are destroyed before the screen itself.
 */
package com.almefen.change.voicechanger2.ads;

import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;

public abstract class MyBaseMainActivity extends MyBaseActivityWithAds {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, AdManager.getAppId(getApplicationContext()));
        AdManager.initAds(getApplicationContext());
        AdManager.loadBanner(this);
        AdManager.showAd(this);
    }

    @Override
    protected void onDestroy() {
        AdManager.destroyAds();
        super.onDestroy();
    }
}
