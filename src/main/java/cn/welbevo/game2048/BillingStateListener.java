/*
 * Reports the billing connection result back to BillingManager and clears its connecting flag on
 * either callback.
 */
package cn.welbevo.game2048;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class BillingStateListener implements BillingClientStateListener {
    private final BillingManager owner;
    BillingStateListener(BillingManager owner) { this.owner = owner; }
    @Override public void onBillingServiceDisconnected() { owner.connecting = false; }
    @Override public void onBillingSetupFinished(BillingResult result) {
        owner.connecting = false;
        // On success it reloads owned purchases and the price without dialogs; on failure it
        // only marks ready and notifies.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) { owner.refresh(false); owner.queryProduct(false); }
        else { owner.ready = true; owner.changed.run(); }
    }
}
