/*
 * Stand-in for Google Mobile Ads' RewardItem: the reward a rewarded ad paid, which the app doesn't read.
 */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {}
