// Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.common.AdRequestConfiguration:
// what to load. This stand-in draws no ad and fetches nothing, so a request carries nothing.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {

    private AdRequestConfiguration() {
    }

    public static class Builder {

        public Builder(String adUnitId) {
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
