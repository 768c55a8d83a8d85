/*
 * Stand-in for Play Billing's PurchasesUpdatedListener: receives purchases made or changed in a flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
