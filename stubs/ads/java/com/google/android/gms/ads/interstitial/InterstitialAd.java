// Stand-in for the Google Mobile Ads SDK class
// com.google.android.gms.ads.interstitial.InterstitialAd: a loaded full-screen ad. This stand-in
// draws no ad and fetches nothing; every load succeeds at once and show() does nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private InterstitialAd() {
    }

    /**
     * Hands the callback a loaded ad on the main thread.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    /**
     * Shows nothing.
     */
    public void show(Activity activity) {
    }
}
