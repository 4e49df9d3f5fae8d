// Stand-in for the Yandex Mobile Ads SDK interface com.yandex.mobile.ads.common.ImpressionData:
// details of a counted impression. This stand-in draws no ad and fetches nothing, so no impression
// is ever reported.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
