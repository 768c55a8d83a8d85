/*
 * Stand-in for Google Mobile Ads' InitializationStatus: start-up's outcome, which has no detail here.
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {}
