package com.almefen.change.voicechanger2.ads;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.almefen.change.voicechanger2.R;

/**
 * Base for all screens; setContentView starts the ad check loop.
 */
public abstract class MyBaseActivityWithAds extends AppCompatActivity {

    // ---- Ad state ----
    protected boolean adsEnabled = true;
    Handler adHandler = new Handler();
    boolean adLoaded = false;
    // Re-checks the ad conditions every 4 seconds
    Runnable adChecker = new Runnable() {
        @Override
        public void run() {
            // adLoaded follows the result of AdConditions.isMet, not whether a load actually
            // finished.
            if (!adLoaded && AdConditions.isMet(getApplicationContext())) {
                AdManager.loadAd(MyBaseActivityWithAds.this);
            } else if (adLoaded) {
                AdConditions.isMet(getApplicationContext());
            }
            adLoaded = AdConditions.isMet(getApplicationContext());
            // Reposts itself indefinitely until the handler's callbacks are removed.
            adHandler.postDelayed(adChecker, 4000);
        }
    };

    // ---- Exit confirm ----
    private boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // adsEnabled is read here, so a subclass must change it before calling setContentView.
        if (adsEnabled) {
            AdManager.loadAd(MyBaseActivityWithAds.this);
            if (AdConditions.isMet(getApplicationContext())) {
                adLoaded = true;
            }
            adHandler.post(adChecker);
        }
    }

    public void cancelAdCallbacks() {
        adHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // The ad check loop ends with the screen, however it is closed.
        cancelAdCallbacks();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Polling is cancelled before any exit decision is made.
        adHandler.removeCallbacksAndMessages(null);
        // Main activities: double-press-to-exit confirmation
        if (!(this instanceof MyBaseMainActivity)) {
            super.onBackPressed();
            return;
        }
        // A second press within 2000 ms destroys ads and exits.
        if (exitPending) {
            AdManager.destroyAds();
            super.onBackPressed();
            return;
        }
        exitPending = true;
        Toast.makeText(this, getString(R.string.doublebacktoexit), Toast.LENGTH_SHORT).show();
        // Posted on adHandler, so that closing the screen also drops it.
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
                // The user stayed, so the ad check loop that the first press cancelled goes on.
                if (adsEnabled) {
                    adHandler.post(adChecker);
                }
            }
        }, 2000);
    }
}
