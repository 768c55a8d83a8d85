/*
 * Stand-in for Google Mobile Ads' AdError: why an ad did not show.
 */
package com.google.android.gms.ads;

public class AdError {
    final String message;

    public AdError(String message) { this.message = message; }
}
