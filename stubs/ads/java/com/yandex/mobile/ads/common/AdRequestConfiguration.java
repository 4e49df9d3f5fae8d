// Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.common.AdRequestConfiguration:
// what to load, namely the ad unit id. This stand-in draws no ad and fetches nothing.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {
    private final String adUnitId;

    private AdRequestConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration(adUnitId);
        }
    }
}
