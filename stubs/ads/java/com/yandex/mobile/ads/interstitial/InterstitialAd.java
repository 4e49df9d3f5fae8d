// Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.interstitial.InterstitialAd:
// a loaded full-screen ad. This stand-in draws no ad and fetches nothing; show() only reports the
// ad as shown and then dismissed.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {
    private InterstitialAdEventListener adEventListener;

    InterstitialAd() {
    }

    public void setAdEventListener(InterstitialAdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    /**
     * Tells the listener, if any, that the ad was shown and then dismissed. The listener is read
     * once, so it may detach itself on either event.
     */
    public void show(Activity activity) {
        InterstitialAdEventListener listener = adEventListener;
        if (listener != null) {
            listener.onAdShown();
            listener.onAdDismissed();
        }
    }
}
