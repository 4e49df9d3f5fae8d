// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdRequest: the targeting
// of one ad request. This stand-in draws no ad and fetches nothing, so a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
