// Stand-in for the Google Mobile Ads SDK: no ad service here.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Loads at once, answering on the main looper; showing it shows nothing and closes at once. An ad
 * kept for more than an hour has expired and fails to show.
 */
public class InterstitialAd {
    private static final long EXPIRY_MILLIS = 60 * 60 * 1000;
    private final long loadedAt = SystemClock.elapsedRealtime();
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback loadCallback) {
        // Never fails and ignores the unit id; the SDK can call onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null && SystemClock.elapsedRealtime() - loadedAt > EXPIRY_MILLIS) {
            callback.onAdFailedToShowFullScreenContent(new AdError());
        } else if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
