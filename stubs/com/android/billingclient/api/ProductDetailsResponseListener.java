/*
 * Stand-in for Play Billing's ProductDetailsResponseListener: receives the products a details query found.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
