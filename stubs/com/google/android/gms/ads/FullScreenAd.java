/*
 * Part of the stand-in for Google Mobile Ads, whose service isn't reachable here: what its
 * app-open, interstitial and rewarded ads share. A load answers on the main thread, with the ad
 * when the unit id has the form ca-app-pub-<digits>/<digits> and with a LoadAdError otherwise, as
 * the service refuses an unknown unit. An ad shows once: its impression, its reward if it has one,
 * then its dismissal; showing it again fails to show.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback = new FullScreenContentCallback() {};
    private boolean shown;

    protected static <T> void deliver(String adUnitId, AdLoadCallback<T> callback, T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.matches("ca-app-pub-\\d+/\\d+")) callback.onAdLoaded(ad);
            else callback.onAdFailedToLoad(new LoadAdError("Unknown ad unit " + adUnitId));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    protected void present(Runnable reward) {
        if (shown) { callback.onAdFailedToShowFullScreenContent(new AdError("The ad was already shown")); return; }
        shown = true;
        callback.onAdImpression();
        if (reward != null) reward.run();
        callback.onAdDismissedFullScreenContent();
    }
}
