// Stand-in for the Yandex Mobile Ads SDK interface
// com.yandex.mobile.ads.interstitial.InterstitialAdEventListener: events of an interstitial ad
// being shown. This stand-in draws no ad and fetches nothing.
package com.yandex.mobile.ads.interstitial;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface InterstitialAdEventListener {
    void onAdShown();

    void onAdDismissed();

    void onAdClicked();

    void onAdImpression(@Nullable ImpressionData impressionData);

    void onAdFailedToShow(@NonNull AdError adError);
}
