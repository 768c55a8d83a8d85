/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback: told what a shown ad did.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdImpression() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
