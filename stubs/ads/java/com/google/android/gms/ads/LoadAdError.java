// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.LoadAdError: the error
// passed when an ad fails to load. This stand-in draws no ad and fetches nothing, so it is never
// created here.
package com.google.android.gms.ads;

public class LoadAdError {
}
