// Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.common.AdRequestError: the
// error passed when an ad fails to load. This stand-in draws no ad and fetches nothing, so it is
// never created here.
package com.yandex.mobile.ads.common;

public class AdRequestError {
}
