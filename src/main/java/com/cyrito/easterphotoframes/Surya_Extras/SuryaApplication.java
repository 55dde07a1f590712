/*
 * Shows app-open ads for the whole process. onCreate starts the Mobile Ads SDK, registers for
 * activity and process lifecycle events and creates one OpenAdManager. Every activity start
 * updates currentActivity unless an ad is showing, and each process ON_START asks the manager to
 * show an ad in that activity. The manager holds at most one loaded ad, treats it as stale after
 * four hours, and uses isLoading and isShowing to block overlapping loads and shows. Other code
 * can request a show with a completion callback through IfAvailable_thenShow.
 */
package com.cyrito.easterphotoframes.Surya_Extras;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Date;

public class SuryaApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    OpenAdManager Surya_appOpenAdManager;
    private Activity currentActivity;
    /**
     * Becomes true when an ad is dismissed, after which showAdIfAvailable stops starting new
     * loads; nothing in this file sets it back to false.
     */
    boolean surya_AdShow = false;

    /**
     * Callback invoked once showing an app open ad has finished, failed or was skipped.
     */
    public interface AdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * Inner class that loads and shows app open ads.
     */
    private class OpenAdManager {

        private boolean isLoading = false;
        private boolean isShowing = false;
        private AppOpenAd appOpenAd = null;
        /**
         * Wall-clock milliseconds at which the current ad loaded; it stays 0 until the first load
         * succeeds.
         */
        private long loadTime = 0;

        public OpenAdManager() {
        }

        private void loadAd(Context context) {
           // Only one load runs at a time, and none starts while a fresh ad is already held.
           if (isLoading || isAdAvailable()) {
                return;
            }
            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context,AppIds.Surya_APPOPEN_ID, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoading = false;
                            loadTime = (new Date()).getTime();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // A failure only clears isLoading; no retry is scheduled, so the next
                            // show request starts the next load.
                            isLoading = false;
                        }
                    });
        }

        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            // With numHours 4 the window is 14,400,000 ms, so an ad loaded that long ago or
            // earlier counts as unavailable.
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        /**
         * Check if ad exists and can be shown.
         */
        private boolean isAdAvailable() {
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        private void showAdIfAvailable(@NonNull final Activity activity) {
            showAdIfAvailable(
                    activity,
                    new AdCompleteListener() {
                        @Override
                        public void onShowAdComplete() {
                        }
                    });
        }
        private void showAdIfAvailable(@NonNull final Activity activity, @NonNull final AdCompleteListener onShowAdCompleteListener) {
            // While an ad is on screen, further requests return without calling their listener.
            if (isShowing) {
                return;
            }
            if (!isAdAvailable()) {
                // With no usable ad the caller is released at once, and a load starts for a later
                // show unless an ad has already been dismissed.
                onShowAdCompleteListener.onShowAdComplete();
                if(SuryaApplication.this.surya_AdShow==false) {
                    loadAd(activity);
                }
                return;
            }

            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The ad object is dropped after it is dismissed, so the next show
                            // needs a fresh load.
                            appOpenAd = null;
                            isShowing = false;
                            SuryaApplication.this.surya_AdShow =true;
                            onShowAdCompleteListener.onShowAdComplete();

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // A failed show does not set surya_AdShow, so later requests can still
                            // start new loads.
                            appOpenAd = null;
                            isShowing = false;

                            onShowAdCompleteListener.onShowAdComplete();

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
            // isShowing is set before show, so overlapping requests and onActivityStarted already
            // see it while the ad is up.
            isShowing = true;
            appOpenAd.show(activity);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // The completion callback is empty; ad loads are not held back until initialization
        // finishes.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Surya_appOpenAdManager = new OpenAdManager();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onStart() {
        Surya_appOpenAdManager.showAdIfAvailable(currentActivity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activities started while an ad is on screen do not replace currentActivity.
        if (!Surya_appOpenAdManager.isShowing) {
            currentActivity = activity;
        }
    }

    public void IfAvailable_thenShow(Activity activity, AdCompleteListener onShowAdCompleteListener ){
        Surya_appOpenAdManager.showAdIfAvailable(activity,onShowAdCompleteListener);
    }

    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
