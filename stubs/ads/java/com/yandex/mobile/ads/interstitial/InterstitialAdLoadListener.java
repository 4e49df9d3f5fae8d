// Stand-in for the Yandex Mobile Ads SDK interface
// com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener: the result of loading an
// interstitial ad. This stand-in draws no ad and fetches nothing.
package com.yandex.mobile.ads.interstitial;

import androidx.annotation.NonNull;

import com.yandex.mobile.ads.common.AdRequestError;

public interface InterstitialAdLoadListener {
    void onAdLoaded(@NonNull InterstitialAd interstitialAd);

    void onAdFailedToLoad(@NonNull AdRequestError adRequestError);
}
