/*
 * Loads interstitial ads from the Google Mobile Ads and Yandex Mobile Ads SDKs, each only when the
 * server settings' aServices contains "g" or "y" respectively. It shows at most one ad when pba
 * milliseconds have passed since adLastTime. initAd starts the loads, and setTimerForAd schedules
 * displayInterstitial on a Timer and hands it to uiHandler's thread. displayInterstitial prefers a
 * loaded Google ad over a Yandex one. Each shown ad's time is stored in adLastTime and in
 * SharedPreferences under "adLastTime".
 */
package com.dalrovex.alarmclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmListFragment extends AlarmListFragmentBase {
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitial;
    private InterstitialAdLoader mInterstitialAdLoader = null;
    private com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAdYa;

    /**
     * Created without a Looper, this Handler runs posted work on the thread that constructs the
     * fragment, not on a Timer thread.
     */
    final Handler uiHandler = new Handler();

    public static AlarmListFragment newInstance()
    {
        return new AlarmListFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing listeners and references keeps SDK callbacks that arrive after destruction from
        // reaching this fragment's fields.
        if (mInterstitialAdLoader != null) {
            mInterstitialAdLoader.setAdLoadListener(null);
            mInterstitialAdLoader = null;
        }
        if (interstitialAdYa != null) {
            interstitialAdYa.setAdEventListener(null);
            interstitialAdYa = null;
        }
    }

    @Override
    void initAd()
    {
        // Loading starts once more than pba minus 10000 ms have passed, so an ad can be ready up
        // to ten seconds before displayInterstitial's pba limit; with pba 60000, loading begins
        // after 50000 ms. Math.abs also counts a clock set backwards as elapsed time.
        if (SettingsFromServer.getInstance().isReleaseBuild && (Math.abs(adLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) > (SettingsFromServer.getInstance().pba - 10000))) {
                if (SettingsFromServer.getInstance().aServices.contains("g")) {
                    // Each SDK has its own try block, so a failure in one is logged and does not
                    // stop the other from loading.
                    try {
                        MobileAds.initialize(getActivity());

                        AdRequest adRequest = new AdRequest.Builder().build();

                        com.google.android.gms.ads.interstitial.InterstitialAd.load(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                                // The ad is only stored here for displayInterstitial to show. A
                                // failed load leaves the field null, so display falls through to
                                // the other network.
                                interstitial = interstitialAd;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                interstitial = null;
                            }
                        });
                    } catch (Throwable e) {
                        LogWrapper.e("===", "try-catch", e);
                    }
                }

                if (SettingsFromServer.getInstance().aServices.contains("y")) {
                    try {
                        mInterstitialAdLoader = new InterstitialAdLoader(getActivity());

                        mInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
                            @Override
                            public void onAdLoaded(@NonNull final com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd) {
                                interstitialAdYa = interstitialAd;
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull final AdRequestError adRequestError) {

                            }
                        });
                        if (mInterstitialAdLoader != null) {
                            final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder("R-M-XXXXXX-X").build();
                            mInterstitialAdLoader.loadAd(adRequestConfiguration);
                        }
                    } catch (Throwable e) {
                        LogWrapper.e("===", "try-catch", e);
                    }
                }

        }
    }

    @Override
    void addConsentForm()
    {
    }

    public void displayInterstitial() {
        try {
            // A null adLastTime means no ad has been shown yet, so showing is allowed at once.
            if ((adLastTime == null) || (Math.abs(adLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) >= SettingsFromServer.getInstance().pba)) {
                SharedPreferences prefs = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
                // If both are loaded, the Google ad is used. Its time is recorded as soon as show
                // is called, while the Yandex path records it only in onAdShown.
                if (interstitial != null) {
                    interstitial.show(getActivity());
                    // An ad shows only once, so it is dropped like the other network's.
                    interstitial = null;
                    adLastTime = Calendar.getInstance();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("adLastTime", adLastTime.getTimeInMillis());
                    editor.apply();

                    // The event name joins "gpsavail" with the availability result, and the last
                    // argument names the SDK that served the ad.
                    Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "gpsavail" + Utils.isGooglePlayServicesAvailable(getActivity()), "ad_sdk", "admob");
                } else if (interstitialAdYa != null) {
                    interstitialAdYa.setAdEventListener(new InterstitialAdEventListener() {
                        @Override
                        public void onAdShown() {
                            adLastTime = Calendar.getInstance();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("adLastTime", adLastTime.getTimeInMillis());
                            editor.apply();

                            Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "gpsavail" + Utils.isGooglePlayServicesAvailable(getActivity()), "ad_sdk", "ya");
                        }

                        @Override
                        public void onAdDismissed() {
                            // Dropping the ad after dismissal means the next display needs a new
                            // load through initAd.
                            if (interstitialAdYa != null) {
                                interstitialAdYa.setAdEventListener(null);
                                interstitialAdYa = null;
                            }
                        }

                        @Override
                        public void onAdClicked() {

                        }

                        @Override
                        public void onAdImpression(@Nullable ImpressionData impressionData) {

                        }

                        @Override
                        public void onAdFailedToShow(@NonNull AdError adError) {

                        }
                    });
                    interstitialAdYa.show(getActivity());
                }
                else {
                    // Neither network had an ad ready, so only the analytics event is sent.
                    Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "gpsavail" + Utils.isGooglePlayServicesAvailable(getActivity()), "ad_sdk", "not_loaded");
                }
            }
        } catch (Throwable e) {
            LogWrapper.e("===", "try-catch", e);
        }
    }

    @Override
    public void setTimerForAd()
    {
        setTimerForAd(1);
    }

    public void setTimerForAd(int delay) {
        if (!SettingsFromServer.getInstance().isReleaseBuild)
            return;

        // This uses initAd's pba-minus-10000 window, which is looser than displayInterstitial's
        // pba check. With pba 60000 and 55000 ms elapsed, the timer is scheduled but nothing is
        // shown.
        if ((adLastTime != null) && (Math.abs(adLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < (SettingsFromServer.getInstance().pba-10000)))
            return;

        TimerTask task = new TimerTask() {
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the display call is posted to
                // uiHandler to run on its thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayInterstitial();
                    }
                });

            }
        };

        // Each call creates a new Timer and overwrites timerAd, so the one before is ended first.
        if (timerAd != null)
            timerAd.cancel();
        timerAd = new Timer();
        timerAd.schedule(task, delay);
    }

}
