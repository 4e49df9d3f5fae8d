// Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.common.AdError: the error
// passed when a loaded ad can't be shown. This stand-in draws no ad and fetches nothing, so it is
// never created here.
package com.yandex.mobile.ads.common;

public class AdError {
}
