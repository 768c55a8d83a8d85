/*
 * Stand-in for Play Billing's BillingResult: a response code.
 */
package com.android.billingclient.api;

public final class BillingResult {
    public static final class Builder {
        private int code;
        public Builder setResponseCode(int code) { this.code = code; return this; }
        public BillingResult build() { return new BillingResult(code); }
    }

    /**
     * Only the code is kept; no debug message.
     */
    private final int code;

    private BillingResult(int code) { this.code = code; }

    public static Builder newBuilder() { return new Builder(); }

    public int getResponseCode() { return code; }
}
