// Stand-in for the Yandex Mobile Ads SDK class
// com.yandex.mobile.ads.interstitial.InterstitialAdLoader: loads interstitial ads. This stand-in
// draws no ad and fetches nothing; every load succeeds at once with an empty ad.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class InterstitialAdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdLoadListener adLoadListener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    /**
     * Hands a loaded ad to the listener on the main thread. The listener is read at delivery, so
     * one removed in the meantime gets nothing.
     */
    public void loadAd(AdRequestConfiguration adRequestConfiguration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdLoadListener listener = adLoadListener;
                if (listener != null)
                    listener.onAdLoaded(new InterstitialAd());
            }
        });
    }
}
