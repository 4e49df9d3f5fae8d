// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.MobileAds: SDK set-up.
// This stand-in draws no ad and fetches nothing, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
